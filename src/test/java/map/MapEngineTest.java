/*
 * Tests the map side of a guide: staged loading with its listener events, POI filtering, access
 * rules, area parsing, and icon atlases written by MapBuilder and read by MapFile. load attaches a
 * listener that records each event name and keeps the route and icon layers it receives, then
 * calls startLoad and waits for the guide event. Native graphics mode gives real bitmaps, so atlas
 * pixels can be checked. The temporary folder holds the atlases that the tests build themselves.
 */
package map;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import app.guide2.AccessRules;
import app.guide2.Guide;
import app.guide2.GuideListener;
import app.guide2.MapRef;
import app.guide2.PoiRecord;
import com.meldetec.library.extensions.database.JGDatabase;
import database.DbHelper;
import geo.MapBounds;
import layers.MarkerLayer;
import layers.RouteLayer;
import mapfile.MapBuilder;
import mapfile.MapEntry;
import mapfile.MapFile;
import region.Area;
import testing.AppTest;
import tiling.TileSet;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEngineTest extends AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Cleared by every load, so each check sees only the events of the latest guide.
     */
    private final List<String> events = new ArrayList<>();
    private RouteLayer routes;
    private MarkerLayer icons;

    private Guide load(Guide guide) throws Exception {
        events.clear();
        guide.addListener(new GuideListener() {
            public void onRouteLayer(Guide g, RouteLayer layer) { events.add("routeLayer"); routes = layer; }
            public void onMapRef(Guide g, MapRef mapRef) { events.add("mapRef"); }
            public void onPanoMap(Guide g, MapFile panoMap) { events.add("panoMap"); }
            // Records the selected route's id, so a route has been selected by the time this event
            // fires.
            public void onRoutesLoaded(Guide g) { events.add("routes " + g.getSelectedRoute().getId()); }
            public void onGuideLoaded(Guide g) { events.add("guide"); }
            public void onIconLayer(Guide g, MarkerLayer layer) { events.add("iconLayer"); icons = layer; }
            public void onPoiLayer(Guide g, MarkerLayer layer) { events.add("poiLayer"); }
        });
        guide.startLoad();
        idleUntil(() -> events.contains("guide"));
        return guide;
    }

    private static List<String> ids(List pois) {
        List<String> ids = new ArrayList<>();
        for (Object poi : pois) {
            ids.add(((PoiRecord) poi).getId());
        }
        ids.sort(null);
        return ids;
    }

    private static File atlas(String name) {
        // Atlas files are looked up as named resources of database 7 for guide 101, the same files
        // before and after a load.
        return DbHelper.getInstance().findDatabase(7, 101).resourceFileNamed(name);
    }

    @Test
    public void loadsAGuideInStages() throws Exception {
        Guide guide = new Guide(101);
        // Routes that load slowly are all there when their event comes.
        JGDatabase guideDb = Guide.openGuideDb(101);
        assertTrue(guideDb.openWritable());
        // The rules are replaced through setField before startLoad, so loading runs with the
        // slowed copy.
        setField(Guide.class, guide, "accessRules", new AccessRules(guideDb, null) {
            @Override
            public boolean allows(String id, int kind) {
                // Each check of kind 10 waits 0.3 s, so the event order below is checked while
                // that part of the load is delayed.
                if (kind == 10) LockSupport.parkNanos(300_000_000L);
                return super.allows(id, kind);
            }
        });
        guideDb.close();
        load(guide);
        // The order must be poiLayer, mapRef, routes, routeLayer, iconLayer, with guide last.
        assertEquals(Arrays.asList("poiLayer", "mapRef", "routes 1", "routeLayer", "iconLayer", "guide"), events);
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), ids(guide.getPois(null)));
        // p5 is not returned; withholdsEntriesByKindAndId shows that the guide's rules refuse p5
        // for kind 2.
        assertNull(guide.getPoi("p5"));
        assertEquals(1, guide.getSelectedRoute().getId());
        MapBounds bounds = guide.getMapRef().getBounds();
        assertArrayEquals(new double[]{0, 0, 1000, 800},
                new double[]{bounds.left, bounds.bottom, bounds.right, bounds.top}, 0);
        assertEquals(2, icons.getEntries().size());
        guide.release();
        // After release, a POI that was found before returns null.
        assertNull(guide.getPoi("p1"));
    }

    @Test
    public void startsWithOnlyTheFirstRouteVisible() throws Exception {
        load(new Guide(101));
        List<TileSet> tiles = routes.getRoutes();
        assertEquals(2, tiles.size());
        // Of the two route tile sets, only the first starts visible.
        assertTrue(tiles.get(0).isVisible());
        assertFalse(tiles.get(1).isVisible());
    }

    @Test
    public void buildsTheIconAtlasesOnceAndReusesThem() throws Exception {
        Guide first = new Guide(101);
        assertFalse(atlas("poimap").exists());
        load(first);
        // Both atlases get a fixed past time; if the second load rebuilt them, their modification
        // times would no longer equal it.
        long stamp = 1500000000000L;
        for (String name : new String[]{"poimap", "cartomap"}) {
            assertTrue(name, atlas(name).isFile());
            assertTrue(atlas(name).setLastModified(stamp));
        }
        first.release();
        load(new Guide(101));
        assertEquals(stamp, atlas("poimap").lastModified());
        assertEquals(stamp, atlas("cartomap").lastModified());
    }

    @Test
    public void filtersTheAllowedPois() throws Exception {
        Guide guide = load(new Guide(101));
        // The filter receives the POIs and keeps those with details; p4 is left out, leaving p1 to
        // p3.
        List withCards = guide.getPois(pois -> {
            List<PoiRecord> kept = new ArrayList<>();
            for (PoiRecord poi : pois) {
                if (poi.hasDetails()) kept.add(poi);
            }
            return kept;
        });
        assertEquals(Arrays.asList("p1", "p2", "p3"), ids(withCards));
    }

    @Test
    public void withholdsEntriesByKindAndId() {
        JGDatabase guideDb = Guide.openGuideDb(101);
        assertTrue(guideDb.openWritable());
        AccessRules rules = new AccessRules(guideDb, null);
        guideDb.close();
        // p5 is refused for kind 2 but allowed for kind 3, so a rule matches on both id and kind;
        // p1 is allowed for kind 2.
        assertFalse(rules.allows("p5", 2));
        assertTrue(rules.allows("p5", 3));
        assertTrue(rules.allows("p1", 2));
        JGDatabase catalogue = DbHelper.getInstance().open(1);
        assertTrue(catalogue.openWritable());
        // Rules built on the catalogue with the guide rules as parent still refuse p5 for kind 2
        // and allow p4.
        AccessRules inherited = new AccessRules(catalogue, rules);
        catalogue.close();
        assertFalse(inherited.allows("p5", 2));
        assertTrue(inherited.allows("p4", 2));
    }

    @Test
    public void parsesAreas() {
        // Of the five semicolon-separated entries, two become areas, and the second of them is not
        // visible. The first centre fits the values 10,20,30,40 read as edges and scaled by 2: x =
        // (10 + 30) / 2 × 2 = 40 and y = (20 + 40) / 2 × 2 = 60.
        List<Area> areas = Area.parseAreas("10,20,30,40;1,2,3,4,0;a,b,c,d;1,2,3;1,2,3,4,7", 2f);
        assertEquals(2, areas.size());
        assertTrue(areas.get(0).isVisible());
        assertEquals(40, areas.get(0).getCenter().x, 0);
        assertEquals(60, areas.get(0).getCenter().y, 0);
        assertFalse(areas.get(1).isVisible());
        // A null string gives an empty list, not an exception.
        assertTrue(Area.parseAreas(null, 2f).isEmpty());
    }

    private static Bitmap square(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void writesAndReadsAnIconAtlas() throws Exception {
        File file = new File(temp.getRoot(), "_res/icons");
        // The atlas is 64 by 64, room enough for both the 10 by 8 and the 6 by 6 bitmaps.
        MapBuilder builder = new MapBuilder(file, 64, 64);
        builder.addBitmap(new MapEntry("red", 4, 4, 0, 1), square(10, 8, Color.RED));
        builder.addBitmap(new MapEntry("blue", 3, 3, 1, 2), square(6, 6, Color.BLUE));
        assertTrue(builder.build());
        MapFile map = new MapFile(file);
        assertTrue(map.isReady());
        map.init(null);
        // blue, the second bitmap added, is at position 1, and its rotate and density values come
        // back from the file as written.
        assertEquals(1, map.mapPosition("blue"));
        MapEntry blue = map.getEntry("blue");
        assertEquals(1, blue.getRotate());
        assertEquals(2, blue.getDensity(), 0);
        // Sampling the top-left pixel of each entry's rectangle checks that the bitmaps were
        // placed where the entries say.
        assertEquals(Color.BLUE, map.getBitmap().getPixel(blue.getRect().left, blue.getRect().top));
        assertEquals(Color.RED, map.getBitmap().getPixel(map.getEntry("red").getRect().left, 0));
        assertNull(map.getEntry("green"));
        // An unknown name gives null and position -1.
        assertEquals(-1, map.mapPosition("green"));
    }

    @Test
    public void writesNoAtlasWhenTheIconsDoNotFit() {
        File file = new File(temp.getRoot(), "small");
        // An 8 by 8 atlas cannot hold the 10 by 8 bitmap, so build returns false and MapFile finds
        // nothing ready at that path.
        MapBuilder builder = new MapBuilder(file, 8, 8);
        builder.addBitmap(new MapEntry("red", 0, 0, 0, 1), square(10, 8, Color.RED));
        assertFalse(builder.build());
        assertFalse(new MapFile(file).isReady());
    }
}
