package jobs;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class GuideScreenJobTest extends AppTest {

    private JGMainActivity activity;

    private View openRiverWalk() throws Exception {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.guideList);
        list.getChildAt(0).performClick();
        return screen("GuideFragment");
    }

    private View screen(String tag) throws Exception {
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        settle();
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void opensTheGuideOfADownloadedTrail() throws Exception {
        View guide = openRiverWalk();
        assertEquals("River walk", ((TextView) guide.findViewById(R.id.bannerTitle)).getText().toString());
    }

    @Test
    public void searchesAndPicksAPoiFromTheList() throws Exception {
        View guide = openRiverWalk();
        guide.findViewById(R.id.btnPoiList).performClick();
        View panel = screen("POIListFragment");
        ListView pois = panel.findViewById(R.id.listView);
        ((SearchView) panel.findViewById(R.id.searchView)).setQuery("mill", false);
        idleUntil(() -> pois.getAdapter().getCount() == 1);
        pois.getAdapter().getView(0, null, pois).performClick();
        Fragment list = activity.getFragmentManager().findFragmentByTag("POIListFragment");
        idleUntil(() -> !list.isAdded());
        PoiMinicardView minicard = guide.findViewById(R.id.minicardView);
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Water mill", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());
    }
}
