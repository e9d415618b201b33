/*
 * Drives the guide screen of the first listed trail through its panels: the POI list with search,
 * the card of a POI, the location button and the map reference panel. openRiverWalk clicks the
 * first row of the trail list and returns the GuideFragment view, which screen finds by tag once
 * the fragment has a view. pickPoi filters the POI list down to one row, clicks it, waits for the
 * list fragment to leave, and returns the guide's minicard. rebuild detaches and reattaches a
 * shown panel so that its view is created again, which checks that a recreated panel still works.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import app.sensing.SensorLocationManager;
import geo.MapPoint;
import map.MapView;
import testing.AppTest;

public class GuideScreenJobTest extends AppTest {

    private JGMainActivity activity;

    private View openRiverWalk() throws Exception {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        // The first child of the trail list is taken to be the River walk trail; the title
        // assertions depend on it being first.
        RecyclerView list = activity.findViewById(R.id.guideList);
        list.getChildAt(0).performClick();
        return screen("GuideFragment");
    }

    private View screen(String tag) throws Exception {
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        settle();
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Builds the view of a shown panel anew, as when it comes back from the back stack.
     */
    private Fragment rebuild(String tag) throws Exception {
        screen(tag);
        Fragment panel = activity.getFragmentManager().findFragmentByTag(tag);
        // Each step uses commitNow so the detach completes before the attach; together they
        // destroy and recreate the panel's view while the Fragment object stays the same.
        activity.getFragmentManager().beginTransaction().detach(panel).commitNow();
        activity.getFragmentManager().beginTransaction().attach(panel).commitNow();
        return panel;
    }

    private PoiMinicardView pickPoi(View guide, String query) throws Exception {
        guide.findViewById(R.id.btnPoiList).performClick();
        // Clicking btnPoiList opens the list panel, and its view is passed to the other overload.
        return pickPoi(guide, screen("POIListFragment"), query);
    }

    private PoiMinicardView pickPoi(View guide, View panel, String query) throws Exception {
        ListView pois = panel.findViewById(R.id.listView);
        ((SearchView) panel.findViewById(R.id.searchView)).setQuery(query, false);
        // The query is set without submitting it; the condition holds only when filtering leaves
        // exactly one row, so the query must match a single POI.
        idleUntil(() -> pois.getAdapter().getCount() == 1);
        // The row is built by the adapter outside the ListView and clicked directly, so the pick
        // goes through the row's own click handling and not through the list's item click.
        pois.getAdapter().getView(0, null, pois).performClick();
        Fragment list = activity.getFragmentManager().findFragmentByTag("POIListFragment");
        // Picking removes the list panel; waiting for that means the minicard is returned only
        // after the pick has been handled.
        idleUntil(() -> !list.isAdded());
        settle();
        return guide.findViewById(R.id.minicardView);
    }

    @Test
    public void opensTheGuideOfADownloadedTrail() throws Exception {
        View guide = openRiverWalk();
        assertEquals("River walk", ((TextView) guide.findViewById(R.id.bannerTitle)).getText().toString());
        MapPoint center = ((MapView) guide.findViewById(R.id.mapView)).getVisibleArea().getCenter();
        // The map opens centred on (500, 400), the middle of the 0..1000 by 0..800 map reference
        // bounds that MapEngineTest asserts for guide 101.
        assertEquals(500, center.x, 0.5);
        assertEquals(400, center.y, 0.5);
    }

    @Test
    public void searchesAndPicksAPoiFromTheList() throws Exception {
        View guide = openRiverWalk();
        guide.findViewById(R.id.btnLocation).performClick();
        // The simulated location is set after the location button is switched on, so the minicard
        // has a position to measure a distance from.
        SensorLocationManager.getInstance().simulateLocation(-3.725, 40.3005, 650);
        PoiMinicardView minicard = pickPoi(guide, "mill");
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Water mill", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());
        TextView distance = minicard.findViewById(R.id.distanceLabel);
        assertNotEquals("", distance.getText().toString());
        pickPoi(guide, "viewpoint");
        // The distance label is the same view across both picks; it must be empty for the
        // viewpoint, so the label does not keep the mill's distance.
        assertEquals("", distance.getText().toString());
    }

    @Test
    public void picksAPoiFromARebuiltList() throws Exception {
        View guide = openRiverWalk();
        guide.findViewById(R.id.btnPoiList).performClick();
        // The list is opened, its view is rebuilt, and the search runs on the rebuilt view,
        // checking that a pick from a recreated list still reaches the guide.
        PoiMinicardView minicard = pickPoi(guide, rebuild("POIListFragment").getView(), "mill");
        assertEquals("Water mill", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());
    }

    @Test
    public void opensTheCardOfAPoi() throws Exception {
        // Clicking the minicard of the picked POI opens its card under the CardFragment tag.
        pickPoi(openRiverWalk(), "bridge").performClick();
        View card = screen("CardFragment");
        assertEquals("Old bridge", ((TextView) card.findViewById(R.id.descripTitle)).getText().toString());
    }

    @Test
    public void switchesTheLocationOnAndOff() throws Exception {
        View gps = openRiverWalk().findViewById(R.id.btnLocation);
        // Reads the private listeners array through the field helper; slot 2 is the list that the
        // location button is expected to add one listener to and then empty.
        List<?>[] listeners = (List<?>[]) field(SensorLocationManager.class, SensorLocationManager.getInstance(), "listeners");
        gps.performClick();
        assertTrue(gps.isSelected());
        assertEquals(1, listeners[2].size());
        gps.performClick();
        assertFalse(gps.isSelected());
        assertTrue(listeners[2].isEmpty());
    }

    @Test
    public void movesTheMapFromTheMapReference() throws Exception {
        View guide = openRiverWalk();
        guide.findViewById(R.id.btnMapRef).performClick();
        rebuild("MapRefFragment");
        View panel = screen("MapRefFragment");
        ViewGroup pois = panel.findViewById(R.id.poisLayout);
        // The panel holds one child per POI of the guide, four here, in the p1 to p4 order given
        // below.
        assertEquals(4, pois.getChildCount());
        // North up: Picnic area (p4), Riverside viewpoint (p2), Old bridge (p1), Water mill (p3)
        assertTrue(pois.getChildAt(3).getTranslationY() < pois.getChildAt(1).getTranslationY());
        assertTrue(pois.getChildAt(1).getTranslationY() < pois.getChildAt(0).getTranslationY());
        assertTrue(pois.getChildAt(0).getTranslationY() < pois.getChildAt(2).getTranslationY());
        MapView map = guide.findViewById(R.id.mapView);
        MapPoint before = map.getVisibleArea().getCenter();
        View box = panel.findViewById(R.id.boundsRect);
        View reference = panel.findViewById(R.id.mapRefView);
        // The touch starts at the centre of the bounds rectangle, in the coordinates of the
        // reference view that receives the events.
        float x = box.getTranslationX() + box.getWidth() / 2f;
        float y = box.getTranslationY() + box.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        reference.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A drag right by 40 and down by 30 must move the visible centre to a larger x and a
        // smaller y, so the map's y axis runs opposite to screen y.
        reference.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 40, y + 30, 0));
        reference.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 40, y + 30, 0));
        MapPoint after = map.getVisibleArea().getCenter();
        assertTrue(after.x > before.x);
        assertTrue(after.y < before.y);
    }
}
