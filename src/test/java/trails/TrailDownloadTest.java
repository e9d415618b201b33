/*
 * Tests of AlertManager's download lifecycle for trails, run against the content server on port
 * 8765 or with no server at all. observe records the type and data bundle of every message the
 * notifier builds, and every cancel and delete event, and download() starts a download and waits
 * for the first message. Trail states are compared as numbers: 4 once downloaded, 3 after a cancel
 * or a failure, 6 when started while the manager is not ready and 7 when it is, and 5 for stale
 * data. Guide files are checked under the app's data directory as data/guides/guide_<id>.db.
 */
package trails;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import alerts.AlertInfo;
import alerts.AlertListenerAdapter;
import alerts.AlertManager;
import app.guide2.Guide;
import app.guide2.Trail;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.JGUtilManager.JGMessageManager;
import contentserver.ContentServer;
import database.DbHelper;
import testing.AppTest;

public class TrailDownloadTest extends AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<Integer> types = new ArrayList<>();
    private final List<Bundle> requests = new ArrayList<>();
    private final List<String> told = new ArrayList<>();
    private ContentServer server;
    private AlertManager manager;

    @Before
    public void observe() {
        manager = AlertManager.getInstance();
        JGMessageManager notifier = manager.getNotifier();
        notifier.setCallback(new JGMessageManager.MessageCallback() {
            // Records each message's type and data in the order they are built.
            public Bundle buildMessage(Bundle data, int type) {
                types.add(type);
                requests.add(data);
                return null;
            }

            public void onMessageAction(boolean confirmed, Bundle data) {
            }
        });
        notifier.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        notifier.setVisible(true);
        manager.addListener(new AlertListenerAdapter() {
            @Override
            public void onDownloadCanceled(AlertManager m, Trail trail, AlertInfo info) {
                told.add("canceled " + trail.getId());
            }

            @Override
            public void onDownloadDeleted(AlertManager m, int trailId) {
                told.add("deleted " + trailId);
            }
        });
    }

    @After
    public void stopServer() {
        // Only some tests start a server; reportsANetworkError runs without one.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Looked up afresh on each call, so a trail read after an operation shows its current state.
     */
    private Trail trail(int id) {
        Trail trail = manager.getTrails().getTrail(id);
        trail.release();
        return trail;
    }

    private static File guideFile(int id) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "data/guides/guide_" + id + ".db");
    }

    /**
     * Marks the manager ready, starts the download and waits up to 10 s for the first message. In
     * these tests its type is 0 on success and 1 on a failure.
     */
    private int download(int id) throws Exception {
        manager.setReady(true);
        manager.startDownload(trail(id));
        idleUntil(() -> !types.isEmpty());
        return types.get(0);
    }

    @Test
    public void downloadsAGuide() throws Exception {
        server = ContentServer.start(new File("target/content-server"), 8765);
        // A successful download sends type 0 with guideId 102, leaves the trail in state 4 and
        // gives a guide that loads with POIs.
        assertEquals(0, download(102));
        assertEquals(102, requests.get(0).getInt("guideId"));
        assertEquals(4, trail(102).getState());
        assertFalse(loadedGuide(102).getPois(null).isEmpty());
    }

    @Test
    public void cancelsAQueuedOrRunningDownload() throws Exception {
        // The first cancel hits a download started while not ready (state 6), the second one
        // started while ready (state 7). Both must be reported, with no message, state back to 3
        // and no guide file.
        manager.setReady(false);
        Trail hill = trail(102);
        manager.startDownload(hill);
        assertEquals(6, hill.getState());
        manager.cancelDownload(hill);
        manager.setReady(true);
        manager.startDownload(hill);
        assertEquals(7, hill.getState());
        manager.cancelDownload(hill);
        settle();
        assertEquals(List.of("canceled 102", "canceled 102"), told);
        assertEquals(3, trail(102).getState());
        assertTrue(types.isEmpty());
        assertFalse(guideFile(102).exists());
    }

    @Test
    public void deletesADownloadedGuide() throws Exception {
        // Opening the guide database writably creates its file, so the delete has something to
        // remove; afterwards openGuideDb returns null.
        JGDatabase guideDb = Guide.openGuideDb(101);
        assertTrue(guideDb.openWritable());
        guideDb.close();
        assertTrue(guideFile(101).exists());
        manager.deleteDownload(trail(101));
        assertFalse(guideFile(101).exists());
        assertNull(Guide.openGuideDb(101));
        assertEquals(List.of("deleted 101"), told);
        assertNotEquals(4, trail(101).getState());
    }

    @Test
    public void reportsANetworkError() throws Exception {
        // No server listens on 8765, so the download fails with message type 1 and errorType -1.
        assertEquals(1, download(102));
        assertEquals(-1, requests.get(0).getInt("errorType"));
        assertEquals(3, trail(102).getState());
    }

    @Test
    public void reportsWhatIsNoGuide() throws Exception {
        // The temporary folder is served as the content root with a guide_103.db made of plain
        // text; the download must fail with errorType 21 and keep no file.
        File fake = new File(temp.getRoot(), "guides/guide_103.db");
        fake.getParentFile().mkdirs();
        Files.write(fake.toPath(), "not a guide".getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(temp.getRoot(), 8765);
        assertEquals(1, download(103));
        assertEquals(21, requests.get(0).getInt("errorType"));
        assertEquals(3, trail(103).getState());
        assertFalse(guideFile(103).exists());
    }

    /**
     * Writes one column of trail 101's Guias row in database 0 as a string, then refreshAllFromDb
     * so Trail objects already fetched see the change.
     */
    private static void setGuias(String column, Object value) {
        JGDatabase db = DbHelper.getInstance().getDatabase(0);
        assertTrue(db.openWritable());
        ContentValues values = new ContentValues();
        values.put(column, value.toString());
        db.updateRows("Guias", values, "id_guia = 101");
        db.close();
        Trail.refreshAllFromDb();
    }

    @Test
    public void takesTheStateFromTheDownloadedData() throws Exception {
        Trail river = trail(101);
        assertEquals(4, river.getState());
        assertFalse(river.isDataStale());
        // Each update adds to the previous ones: dataVersion 0 gives state 5 and stale data;
        // openType -1 gives 0; card vistaficha with openType still -1 gives 1; openType 3 gives
        // -2.
        setGuias("dataVersion", 0);
        assertEquals(5, river.getState());
        assertTrue(river.isDataStale());
        setGuias("openType", -1);
        assertEquals(0, river.getOpenType());
        setGuias("card", "vistaficha");
        assertEquals(1, river.getOpenType());
        setGuias("openType", 3);
        assertEquals(-2, river.getOpenType());
    }

    @Test
    public void cancelsADownloadThatHasJustInstalled() throws Exception {
        server = ContentServer.start(new File("target/content-server"), 8765);
        manager.setReady(true);
        Trail hill = trail(102);
        manager.startDownload(hill);
        // Polls in real time without running the looper until the guide's base name is recorded,
        // for at most 10 s. The cancel that follows must still remove the base name and the file
        // and return the trail to state 3.
        long end = System.currentTimeMillis() + 10000;
        while (Guide.queryBaseName(102) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        manager.cancelDownload(hill);
        settle();
        assertEquals(3, trail(102).getState());
        assertNull(Guide.queryBaseName(102));
        assertFalse(guideFile(102).exists());
    }
}
