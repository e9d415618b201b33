/*
 * Queues, downloads and installs guide databases one at a time, and also gives access to the
 * catalogue's trails and links. startDownload or restoreState add AlertInfo requests to the queue.
 * runNext takes the head of the queue once setReady(true) has been called and nothing is running.
 * download then runs on the single worker thread: fetch writes a .tmp file, the file is renamed
 * into the slot 7 database, and install writes the Guias row. Phase and progress changes are
 * posted back to the main looper. finish clears running, updates the trail, queues a success or
 * error message and starts the next request.
 */
package alerts;

import android.content.ContentValues;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;
import com.meldetec.rutando.tecnogetafe.AppConfig;
import com.meldetec.rutando.tecnogetafe.JGUtilManager.JGMessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.guide2.Guide;
import app.guide2.Trail;
import content.GuideDataSource;
import content.GuideItem;
import database.DbHelper;

/**
 * Owns the trails of the catalogue, its links, the guide download queue and the notifier that
 * shows download messages. Downloads run one at a time on a worker thread once the main screen is
 * ready; every change is reported on the UI thread.
 */
public class AlertManager {

    /**
     * errorType of a failed download: the server could not be reached, or what it sent is no guide.
     */
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_GUIDE = 21;

    private static float serverScale = 1;
    private static AlertManager instance;

    /**
     * Every listener and AlertInfo change made from the worker is posted through this handler, so
     * listeners run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final JGMessageManager notifier = new JGMessageManager();
    private final ArrayList<AlertListener> listeners = new ArrayList<>();
    /**
     * Requests in arrival order; the running one stays here until finish or cancelDownload removes
     * it, and finish treats a failed removal as a cancel.
     */
    private final ArrayList<AlertInfo> queue = new ArrayList<>();
    private final Downloader service = new Downloader();
    private TrailStore trails = new TrailStore();
    private LinkStore links = new LinkStore();
    /**
     * Set only by runNext and cleared only by finish, so a canceled running request still blocks
     * the next one until the worker is done with it.
     */
    private AlertInfo running;
    private boolean soundEnabled;
    /**
     * False until setReady(true); requests queued before then just wait.
     */
    private boolean ready;
    /**
     * Set false when a connection fails and true again as soon as a server answers.
     */
    private boolean downloadActive = true;

    /**
     * The trails of the catalogue, each shared by everyone who asks for it.
     */
    public class TrailStore {

        /**
         * The trail, retained for the caller (who releases it), or null when the catalogue has
         * none with that id.
         */
        public Trail getTrail(int trailId) {
            // An already open trail is returned first, so every caller shares one object;
            // catalogue database 1 is read only when none is open.
            Trail trail = Trail.findOpen(trailId);
            if (trail != null) {
                return trail;
            }
            JGDatabase db = DbHelper.getInstance().open(1);
            if (db == null || !db.openWritable()) {
                return null;
            }
            // The query only checks that the id exists; the trail itself is loaded by openOrGet
            // from the same open database, which is closed right after.
            Rows row = db.rawSelect("SELECT id_senda FROM Senda WHERE id_senda = ?", new String[]{String.valueOf(trailId)});
            boolean exists = row.next();
            row.close();
            trail = exists ? Trail.openOrGet(trailId, db) : null;
            db.close();
            if (trail != null) {
                // The Guias row (download state) is read for every open trail.
                Trail.refreshAllFromDb();
            }
            return trail;
        }

        public GuideDataSource getSource(int programId) {
            return new GuideDataSource(programId);
        }

        public GuideDataSource getDefaultSource() {
            return new GuideDataSource(-2);
        }

        public GuideDataSource getRouteSource() {
            return new GuideDataSource(-3);
        }
    }

    /**
     * The links of the catalogue by group (an enlaces row's grupo).
     */
    public class LinkStore {
        /**
         * Cache by group; a group with no links is not stored (readLinks gives null), so it is
         * read again at each call.
         */
        private final HashMap<String, List> groups = new HashMap<>();

        /**
         * Synchronized on the store, so two callers asking for the same group do not both read it.
         */
        public synchronized List getList(String group) {
            List items = groups.get(group);
            if (items == null) {
                items = readLinks(group);
                if (items != null) {
                    groups.put(group, items);
                }
            }
            return items;
        }
    }

    /**
     * The worker that fetches guides from the content server; bind gives it the app's context.
     */
    public class Downloader {
        private Context context;

        public void bind(Context context) {
            // Keeps the application context instead of the one passed in; playSound plays nothing
            // until bind has run.
            this.context = context.getApplicationContext();
        }
    }

