/*
 * Starts the main activity with ACTION_VIEW intents that carry app-scheme links, and checks that
 * each link ends on the right screen with the right content. open builds the activity from a link,
 * waits until the fragment with the given tag exists and has a view, and returns that view.
 * fragment looks a tag up in the fragment manager of the activity held in the field, so every
 * lookup goes to the most recently built activity. One test fetches a guide that must first be
 * downloaded from a local content server. Another checks that phone and page rows start activities
 * outside the app.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;

import contentserver.ContentServer;
import testing.AppTest;

public class DeepLinkJobTest extends AppTest {

    /**
     * Set by each build and read by fragment, so a lookup made after a new build never reaches an
     * older activity.
     */
    private JGMainActivity activity;

    private View open(String link, String screen) throws Exception {
        activity = Robolectric.buildActivity(JGMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Both the fragment and its view must be present, because findFragmentByTag can return a
        // fragment whose view is not yet created; settle runs before the view is read.
        idleUntil(() -> fragment(screen) != null && fragment(screen).getView() != null);
        settle();
        return fragment(screen).getView();
    }

    private Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void opensTheScreenOfEachKindOfLink() throws Exception {
        View root = open("tecnogetafe://guide/program?program=1", "ProjectFragment");
        // The adapter count minus one must equal 2, so the package list of program 1 holds three
        // adapter items, one of which is not counted.
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.guidePackageList)).getAdapter().getItemCount() - 1);

        View guide = open("tecnogetafe://guide/guide?program=1&package=1&guide=101", "GuideFragment");
        assertEquals("River walk", ((TextView) guide.findViewById(R.id.bannerTitle)).getText().toString());

        View poi = open("tecnogetafe://guide/poi?program=1&package=1&guide=101&poi=p3", "GuideFragment");
        View minicard = poi.findViewById(R.id.minicardView);
        // The minicard is read only after it becomes VISIBLE, since the guide view can exist
        // before the linked POI is shown.
        idleUntil(() -> minicard.getVisibility() == View.VISIBLE);
        assertEquals("Water mill", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());

        // The card link names card 3 of type 2 and is expected under the Card2Fragment tag,
        // showing the same title as POI p3.
        View card = open("tecnogetafe://guide/card?program=1&package=1&guide=101&card=3&type=2", "Card2Fragment");
        assertEquals("Water mill", ((TextView) card.findViewById(R.id.descripTitle)).getText().toString());
    }

    @Test
    public void waitsForTheDownloadOfALinkedGuide() throws Exception {
        // The server serves target/content-server on port 8765; it is stopped in finally so a
        // failed assertion does not leave it running for later tests.
        ContentServer server = ContentServer.start(new File("target/content-server"), 8765);
        try {
            activity = Robolectric.buildActivity(JGMainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tecnogetafe://guide/guide?program=1&package=1&guide=102"))).setup().get();
            // Guide 102 passes first through GuidePendingFragment and only then reaches
            // GuideFragment, so the two waits run in this order.
            idleUntil(() -> fragment("GuidePendingFragment") != null);
            idleUntil(() -> fragment("GuideFragment") != null && fragment("GuideFragment").getView() != null);
            settle();
            assertEquals("Hill trail", ((TextView) fragment("GuideFragment").getView()
                    .findViewById(R.id.bannerTitle)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void opensPagesAndPhoneNumbersOutsideTheApp() throws Exception {
        View root = open("tecnogetafe://guide/project", "ProjectFragment");
        RecyclerView list = root.findViewById(R.id.guideList);
        int links = list.getAdapter().getItemCount();
        // Scrolls to the end so the last two rows are laid out; findViewHolderForAdapterPosition
        // returns null for rows that have no laid-out holder.
        list.scrollToPosition(links - 1);
        settle();
        // The second-to-last row is expected to start a dial intent, and the last row a view
        // intent with an http URI.
        list.findViewHolderForAdapterPosition(links - 2).itemView.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        list.findViewHolderForAdapterPosition(links - 1).itemView.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http", page.getData().getScheme());
    }
}
