/*
 * Opens the old bridge card of guide 101 through a deep link and checks its image strip and audio
 * player. openOldBridgeCard starts the main activity with the link and waits until the fragment
 * tagged CardFragment exists and has a view. It then settles before returning that view, and both
 * tests rely on this order.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.JGGalleryActivity;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import gallery.ImageItemView;
import testing.AppTest;

public class CardJobTest extends AppTest {

    private JGMainActivity activity;

    private View openOldBridgeCard() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tecnogetafe://guide/card?program=1&package=1&guide=101&card=1&type=0"));
        activity = Robolectric.buildActivity(JGMainActivity.class, link).setup().get();
        // The fragment can exist before its view does, so both must be present before settling.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("CardFragment") != null
                && activity.getFragmentManager().findFragmentByTag("CardFragment").getView() != null);
        settle();
        return activity.getFragmentManager().findFragmentByTag("CardFragment").getView();
    }

    @Test
    public void opensACardImageInTheGallery() throws Exception {
        View card = openOldBridgeCard();
        assertEquals("Old bridge", ((TextView) card.findViewById(R.id.descripTitle)).getText().toString());
        ViewGroup strip = card.findViewById(R.id.cardImageGallery);
        idleUntil(() -> strip.getChildCount() > 0);
        // Clicking the first image starts the gallery with all three card images in its extras.
        strip.getChildAt(0).performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        Parcelable[] images = shown.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        assertEquals(3, images.length);

        // The gallery is built from that same intent.
        JGGalleryActivity gallery = Robolectric.buildActivity(JGGalleryActivity.class, shown).setup().get();
        ViewGroup switcher = gallery.findViewById(R.id.imageSwitcher);
        // Waits until the middle switcher child has its drawable.
        idleUntil(() -> ((ImageItemView) switcher.getChildAt(1)).getImageDrawable() != null);
        View indicator = gallery.findViewById(R.id.imageIndicator);
        assertEquals(3, ((ViewGroup) indicator).getChildCount());
        // The image area must end above the indicator row.
        assertTrue(switcher.getBottom() <= indicator.getTop());
        assertNotNull(((ViewGroup) switcher.getChildAt(1)).getChildAt(1).getBackground());
    }

    @Test
    public void playsTheCardAudio() throws Exception {
        View card = openOldBridgeCard();
        JGAudioPlayer player = card.findViewById(R.id.audioPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        View play = player.findViewById(R.id.btnPlayPause);
        // The test waits for the play button to become selected without any click; a click then
        // clears it.
        idleUntil(play::isSelected);
        play.performClick();
        assertFalse(play.isSelected());
    }
}
