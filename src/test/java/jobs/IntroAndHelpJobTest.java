/*
 * Checks the intro activity and the help screen through the intents they start, read back with
 * Robolectric's shadowOf. The intro tests wait for a button to become visible before clicking it,
 * then inspect the next started intent: either the main activity's component, or a bundle holding
 * a RouteRequest. The help test opens a guide, asks the main activity for help, and builds the
 * help activity from the intent that call started, expecting the help page of the guide screen.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;
import com.meldetec.rutando.tecnogetafe.stylable.SKHelpActivity;
import com.meldetec.rutando.tecnogetafe.stylable.SKIntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import action.RouteRequest;
import testing.AppTest;

public class IntroAndHelpJobTest extends AppTest {

    @Test
    public void entersTheMainScreenFromTheIntro() throws Exception {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View enter = intro.findViewById(R.id.viewEnter);
        // The enter button becomes visible only after the intro has loaded, so clicking it before
        // the wait would test nothing.
        idleUntil(() -> enter.getVisibility() == View.VISIBLE);
        assertEquals("Welcome", ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString());
        enter.performClick();
        assertEquals(JGMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIntroLinkOpensItsTarget() throws Exception {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        idleUntil(() -> intro.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        intro.findViewById(R.id.btnNext).performClick();
        ViewGroup links = intro.findViewById(R.id.linksLayout);
        links.getChildAt(0).performClick();
        Bundle bundle = shadowOf(intro).getNextStartedActivity().getBundleExtra("bundle");
        // The bundle needs the app's class loader to unparcel a RouteRequest, so it is set before
        // getParcelable.
        bundle.setClassLoader(RouteRequest.class.getClassLoader());
        RouteRequest request = bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
        // Kind 5 is the value NavigationRulesTest expects for guide links, here pointing at guide
        // 101.
        assertEquals(5, request.getKind());
        assertEquals(101, request.getParams().getInt("guide"));
    }

    @Test
    public void helpOpensAtThePageOfTheScreen() throws Exception {
        JGMainActivity activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        ((RecyclerView) activity.findViewById(R.id.guideList)).getChildAt(0).performClick();
        // The wait requires the guide fragment to be resumed and not just present, so help is
        // asked for while the guide screen is the current one.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("GuideFragment") != null
                && activity.getFragmentManager().findFragmentByTag("GuideFragment").isResumed());
        activity.onPressHelp(null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // The started intent is passed unchanged to the help activity, so the help page is chosen
        // only from what the main activity put in it.
        SKHelpActivity help = Robolectric.buildActivity(SKHelpActivity.class, shown).setup().get();
        assertEquals("Guides", ((TextView) help.findViewById(R.id.helpTitle)).getText().toString());
    }
}
