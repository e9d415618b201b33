/*
 * Opens a card link of type 1, which lands on the panorama fragment, and checks its item list and
 * minicard. The test waits until the AR view holds three items, opens the item list, clicks its
 * first row, and expects the minicard to show that row's title. assertOnScreen requires a view to
 * have height and to lie within its parent's height. A final pause, save and resume on the same
 * controller must leave no stacked panoramas.
 */
package jobs;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.JGARView;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.AppTest;

public class PanoramaJobTest extends AppTest {

    @Test
    public void showsThePoisOfAPanoramaAndTheMinicardOfOne() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tecnogetafe://guide/card?program=1&package=1&guide=101&card=2&type=1"));
        ActivityController<JGMainActivity> controller = Robolectric.buildActivity(JGMainActivity.class, link).setup();
        JGMainActivity activity = controller.get();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("PanoFragment") != null
                && activity.getFragmentManager().findFragmentByTag("PanoFragment").getView() != null);
        View pano = activity.getFragmentManager().findFragmentByTag("PanoFragment").getView();
        JGARView arView = pano.findViewById(R.id.arView);
        // The list button is pressed only after the AR view holds all three items.
        idleUntil(() -> arView.getItems() != null && arView.getItems().size() == 3);
        settle();

        pano.findViewById(R.id.btnShowItemList).performClick();
        settle();
        assertOnScreen(pano.findViewById(R.id.listViewFrame));
        ListView items = pano.findViewById(R.id.listView);
        assertTrue(items.getAdapter().getCount() > 0);
        View row = items.getAdapter().getView(0, null, items);
        // Each row is read as a TextView, so the title compared with the minicard is the row's own
        // text.
        String title = ((TextView) row).getText().toString();
        row.performClick();
        settle();
        View minicard = pano.findViewById(R.id.minicardView);
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertOnScreen(minicard);
        assertEquals(title, ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());

        // The lifecycle calls run on the same controller, so activity still names the instance
        // whose panorama state is checked.
        controller.pause().saveInstanceState(new Bundle()).resume();
        assertFalse(activity.hasStackedPanoramas());
    }

    private static void assertOnScreen(View frame) {
        // A view counts as on screen when it has a height above zero, its top is not above the
        // parent's top, and its bottom does not pass the parent's height.
        assertTrue(frame.getHeight() > 0 && frame.getY() >= 0);
        assertTrue(frame.getY() + frame.getHeight() <= ((View) frame.getParent()).getHeight());
    }
}
