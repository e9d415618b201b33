/*
 * Robolectric tests that open a trail card which lands on the panorama fragment, then check which
 * POIs its AR view holds while the user steps between panoramas, how selecting an item shows and
 * closes the minicard, and that the fragment leaves its guide's listener list once another card
 * replaces it. Every test must call openPanorama first, because it fills the activity, screen and
 * ar fields that items() and item() read. Both helpers go from each ARItem's data to its PoiRecord
 * id.
 */
package panorama;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.JGARView;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.guide2.Guide;
import app.guide2.PoiRecord;
import app.panorama.PanoFragment;
import testing.AppTest;

public class PanoramaRulesTest extends AppTest {

    private JGMainActivity activity;
    private View screen;
    private JGARView ar;

    private void openPanorama() throws Exception {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        activity.openCard("2", 1, 101, 1, 1, "River walk", null, null);
        // The fragment is added asynchronously and gets its view only later, so the wait checks
        // both the tag lookup and getView.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("PanoFragment") != null
                && activity.getFragmentManager().findFragmentByTag("PanoFragment").getView() != null);
        screen = activity.getFragmentManager().findFragmentByTag("PanoFragment").getView();
        ar = screen.findViewById(R.id.arView);
        // The AR view is empty until the fragment hands it the guide's POIs; settle then lets the
        // screen transition finish.
        idleUntil(() -> !ar.getItems().isEmpty());
        settle();
    }

    /**
     * Ids are sorted so the assertions do not depend on the order in which the fragment adds
     * items.
     */
    private List<String> items() {
        List<String> ids = new ArrayList<>();
        for (Object item : ar.getItems()) {
            ids.add(((PoiRecord) ((ARItem) item).getData()).getId());
        }
        java.util.Collections.sort(ids);
        return ids;
    }

    /**
     * Fails with a named AssertionError when no item has the id, rather than returning null into
     * the test.
     */
    private ARItem item(String id) {
        for (Object item : ar.getItems()) {
            if (id.equals(((PoiRecord) ((ARItem) item).getData()).getId())) {
                return (ARItem) item;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void showsThePoisOfEachPanorama() throws Exception {
        openPanorama();
        View next = screen.findViewById(R.id.btnNext);
        View previous = screen.findViewById(R.id.btnPrevious);
        // The first panorama holds p1, p2 and p3 and has no previous panorama. After Next, the
        // second holds p1 and p3, is subtitled Downstream and is the last one.
        assertEquals(Arrays.asList("p1", "p2", "p3"), items());
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());
        next.performClick();
        settle();
        assertEquals(Arrays.asList("p1", "p3"), items());
        assertEquals("Downstream", ((TextView) screen.findViewById(R.id.bannerSubTitle)).getText().toString());
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
    }

    @Test
    public void showsAndClosesTheMinicardOfASelectedItem() throws Exception {
        openPanorama();
        PoiMinicardView minicard = screen.findViewById(R.id.minicardView);
        assertNotEquals(View.VISIBLE, minicard.getVisibility());
        // selectItem reports the item to the view's listener as the active one, which is what
        // brings up the minicard; Close must clear that selection again.
        ar.selectItem(item("p3"));
        settle();
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Water mill", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());
        minicard.findViewById(R.id.btnClose).performClick();
        settle();
        assertNull(ar.getSelectedItem());
        assertNotEquals(View.VISIBLE, minicard.getVisibility());
    }

    @Test
    public void dropsItsGuideListenerWhenACardOpens() throws Exception {
        openPanorama();
        PanoFragment pano = (PanoFragment) activity.getFragmentManager().findFragmentByTag("PanoFragment");
        // The guide is read by reflection while the panorama is still open, so it can be checked
        // after the fragment is gone.
        Object guide = field(PanoFragment.class, pano, "guide");
        ar.selectItem(item("p1"));
        settle();
        // Tapping the minicard opens the item's card, which replaces the panorama and destroys its
        // view. A loadListener still in the guide's list would keep a reference to the destroyed
        // fragment.
        screen.findViewById(R.id.minicardView).performClick();
        settle();
        assertNull(pano.getView());
        assertFalse(((List<?>) field(Guide.class, guide, "listeners")).contains(field(PanoFragment.class, pano, "loadListener")));
    }
}
