/*
 * Robolectric tests of guide 101's cards and the views that show them. They cover card type
 * resolution; loading a card's title, images, audio and video link; how an access rule added to
 * the guide database blanks a card; the full-screen gallery's start index and wrap-around paging;
 * and the audio player's on/off switch. The helpers build a card, read the gallery's selected
 * indicator and simulate a horizontal swipe. The tests rely on the AppTest base for loadedGuide,
 * idle, idleUntil and field.
 */
package cards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;
import com.meldetec.rutando.tecnogetafe.JGGalleryActivity;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.tecnogetafe.JGView_05.ContentView;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import app.guide2.Guide;
import gallery.ImageItemView;
import model.CardData;
import model.Waypoint;
import testing.AppTest;

public class CardRulesTest extends AppTest {

    /**
     * Builds a card of guide 101 with the given id, passing the guide's access rules so that a
     * forbidden card comes back empty.
     */
    private static CardData card(Guide guide, String id) {
        return new CardData(org.robolectric.RuntimeEnvironment.getApplication(), 101, id, guide.getAccessRules());
    }

    /**
     * The gallery marks the current page by selecting its indicator; -1 means no indicator is
     * selected.
     */
    private static int shown(JGGalleryActivity gallery) {
        LinearLayout indicators = gallery.findViewById(R.id.imageIndicator);
        for (int i = 0; i < indicators.getChildCount(); i++) {
            if (indicators.getChildAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends down, move and up events 20 ms apart at y 200, starting at x 160 and moving a third of
     * dx at the move. For example, dx -200 passes 160, about 93.3 and -40, a swipe to the left.
     */
    private static void fling(JGGalleryActivity gallery, float dx) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {160, 160 + dx / 3, 160 + dx};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 200, 0));
        }
        idle();
    }

    @Test
    public void resolvesCardTypes() throws Exception {
        Guide guide = loadedGuide(101);
        assertEquals(0, guide.getPoi("p1").getType());
        assertEquals(1, guide.getPoi("p2").getType());
        assertEquals(2, guide.getPoi("p3").getType());
        assertEquals(-1, guide.getPoi("p4").getType());
        assertEquals(1, CardData.parse("VistaFicha360"));
        assertEquals(-1, CardData.parse(null));
        assertEquals(-1, CardData.resolveType("", 2));
        assertEquals(2, CardData.resolveType("3", 2));
    }

    @Test
    public void loadsACardOfTheGuide() {
        CardData card = card(new Guide(101), "1");
        assertEquals("Old bridge", card.getTitle());
        assertEquals(3, card.getImageCount());
        assertEquals("img2", card.getImages().get(1).getId());
        assertEquals("The arches", card.getImages().get(1).getTitle());
        assertTrue(card.getAudioFile().exists());
        assertEquals("https://www.example.com/videos/old-bridge.mp4", ((Waypoint) card.getWaypoints().get(0)).getUrl());
        // Card 1 has a route and card 2 has none, so hasRoute follows each card's own data.
        assertTrue(card.hasRoute());
        assertFalse(card(new Guide(101), "2").hasRoute());
    }

    @Test
    public void withholdsACardTheRulesForbid() throws Exception {
        JGDatabase db = Guide.openGuideDb(101);
        assertTrue(db.openWritable());
        // The rule for card 3 is written before the guide is loaded, so loadedGuide reads it.
        db.execSql("INSERT INTO restricciones (tipo, id) VALUES (3, '3')");
        db.close();
        Guide guide = loadedGuide(101);
        CardData card = card(guide, "3");
        // A forbidden card gives an empty title, no images and no audio, and its POI loses its
        // type and details.
        assertEquals("", card.getTitle());
        assertEquals(0, card.getImageCount());
        assertNull(card.getAudioFile());
        assertEquals(-1, guide.getPoi("p3").getType());
        assertFalse(guide.getPoi("p3").hasDetails());
    }

    @Test
    public void galleryStartsAtItsIndexAndWrapsAround() throws Exception {
        CardData card = card(new Guide(101), "1");
        ImageItem[] items = new ImageItem[card.getImageCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = card.getImages().get(i).getMapItem();
        }
        JGMainActivity main = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        // Opens the gallery at image 2 of 3; the intent it starts is then replayed into a real
        // JGGalleryActivity.
        main.showGallery(items, Guide.openGuideDb(101), 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        JGGalleryActivity gallery = Robolectric.buildActivity(JGGalleryActivity.class, intent).setup().get();
        assertEquals(2, shown(gallery));
        ImageItemView page = (ImageItemView) ((ViewSwitcher) gallery.findViewById(R.id.imageSwitcher)).getCurrentView();
        // Waits for the current page's picture, so the swipes act on a loaded page.
        idleUntil(() -> page.getImageDrawable() != null);
        // A left swipe from the last image wraps to 0. A right swipe from 0 wraps back to 2, and a
        // second one steps to 1.
        fling(gallery, -200);
        assertEquals(0, shown(gallery));
        fling(gallery, 200);
        assertEquals(2, shown(gallery));
        fling(gallery, 200);
        assertEquals(1, shown(gallery));
        ((LinearLayout) gallery.findViewById(R.id.imageIndicator)).getChildAt(0).performClick();
        assertEquals(0, shown(gallery));
    }

    @Test
    public void playsTheCardAudioOnlyWhenSwitchedOn() throws Exception {
        ContentView content = new ContentView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        JGAudioPlayer player = content.findViewById(R.id.audioPlayer);
        File audio = card(new Guide(101), "1").getAudioFile();
        player.loadAudio(audio, false);
        // Right after loadAudio, before any idle, rewind is still disabled.
        assertFalse(player.findViewById(R.id.btnRewind).isEnabled());
        MediaPlayer media = (MediaPlayer) field(JGAudioPlayer.class, player, "mediaPlayer");
        // ASSERT makes the test fail if the switch or the seek reaches the player in a state where
        // the call is invalid.
        shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // switched on and dragged while the file still prepares
        player.findViewById(R.id.btnOnOff).performClick();
        SeekBar bar = player.findViewById(R.id.progressBar);
        // Seeks to 5000 by ending a drag there, as a user's touch would.
        bar.setProgress(5000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        // After idle the file is prepared and, having been switched on, is playing.
        assertTrue(media.isPlaying());
        content.pauseMedia();
        content.resumeMedia();
        idle();
        // Loading the file again with false leaves the player stopped; the field is read afresh
        // rather than reusing the earlier reference.
        player.loadAudio(audio, false);
        idle();
        assertFalse(((MediaPlayer) field(JGAudioPlayer.class, player, "mediaPlayer")).isPlaying());
    }
}
