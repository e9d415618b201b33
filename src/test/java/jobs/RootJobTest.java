/*
 * Covers the trail list of the main activity: listing by package, downloading, a network error,
 * cancelling and deleting. openRoot builds the activity and keeps its trail list. row finds a
 * laid-out row by its title label and fails the test if none matches. message reads the text of
 * the latest dialog, and state looks a trail up in AlertManager, releases it and returns its state
 * code. The download test starts a local content server and stops it in finally; without the
 * server, the same click ends in a network error.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import alerts.AlertManager;
import app.guide2.Trail;
import contentserver.ContentServer;
import testing.AppTest;

public class RootJobTest extends AppTest {

    private JGMainActivity activity;
    private RecyclerView trails;

    private void openRoot() {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        trails = activity.findViewById(R.id.guideList);
    }

    private View row(String title) {
        // Only rows currently laid out as children are searched, so a title outside the laid-out
        // rows is reported as missing.
        for (int i = 0; i < trails.getChildCount(); i++) {
            View row = trails.getChildAt(i);
            TextView label = row.findViewById(R.id.titleLabel);
            // Rows without a titleLabel are skipped instead of failing the search.
            if (label != null && title.equals(label.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int state(int trailId) {
        Trail trail = AlertManager.getInstance().getTrails().getTrail(trailId);
        trail.release();
        return trail.getState();
    }

    @Test
    public void listsTheTrailsOfTheSelectedPackage() throws Exception {
        openRoot();
        RecyclerView packages = activity.findViewById(R.id.guidePackageList);
        assertEquals("Parks", ((TextView) packages.getChildAt(0).findViewById(R.id.titleLabel)).getText().toString());
        row("River walk");
        row("Hill trail");
        // Clicking the second package replaces the listed trails with that package's trails.
        packages.getChildAt(1).performClick();
        settle();
        row("Heritage route");
        row("Coming soon");
    }

    @Test
    public void downloadsATrail() throws Exception {
        ContentServer server = ContentServer.start(new File("target/content-server"), 8765);
        try {
            openRoot();
            row("Hill trail").performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            // After a successful download, trail 102 is expected in state 4, the state that the
            // delete test expects River walk to leave.
            assertEquals(4, state(102));
            assertTrue(message().contains("Hill trail is ready"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void showsANetworkErrorWithoutTheServer() throws Exception {
        openRoot();
        row("Hill trail").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Without the server, the trail ends in state 3, the same state a cancelled download ends
        // in.
        assertEquals(3, state(102));
        assertTrue(message(), message().contains("no network connection"));
    }

    @Test
    public void cancelsADownloadAfterConfirming() throws Exception {
        openRoot();
        // After setReady(false), the click leaves the trail in state 6 instead of 4, so there is a
        // download in progress to cancel.
        AlertManager.getInstance().setReady(false);
        row("Hill trail").performClick();
        settle();
        assertEquals(6, state(102));
        row("Hill trail").findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(3, state(102));
        assertTrue(message().contains("cancelled"));
    }

    @Test
    public void deletesADownloadedTrailAfterConfirming() throws Exception {
        openRoot();
        row("River walk").findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNotEquals(4, state(101));
        assertTrue(message().contains("deleted"));
        // The guide database file under the app's data directory must be gone, not only the state
        // changed.
        assertFalse(new File(activity.getApplicationInfo().dataDir, "data/guides/guide_101.db").exists());
    }
}
