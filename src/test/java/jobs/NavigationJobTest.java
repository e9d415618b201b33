/*
 * Checks back navigation and recreation of the main activity. waitFor requires the tagged fragment
 * to be found, resumed and given a view, then calls settle. openRiverWalkPoiCard goes from the
 * trail list to the guide and then calls openCard to reach a card. One test presses back from card
 * to guide to project screen and then once more, which must finish the activity. The other
 * recreates the activity while a card opened from a link is shown, and checks that the card and
 * the guide behind it both return.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.AppTest;

public class NavigationJobTest extends AppTest {

    private JGMainActivity activity;

    private Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void waitFor(String tag) throws Exception {
        idleUntil(() -> fragment(tag) != null && fragment(tag).isResumed() && fragment(tag).getView() != null);
        settle();
    }

    private void openRiverWalkPoiCard() throws Exception {
        ((RecyclerView) activity.findViewById(R.id.guideList)).getChildAt(0).performClick();
        waitFor("GuideFragment");
        // The card is opened by calling openCard directly, not by a click; in the recreation test
        // the same call yields the Old bridge card.
        activity.openCard("1", 0, 101, 1, 1, "River walk", null, null);
        waitFor("CardFragment");
    }

    @Test
    public void goesBackThroughTheStack() throws Exception {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        openRiverWalkPoiCard();
        activity.onPressBack(null);
        waitFor("GuideFragment");
        // After back, a fragment may still be found by its tag, so the check is only that it is no
        // longer added.
        assertFalse(fragment("CardFragment") != null && fragment("CardFragment").isAdded());
        activity.onPressBack(null);
        waitFor("ProjectFragment");
        assertFalse(fragment("GuideFragment") != null && fragment("GuideFragment").isAdded());
        // The first two backs only pop screens; the third, from the project screen, finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onPressBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsItsScreensWhenRecreated() throws Exception {
        ActivityController<JGMainActivity> controller = Robolectric.buildActivity(JGMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tecnogetafe://guide/guide?program=1&package=1&guide=101"))).setup();
        activity = controller.get();
        waitFor("GuideFragment");
        activity.openCard("1", 0, 101, 1, 1, "River walk", null, null);
        waitFor("CardFragment");

        // recreate gives a new activity instance, so the field is reassigned before any tag
        // lookup.
        activity = controller.recreate().get();
        waitFor("CardFragment");
        assertEquals("Old bridge", ((TextView) fragment("CardFragment").getView()
                .findViewById(R.id.descripTitle)).getText().toString());
        activity.onPressBack(null);
        waitFor("GuideFragment");
        View guide = fragment("GuideFragment").getView();
        assertEquals("River walk", ((TextView) guide.findViewById(R.id.bannerTitle)).getText().toString());
    }
}