    public static void setScale(float scale) {
        serverScale = scale;
    }

    public static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Starts from the catalogue as it is now: no trail or link read before is kept.
     */
    public void start() {
        // The new LinkStore starts with an empty cache; TrailStore keeps no state of its own, so
        // open trails are still found through Trail.findOpen.
        trails = new TrailStore();
        links = new LinkStore();
    }

    public Downloader getService() {
        return service;
    }

    public TrailStore getTrails() {
        return trails;
    }

    public LinkStore getLinks() {
        return links;
    }

    public JGMessageManager getNotifier() {
        return notifier;
    }

    /**
     * Downloads wait until the main screen is ready to show their messages.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
        // Turning ready on starts the head of the queue at once; turning it off does not stop a
        // running download, it only keeps the next one from starting.
        runNext();
    }

    public boolean isDownloadActive() {
        return downloadActive;
    }

    public void addListener(AlertListener listener) {
        // Each listener is added once; the callbacks iterate over copies of this list, so a
        // listener may remove itself while it is being called.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AlertListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the messages not shown yet and the queued downloads.
     */
    public void saveState(Bundle state) {
        notifier.saveState(state);
        // Ids in queue order, the running request included, so after a restore that request
        // downloads again from the start.
        int[] ids = new int[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i).getTrailId();
        }
        state.putIntArray("downloadQueue", ids);
    }

    /**
     * Queues again the saved downloads that are no longer queued (after the process was
     * restarted); only trails that are open take their request back.
     */
    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        notifier.restoreState(state);
        int[] ids = state.getIntArray("downloadQueue");
        if (ids == null) {
            return;
        }
        ArrayList<AlertInfo> missing = new ArrayList<>();
        for (int id : ids) {
            // Ids still queued are skipped, e.g. saved [3, 7] with 7 still queued gives a new
            // request for 3 only, at version 0.
            if (find(id) == null) {
                missing.add(new AlertInfo(id, 0));
            }
        }
        Trail.attachGuides(missing.toArray(new AlertInfo[0]));
        for (AlertInfo info : missing) {
            // Requests that were discarded while attachGuides ran are left out of the queue.
            if (!info.isDiscarded()) {
                queue.add(info);
            }
        }
        updatePositions();
        runNext();
    }

    private AlertInfo find(int trailId) {
        for (AlertInfo info : queue) {
            if (info.getTrailId() == trailId) {
                return info;
            }
        }
        return null;
    }

    public void startDownload(Trail trail) {
        int trailId = (Integer) trail.getId();
        // A trail that already holds a request, or whose id is already queued, is not queued
        // again.
        if (trail.getGuide() != null || find(trailId) != null) {
            return;
        }
        // The version starts as the trail's dataVersion; install replaces it with the dataVersion
        // of the downloaded guia row.
        AlertInfo info = new AlertInfo(trailId, trail.getDataVersion());
        queue.add(info);
        trail.setGuide(info);
        updatePositions();
        runNext();
    }

    /**
     * Stops the trail's download; its partial data is removed by the worker.
     */
    public void cancelDownload(Trail trail) {
        AlertInfo info = find((Integer) trail.getId());
        if (info == null) {
            return;
        }
        // Taking the request out of the queue is how finish later knows it was canceled; discard
        // makes fetch stop copying and makes download skip the install.
        queue.remove(info);
        info.discard();
        // Phase -1 with the status unchanged tells the trail's listener that the request ended.
        info.setPhase(info.getStatus(), -1);
        for (AlertListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadCanceled(this, trail, info);
        }
        // If the canceled request was running, running stays set, so the next download waits for
        // the worker to finish.
        updatePositions();
    }

    /**
     * Removes the trail's downloaded guide: its database, its Guias row and its download status.
     */
    public void deleteDownload(Trail trail) {
        int trailId = (Integer) trail.getId();
        // When the trail has no base path, the base name stored for its id is used instead.
        removeGuide(trailId, trail.getBasePath().isEmpty() ? Guide.queryBaseName(trailId) : trail.getBasePath());
        trail.reset();
        trail.updateStatus();
        for (AlertListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadDeleted(this, trailId);
        }
    }

    /**
     * The running request is at 0, the waiting ones at 1, 2...
     */
    private void removeGuide(int trailId, String base) {
        DbHelper helper = DbHelper.getInstance();
        if (base != null && !base.isEmpty()) {
            // Only with a known base is the slot 7 database file deleted and its slot forgotten;
            // otherwise only the Guias row in database 0 is removed.
            helper.open(7, trailId, helper.getPath(7, base)).deleteDatabase();
            helper.forgetSlot(7, trailId);
        }
        JGDatabase db = helper.getDatabase(0);
        if (db.openWritable()) {
            db.deleteRows("Guias", "id_guia = ?", new String[]{String.valueOf(trailId)});
            db.close();
        }
    }

    private void updatePositions() {
        // E.g. queue [A running, B, C] gives A 0, B 1, C 2; with nothing running it gives A 1, B
        // 2, C 3. setQueuePosition notifies only when a position changes.
        int position = 0;
        for (AlertInfo info : queue) {
            info.setQueuePosition(info == running ? 0 : ++position);
        }
    }

    private void runNext() {
        if (!ready || running != null || queue.isEmpty()) {
            return;
        }
        // The head becomes running before the worker starts, so a second runNext call returns at
        // once; setPhase(1, 0) reports it as downloading.
        final AlertInfo info = queue.get(0);
        running = info;
        updatePositions();
        info.setPhase(1, 0);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        });
    }

    private void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Worker thread: fetches the guide database to its slot 7 file, builds its icon atlases and
     * registers it in the Guias table.
     */
    private void download(final AlertInfo info) {
        final int trailId = info.getTrailId();
        // The same name is used for the file, the server path and the Guias base column.
        final String base = "guide_" + trailId + ".db";
        DbHelper helper = DbHelper.getInstance();
        JGDatabase guideDb = helper.open(7, trailId, helper.getPath(7, base));
        File target = new File(guideDb.getDirectory(), base);
        // The download goes to a .tmp file next to the target, so an installed guide is kept until
        // a complete copy has arrived.
        File partial = new File(target.getPath() + ".tmp");
        int error = 0;
        boolean installed = false;
        try {
            // fetch returning false (no guide on the server) gives ERROR_GUIDE; an IOException
            // gives ERROR_NETWORK.
            if (!fetch(info, base, partial)) {
                error = ERROR_GUIDE;
            }
        } catch (IOException e) {
            error = ERROR_NETWORK;
        }
        // A request discarded during fetch skips the install, and only its partial file is
        // deleted.
        if (error == 0 && !info.isDiscarded()) {
            guideDb.deleteDatabase();
            // The old database is deleted before the rename. If the rename or install fails, the
            // file is deleted again so no half-installed guide stays in slot 7.
            installed = partial.renameTo(target) && install(info, guideDb, base);
            error = installed ? 0 : ERROR_GUIDE;
            if (error != 0) {
                guideDb.deleteDatabase();
            }
        }
        // After a successful rename the .tmp file no longer exists; in every other case this
        // removes what was written.
        partial.delete();
        final int errorType = error;
        final boolean done = installed;
        // finish must run on the UI thread, because it clears running and changes the queue, which
        // only the UI thread changes.
        post(new Runnable() {
            @Override
            public void run() {
                finish(info, errorType, done);
            }
        });
    }

    /**
     * False when the server has no such guide; IOException when it can't be reached.
     */
    private boolean fetch(final AlertInfo info, String base, File partial) throws IOException {
        String server = JGTextManager.getInstance().getText(AppConfig.serverName);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "guides/" + base).openConnection();
        connection.setConnectTimeout(AppConfig.timeoutMs);
        connection.setReadTimeout(AppConfig.timeoutMs);
        try {
            // Any response, even an error code, counts as reaching the server and switches
            // downloads back to active.
            int code = connection.getResponseCode();
            setDownloadActive(true);
            if (code != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength is -1 when the size is unknown; the progress total below is then
            // the bytes read so far, e.g. 32768 of 32768.
            final int total = connection.getContentLength();
            post(new Runnable() {
                @Override
                public void run() {
                    info.setPhase(1, 3);
                }
            });
            partial.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                int done = 0;
                while ((read = input.read(buffer)) > 0) {
                    // Checked after every read; returning true with a partial file is enough,
                    // because download sees the discard and skips the install.
                    if (info.isDiscarded()) {
                        return true;
                    }
                    output.write(buffer, 0, read);
                    done += read;
                    final int progress = done;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            info.setProgress(progress, Math.max(total, progress));
                        }
                    });
                }
            }
            return true;
        } catch (IOException e) {
            setDownloadActive(false);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the downloaded guide, builds its icon atlases and writes its Guias row from the
     * guide's own guia row.
     */
    private boolean install(final AlertInfo info, JGDatabase guideDb, String base) {
        if (!guideDb.openWritable()) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                info.setPhase(1, 5);
            }
        });
        ContentValues values = null;
        // The file is accepted only with both guia and pois tables and at least one guia row; only
        // the first row is read, and a null values makes install fail.
        if (guideDb.hasTable("guia") && guideDb.hasTable("pois")) {
            Rows guide = guideDb.query("SELECT * FROM guia");
            if (guide.next()) {
                values = new ContentValues();
                values.put("id_guia", info.getTrailId());
                values.put("base", base);
                values.put("removable", 1);
                // Seconds since the epoch, as a fraction: milliseconds times 0.001.
                values.put("lastAccess", new Date().getTime() * 0.001);
                for (String column : new String[]{"tipo", "map", "defaultPerfil", "showPerfil", "cardType", "openType", "dataVersion"}) {
                    values.put(column, guide.getInt(column));
                }
                for (String column : new String[]{"zMin", "zMax", "zOrig", "xOrig", "yOrig"}) {
                    values.put(column, guide.getDouble(column));
                }
                values.put("area", guide.getString("area"));
                values.put("card", guide.getString("card"));
                info.setVersion(guide.getInt("dataVersion"));
            }
            guide.close();
        }
        if (values != null) {
            // The atlases are built while the guide database is still open, and only for a guide
            // that passed the checks.
            Guide.buildMaps(guideDb, info.getTrailId());
        }
        guideDb.close();
        if (values == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                info.setPhase(6, 6);
            }
        });
        JGDatabase registry = DbHelper.getInstance().getDatabase(0);
        if (!registry.openWritable()) {
            return false;
        }
        // A result of -1 from replaceRow counts as failure, and download then deletes the guide
        // database.
        boolean saved = registry.replaceRow("Guias", values) != -1;
        registry.close();
        return saved;
    }

    private void setDownloadActive(final boolean active) {
        // Called from the worker thread; listeners hear only of real changes, and only on the UI
        // thread.
        if (downloadActive != active) {
            downloadActive = active;
            post(new Runnable() {
                @Override
                public void run() {
                    for (AlertListener listener : new ArrayList<>(listeners)) {
                        listener.onDownloadActiveChanged(AlertManager.this, active);
                    }
                }
            });
        }
    }

    /**
     * UI thread: ends the request, updates its trail and queues the message of its result.
     */
    private void finish(AlertInfo info, int errorType, boolean installed) {
        running = null;
        // remove returns false when cancelDownload has already taken the request out.
        boolean canceled = !queue.remove(info);
        if (canceled && installed) {
            // Canceled while it was being installed: what was installed goes too.
            removeGuide(info.getTrailId(), Guide.queryBaseName(info.getTrailId()));
        }
        // A canceled request updates no trail and queues no message.
        Trail trail = canceled ? null : trails.getTrail(info.getTrailId());
        if (trail != null) {
            Bundle request = new Bundle();
            request.putInt("guideId", info.getTrailId());
            // Success queues message 0 with the guide id; failure sets phase -1 and queues message
            // 1 with the errorType as well.
            if (errorType == 0) {
                trail.notifyDone();
                trail.refreshFromGuide();
                playSound();
                notifier.enqueue(0, request);
            } else {
                info.setPhase(info.getStatus(), -1);
                request.putInt("errorType", errorType);
                notifier.enqueue(1, request);
            }
            // Balances the retain made by getTrail.
            trail.release();
        }
        updatePositions();
        // Positions are recomputed with nothing running, then the next request starts.
        runNext();
    }

    private void playSound() {
        // Sound plays only when it is enabled and bind has supplied a context.
        if (soundEnabled && service.context != null) {
            Ringtone tone = RingtoneManager.getRingtone(service.context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (tone != null) {
                tone.play();
            }
        }
    }

    private List readLinks(String group) {
        JGDatabase db = DbHelper.getInstance().open(1);
        if (db == null || !db.openWritable()) {
            return null;
        }
        ArrayList<GuideItem> items = new ArrayList<>();
        // The title column gets the secondary-language suffix; rows are ordered by orden, then by
        // id.
        Rows rows = db.rawSelect("SELECT id, " + JGTextManager.getInstance().withSecondarySuffix("title")
                + ", url, imagen_res FROM enlaces WHERE grupo = ? ORDER BY orden, id", new String[]{group});
        while (rows.next()) {
            items.add(new GuideItem(rows.getInt(0), rows.getString(1), rows.getString(2), rows.getLong(3)));
        }
        rows.close();
        db.close();
        // An empty group gives null, so LinkStore does not cache it.
        return items.isEmpty() ? null : items;
    }
}
