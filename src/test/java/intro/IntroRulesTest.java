/*
 * Tests how intro links and the help screen appear. The link view takes its background, colours,
 * labels and button visibility from a link's flags and title. A positioned link is placed in a
 * RelativeLayout from its spec string. The help activity opens at the page the main activity asks
 * for. openHelp starts the main activity, sets the page, presses help and then builds the activity
 * that the press started, so the page must be set before the press.
 */
package intro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.Global.JGUrlLink;
import com.meldetec.rutando.tecnogetafe.JGIntro.BackgroundLinkView;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGUtilManager.UnitConverter;
import com.meldetec.rutando.tecnogetafe.R;
import com.meldetec.rutando.tecnogetafe.stylable.SKHelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import testing.AppTest;

public class IntroRulesTest extends AppTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the colour the text view currently draws, after any state-based colour is applied.
     */
    private static int textColor(View link, int id) {
        return ((TextView) link.findViewById(id)).getCurrentTextColor();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private SKHelpActivity openHelp(int page) {
        JGMainActivity main = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        main.setHelpPage(page);
        main.onPressHelp(null);
        // The intent the main activity started is reused, so the help screen receives its extras.
        return Robolectric.buildActivity(SKHelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void stylesALinkByItsFlags() {
        BackgroundLinkView view = new BackgroundLinkView(activity, null);
        // Flags 0x211 must give the green background with light colours, and a title containing a
        // newline is split between the upper and lower labels.
        JGUrlLink green = new JGUrlLink("https://www.example.com/", "Open", "", 0x211);
        green.setTitle("Visitor centre\nOpening hours");
        view.bindItem(green, null, null);
        assertEquals(R.drawable.linkview_backgroud_green, shadowOf(view.getBackground()).getCreatedFromResId());
        assertEquals(activity.getColor(R.color.link_info_light), textColor(view, R.id.buttonLabel));
        assertEquals(activity.getColor(R.color.link_title_light), textColor(view, R.id.titleLabelUp));
        assertEquals("Visitor centre", text(view, R.id.titleLabelUp));
        assertEquals("Opening hours", text(view, R.id.titleLabelDown));
        // Flags 0 must give the dark background and dark colours, and an empty button text falls
        // back to Enter with the button shown.
        view.bindItem(new JGUrlLink("https://www.example.com/", "", "", 0), null, null);
        assertEquals(R.drawable.linkview_backgroud_dark, shadowOf(view.getBackground()).getCreatedFromResId());
        assertEquals(activity.getColor(R.color.link_info_dark), textColor(view, R.id.buttonLabel));
        assertEquals(activity.getColor(R.color.link_title_dark), textColor(view, R.id.titleLabelDown));
        assertEquals("Enter", text(view, R.id.buttonLabel));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnEnter).getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void placesAPositionedLinkFromItsSpec() {
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        BackgroundLinkView view = new BackgroundLinkView(activity, null);
        // The spec has negative offsets, and the asserts expect right and bottom alignment with
        // 10-unit margins and a 160 by 48 size.
        view.bindItem(new JGUrlLink("https://www.example.com/", "", "-10,-10,160,48", 0x1000),
                new ColorDrawable(0xffff0000), new ColorDrawable(0xff0000ff));
        parent.addView(view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        UnitConverter units = UnitConverter.getInstance();
        assertEquals(320, units.toPixelsX(160));
        assertEquals(units.toPixelsX(160), params.width);
        assertEquals(units.toPixelsY(48), params.height);
        assertEquals(units.toPixelsX(10), params.rightMargin);
        assertEquals(units.toPixelsY(10), params.bottomMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        // This link shows no enter button, and its background is a StateListDrawable.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnEnter).getVisibility());
        assertTrue(view.getBackground() instanceof StateListDrawable);
    }

    @Test
    public void opensHelpAtTheRequestedPage() {
        // Page 2 opens on Guides and page 7 on Cards.
        assertEquals("Guides", text(openHelp(2).getWindow().getDecorView(), R.id.helpTitle));
        assertEquals("Cards", text(openHelp(7).getWindow().getDecorView(), R.id.helpTitle));
        SKHelpActivity help = openHelp(0);
        assertEquals("Trails", text(help.getWindow().getDecorView(), R.id.helpTitle));
        LinearLayout indicators = help.findViewById(R.id.imageIndicator);
        // Page 0 opens on Trails with three indicators; clicking the third one moves to Cards and
        // moves the selection with it.
        assertEquals(3, indicators.getChildCount());
        indicators.getChildAt(2).performClick();
        assertEquals("Cards", text(help.getWindow().getDecorView(), R.id.helpTitle));
        assertTrue(indicators.getChildAt(2).isSelected());
        assertFalse(indicators.getChildAt(0).isSelected());
    }
}
