/*
 * Tests of the root screen: the horizontal package list snaps and picks the trail list shown below
 * it, the root opens with an empty catalogue, and GuideListAdapter maps each trail's state to
 * click actions, shows Delete and orders trails before links. The recorder listener turns clicks
 * into strings, "id:action" for a trail and "first title line@position" for a link, which the
 * tests compare as whole lists. Rows are built and bound directly from the adapter rather than
 * through a RecyclerView, so a single position can be driven without scrolling.
 */
package root;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alerts.AlertManager;
import app.guide2.PoiListener;
import app.guide2.Trail;
import app.guide3.GuideListAdapter;
import app.guide3.GuideListListener;
import app.list.ItemViewHolder;
import content.GuideItem;
import database.DbHelper;
import testing.AppTest;

public class RootRulesTest extends AppTest {

    private JGMainActivity activity;
    private final List<String> events = new ArrayList<>();

    /**
     * Toggle events are ignored; only trail and link clicks go into events, in the order they
     * happen.
     */
    private final GuideListListener recorder = new GuideListListener() {
        @Override
        public void onGuideToggled(GuideListAdapter adapter, int position, boolean opened) {
        }

        @Override
        public void onGuideClicked(GuideListAdapter adapter, Trail item, int action) {
            events.add(item.getId() + ":" + action);
        }

        @Override
        public void onLinkClicked(GuideListAdapter adapter, GuideItem item, int position) {
            // Only the first line of a link title is kept, so a two-line title such as one ending
            // in an address still records as "Town website@3".
            events.add(item.getTitle().split("\n")[0] + "@" + position);
        }
    };

    /** A trail whose row state the test sets through the listener its row registers. */
    private static class StateTrail extends Trail {
        /**
         * Holds the last listener registered on this trail, which is the one the row bound to it
         * adds.
         */
        PoiListener row;

        StateTrail() {
            // The id 900 is what prefixes every event this trail's row records.
            super(900);
        }

        @Override
        public void addListener(PoiListener listener) {
            row = listener;
            super.addListener(listener);
        }
    }

