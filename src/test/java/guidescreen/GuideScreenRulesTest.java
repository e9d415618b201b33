/*
 * Tests guide screen rules against guide 101: accent-insensitive POI search, distance sorting with
 * unplaced POIs last, dropping the map reference box at a touch point, and how the location and
 * orientation manager shares readings among listeners. loadGuide patches the guide database with
 * SQL before the guide is loaded, so each test sees its own variant of the sample POIs. The sensor
 * tests log every callback through a Recorder and compare the exact sequence, so states and
 * readings must arrive in the asserted order. Here, listeners added with 2 get location events,
 * and those added with 0 or 1 get compass events.
 */
package guidescreen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.JGView_04.MapRef.MapRefView;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.guide2.Guide;
import app.guide2.PoiRecord;
import app.poi.PoiListAdapter;
import app.sensing.SensorCaptureListener;
import app.sensing.SensorLocationManager;
import area.DrawableArea;
import geo.GeoPoint;
import geo.MapPoint;
import testing.AppTest;

public class GuideScreenRulesTest extends AppTest {

    /**
     * A plain activity serves as the context for the adapters and views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Guide loadGuide(String... updates) throws Exception {
        // The database is opened, patched and closed before loadedGuide reads it, so the guide
        // built afterwards sees the updated rows.
        JGDatabase db = Guide.openGuideDb(101);
        assertTrue(db.openWritable());
        for (String update : updates) {
            db.execSql(update);
        }
        db.close();
        return loadedGuide(101);
    }

    /**
     * Reads the adapter's current rows as titles, in display order.
     */
    private static List<String> titles(PoiListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((PoiRecord) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void search(PoiListAdapter adapter, String query, String... expected) throws Exception {
        // Filtering runs asynchronously, so this waits until the titles match exactly; with no
        // expected titles it waits for an empty list.
        adapter.getFilter().filter(query);
        idleUntil(() -> titles(adapter).equals(Arrays.asList(expected)));
    }

    /**
     * Turns each callback into a short string, so a test can compare the whole sequence of events.
     */
    private static class Recorder implements SensorCaptureListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onLocationStateChanged(SensorLocationManager sensor, int state) {
            events.add("state " + state);
        }

        @Override
        public void onLocationChanged(SensorLocationManager sensor, double longitude, double latitude, double altitude) {
            // Latitude is written first, although the callback passes longitude first.
            events.add(latitude + "," + longitude);
        }

        @Override
        public void onOrientationStateChanged(SensorLocationManager sensor, int state) {
            events.add("compass " + state);
        }

        @Override
        public void onOrientationChanged(SensorLocationManager sensor, float heading, float tilt, float roll) {
            events.add("reading");
        }
    }

    @Test
    public void searchesPoiTitlesWithoutAccents() throws Exception {
        // Titles with and without accents are set so the search has to ignore both case and
        // accents, in either direction.
        Guide guide = loadGuide("UPDATE pois SET titleEN = 'Molino viejo' WHERE id = 'p3'",
                "UPDATE pois SET titleEN = 'Área de pícnic' WHERE id = 'p4'");
        PoiListAdapter adapter = new PoiListAdapter(guide.getPois(null), activity);
        search(adapter, "molíno", "Molino viejo");
        search(adapter, "AREA picnic", "Área de pícnic");
        // Each of these words matches a different title, and the result is empty, so a title must
        // hold every word of the query.
        search(adapter, "bridge mill");
    }

    @Test
    public void sortsPoisByDistanceWithUnplacedOnesLast() throws Exception {
        // Zero coordinates make p4 unplaced, and the sort puts it last.
        Guide guide = loadGuide("UPDATE pois SET lat = 0, lon = 0 WHERE id = 'p4'");
        PoiListAdapter adapter = new PoiListAdapter(guide.getPois(null), activity);
        // Distances are shown once enabled and a user location is given; Water mill comes first at
        // 0 m from this point.
        adapter.setDistanceEnabled(true);
        adapter.updateUserLocation(new GeoPoint(40.3005, -3.7250));
        idleUntil(() -> titles(adapter).equals(Arrays.asList("Water mill", "Riverside viewpoint", "Old bridge", "Picnic area")));
        FrameLayout parent = new FrameLayout(activity);
        TextView nearest = adapter.getView(0, null, parent).findViewById(R.id.distanceLabel);
        assertEquals("0 m", nearest.getText().toString());
        assertEquals(View.VISIBLE, nearest.getVisibility());
        // The unplaced POI hides its distance label entirely instead of showing a value.
        assertEquals(View.GONE, adapter.getView(3, null, parent).findViewById(R.id.distanceLabel).getVisibility());
    }

    @Test
    public void dropsTheMapReferenceBoxOnAMapPoint() throws Exception {
        Guide guide = loadGuide();
        MapRefView view = new MapRefView(activity, null);
        // Measuring and laying out at 500 by 400 gives the touches below a known view size.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 400);
        view.setSelectedMapRef(guide.getMapRef());
        // The drawable area is centred at 500,400, is 200 by 160 and has no rotation.
        view.setDrawableArea(new DrawableArea() {
            public MapPoint getCenter() { return new MapPoint(500, 400); }
            public double getWidth() { return 200; }
            public double getHeight() { return 160; }
            public double getRotation() { return 0; }
        });
        MapPoint[] dropped = {null};
        // The one-element array lets the lambda keep the dropped point.
        view.setListener(point -> dropped[0] = point);
        long t = SystemClock.uptimeMillis();
        // A gesture that a parent takes over ends with a cancel, not a drop.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, 210, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 300, 250, 0));
        assertNull(dropped[0]);
        // The press starts at the view centre 250,200 and is released at 300,160; the listener
        // must receive the map point 600,480, within half a unit.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 280, 180, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 160, 0));
        assertEquals(600, dropped[0].x, 0.5);
        assertEquals(480, dropped[0].y, 0.5);
    }

    @Test
    public void sharesASimulatedLocationAmongItsListeners() {
        // The manager is initialised with the activity before getInstance is called.
        SensorLocationManager.initialize(activity);
        SensorLocationManager sensor = SensorLocationManager.getInstance();
        // Simulated fixes take longitude, latitude and altitude, in that order.
        sensor.simulateLocation(-3.725, 40.3005, 650);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Each new listener at once gets state 2 and the last simulated position.
        sensor.addSensorListener(first, 2, activity);
        sensor.addSensorListener(second, 2, activity);
        // After removal, the first listener misses the next simulated fix, while the second still
        // gets it.
        sensor.removeSensorListener(first, 2);
        sensor.simulateLocation(-3.733, 40.302, 650);
        assertEquals(Arrays.asList("state 2", "40.3005,-3.725"), first.events);
        assertEquals(Arrays.asList("state 2", "40.3005,-3.725", "40.302,-3.733"), second.events);
    }

    @Test
    public void searchesAnewAfterItsLastListenerLeft() {
        SensorLocationManager.initialize(activity);
        SensorLocationManager sensor = SensorLocationManager.getInstance();
        Recorder first = new Recorder();
        sensor.addSensorListener(first, 2, activity);
        // The listener added before any fix gets state 1 first, then state 2 with the simulated
        // fix.
        sensor.simulateLocation(-3.725, 40.3005, 650);
        sensor.removeSensorListener(first, 2);
        sensor.endSimulation(activity);
        Recorder later = new Recorder();
        // With the last listener gone and the simulation ended, a new listener starts again from
        // state 1 and gets no old position.
        sensor.addSensorListener(later, 2, activity);
        assertEquals(Arrays.asList("state 1", "state 2", "40.3005,-3.725"), first.events);
        assertEquals(Arrays.asList("state 1"), later.events);
    }

    @Test
    public void asksNoUpdatesForAListenerThatLeftWhileConnecting() throws Exception {
        SensorLocationManager.initialize(activity);
        SensorLocationManager sensor = SensorLocationManager.getInstance();
        Recorder first = new Recorder();
        sensor.addSensorListener(first, 2, activity);
        // Play services are not here: a client that finds no cached fix stands in for them.
        List<String> calls = new ArrayList<>();
        // The private client field is replaced by a proxy that logs each method called and answers
        // with a completed task holding no location.
        setField(SensorLocationManager.class, sensor, "locationClient",
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                            calls.add(method.getName());
                            return Tasks.forResult(null);
                        }));
        // onConnected asks for the last location, and the listener leaves before the result of
        // that task is handled.
        sensor.onConnected(null);
        sensor.removeSensorListener(first, 2);
        idle();
        // After the looper runs, getLastLocation must be the only call made, so no updates are
        // requested for a listener that has gone.
        assertEquals(Arrays.asList("getLastLocation"), calls);
    }

    @Test
    public void keepsTheCompassWhileEitherOrientationModeListens() {
        SensorManager manager = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // A rotation vector sensor is added to the shadow manager so the compass has a sensor to
        // start.
        Shadows.shadowOf(manager).addSensor(rotation);
        SensorLocationManager.initialize(activity);
        SensorLocationManager sensor = SensorLocationManager.getInstance();
        Recorder map = new Recorder();
        Recorder panorama = new Recorder();
        sensor.addSensorListener(map, 0, activity);
        sensor.addSensorListener(panorama, 1, activity);
        // Four identical readings are fed in; the map listener's first compass event must be state
        // 1, and both listeners must reach state 2.
        for (int i = 0; i < 4; i++) {
            sensor.onSensorChanged(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0, 1}).build());
        }
        assertEquals("compass 1", map.events.get(0));
        assertTrue(map.events.contains("compass 2"));
        assertTrue(panorama.events.contains("compass 2"));
        // While the panorama listener remains, the sensor stays registered and delivers plain
        // readings with no state change.
        sensor.removeSensorListener(map, 0);
        panorama.events.clear();
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0, 1}).build());
        assertEquals(Arrays.asList("reading"), panorama.events);
        assertTrue(Shadows.shadowOf(manager).hasListener(sensor));
        // The sensor is unregistered only when the last orientation listener leaves.
        sensor.removeSensorListener(panorama, 1);
        assertFalse(Shadows.shadowOf(manager).hasListener(sensor));
    }
}
