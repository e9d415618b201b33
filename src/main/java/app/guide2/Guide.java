/*
 * Loads one guide in stages and hands the results to listeners. The constructor reads the guide's
 * row from database 0, stamps its last access time, and opens the guide database to set the
 * secondary languages, access rules and services mode. startLoad runs a background task on that
 * database, and each stage it finishes is ORed into loadFlags as one LOADED_* bit. The stages are:
 * build or reuse the POI icon map file, load POIs with icons and cards, then the map reference,
 * access points, routes and the optional cartographic layer. Listeners are called for every bit
 * once it is set. release cancels a running load before it frees maps, POIs and database slots.
 */
package app.guide2;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.meldetec.library.extensions.JGTextManager;
import app.ListHelper;
import app.PoiContext;
import model.CardData;
import carto.ZoneInfo;
import com.meldetec.rutando.tecnogetafe.AppConfig;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;
import database.DbHelper;
import geo.MapPoint;
import images.BitmapResource;
import images.ImageResource;
import images.SizedEntry;
import layers.MarkerLayer;
import layers.RouteLayer;
import mapfile.MapBuilder;
import mapfile.MapEntry;
import mapfile.MapFile;
import region.Area;
import services.Device;
import settings.SettingsStore;
import tiling.TileCache;
import tiling.TileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Guide {

    /* Estado de la carga incremental de la guía */
    public static final int LOADED_TRACKS = 16;
    /**
     * Each stage flag is a distinct power of two, so the flags combine in loadFlags. The 0xff mask
     * used by addListener covers all seven.
     */
    public static final int LOADED_POI_LAYER = 2;
    public static final int LOADED_ICON_LAYER = 4;
    public static final int LOADED_TRACK_LAYER = 8;
    public static final int LOADED_GUIDE = 1;
    public static final int LOADED_PANOMAP = 32;
    public static final int LOADED_MAP_REF = 64;
    /* Relaciones entre las escalas */
    public static float referenceScale;
    /**
     * Both scales are static, so every Guide shares them. The constructor passes mapScale to
     * Area.parseAreas, the marker layers scale by mapScale / referenceScale, and writeBitmapMap
     * compares each bitmap's density against mapScale.
     */
    public static float mapScale;

    /**
     * Identifies the guide's row in Guias, its database slot 7 and its image cache entries.
     */
    private final int guideId;
    /**
     * POI id string to PoiRecord. It is null until loadPois runs and null again after release.
     */
    private HashMap poiMap;
    /**
     * Handed to each PoiRecord built in loadPois. applyIconRows then looks loaders up by icon id.
     */
    private HashMap iconLoaders;
    private MarkerLayer poiLayer;
    private MarkerLayer iconLayer;
    /**
     * The "poimap" file that holds the POI icons. loadPois builds the POI marker layer from it.
     */
    private MapFile baseMap;
    /**
     * The "cartomap" file whose entries loadIconLayer places on the cartographic layer.
     */
    private MapFile iconMap;

    /**
     * Set only by loadPanoMap, never by the background load.
     */
    private MapFile panoMap;
    /**
     * Type 1 is the only type that opens a separate map database, through mapId.
     */
    private int guideType;
    /**
     * A negative mapId means no areas are parsed and no map database is opened or forgotten.
     */
    private int mapId;
    private String baseName;
    private boolean defaultProfile;
    private boolean showProfile;
    private float minZoom;
    private float maxZoom;
    /* referencia geografica */
    private MapPoint origin;
    private double originZoom;
    private ArrayList areas;
    /**
     * Holds only the areas whose isVisible is true. It is null when the guide has no areas.
     */
    private ArrayList visibleAreas;
    /**
     * Route id to Route. It holds only routes that passed the access check and have tiles.
     */
    private SparseArray routeMap;
    private RouteLayer routeLayer;
    /**
     * Id of the first accepted route, or -1 when no route was accepted.
     */
    private int selectedId;
    private JGDatabase mapDb;
    /**
     * Opened in the constructor, then closed after each use. Every later user reopens it with
     * openWritable and closes it again.
     */
    private JGDatabase guideDb;
    private ArrayList listeners = new ArrayList();
    /**
     * Bitwise OR of the LOADED_* stages reached so far. notifyListener masks events with it, so
     * listeners only hear about finished stages.
     */
    private int loadFlags;
    private boolean ready = false;
    /**
     * Bit mask read by hasService. It starts from the settings value and can be overridden by the
     * guide's modes table.
     */
    private int servicesMode;
    /**
     * Filters ids by a category number: 0 for languages, 2 for POIs, 3 for cards, 10 for routes
     * and 12 for access points.
     */
    private AccessRules accessRules;
    private SparseArray accessMap;
    private MapRef mapRef;
    /**
     * Non-null while a background load is running. startLoad and release both check it.
     */
    private LoadTask loadTask;
    /* Constructor
     * Cada guia se identifica con su id.
     */
    public Guide(int guideId) {
        this.guideId = guideId;
        this.iconLayer = null;
        this.poiLayer = null;
        this.baseMap = null;
        this.iconMap = null;
        this.poiMap = null;
        this.accessMap = null;
        this.mapRef = null;
        // No stage has been reached yet, so notifyListener reports nothing until the load
        // publishes stages.
        this.loadFlags = 0;
        this.servicesMode = 0;

        DbHelper dbHelper = DbHelper.getInstance();
        JGDatabase db = dbHelper.getDatabase(0);
        // If database 0 cannot be opened, construction stops here and guideDb stays null. doLoad
        // then returns false without loading anything.
        if (!db.openWritable()) return;
        Rows guideRow = db.query(Guide.buildGuideQuery(guideId));
        if (guideRow.next()) {
            guideType = guideRow.getInt("tipo");
            mapId = guideRow.getInt("map");
            baseName = guideRow.getString("base");
            defaultProfile = guideRow.getBoolean("defaultPerfil");
            showProfile = guideRow.getBoolean("showPerfil");
            minZoom = guideRow.getFloat("zMin");
            maxZoom = guideRow.getFloat("zMax");
            origin = new MapPoint(guideRow.getDouble("xOrig"), guideRow.getDouble("yOrig"));
            originZoom = guideRow.getFloat("zOrig");
            // Areas are parsed only when a map is assigned, and their coordinates are scaled by
            // mapScale.
            areas = (mapId >= 0) ? Area.parseAreas(guideRow.getString("area"), mapScale) : null;
            if (areas != null && areas.size() > 0) {
                visibleAreas = new ArrayList(areas.size());
                for (Iterator i = areas.iterator(); i.hasNext(); ) {
                    Area area = (Area) i.next();
                    if (area.isVisible()) visibleAreas.add(area);
                }
                /*
                 * Si el origen no se ha especificado y hay areas visibles, usa el de la primera
                 */
                if (visibleAreas.size() > 0 && Math.abs(this.origin.x + 1) < 0.0001 && Math.abs(this.origin.y + 1) < 0.0001) {
                    // An origin of (-1, -1), matched within 0.0001 on each axis, means no origin
                    // was given. For example, xOrig = -1 and yOrig = -1 take the center of the
                    // first visible area.
                    origin = ((Area) visibleAreas.get(0)).getCenter();
                }
            } else visibleAreas = null;
            ContentValues values = new ContentValues(1);
            // Stored as seconds since the epoch: the millisecond time is multiplied by 0.001, so
            // 1500 ms becomes 1.5.
            values.put("lastAccess", new Double(new Date().getTime() * 0.001));
            db.updateRows("Guias", values, "id_guia = " + this.guideId);
        }
        // The cursor and the database are closed even when no row matched, in which case the
        // fields keep their defaults.
        guideRow.close();
        db.close();
        if (this.guideType == 1) {
            // The map database uses slot 8 keyed by mapId. release forgets the same slot under the
            // same conditions.
            mapDb = (mapId >= 0) ? dbHelper.open(8, mapId, null) : null;
        }
        servicesMode = SettingsStore.getInstance().getInt("services_mode_map", 0);
        // Slot 7 is keyed by guideId, with a path derived from the base name read above. release
        // and forgetGuideDb forget this same slot.
        guideDb = dbHelper.open(7, guideId, dbHelper.getPath(7, baseName));
        if (guideDb.openWritable()) {
            // accessRules exists only if the guide database opens here, and every later loading
            // step relies on it.
            accessRules = new AccessRules(guideDb, null);
            guideRow = guideDb.query("SELECT code, id_lang FROM languages order by id_lang");
            if (guideRow.hasRows()) {
                ArrayList langArr = new ArrayList(guideRow.getCount());
                while (guideRow.next()) {
                    // Languages are visited in id_lang order. A language code is kept only when
                    // its id, in column 1, passes category 0 of the access rules.
                    if (accessRules.allows(guideRow.getString(1), 0)) {
                        langArr.add(guideRow.getString(0));
                    }
                }
                // The kept codes go through lowerCaseAfterDash before they become the secondary
                // language list.
                JGTextManager.getInstance().setSecondaryLanguage(JGTextManager.getInstance().lowerCaseAfterDash(langArr));
            }
            guideRow.close();
            if (guideDb.hasTable("modes")) {
                guideRow = guideDb.query("SELECT services FROM modes WHERE id = 1");
                if (guideRow.next()) {
                    // Row 1 of the optional modes table overrides servicesMode. The settings value
                    // is passed as the fallback.
                    servicesMode = guideRow.getIntOr("services", servicesMode);
                }
                guideRow.close();
            }
            guideDb.close();
        }
    }
    /**
     * Construye la referencia al mapa a partir de la primera fila del cursor
     */
    private void loadMapRef(Rows mapRefRow) {
        // Only the first row is used, and the cursor is closed whether or not a row exists.
        if (mapRefRow.next()) {
            this.mapRef = new MapRef(mapRefRow, guideId);
        }
        mapRefRow.close();
    }

    /**
     * Carga la lista de pois.
     */
    private void loadPois(Rows poiList) {
        // A fresh loader map is created on each load. PoiRecord fills it, and applyIconRows and
        // release read it.
        iconLoaders = new HashMap();
        PoiContext context = new PoiContext();
        poiMap = new HashMap(poiList.getCount());
        // The layer draws from baseMap, so baseMap must be loaded first. Its scale is mapScale /
        // referenceScale; for example, 2 / 1 gives 2.
        poiLayer = new MarkerLayer(baseMap, minZoom, maxZoom, poiList.getCount(), mapScale / referenceScale);
        poiLayer.setClustered(true);
        while (poiList.next()) {
            // POIs denied for category 2 are skipped entirely, so neither getPoi nor the card
            // steps ever see them.
            if (!accessRules.allows(poiList.getString("id"), 2)) continue;
            final PoiRecord poi = new PoiRecord(poiList, guideId, baseMap, iconLoaders, context, accessRules);
            poiMap.put(poi.getId(), poi);

            // Excluded POIs stay in poiMap, where getPoi and getPois can still find them, but they
            // are not drawn on the layer.
            if (!poi.isExcluded()) {
                poiLayer.addEntry(poi.getEntry());
            }
        }
        poiList.close();
    }

    /**
     * Carga la lista de rutas de la guía.
     */
    private void loadRoutes(Rows routeRows) {
        // With no route rows, an empty layer without a tile cache is built and selectedId stays
        // -1. getSelectedRoute then returns null.
        if (routeRows.getCount() == 0) {
            routeRows.close();
            routeLayer = new RouteLayer(null);  // Layer vacía
            routeMap = new SparseArray(0);
            selectedId = -1;
            return;
        }
        // Calcula el número max de tiles en la pantalla en el peor caso que mostrará el tracklayer
        final Device device = Device.getInstance();
        // Worst-case count of 256-pixel tiles on screen. For example, a 1080x1920 screen gives (1
        // + 4) * (1 + 7) = 40 tiles, and the cache below gets 80.
        final int maxVisibleTileCount = (1 + device.getWidth() / 256) * (1 + device.getHeight() / 256);
        // Caché del doble de tiles visibles, con un mínimo de 16
        final int cacheSize = Math.max(16, maxVisibleTileCount * 2);
        final TileCache tileCache = new TileCache(cacheSize, 256);
        routeLayer = new RouteLayer(tileCache);
        routeMap = new SparseArray(routeRows.getCount());
        selectedId = -1;
        // Counts accepted routes only, so the first route that is both allowed and has tiles is
        // the visible one.
        int index = 0;
        while (routeRows.next()) {
            // Routes denied for category 10 are skipped before they are parsed.
            if (!accessRules.allows(routeRows.getString("id"), 10)) {
                continue;
            }
            Route route = new Route(routeRows, this.guideId);
            final TileSet tiles = route.getTiles();
            if (tiles != null) {
                if (route.isLinked()) {
                    // Linking reads poiMap, so routes must load after loadPois.
                    route.link(this.poiMap);
                }
                // Only the first accepted route starts visible; the rest are added hidden.
                tiles.setVisible(index == 0);
            } else continue;  // Si no tiene trayectos válidos la ignoramos
            tiles.configure(tileCache, minZoom, maxZoom, referenceScale);
            routeLayer.addRoute(tiles);
            // The first accepted route becomes the selected one, matching the single visible route
            // above.
            if (selectedId < 0) selectedId = route.getId();
            routeMap.append(route.getId(), route);
            index++;
        }
        routeRows.close();
    }

    /**
     * Rows also need offsetX, offsetY and rotate. The method returns the result of
     * builder.build(), or false when the task is cancelled before building starts.
     */
    private static boolean writeBitmapMap(File fileRef, Rows cursor, int guideId, AsyncTask task) {
        // Cursor cursor debe contener el campo id y el campo image_res
        // Cursor is the iterator and is closed at the end
        final JGDatabase db = cursor.getDatabase();
        MapBuilder builder = new MapBuilder(fileRef, AppConfig.imageMaxWidth, AppConfig.imageMaxHeight);
        builder.setDevice(Device.getInstance());
        while (cursor.next()) {
            final BitmapResource bitmap = new BitmapResource(new SizedEntry(cursor.getResource("image_res"), guideId, 0), false);
            // Each row's image resource is loaded from the same database that produced the cursor.
            bitmap.loadFrom(db, 2);
            if (bitmap.getDrawable() != null) {
                // Bitmaps at or below the map density are stored with their own density. Denser
                // ones are scaled by mapScale / density and recorded at mapScale; for example,
                // density 3 with mapScale 2 gives a factor of about 0.667.
                if (bitmap.getDensity() <= Guide.mapScale) {
                    builder.addBitmap(new MapEntry(cursor.getString("id"),
                                    cursor.getFloat("offsetX"),
                                    cursor.getFloat("offsetY"),
                                    cursor.getInt("rotate"), bitmap.getDensity()),
                            bitmap.getDrawable().getBitmap());
                } else {
                    // Resolución mayor que la del mapa, los escala antes de grabar
                    builder.addScaledBitmap(new MapEntry(cursor.getString("id"),
                                    cursor.getFloat("offsetX"),
                                    cursor.getFloat("offsetY"),
                                    cursor.getInt("rotate"), Guide.mapScale),
                            bitmap.getDrawable().getBitmap(), Guide.mapScale / bitmap.getDensity());
                }
            }
            // The bitmap is released after every row, whether or not it was added to the builder.
            bitmap.release(3);
            // La tarea se puede cancelar desde fuera
            if (task != null && task.isCancelled()) {
                cursor.close();
                return false;
            }
        }
        cursor.close();

        return builder.build();
    }
    /**
     * Creación de mapas de iconos en db ya creada
     */
    public static void buildMaps(JGDatabase db, int guideId) {
        // The three map files use the same queries as the load steps, so loadLayerMap later finds
        // them ready. No task is passed, so these builds cannot be cancelled, and their results
        // are not checked.
        if (db.hasTable("iconos")) {
            /* Crea poimap */
            writeBitmapMap(db.resourceFileNamed("poimap"),
                    db.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id"),
                    guideId, null);

            if (db.hasTable("obj_carto")) { // Tabla opcional
                writeBitmapMap(db.resourceFileNamed("cartomap"),
                        db.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id"),
                        guideId, null);
            }
            // The pano map takes icons with gl = 1 and a nonzero image_res, ordered by height from
            // largest to smallest, then by id.
            writeBitmapMap(db.resourceFileNamed("panomap"),
                    db.query("SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id"),
                    guideId, null);
        }
    }
    /**
     * Devuelve el nombre de la base de datos de una guía, o null si no se encuentra
     */
    public static String queryBaseName(int guideId) {
        // Stays null when database 0 cannot be opened or no Guias row matches.
        String name = null;
        JGDatabase db = DbHelper.getInstance().getDatabase(0);
        if (db.openWritable()) {
            Rows guideRows = db.query(buildBaseQuery(guideId));
            if (guideRows.next()) {
                name = guideRows.getString(0);
            }
            guideRows.close();
            db.close();
        }
        return name;
    }
    /**
     * Carga un mapfile de iconos; si no está listo lo construye desde la base de datos de la guía
     */
    private MapFile loadLayerMap(File file, String query, AsyncTask task) {
        // An existing file that is ready is reused as is. Otherwise the file is rebuilt from the
        // query before init.
        MapFile layerMap = new MapFile(file);
        if (!layerMap.isReady()) {
            Rows cursor = guideDb.query(query);
            // On failure the callers close guideDb.
            if (!writeBitmapMap(file, cursor, this.guideId, task)) {
                // Returns null when building fails or is cancelled. doLoad treats null as a reason
                // to stop.
                return null;
            }
            layerMap.isReady();
        }
        // init runs only on a map that was already ready or was just built.
        layerMap.init(Device.getInstance());
        return layerMap;
    }

    public static void forgetGuideDb(int guideId) {
        // Slot 7 is the same guide database slot used by the constructor, openGuideDb and release.
        DbHelper.getInstance().forgetSlot(7, guideId);
    }
    /**
     * Libera el mapa y devuelve null
     */
    private MapFile releaseMap(MapFile map) {
        if (map != null) map.recycle();
        // Returning null lets callers free the map and clear their field in one assignment.
        return null;
    }
    /**
     * Abre la base de datos de la guía con esa id
     */
    public static JGDatabase openGuideDb(int guideId) {
        String baseName;
        if ((baseName = queryBaseName(guideId)) == null) {
            // No Guias row means no base name, so no database is opened.
            return null;
        }
        return DbHelper.getInstance().open(7, guideId, DbHelper.getInstance().getPath(7, baseName));
    }

    private static String buildBaseQuery(int guideId) {
        // Locale.ENGLISH keeps %d in ASCII digits on every device locale.
        return String.format(Locale.ENGLISH, "SELECT base FROM Guias WHERE id_guia = %d", guideId);
    }

    private static String buildGuideQuery(int guideId) {
        return String.format(Locale.ENGLISH, "SELECT * FROM Guias WHERE id_guia = %d", guideId);
    }

    private static String buildPoisQuery() {
        // applyPoiCardRows reads these columns by position: 0 id, 1 fichaId, 2 ficha, 3
        // imageCount, 4 panoCount, 5 the audio column with the secondary-language suffix.
        return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount," +
                "pois_fichas.panoCount, pois_fichas." + JGTextManager.getInstance().withSecondarySuffix("audio") +
                " FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";
    }
    /*
     * Consulta de la lista de pois; sin AppConfig.useCache excluye las fichas 'vistaficha360'
     */
    private static String buildPoiListQuery() {
        if (AppConfig.useCache) {
            // With the cache enabled, every POI is listed. Both branches order by icon.
            return "SELECT * FROM pois ORDER BY icono";
        } else {
            return "SELECT * FROM pois WHERE NOT id IN (SELECT pois.id FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id WHERE lower(pois_fichas.ficha) = 'vistaficha360') ORDER BY pois.icono";
        }
    }
    /** Notifica a todos los listener de un evento **/
    private void notifyAllListeners(int message) {
        // listeners is a raw list, so it is cast here to iterate it as GuideListener.
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners)
            this.notifyListener(guideListener, message);
    }
    /** Notifica a un Listener de los eventos ocurridos **/
    private void notifyListener(GuideListener listener, int eventId) {
        // Masks the requested events with the stages already reached. For example, addListener
        // passes 0xff; with loadFlags = 2 | 64 this calls only onPoiLayer and onMapRef.
        // onGuideLoaded is always called last.
        eventId &= this.loadFlags;
        if ((eventId & LOADED_POI_LAYER) != 0) {
            listener.onPoiLayer(this, poiLayer);
        }
        if ((eventId & LOADED_TRACKS) != 0) {
            listener.onRoutesLoaded(this);
        }
        if ((eventId & LOADED_TRACK_LAYER) != 0) {
            listener.onRouteLayer(this, routeLayer);
        }
        if ((eventId & LOADED_ICON_LAYER) != 0) {
            listener.onIconLayer(this, iconLayer);
        }
        if ((eventId & LOADED_PANOMAP) != 0) {
            listener.onPanoMap(this, panoMap);
        }
        if ((eventId & LOADED_MAP_REF) != 0) {
            listener.onMapRef(this, mapRef);
        }
        if ((eventId & LOADED_GUIDE) != 0) {
            listener.onGuideLoaded(this);
        }
    }
    /*
     * Aplica las imágenes de los iconos a las zonas
     */
    private void applyIconRows(Rows bitmapCursor) {
        // Column 0 is the icon id and column 1 image_res; icons that have no loader are ignored.
        while (bitmapCursor.next()) {
            // Icon ids with no loader had no POI using them, so their rows are skipped.
            PoiIconLoader loader = (PoiIconLoader) iconLoaders.get(bitmapCursor.getString(0));
            if (loader != null) {
                loader.onDataChanged(bitmapCursor, 1);
            }
        }
        bitmapCursor.close();
    }
    private void loadPoiCards() {
        // Older guide databases without imageCount get card data only, with no image or pano count or
        // audio state.
        if (guideDb.hasColumn("pois_fichas", "imageCount")) {
            // This is the six-column query read by position in applyPoiCardRows.
            applyPoiCardRows(guideDb.query(buildPoisQuery()));
        } else {
            // The older three-column form, read by applyPoiCardTypes.
            applyPoiCardTypes(guideDb.query("SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id"));
        }
    }

    private void applyOffset(MapEntry entry, int factor) {
        // Shifts the entry by the given factor through MapEntry.offset. Null entries are skipped
        // because a pano map may lack a named entry.
        if (entry != null) entry.offset(0.0F, factor, 0.0F, -factor);
    }

    private void applyPoiCardRows(Rows poisRows) {
        PoiRecord poi;
        while (poisRows.next()) {
            // Rows for POIs that are not in poiMap are skipped; these are POIs that were denied or
            // filtered out.
            if ((poi = (PoiRecord) poiMap.get(poisRows.getString(0))) != null) {
                // The card id in column 1 is checked against category 3. A denied card is replaced
                // by -1.
                if (accessRules.allows(poisRows.getString(1), 3)) {
                    // Flags equal to 255 keep the existing card; the counts and audio state
                    // are still applied.
                    if (poi.getType() != 255) {
                        poi.setCard(CardData.parse(poisRows.getString(2)));
                    }
                    poi.setImageCount(poisRows.getInt(3));
                    poi.setPanoCount(poisRows.getInt(4));
                    // Any nonzero value in the audio column counts as having audio and is stored
                    // as 1.
                    poi.setHasAudio(poisRows.getLong(5) != 0 ? 1 : 0);
                } else {
                    poi.setCard(-1);
                }
            }
        }
        poisRows.close();
    }

    private void applyPoiCardTypes(Rows poisRows) {
        PoiRecord poi;
        while (poisRows.next()) {
            // Unlike applyPoiCardRows, a denied card here leaves the POI's card untouched.
            if ((poi = (PoiRecord) poiMap.get(poisRows.getString(0))) != null &&
                    accessRules.allows(poisRows.getString(1), 3)) {
                poi.setCard(CardData.parse(poisRows.getString(2)));
            }
        }
        poisRows.close();
    }

    /**
     * Carga la capa de objetos del trasfondo cartográfico
     **/
    private void loadIconLayer(Rows cartoCursor) {
        // Unlike the POI layer, this layer is not clustered, and its entries come from iconMap, so
        // iconMap must be loaded first.
        iconLayer = new MarkerLayer(iconMap, minZoom, maxZoom, cartoCursor.getCount(), mapScale / referenceScale);
        iconLayer.setClustered(false);
        while (cartoCursor.next()) {
            // Rows whose icon has no entry in iconMap are skipped.
            final MapEntry bitmapEntry = iconMap.getEntry(cartoCursor.getString("icono"));
            if (bitmapEntry != null) {
                float zoomMin = cartoCursor.getFloatOr("zoom_min", -1);
                float zoomMax = cartoCursor.getFloatOr("zoom_max", -1);
                // Valores negativos: se usan los límites por defecto
                if (zoomMin < 0) zoomMin = 0;
                // A missing or negative limit falls back to 0 or 28. For example, a null zoom_max
                // gives 28.0.
                if (zoomMax < 0) zoomMax = 28.0F;

                // With no intervals, the zone uses only the xp, yp point. With intervals, tipo 0
                // uses the intervals alone, and any other tipo also adds the point.
                final ZoneInfo marker = (cartoCursor.getString("intervalos").length() > 0) ?
                        ((cartoCursor.getInt("tipo") == 0) ?
                                new ZoneInfo(cartoCursor.getString("intervalos"),
                                        zoomMin,
                                        zoomMax) :
                                new ZoneInfo(cartoCursor.getString("intervalos"),
                                        new MapPoint(cartoCursor.getDouble("xp"),
                                                cartoCursor.getDouble("yp")),
                                        zoomMin,
                                        zoomMax)) :
                        new ZoneInfo(
                                new MapPoint(cartoCursor.getDouble("xp"),
                                        cartoCursor.getDouble("yp")),
                                zoomMin,
                                zoomMax);
                // For example, ag = 90 becomes PI / 2.
                marker.setAngle((float) (cartoCursor.getFloat("ag") * (Math.PI / 180)));  // Convertir grados en radianes
                marker.setEntry(bitmapEntry);

                iconLayer.addEntry(marker);
            }
        }
        cartoCursor.close();
    }
    /**
     * Elementos de acceso de la guía
     */
    private void loadAccessPoints(Rows accesRows) {
        // Built after loadPois because PoiInfo receives poiMap. Entries are keyed by PoiInfo id,
        // so a repeated id keeps the last row.
        this.accessMap = new SparseArray(accesRows.getCount());
        while (accesRows.next()) {
            if (accessRules.allows(accesRows.getString("id"), 12)) {
                PoiInfo poi = new PoiInfo(accesRows, poiMap, guideId);
                this.accessMap.put(poi.getId(), poi);
            }
        }
        accesRows.close();
    }

    public JGDatabase getMapDb() {
        return mapDb;
    }

    public ArrayList getVisibleAreas() {
        return visibleAreas;
    }

    public MapRef getMapRef() {
        return mapRef;
    }

    public int getGuideId() {
        return guideId;
    }

    public ArrayList getAccessList() {
        // Values come from accessMap through ListHelper.
        return ListHelper.valuesOf(accessMap);
    }

    public ArrayList getAreas() {
        return areas;
    }
    /**
     * Punto de origen
     */
    public MapPoint getOrigin() {
        return origin;
    }

    public double getOriginZoom() {
        return originZoom;
    }

    public List getPois(PoiRecord.Filter filter) {
        // A null filter returns a new list with every POI, including excluded ones.
        if (filter == null) return new ArrayList(poiMap.values());
        return filter.filter(poiMap.values());
    }

    public MapFile getPanoMap() {
        return panoMap;
    }

    public AccessRules getAccessRules() {
        return accessRules;
    }

    public PoiRecord getPoi(String key) {
        // Returns null before loadPois has run and after release.
        return poiMap != null ? (PoiRecord) poiMap.get(key) : null;
    }

    public Route getSelectedRoute() {
        // Returns null when routeMap has no entry for selectedId, as happens when it is -1.
        return (Route) routeMap.get(selectedId);
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public double getMinZoom() {
        return minZoom;
    }
    /**
     * Verifica si el servicio marcado en el mapa de servicios existe
     */
    public boolean hasService(int servicesMap) {
        // Every bit in servicesMap must be set. For example, with servicesMode 0b0110, 0b0010
        // gives true and 0b0011 gives false; a servicesMap of 0 always gives true.
        return (servicesMode & servicesMap) == servicesMap;
    }

    public boolean hasAccessPoints() {
        return (accessMap != null) && (accessMap.size() > 0);
    }
    /**
     * Inicia la carga de la guia si no se ha cargado la primera vez aún ni
     * esta en proceso.
     */
    public void startLoad() {
        // A failed load clears loadTask without setting LOADED_GUIDE, so a later call here starts
        // a new task.
        if (loadTask == null && ((this.loadFlags & LOADED_GUIDE) == 0)) {
            loadTask = new LoadTask();
            loadTask.execute(this);
        }
    }
    /**
     * Carga la capa de mapas de trasfondo panoramico
     */
    public void loadPanoMap() {
        // Ignora si ya se ha cargado
        if ((this.loadFlags & LOADED_PANOMAP) != 0) return;
        // Runs on the caller's thread with no task, so building the file cannot be cancelled. It
        // does nothing once release has cleared guideDb.
        if (guideDb != null && guideDb.openWritable()) {
            File cartoFile = guideDb.resourceFileNamed("panomap");

            // Same query as buildMaps uses for the pano map file.
            panoMap = loadLayerMap(cartoFile, "SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id", null);
            guideDb.close();
            if (panoMap != null) {
                // These named entries are shifted by +1 or -1. The LOADED_PANOMAP guard means the
                // shift is applied only once per loaded map.
                applyOffset(panoMap.getEntry("ra_final_selec"), 1);
                applyOffset(panoMap.getEntry("ra_final"), 1);
                applyOffset(panoMap.getEntry("ra_base_textos"), -1);
                applyOffset(panoMap.getEntry("ra_base_textos_selec"), -1);
                // The flag is set only on success, so a null map lets a later call retry.
                this.loadFlags |= LOADED_PANOMAP;
                this.notifyAllListeners(LOADED_PANOMAP);
            }
        }
    }
    /**
     * 1. Se cancela la carga en curso
     * 2. Se liberan los recursos
     */
    public void release() {
        // cancel(false) returns true only while the task is unfinished. The task's onCancelled
        // then calls release again once loadTask is cleared, so nothing is freed while doLoad is
        // still using it.
        if (loadTask != null && loadTask.cancel(false)) return;  // Al cancelarse la tarea se vuelve a llamar a release

        // Loaders are reset before the POIs are recycled.
        if (iconLoaders != null) {
            for (Iterator i = iconLoaders.values().iterator(); i.hasNext(); ) {
                ((PoiIconLoader) i.next()).reset(0);
            }
            iconLoaders = null;
        }
        // Libera todos los POIs
        if (this.poiMap != null) {
            for (Iterator i = this.poiMap.values().iterator(); i.hasNext(); ) {
                ((PoiRecord) i.next()).recycle();
            }
            this.poiMap = null;
        }
        if (this.accessMap != null) {
            for (int i = 0, size = this.accessMap.size(); i < size; i++) {
                ((PoiInfo) this.accessMap.valueAt(i)).dispose();
            }
            this.accessMap = null;
        }
        iconMap = releaseMap(iconMap);
        baseMap = releaseMap(baseMap);
        panoMap = releaseMap(panoMap);
        final DbHelper dbHelper = DbHelper.getInstance();
        dbHelper.forgetSlot(7, guideId);
        // Mirrors the constructor, which opened slot 8 only for guide type 1 with a non-negative
        // mapId.
        if (guideType == 1) {
            if (mapId >= 0) {
                dbHelper.forgetSlot(8, mapId);
            }
        }
        accessRules = null;
        // With guideDb null, later calls to loadPanoMap and doLoad do nothing.
        guideDb = null;
        mapDb = null;
        // Drops this guide's cached images by guide id.
        ImageResource.clearCache(guideId);  // Libera las imágenes de esa guía
    }
    /**
     * Añade un listener para notificaciones
     */
    public void addListener(GuideListener listener) {
        if (listener != null) {
            listeners.add(listener);
            // Replays every stage already reached, so a listener added late catches up at once.
            // Later stages arrive through notifyAllListeners.
            notifyListener(listener, 0xff);
        }
    }

    public void removeListener(GuideListener listener) {
        listeners.remove(listener);
    }
    /**
     * Tarea de carga de la guía en segundo plano.
     */
    private class LoadTask extends AsyncTask<Guide,
            Integer,
            Boolean> {

        /**
         * Runs only when this is still the current task. Clearing loadTask first lets release go
         * past its cancel check and free resources.
         */
        protected void finishCancelled(Boolean result) {
            if (loadTask == this) {
                loadTask = null;
                release();
            }
        }

        protected void finishLoad(Boolean result) {
            // A failed load is not marked loaded, so startLoad can try again.
            if (loadTask == this) {
                loadTask = null;
                if (result) {
                    // LOADED_GUIDE is set last, after every stage published during the load.
                    loadFlags |= LOADED_GUIDE;
                    notifyAllListeners(LOADED_GUIDE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Guide... guides) {
            // Runs on a background thread. The other callbacks below run on the main thread, as
            // AsyncTask defines.
            return doLoad(guides);
        }

        protected void publishStep(Integer... progress) {
            // Bits already set are ignored, so each stage is notified at most once, including
            // across loadPanoMap and retries.
            if ((loadFlags & progress[0]) == 0) {
                loadFlags |= progress[0];
                notifyAllListeners(progress[0]);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // For a cancelled task AsyncTask calls this instead of onPostExecute, after
            // doInBackground returns.
            finishCancelled(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Receives doLoad's result: true only if every step ran and the task was not
            // cancelled.
            finishLoad(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Delivers each stage bit passed to publishProgress in doLoad.
            publishStep(progress);
        }

        /**
         * The order matters: baseMap, POIs, icon images and POI cards, map reference, access points,
         * routes, then the optional cartographic layer.
         */
        protected Boolean doLoad(Guide... guide) {
            // guideDb is null when the constructor could not open database 0, or after release.
            if (guideDb == null || !guideDb.openWritable()) {
                return false;
            }
            Rows curCursor;
            /* Cargamos la capa base de iconos y los pois */
            File poiFile = guideDb.resourceFileNamed("poimap");

            // The task is passed along so that building the file can stop early on cancellation.
            baseMap = loadLayerMap(poiFile, "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id", this);
            if (baseMap == null || isCancelled()) {
                return cancelLoad();
            }
            // Construimos primero la lista de pois
            loadPois(guideDb.query(buildPoiListQuery()));
            if (isCancelled()) {
                return cancelLoad();
            }
            // Aplica las imágenes de los iconos a las zonas
            applyIconRows(guideDb.query("SELECT id, image_res FROM iconos"));
            if (isCancelled()) {
                return cancelLoad();
            }
            loadPoiCards();
            if (isCancelled()) {
                return cancelLoad();
            }
            // The POI layer stage is published only after the icons and cards have been applied.
            publishProgress(LOADED_POI_LAYER);

            // The mapRef table is read only when it has a default column.
            if (guideDb.hasColumn("mapRef", "default")) {
                curCursor = guideDb.query("SELECT * FROM mapRef");
                // With several rows, only those marked default are kept, and loadMapRef uses the
                // first of them. The brackets quote default as a column name in SQL.
                if (curCursor.getCount() > 1) {
                    curCursor.close();
                    // Usa la referencia marcada por defecto
                    curCursor = guideDb.query("SELECT * FROM mapRef where [default] = 1");
                }
                loadMapRef(curCursor);
            }
            if (isCancelled()) {
                return cancelLoad();
            }

            // Published even when no reference was loaded, so onMapRef may receive a null mapRef.
            publishProgress(LOADED_MAP_REF);
            // Carga los accesos si los hay
            if (guideDb.hasTable("accesos")) {
                loadAccessPoints(guideDb.query("SELECT * FROM accesos ORDER BY id"));
                if (isCancelled()) {
                    return cancelLoad();
                }
            }
            if (guideDb.hasTable("sendas")) {
                // Carga la lista de sendas
                curCursor = guideDb.query("SELECT * FROM sendas ORDER BY id");
                loadRoutes(curCursor);
                if (isCancelled()) {
                    return cancelLoad();
                }
            } else {
                // Without a sendas table, the same empty state is set up as for zero route rows.
                routeLayer = new RouteLayer(null);  // Layer vacía
                routeMap = new SparseArray(0);
                selectedId = -1;
            }
            // Both route stages are published together, after access points and routes.
            publishProgress(LOADED_TRACKS);
            publishProgress(LOADED_TRACK_LAYER);

            /*
             * La capa cartográfica es opcional
             */
            if (!guideDb.hasTable("obj_carto")) {
                // The cartographic layer is optional. Without obj_carto, onIconLayer receives a
                // null layer.
                iconLayer = null;
                publishProgress(LOADED_ICON_LAYER);
                guideDb.close();
                // Cancellation after the last step still makes the load count as failed.
                return !isCancelled();
            }
            File cartoFile = guideDb.resourceFileNamed("cartomap");

            // Same query as buildMaps uses for the cartomap file.
            iconMap = loadLayerMap(cartoFile, "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id", this);
            if (iconMap == null || isCancelled()) {
                return cancelLoad();
            }
            // Carga todos los objetos existentes
            loadIconLayer(guideDb.query("SELECT * FROM obj_carto ORDER BY icono"));
            if (isCancelled()) {
                return cancelLoad();
            }
            // Published before the database is closed and the result is returned.
            publishProgress(LOADED_ICON_LAYER);
            guideDb.close();
            return !isCancelled();
        }

        private boolean cancelLoad() {
            // Every early exit from doLoad closes guideDb here, so the database is never left
            // open.
            guideDb.close();
            return false;
        }
    }
}