    private void openRoot() {
        activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        idle();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.titleLabel);
            if (label != null) {
                titles.add(label.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Looks the trail up in the AlertManager singleton, which AppTest drops after each test, so
     * every test reads trails from its own fresh state.
     */
    private static Trail trail(int id) {
        Trail trail = AlertManager.getInstance().getTrails().getTrail(id);
        trail.release();
        return trail;
    }

    /**
     * A FrameLayout parent supplies the parent the inflation needs, and the view is added to it as
     * it would be in a list before bindItem fills it for the position.
     */
    private ItemViewHolder row(GuideListAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(activity);
        ItemViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        parent.addView(holder.itemView);
        adapter.bindItem(holder, position);
        return holder;
    }

    /**
     * Taps the row and then its Delete button. Each tap can reach the listener with the action
     * that the row's current state maps to.
     */
    private void tapAndDelete(ItemViewHolder holder) {
        holder.itemView.performClick();
        holder.itemView.findViewById(R.id.btnDelete).performClick();
    }

    /**
     * The four events share downTime t and are 20 ms apart, moving from x 300 through 280 and 200
     * to 120 at y 20, a 180 px swipe to the left.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {300, 280, 200, 120};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 20, 0));
        }
    }

    /**
     * At a 160dp width, a scroll that is less than half a package card snaps back to the first
     * package, and one that reaches a whole card selects the second.
     */
    @Test
    @Config(qualifiers = "w160dp")
    public void selectsThePackageMostlyInViewAfterAScroll() throws Exception {
        openRoot();
        RecyclerView packages = activity.findViewById(R.id.guidePackageList);
        RecyclerView trails = activity.findViewById(R.id.guideList);
        int width = packages.getChildAt(0).getWidth();
        // Scrolls 40% of a card: with a 200 px card that is 80 px, after which the first card must
        // be back at left 0.
        packages.smoothScrollBy(width * 4 / 10, 0);
        settle();
        assertEquals(0, packages.getChildAt(0).getLeft());
        assertTrue(titles(trails).contains("River walk"));
        // Another 60% brings the total to a full card width, so the second package's trails are
        // listed.
        packages.smoothScrollBy(width * 6 / 10, 0);
        settle();
        assertTrue(titles(trails).contains("Heritage route"));
    }

    /**
     * 1000 px is meant to overshoot the list; the last package must still be snapped to the
     * leading edge and selected.
     */
    @Test
    public void scrollsTheLastPackageToTheLeadingEdge() throws Exception {
        openRoot();
        RecyclerView packages = activity.findViewById(R.id.guidePackageList);
        packages.smoothScrollBy(1000, 0);
        settle();
        assertTrue(titles(activity.findViewById(R.id.guideList)).contains("Heritage route"));
    }

    @Test
    public void opensTheRootWithoutPackages() {
        // Empties the areas table of catalogue database 1 before the activity is created, so the
        // root starts with no areas to show.
        JGDatabase catalogue = DbHelper.getInstance().open(1);
        assertTrue(catalogue.openWritable());
        catalogue.execSql("DELETE FROM areas");
        catalogue.close();
        openRoot();
        RecyclerView packages = activity.findViewById(R.id.guidePackageList);
        // The package list still holds one entry, and the trail list holds only the two links.
        assertEquals(1, packages.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Tourist office", "Town website"), titles(activity.findViewById(R.id.guideList)));
    }

    @Test
    public void mapsEachRowStateToItsActions() {
        openRoot();
        StateTrail states = new StateTrail();
        // Positions 0 to 2 are real trails 104, 102 and 101; position 3 is the StateTrail whose
        // state the test drives.
        GuideListAdapter adapter = new GuideListAdapter(
                new ArrayList<>(Arrays.asList(trail(104), trail(102), trail(101), states)), null);
        adapter.setListener(recorder);
        for (int i = 0; i < 3; i++) {
            tapAndDelete(row(adapter, i));
        }
        // Each row records two events, the tap and then Delete: 104 gives actions 0 and -1, 102
        // gives 2 and -1, and 101 gives 3 and 10.
        assertEquals(Arrays.asList("104:0", "104:-1", "102:2", "102:-1", "101:3", "101:10"), events);
        ItemViewHolder holder = row(adapter, 3);
        events.clear();
        for (int state : new int[]{2, 5, 6, 7}) {
            // The state is pushed through the listener the bound row registered, so the same
            // holder is updated without binding it again.
            states.row.onTrailStateChanged(states, state, 0);
            tapAndDelete(holder);
        }
        // Eight events for four states, read as one tap and one Delete per state; after state 7
        // the row must no longer be clickable.
        assertEquals(Arrays.asList("900:1", "900:-1", "900:2", "900:10", "900:-1", "900:11", "900:-1", "900:11"), events);
        assertFalse(holder.itemView.isClickable());
    }

    @Test
    public void showsDeleteOnlyForARemovableTrail() {
        openRoot();
        // Trail 101 is the downloaded one and 102 the one that can still be downloaded, as the
        // holder names say.
        GuideListAdapter adapter = new GuideListAdapter(new ArrayList<>(Arrays.asList(trail(101), trail(102))), null);
        ItemViewHolder downloaded = row(adapter, 0);
        ItemViewHolder downloadable = row(adapter, 1);
        swipeLeft(downloaded.itemView);
        swipeLeft(downloadable.itemView);
        // Both rows open their back view on the swipe, but only the downloaded trail shows its
        // Delete button.
        assertEquals(View.VISIBLE, downloadable.itemView.findViewById(R.id.backView).getVisibility());
        assertEquals(View.VISIBLE, downloaded.itemView.findViewById(R.id.btnDelete).getVisibility());
        assertEquals(View.INVISIBLE, downloadable.itemView.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void listsTrailsBeforeLinks() {
        openRoot();
        // The links of the "list" group are appended after the two trails: four items in all, with
        // view type 0 for trails and 1 for links.
        GuideListAdapter adapter = new GuideListAdapter(new ArrayList<>(Arrays.asList(trail(101), trail(102))),
                AlertManager.getInstance().getLinks().getList("list"));
        adapter.setListener(recorder);
        assertEquals(4, adapter.getItemCount());
        assertEquals(2, adapter.getGuideCount());
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        ItemViewHolder link = row(adapter, 3);
        assertEquals("Town website", ((TextView) link.itemView.findViewById(R.id.titleLabel)).getText().toString());
        link.itemView.performClick();
        row(adapter, 2).itemView.performClick();
        // Events follow click order, and each link reports its position in the whole adapter, 3
        // and then 2.
        assertEquals(Arrays.asList("Town website@3", "Tourist office@2"), events);
    }
}
