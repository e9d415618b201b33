/*
 * Loads one route record and its media from a local database and keeps open instances in a static
 * cache keyed by trail id. openOrGet and openOrGetFromCursor fill the cache under a lock on it,
 * and the static helpers (refreshAllFromDb, attachGuides, markSelected, propagateTag,
 * updateTimeWindows) update the cached instances under the same lock. Each instance loads and
 * unloads in three levels chosen by bit flags: 1 for text and details, 2 for the thumbnail, 4 for
 * preview assets. The BaseLoader beginLoad/endLoad pairs gate each level. The visible state is
 * derived in updateState from the attached guide request, the stored status, the audio mode, the
 * tags and the data versions, and each change is posted to the listeners on the main thread.
 */
package app.guide2;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.rutando.tecnogetafe.AppConfig;

import loader.BaseLoader;
import loader.LoadCallback;
import loader.LoadTask;

import images.AudioResource;
import images.BitmapResource;
import images.DescripResource;
import images.ImageResource;
import images.ProfileResource;

import com.meldetec.library.extensions.JGTextManager;

import alerts.AlertInfo;
import guides.TrailListener;

import content.Document;
import content.TagSource;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import database.DbHelper;

import schedule.RouteList;
import schedule.RouteList.RouteItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Trail extends BaseLoader implements TrailListener {
    /**
     * Bound to the main looper, so listener callbacks posted from setState run on the UI thread
     * whatever thread changed the state.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the open trails keyed by id. Every static lookup or bulk update synchronizes on this
     * object so that no entries are added while others are being iterated.
     */
    private static final LruCache openTrails = new LruCache(40);
    /**
     * refreshAllFromDb reads the guide id through getInt(0), so id_guia must stay the first
     * column. loadGuideRow reads the other columns by name, and buildGuideQuery appends a WHERE
     * clause to this text.
     */
    private static String guideQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";
    /**
     * Set lazily by the first constructor that finds a positive text setting. It stays null while
     * that setting is 0 or less, so later constructors check again.
     */
    static private Integer descripSizeOverride = null;

    private int status;
    private int dataVersion;
    /**
     * -1 means no guide row has been applied yet. reset restores it, and both updateState and
     * isDataStale ignore -1 when comparing it with dataVersion.
     */
    private int loadedDataVersion = -1;
    private String basePath = "";
    private AlertInfo guideRequest = null;
    private boolean removable, blocked, hasPreview, audioActive, hideWhenExpired, selected, pendingLoad;
    /**
     * Unlike status, which is read from the database and written back by saveStatus, state is
     * derived by updateState and is the value listeners are told about.
     */
    private int state;
    /**
     * Guarded by its own lock rather than the cache lock, so adding or removing a listener waits
     * for any dispatch in progress.
     */
    private final ArrayList<PoiListener> listeners = new ArrayList<>(1);

    private String cardPath;
    private int cardType;
    private int openType;
    /**
     * Bit 1 is set once the thumbnail is loaded, either synchronously or by onLoadComplete.
     * releaseThumb unloads only when that bit is set.
     */
    private int loadedFlags;
    private int loadedAssetFlags;
    private int level;
    private BitmapResource thumbRes;
    private LoadTask pendingTask;

    private int compatibleVersion;
    private int areaTextId;
    private int defaultProgram;
    private long flags;
    private float valoracion;
    private int difficulty;
    private int headerOrder;
    private float recorridoKm;
    private int recorridoMin;
    private float pendiente = 0, cotaMinima = 0, cotaMaxima = 0;
    private String text, areaText;
    private String title;
    private HashSet tags;

    private int poisCount, textCount, audioCount, imageCount, panoCount;
    private String routeSummary;
    private ProfileResource profileRes;
    private AudioResource audioRes;
    private boolean hasExtraData;
    private int extraDataType;
    private TrailImage[] images;

    private DescripResource descripRes;
    private String descripTitle;
    private Spannable formattedText;
    private int thumbKind;
    private String  infoText;
    private boolean showInfo;

    private boolean detailsLoaded;

    public Trail(Integer id) {
        super(id);

        if (descripSizeOverride == null) {
            int override = JGTextManager.getInstance().getIntOr("guide_descrip_small", 0);
            if (override > 0) {
                descripSizeOverride = override;
            }
        }
    }

    /**
     * Opens the database with argument 1 and does nothing if it cannot be opened writable. The
     * connection is closed once loadPreview returns.
     */
    private void reloadPreview() {
        JGDatabase db = DbHelper.getInstance().open(1);
        if (db != null && db.openWritable()) {
            loadPreview(db);
            db.close();
        }
    }

    /**
     * The first call parses the Senda_Preview row. After detailsLoaded is set, the resource
     * handles are already held, so only their data is reloaded.
     */
    private void loadPreview(JGDatabase db) {
        if (!detailsLoaded) {
            Rows cursor = db.query(buildPreviewQuery((Integer) id));
            if (cursor.next()) {
                applyPreview(cursor);
            }
            cursor.close();
        } else {
            loadAssets(db);
        }
    }

    /**
     * When hasPreview is false this returns before loadAssets, so no preview asset is ever loaded.
     */
    private void applyPreview(Rows cursor) {
        if (!hasPreview) {
            return;
        }

        if (!detailsLoaded) {
            JGTextManager prefs = JGTextManager.getInstance();

            // Bit mask of the preview parts to show
            int relevant = cursor.getIntOr(prefs.withSecondarySuffix("relevant"), 0xff);
            // The mask defaults to 0xff when the column gives no value, which enables every part.
            // For example, relevant = 0x0c keeps audio (8) and description (4) but clears the
            // profile, images and info.
            profileRes = (relevant & 1) != 0 && cursor.getBoolean("showPerfil") ?
                    (ProfileResource) ImageResource.obtain(cursor.getLong("perfil_res"), 0, 7, true) : null;

            audioRes = (relevant & 8) != 0 ? (AudioResource) ImageResource.obtain(cursor.getLong(prefs.withSecondarySuffixRes("audio")), 0, 1, false) : null;
            descripRes = (relevant&4) != 0 ? (DescripResource) ImageResource.obtain(cursor.getLong(prefs.withSecondarySuffixRes("descrip")), 0, 2, true) : null;
            if (descripRes != null) {
                descripRes.setTextUnit(2);
                descripTitle = cursor.getString(prefs.withSecondarySuffix("title"));
            }

            if ((relevant&0x10) != 0) {
                // Uses the database behind the preview cursor, so the images are read over the
                // same connection.
                loadImages(cursor.getDatabase());
            } else {
                images = null;
            }

            showInfo = (relevant & 2) != 0 && cursor.getBoolean("showInfo");
            if (showInfo) {
                // An empty localized info column falls back to the generic preview_info_title
                // text.
                if ((infoText = cursor.getString(prefs.withSecondarySuffix("info"))).length() == 0) {
                    infoText = prefs.getText("preview_info_title");
                }
            }

            // From now on loadPreview and applyPreview skip parsing and only reload assets, until
            // releaseResources clears the flag.
            detailsLoaded = true;
        }

        // Runs whether or not the details were parsed in this call.
        loadAssets(cursor.getDatabase());
    }

    /**
     * The array is sized from getCount before iterating, so the index follows the cursor rows in
     * their orden order. With no rows, images is set to null rather than to an empty array.
     */
    private void loadImages(JGDatabase db) {
        Rows cursor = db.query(buildImagesQuery((Integer) id));
        int amount = cursor.getCount();
        if (amount > 0) {
            images = new TrailImage[amount];
            for(int i = 0; cursor.next(); i++) {
                images[i] = new TrailImage(cursor);
            }
        } else {
            images = null;
        }
        cursor.close();
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        openTrails.setEnabled(enabled);
    }

    /**
     * Runs after applyPreview has set audioRes, profileRes and descripRes. Any of them is null
     * when its relevant bit was off.
     */
    private void loadAssets(JGDatabase db) {
        int assetFlags = loadResource(audioRes, db, 1);
        assetFlags |= loadResource(profileRes, db, 4);
        // loadedAssetFlags records which of audio (1), description (2) and profile (4) were loaded so
        // releaseAssets unloads only those.
        loadedAssetFlags = assetFlags | loadResource(descripRes, db, 2);
    }

    /**
     * Every cache lookup that hands a trail to a caller passes through here, so retain(0) is
     * applied to the returned instance. A null input is returned as is.
     */
    private static Trail acquire(Trail trail) {
        if (trail != null) {
            trail.retain(0);
        }
        return trail;
    }

    /**
     * Adds two derived columns: areas, the trail's area ids joined with ';', and headerOrder,
     * taken from HeaderSenda. applyDetails reads headerOrder with a default of 9999.
     */
    private static String buildTrailQuery(int trailId) {
        return "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda WHERE id_senda = " + trailId;
    }

    private static String buildPreviewQuery(int trailId) {
        return "SELECT * FROM Senda_Preview WHERE id_senda = " + trailId;
    }

    private static String buildImagesQuery(int trailId) {
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", trailId);
    }

    /**
     * The set is created lazily, and a tag that is already present is not added again. State is
     * not recomputed here; the tags count from the next updateState call on.
     */
    private void addTag(String newTag) {
        if (tags == null) {
            tags = new HashSet(1);
        }
        tags.add(newTag);
    }

    private static String buildGuideQuery(int trailId) {
        return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", guideQuery, trailId);
    }

    /**
     * Sources are checked in priority order: an attached guide request, then a simple extra below
     * status 4, then a stale downloaded version, then the raw status. For example, status 4 with
     * dataVersion 7 and loadedDataVersion 6 gives 5, while loadedDataVersion -1 leaves it at 4.
     */
    private void updateState() {
        int newState;
        if (guideRequest != null) {
            newState = requestState(guideRequest.getStatus());
        } else if (status < 4 && isSimpleExtra()) {
            newState = audioActive ? 3 :
                    (hasTags() ? 2 : status);
        } else if (status == 4 && loadedDataVersion != dataVersion && loadedDataVersion != -1) {
            newState = 5;
        } else {
            newState = status;
        }
        setState(newState);
    }

    /**
     * Nothing is posted when the value does not change. oldState is captured in a final local
     * because state may change again before the posted runnable runs.
     */
    private void setState(int newState) {
        if (newState != state) {
            final int oldState = state;
            state = newState;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for(PoiListener listener : listeners) {
                            listener.onTrailStateChanged(Trail.this, newState, oldState);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mode 2 sets hideWhenExpired, mode 1 turns audio on, and mode 0 clears both. The state is
     * recomputed only when the audio flag flips, because hideWhenExpired does not enter
     * updateState.
     */
    private void setMode(int newMode) {
        hideWhenExpired = (newMode == 2);
        boolean newAudio = newMode == 1;
        if (audioActive != newAudio) {
            audioActive = newAudio;
            updateState();
        }
    }

    /**
     * Undoes level 0. The guide is detached first, and setGuide(null) recomputes the state. Images
     * are recycled only when details were parsed, and clearing detailsLoaded makes the next
     * preview load parse again.
     */
    private void releaseResources() {
        setGuide(null);

        formattedText = null;

        if (tags != null) {
            tags.clear();
            tags = null;
        }

        dropResource(thumbRes, 1);

        dropResource(audioRes, 1);
        dropResource(profileRes, 1);
        dropResource(descripRes, 1);

        if (detailsLoaded && images != null) {
            for (TrailImage image : images) {
                image.recycle();
            }
            images = null;
        }
        detailsLoaded = false;
    }

    /**
     * Passes loadedFlags so that only a thumbnail that actually finished loading is unloaded. The
     * flags are then cleared for the next load.
     */
    private void releaseThumb() {
        unloadResource(thumbRes, 2, loadedFlags, 1);
        loadedFlags = 0;
    }

    /**
     * thumbClass arrives lowercased from applyDetails. With an empty class, thumbId 0 gives kind
     * 0, a non-zero id with an empty description gives 1, and one with a description gives 2.
     * Otherwise a class ending in "text" gives 2, one ending in "info" gives 1, and anything else
     * gives 0.
     */
    private void applyThumb(String thumbClass, long thumbId, String descrip) {
        if (thumbClass.length() == 0) {
            thumbKind = thumbId == 0 ? 0 : (descrip.length() != 0 ? 2 : 1);
        } else {
            thumbKind = thumbClass.endsWith("text") ? 2 : (thumbClass.endsWith("info") ? 1 : 0);
        }

        if (thumbKind != 0) {
            thumbRes = (BitmapResource) ImageResource.obtain(thumbId, 0, 0, true);
            if (thumbKind == 2) {
                // Only the exact substring size='16' is rewritten. For example, an override of 12
                // turns size='16' into size='12' and leaves other sizes unchanged.
                formattedText = JGTextManager.fromHtml(descripSizeOverride != null ? descrip.replace("size='16'", "size='" + descripSizeOverride.toString() + "'") : descrip);
            }
        }
    }

    /**
     * Each resource is unloaded only if its bit in loadedAssetFlags (audio 1, profile 4,
     * description 2) was set by loadAssets.
     */
    private void releaseAssets() {
        unloadResource(audioRes, 2, loadedAssetFlags, 1);
        unloadResource(profileRes, 2, loadedAssetFlags, 4);
        unloadResource(descripRes, 2, loadedAssetFlags, 2);
        loadedAssetFlags = 0;
    }

    /**
     * An empty value, or one starting with preview_level in any case, sets level 0. Any other
     * value disables the preview and zeroes status and state directly. applyDetails then calls
     * updateState, which recomputes the state from the zeroed status.
     */
    private void applyPreviewLevel(String preview) {
        if (preview.length() == 0 || preview.toLowerCase().startsWith("preview_level")) {
            this.level = 0;
        } else {
            hasPreview = false;
            status = 0;
            state = 0;
        }
    }

    /**
     * Opens the database with argument 0 and applies each guide row to its trail only if that
     * trail is cached. Rows for trails that are not open are skipped.
     */
    public static void refreshAllFromDb() {
        JGDatabase db = DbHelper.getInstance().open(0);
        if (db != null && db.openWritable()) {
            Rows cursor = db.query(guideQuery);
            synchronized (openTrails) {
                while (cursor.next()) {
                    Trail cached = (Trail) openTrails.get(cursor.getInt(0));
                    if (cached != null) {
                        cached.loadGuideRow(cursor);
                    }
                }
            }

            cursor.close();
            db.close();
        }
    }

    /**
     * Order numbers 1, 2, … go only to requests whose trail is open. For guides for A (open), B
     * (not open) and C (open), A gets 1 and C gets 2, while B is discarded. The returned list
     * follows that order.
     */
    public static ArrayList attachGuides(AlertInfo[] guides) {
        ArrayList activeTrails = new ArrayList(guides.length);

        synchronized (openTrails) {
            int guideOrder = 1;
            for(AlertInfo request : guides) {
                Trail cached = (Trail) openTrails.get(request.getTrailId());
                if (cached != null) {
                    request.setOrder(guideOrder);
                    cached.setGuide(request);
                    activeTrails.add(cached);
                    guideOrder++;
                } else {
                    request.discard();
                }
            }
        }

        return activeTrails;
    }

    /**
     * Clears every cached trail before marking the given ids, so the array is the complete
     * selection. Ids that are not open are ignored, and duplicates are harmless.
     */
    public static void markSelected(int[] trailIds) {
        synchronized (openTrails) {
            for(Trail item : (Collection<Trail>) openTrails.values()) {
                item.selected = false;
            }

            for(int id : trailIds) {
                Trail item = (Trail) openTrails.get(id);
                if (item != null) {
                    item.selected = true;
                }
            }
        }
    }

    /**
     * Copies the guide row fields, then normalizes openType. A value of -1 becomes 0 when cardPath
     * is empty and 1 otherwise. Any value outside -1..1, for example 3, becomes -2, the same value
     * reset uses.
     */
    private void loadGuideRow(Rows cursor) {
        loadedDataVersion = cursor.getInt("dataVersion");
        removable = cursor.getBoolean("removable");
        basePath = cursor.getString("base");
        cardPath = cursor.getString("card");
        cardType = cursor.getInt("cardType");

        int newOpenType = cursor.getInt("openType");
        if (isValidOpenType(newOpenType)) {
            // Resolving here means getOpenType never returns -1 after a guide row has been
            // applied.
            if (newOpenType == -1) {
                newOpenType = cardPath.isEmpty() ? 0 : 1;
            }
        } else {
            newOpenType = -2;
        }

        openType = newOpenType;
        updateState();
    }

    /**
     * Does nothing when the tag has no route list. An item that applies to all trails tags every
     * cached trail; otherwise the first column of each row of the item's query is used as a trail
     * id. Tags are only added here; releaseResources is what clears them.
     */
    public static void propagateTag(TagSource tag, JGDatabase db) {
        String tagString = (String) tag.getTagId();
        RouteList routeList = tag.getRouteList();
        ArrayList<RouteItem> list = routeList != null ? routeList.getItems() : null;

        if (list != null) {
            for(RouteItem item : list) {
                if (item.appliesToAll()) { // Update all Trails
                    synchronized (openTrails) {
                        for (Trail trail : (Collection<Trail>) openTrails.values()) {
                            trail.addTag(tagString);
                        }
                    }
                } else { // Update only the Trails returned by the item's query
                    Rows cursor = db.query(item.getQuery());
                    synchronized (openTrails) {
                        while (cursor.next()) {
                            Trail trail = (Trail) openTrails.get(cursor.getInt(0));
                            if (trail != null) {
                                trail.addTag(tagString);
                            }
                        }
                    }

                    cursor.close();
                }
            }
        }
    }

    /**
     * Persists only the status column, through the database opened with argument 1. When that
     * database cannot be opened writable, nothing is saved.
     */
    private void saveStatus() {
        JGDatabase db = DbHelper.getInstance().open(1);
        if ((db != null) && db.openWritable()) {
            db.execSql("UPDATE Senda SET status = " + status + " WHERE id_senda = " + id);
            db.close();
        }
    }

    /**
     * Scans from the end for the last global item active now; its hidden flag gives mode 2,
     * otherwise 1. The list is trimmed to the items after it. For [g1 active, s2, g3 inactive,
     * s4], g1 sets the mode and [s2, g3, s4] remain. Every trail gets the global mode first, then
     * each active remaining item overrides the mode of the trails its query returns, in list
     * order. In local mode every trail gets mode 0.
     */
    public static void updateTimeWindows(RouteList routeList) {
        List<RouteItem> list = routeList != null ? routeList.getItems() : null;
        long now = new Date().getTime();
        int mode = 0;

        if (! AppConfig.localMode && list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                RouteItem item = list.get(i);
                if (item.appliesToAll() && item.isActiveAt(now)) {
                    list = list.subList(i + 1, list.size());
                    mode = item.isHidden() ? 2 : 1;
                    break;
                }
            }
        }

        synchronized (openTrails) {
            for(Trail trail : (Collection<Trail>) openTrails.values()) {
                trail.setMode(mode);
            }
        }

        if (! AppConfig.localMode && list != null && list.size() > 0) {
            JGDatabase db = DbHelper.getInstance().open(1);
            if (db != null && db.exists() && db.openWritable()) {
                for(RouteItem item : list) {
                    if (item.isActiveAt(now)) {
                        int activeMode = item.isHidden() ? 2 : 1;
                        Rows cursor = db.query(item.getQuery());

                        synchronized (openTrails) {
                            while (cursor.next()) {
                                Trail trail = (Trail) openTrails.get(cursor.getInt(0));
                                if (trail != null) {
                                    trail.setMode(activeMode);
                                }
                            }
                        }

                        cursor.close();
                    }
                }
                db.close();
            }
        }
    }

    /**
     * Returns 0 when the trail is not open. Otherwise it returns 2 for state 4, or for state 5
     * when singleGuide is set, and 1 for any other state.
     */
    public static int getMode(int trailId) {
        synchronized(openTrails) {
            Trail trail = (Trail) openTrails.get(trailId);
            if (trail == null) {
                return 0;
            } else {
                return (trail.state == 4 || (AppConfig.singleGuide && trail.state == 5)) ? 2 : 1;
            }
        }
    }

    /**
     * Looks up only and never loads, so it returns null for a trail that is not cached.
     */
    public static Trail findOpen(Integer id) {
        synchronized (openTrails) {
            return acquire((Trail) openTrails.get(id));
        }
    }

    /**
     * The lookup, creation, load and insert all happen under the cache lock, so two callers asking
     * for the same id cannot both create an instance. openedDb is required only when the id is not
     * cached.
     */
    public static Trail openOrGet(Integer id, JGDatabase openedDb) {
        synchronized (openTrails) {
            Trail trail = acquire((Trail) openTrails.get(id));

            if (trail == null) {
                if (openedDb == null) {
                    throw new NullPointerException("openedDb == null");
                }

                trail = new Trail(id);
                trail.loadFrom(openedDb);
                openTrails.put(id, trail);
            }

            return trail;
        }
    }

    /**
     * Same as openOrGet, but fills a new instance from an already positioned cursor through
     * loadFromCursor.
     */
    public static Trail openOrGetFromCursor(Integer id, Rows backedRs) {
        synchronized (openTrails) {
            Trail trail = acquire((Trail) openTrails.get(id));
            if (trail == null) {
                if (backedRs == null) {
                    throw new NullPointerException("backedRs == null");
                }

                trail = new Trail(id);
                trail.loadFromCursor(backedRs);
                openTrails.put(id, trail);
            }

            return trail;
        }
    }

    /**
     * Maps the guide request status: 0 gives 6, 1 gives 7, 6 gives 9, and any other value gives 7.
     */
    private int requestState(int status) {
        switch(status) {
            case 0: return 6;
            case 1: return 7;
            case 6: return 9;
            default: return 7;
        }
    }

    /**
     * Accepts only -1, 0 and 1.
     */
    public static boolean isValidOpenType(int typeValue) {
        return typeValue >= -1 && typeValue <= 1;
    }

    private void reloadText() {
        JGDatabase db = DbHelper.getInstance().open(1);
        if (db != null && db.openWritable()) {
            loadText(db);
            db.close();
        }
    }

    /**
     * When the query returns no row, the fields keep their previous values.
     */
    private void loadText(JGDatabase db) {
        Rows cursor = db.query(buildTrailQuery((Integer) id));
        if (cursor.next()) {
            applyDetails(cursor);
        }
        cursor.close();
    }

    /**
     * Localized columns are named through withSecondarySuffix. An empty title falls back to text.
     * audioActive, selected and pendingLoad are reset, so a mode or selection applied earlier is
     * lost until updateTimeWindows or markSelected runs again.
     */
    private void applyDetails(Rows cursor) {
        JGTextManager prefs = JGTextManager.getInstance();

        text = cursor.getString(prefs.withSecondarySuffix("text"));
        title = cursor.getString(prefs.withSecondarySuffix("title"));
        areaText = cursor.getString(prefs.withSecondarySuffix("areaText"));
        if (title.length() == 0) {
            title = text;
        }

        areaTextId = cursor.getInt("id_areaText");
        defaultProgram = cursor.getInt("defaultProgram");
        flags = cursor.getLong("flags");
        // Scales the rating by 5; for example, a stored 4 becomes 0.8.
        valoracion = cursor.getFloat("valoracion") / 5.0f;
        difficulty = cursor.getInt("dificultad");
        recorridoKm = cursor.getFloat("recorridoKm");
        recorridoMin = cursor.getInt("recorridoMin");
        pendiente = cursor.getFloat("pendiente");
        cotaMinima = cursor.getFloat("cotaMinima");
        cotaMaxima = cursor.getFloat("cotaMaxima");
        // Uses 9999 unless the headerOrder subquery yields a value.
        headerOrder = cursor.getIntOr("headerOrder", 9999);
        poisCount = cursor.getInt("pois_count");
        textCount = cursor.getInt("text_count");
        audioCount = cursor.getInt("audio_count");
        imageCount = cursor.getInt("image_count");
        panoCount = cursor.getInt("pano_count");

        status = cursor.getInt("status");
        hasExtraData = cursor.getBoolean("extraData");
        extraDataType = cursor.getInt("extraDataType");
        hideWhenExpired = cursor.getBoolean("esconderSiCaduca");
        dataVersion = cursor.getInt("dataVersion");
        compatibleVersion = cursor.getInt("compatibleVersion");

        hasPreview = cursor.getBoolean("hasPreview");
        // Stays -1 unless applyPreviewLevel accepts the preview value and sets 0.
        level = -1;
        if (hasPreview) {
            applyPreviewLevel(cursor.getString("preview"));
        }

        applyThumb(cursor.getString("classThumb").toLowerCase(), cursor.getLong("imagen_res"), cursor.getString(prefs.withSecondarySuffix("descrip")));

        audioActive = false;
        selected = false;
        pendingLoad = false;

        // Runs after status, extra data and the preview checks are set, since updateState reads
        // all of them.
        updateState();

        routeSummary = prefs.formatDistanceAndTime(recorridoKm, recorridoMin);
    }

    private void reloadThumb() {
        JGDatabase db = DbHelper.getInstance().open(1);
        if (db != null && db.openWritable()) {
            loadThumb(db);
            db.close();
        }
    }

    /**
     * The synchronous path, used when load is called without a callback. The result replaces
     * loadedFlags.
     */
    private void loadThumb(JGDatabase db) {
        loadedFlags = loadResource(thumbRes, db, 1);
    }

    /**
     * queueResource collects whatever still has to be fetched into callbacks. When nothing is
     * queued, the thumbnail is already available and the caller ends the load at once. Otherwise a
     * LoadTask is started and onLoadComplete finishes the job. Returns true only while that task
     * is pending.
     */
    private boolean startLoad(LoadCallback callback) {
        ArrayDeque<LoadCallback> callbacks = new ArrayDeque<LoadCallback>();
        loadedFlags = queueResource(thumbRes, callbacks, 1);
        if (callbacks.size() > 0) {
            pendingTask = new LoadTask(1, this, callback);
            pendingTask.start(callbacks);
        }

        return (callbacks.size() > 0);
    }

    /**
     * Clears the guide-derived fields to the same defaults an invalid openType gives. The state is
     * not recomputed here.
     */
    public void reset() {
        loadedDataVersion = -1;
        removable = false;
        basePath = "";
        cardPath = "";
        cardType = 0;
        openType = -2;
    }

    public void removeListener(PoiListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addListener(PoiListener listener) {
        synchronized (listeners) {
            // A listener is added at most once, so repeated adds do not lead to repeated
            // callbacks.
            if (! listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Detaching the listener from the old request stops it from reporting to this trail. The state
     * is recomputed for the new request or for none.
     */
    public void setGuide(AlertInfo guide) {
        if (guideRequest != null) {
            guideRequest.setListener(null);
        }

        guideRequest = guide;
        if (guideRequest != null) {
            guide.setListener(this);
        }

        updateState();
    }

    /**
     * Status becomes 1 with a preview and 0 without one. It is persisted before the state is
     * recomputed.
     */
    public void updateStatus() {
        status = hasPreview ? 1 : 0;
        saveStatus();
        updateState();
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    /**
     * Status becomes 4 when the guide version is at least dataVersion and 5 otherwise; for
     * example, dataVersion 3 with guide version 2 gives 5. The guide row is then reloaded, and
     * detaching the guide recomputes the state from the new values.
     */
    public void refreshFromGuide() {
        if (guideRequest != null) {
            status = dataVersion <= guideRequest.getVersion() ? 4 : 5;
            saveStatus();

            JGDatabase db = DbHelper.getInstance().open(0);
            if (db != null && db.openWritable()) {
                Rows refresh = db.query(buildGuideQuery((Integer) id));
                if (refresh.next()) {
                    loadGuideRow(refresh);
                }
                refresh.close();
                db.close();
            }

            setGuide(null);
        }
    }

    public int getAudioCount() {
        return audioCount;
    }

    /**
     * Sets 8 directly. A later updateState call derives the state again and may replace it.
     */
    public void notifyDone() {
        setState(8);
    }

    public int getLoadedDataVersion() {
        return loadedDataVersion;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getCardPath() {
        return cardPath;
    }

    public int getCardType() {
        return cardType;
    }

    public int getDefaultProgram() {
        return defaultProgram;
    }

    /**
     * Bit 1 reapplies the details and bit 4 the preview, each only when beginLoad allows that
     * level.
     */
    @Override
    public void onDataChanged(Rows cursor, int what) {
        if ((what & 1) != 0 && beginLoad(0)) {
            applyDetails(cursor);
        }
        if ((what & 4) != 0 && beginLoad(2)) {
            applyPreview(cursor);
        }
    }

    public AlertInfo getGuide() {
        return guideRequest;
    }

    @Override
    public void onGuideStateChanged(AlertInfo guide, int queuePosition) {
        synchronized(listeners) {
            for(PoiListener listener : listeners) {
                listener.onQueuePositionChanged(this, guide, queuePosition);
            }
        }
    }

    /**
     * Tasks that were cancelled or replaced are ignored. For the current task, the thumbnail bit
     * is set and every collected callback is told, including callbacks added while the task was
     * pending.
     */
    @Override
    public synchronized void onLoadComplete(LoadTask task) {
        if (task == pendingTask) {
            loadedFlags |= 1;
            for(LoadCallback callback : task.getCallbacks()) {
                callback.onLoaded(this, 1);
            }
            pendingTask = null;
        }
    }

    public BitmapDrawable getThumbnail() {
        return thumbRes != null ? thumbRes.getDrawable() : null;
    }

    @Override
    public void onGuideUpdated(AlertInfo guide) {
        synchronized(listeners) {
            for(PoiListener listener : listeners) {
                listener.onDownloadProgress(this, guide, guide.getProgress(), guide.getTotal());
            }
        }
    }

    /**
     * Bits 1, 2 and 4 of flags select levels 0, 1 and 2, in that order.
     */
    @Override
    public void load(int flags, LoadCallback callback) {
        if ((flags&1) != 0) {
            if (beginLoad(0)) {
                reloadText();
            }
            endLoad(callback, 0);
        }

        if ((flags & 2) != 0) {
            if (beginLoad(1)) {
                if (callback != null) {
                    // When the load goes asynchronous, the method returns before endLoad, and
                    // onLoadComplete later calls the callback.
                    if (startLoad(callback)) {
                        return;
                    }
                } else {
                    reloadThumb();
                }
            } else if (pendingTask != null) {
                if (callback != null) {
                    pendingTask.getCallbacks().add(callback);
                    return;
                } else {
                    Log.e("trailguide", getClass().getSimpleName() + " - " + id + " - Try to load level while miniCard load pending");
                }
            }
            endLoad(callback, 1);
        }

        if ((flags&4) != 0) {
            if (beginLoad(2)) {
                reloadPreview();
            }
            endLoad(callback, 2);
        }
    }

    public int getOpenType() {
        return openType;
    }

    /**
     * Recomputes the state before telling listeners, so they see the state that matches the new
     * phase.
     */
    @Override
    public void onGuideResult(AlertInfo guide, int phase) {
        updateState();
        synchronized(listeners) {
            for(PoiListener listener : listeners) {
                listener.onRequestPhaseChanged(this, guide, phase);
            }
        }

        // A phase of -1 ends the guide, so the request is detached after listeners are told.
        if (phase == -1) {
            setGuide(null);
        }
    }

    /**
     * Releases levels in reverse order, 4, then 2, then 1, after unloadMask has adjusted the
     * flags.
     */
    @Override
    public void unload(int flags, LoadCallback callback) {
        flags = unloadMask(flags);

        if ((flags&4) != 0) {
            if (beginUnload(2)) {
                releaseAssets();
            }
            endUnload(callback, 2);
        }

        if ((flags&2) != 0) {
            if (beginUnload(1)) {
                // A pending thumbnail task is cancelled before the release. Because pendingTask
                // becomes null, a late onLoadComplete for it is ignored.
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = null;
                }
                releaseThumb();
            } else if (pendingTask != null && callback != null) {
                pendingTask.getCallbacks().remove(callback);
            }
            endUnload(callback, 1);
        }

        if ((flags&1) != 0) {
            if (beginUnload(0)) {
                releaseResources();
            }
            endUnload(callback, 0);
        }
    }

    @Override
    public int getType() {
        return 3;
    }

    public int getPoisCount() {
        return poisCount;
    }

    @Override
    public int getKind() {
        return 7;
    }

    public int getPanoCount() {
        return panoCount;
    }

    @Override
    public void reloadFrom(JGDatabase db, int what) {
        if ((what & 1) != 0 && beginLoad(0)) {
            loadText(db);
        }
        if ((what & 4) != 0 && beginLoad(2)) {
            loadPreview(db);
        }
    }

    public int getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    /**
     * When the stored area text is empty but an area document id exists, the document's title is
     * cached into areaText. The document is released right after it is read.
     */
    public String getAreaText() {
        if (areaText.length() == 0 && areaTextId > 0) {
            Document areaDoc = Document.find(areaTextId);
            if (areaDoc != null) {
                areaText = areaDoc.getTitle();
                areaDoc.release();
            }
        }
        return areaText;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True when extra data exists and its type is 1 or less.
     */
    public boolean isSimpleExtra() {
        return hasExtraData && extraDataType <= 1;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasTags() {
        return tags != null && tags.size() > 0;
    }

    public boolean isRemovable() {
        return removable && !blocked;
    }

    /**
     * The same version test updateState uses to pick state 5, without the status check.
     */
    public boolean isDataStale() {
        return loadedDataVersion != -1 && loadedDataVersion != dataVersion;
    }

    @Override
    public String toString() {
        // Prefixes the area text only when it is non-empty; for example, "North - Ridge walk".
        return areaText.length() > 0 ? areaText + " - " + text : text;
    }
}
