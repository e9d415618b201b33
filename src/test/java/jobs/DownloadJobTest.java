package jobs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import alerts.AlertManager;
import app.guide2.Trail;
import contentserver.ContentServer;
import testing.AppTest;

public class DownloadJobTest extends AppTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(new File("target/content-server"), 8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsATrailFromTheList() throws Exception {
        JGMainActivity activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.guideList);
        View row = list.getChildAt(1);
        assertEquals("Hill trail", ((TextView) row.findViewById(R.id.titleLabel)).getText().toString());
        row.performClick();
        final Trail trail = AlertManager.getInstance().getTrails().getTrail(102);
        idleUntil(() -> trail.getState() == 4);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        trail.release();
    }
}
