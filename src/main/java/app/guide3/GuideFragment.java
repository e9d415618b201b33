/*
 * Abstract fragment that shows a horizontal list of packages, a guide list whose rows change with
 * the selected package, and a paged gallery of links with a row of indicator buttons. setupViews
 * loads the fade animations, acquires the data source, then builds the package list and the links
 * gallery. A package tap goes through switchTo: touches are blocked and the guide list fades out,
 * and when the fade ends applyGuideItem swaps the rows, holds the new Document with acquire(2) and
 * releases the old one. Cancel and delete confirmations record trail ids in pendingCancelIds so
 * alertListener shows a result dialog only for requests made here. onDestroyView empties the
 * adapters and releases the data source, while onDestroy lets go of the current document.
 */
package app.guide3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import java.util.HashSet;
import java.util.List;

import alerts.AlertListener;
import alerts.AlertListenerAdapter;
import alerts.AlertManager;
import services.Analytics;
import clicks.ItemClickListener;
import clicks.PackageClickListener;
import content.Document;
import content.GuideDataSource;
import content.GuideItem;
import fragments.BaseFragment;
import gallery.GalleryListener;
import gallery.GalleryListenerAdapter;
import alerts.AlertInfo;
import app.guide2.Trail;
import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

public abstract class GuideFragment extends BaseFragment {

    /**
     * Acquired with key 2 in setupViews and released and destroyed in onDestroyView; while it is
     * null, onDestroyView skips the adapter teardown.
     */
    private GuideDataSource dataSource;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Document waiting for the fade-out to finish; FadeAnimationListener applies it.
     */
    private Document pendingItem;
    /**
     * Document whose items fill guideList, held with acquire(2) until clearCurrent releases it;
     * its id is saved as "selectedPackage".
     */
    protected Document currentItem;

    /**
     * Index of the highlighted indicator button, or -1 when none is highlighted yet.
     */
    private int selectedIndex;
    private int linkCount;
    /**
     * Pixel cap on an indicator button's width, read in setupViews before any button is created.
     */
    private int circleMaxSize;
    private ImageButton[] indicatorButtons;

    // Listeners

    // Swallows touches on the lists while the fade animation runs
    private RecyclerView.OnItemTouchListener touchBlocker = new RecyclerView.OnItemTouchListener() {
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Claiming every event sends all touches to onTouchEvent, which ignores them, so
            // neither scrolling nor row clicks happen while this listener is attached.
            return true;
        }
    };

    private PackageClickListener packageClickListener = new PackageClickListener() {

        @Override
        public void onPackageClicked(RecyclerView.Adapter adapter, Object item, int position) {
            // Moves the tapped package to the leading edge of the list before the guide list
            // starts switching.
            packageLayoutManager.scrollToPositionWithOffset(position, 0);
            switchTo((Document) item);
        }
    };

    private ItemClickListener linkClickListener = new ItemClickListener() {

        @Override
        public void onItemClick(Adapter list, Object item, int position) {
            handleRequest(((GuideItem)item).getLink());
        }
    };

    /**
     * Trail ids for which the user confirmed a cancel or delete and whose result dialog is still
     * due; created in setupViews only when a NavItem is given.
     */
    private HashSet pendingCancelIds;

    /**
     * Set only on fadeOutAnimation, so its end is the point where the invisible list can change
     * content.
     */
    private class FadeAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The rows are swapped while the list is faded out, so the change is not seen; touches
            // come back before the fade-in starts.
            applyGuideItem(pendingItem);
            setScrollingEnabled(true);
            guideList.startAnimation(fadeInAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    private RecyclerView.OnScrollListener packageScrollStateListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState){
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // On idle, the first visible package becomes selected unless more than half of it
                // has scrolled off. Example: width 300 and left -200 give 200/300 ≈ 0.67 > 0.5, so
                // the next package is chosen; the last package is never skipped past.
                int p = packageLayoutManager.findFirstVisibleItemPosition();
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(p);
                if (holder != null)
                    if ((p < recyclerView.getAdapter().getItemCount() - 1) &&
                            holder.itemView != null &&
                            (-(float) holder.itemView.getLeft() / holder.itemView.getWidth()) > .5)
                        p++;

                ((PackageListAdapter)packageList.getAdapter()).setSelectedPosition(p);
            }
        }
    };

    protected GuideListListener guideListener = new GuideListListener() {

        @Override
        public void onGuideToggled(GuideListAdapter list, int position, boolean checked) {

            // The holder is null when the row isn't laid out, and then nothing is animated.
            MapItemHolder holder = (MapItemHolder) guideList.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.setRevealed(checked, true);
            }
        }

        @Override
        public void onLinkClicked(GuideListAdapter list, GuideItem item, int position) {
            handleRequest(item.getLink());
        }

        @Override
        public void onGuideClicked(GuideListAdapter list, final Trail item, int action) {

            // The action code picks the response: 11 asks to cancel a download or update, 10 asks
            // to delete a download, 3 opens the trail on the map, 2 starts a download, -1 does
            // nothing and any other code shows a pending-guide toast with the title.
            switch (action) {
                default:
                    String msg = item.getTitle();
                    JGTextManager.getInstance().showToastFormat("view_02_alert_pending_guide", getContext(), Toast.LENGTH_SHORT, msg);
                    break;

                case 11:

                    // While an earlier request for this trail awaits its result, no second
                    // confirmation is shown.
                    if (!pendingCancelIds.contains(item.getId())){
                        // A trail with stale data is being updated rather than first downloaded,
                        // so the update wording is used.
                        String msgId = (item.isDataStale()
                                ? "alert_upd_cancel"
                                : "alert_down_cancel");

                        JGTextManager.getInstance().showConfirmTokens(msgId, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm click can come later than the tap, so the manager's
                                // existence is checked before getInstance is used.
                                if (AlertManager.isCreated()) {

                                    // The id is recorded before the cancel call so the later
                                    // onDownloadCanceled callback finds it and shows its dialog.
                                    pendingCancelIds.add((Integer) item.getId());
                                    AlertManager.getInstance().cancelDownload(item);
                                    Analytics.logEvent(70, String.valueOf(item.getId()));
                                }
                            }
                        }, null, getActivity(), "$[guide]", item.toString());
                    }
                    break;

                case 10:
                    if (!pendingCancelIds.contains(item.getId())) {
                        JGTextManager.getInstance().showConfirmTokens("alert_down_delete", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (AlertManager.isCreated()) {

                                    pendingCancelIds.add((Integer) item.getId());
                                    AlertManager.getInstance().deleteDownload(item);
                                    Analytics.logEvent(71, String.valueOf(item.getId()));
                                }
                            }
                        }, null, getActivity(), "$[guide]", item.toString());
                    }
                    break;

                case 3:
                    mapController.openTrail(item, 0, 0, null);
                    Analytics.logEvent(68, String.valueOf(item.getId()));
                    break;

                case 2:
                    AlertManager.getInstance().startDownload(item);
                    break;

                case -1:
                    break;
            }
        }
    };

    protected AlertListener alertListener = new AlertListenerAdapter() {

        // Shows the dialog only for ids requested from this fragment and removes the id, so each
        // confirmed request gets one dialog and cancellations started elsewhere pass silently.
        private void notifyCanceled(int id, String msgId){

            if (pendingCancelIds.contains(id)){
                JGTextManager.getInstance().showDialog(msgId, null, getActivity());
                pendingCancelIds.remove(id);
            }
        }

        @Override
        public void onDownloadCanceled(AlertManager alertManager, Trail trail, AlertInfo info){

            // The wording follows the same stale-data choice as the confirmation in case 11.
            notifyCanceled((Integer) trail.getId(),
                    trail.isDataStale()
                            ? "alert_upd_canceled"
                            : "alert_down_canceled");
        }

        @Override
        public void onDownloadDeleted(AlertManager alertManager, int id){
            notifyCanceled(id, "alert_down_deleted");
        }

    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the index set in createIndicatorButton; the gallery then reports the page
            // change and galleryListener moves the highlight.
            int index = ((Integer) v.getTag());
            if (index != selectedIndex)
                linksGallery.setCurrentItem(index, true);
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private int lastWidth = 0;

        @Override
        public void onGlobalLayout() { // INDICATORS' WIDTH RECALC WHEN THE LAYOUT WIDTH CHANGES

            // Only a width change resizes the buttons. Example: a width of 600 with 4 links gives
            // 150 each, then capped at circleMaxSize; this listener is added only when linkCount >
            // 1, so the division never sees zero.
            if (indicatorLayout.getWidth() != lastWidth) {
                lastWidth = indicatorLayout.getWidth();
                int w = lastWidth / linkCount;

                if (w > circleMaxSize)
                    w = circleMaxSize;

                for (View b : indicatorButtons) {
                    ViewGroup.LayoutParams p = b.getLayoutParams();
                    p.width = w;
                    b.setLayoutParams(p);
                }
            }
        }
    };

    private GalleryListener galleryListener = new GalleryListenerAdapter(){

        @Override
        public void onItemChanged(int position, Object item) {
            // Keeps the highlight in step with the gallery whether the page changed by swipe,
            // slideshow or button.
            selectIndicatorAt(position);
        }
    };

    private LinearLayout indicatorLayout;

    /**
     * Buttons start at circleMaxSize wide; layoutListener narrows them once the indicator layout
     * has a width.
     */
    private ImageButton createIndicatorButton(int idx){

        ImageButton b = new ImageButton(getContext());
        b.setImageResource(R.drawable.view_help_button);
        b.setTag(idx);
        ViewUtils.setBackgroundCompat(b, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleMaxSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        b.setLayoutParams(params);
        b.setOnClickListener(buttonClickListener);

        return b;
    }

    /**
     * Clears the previous highlight, if any, and sets the new one; asking again for the current
     * index does nothing.
     */
    private void selectIndicatorAt(int idx) {
        if (selectedIndex != idx) {

            if (selectedIndex != -1)
                ViewUtils.setSelectedState(indicatorButtons[selectedIndex], false);

            selectedIndex = idx;
            ViewUtils.setSelectedState(indicatorButtons[selectedIndex], true);
        }
    }

    // View

    private LinearLayoutManager packageLayoutManager;
    private JGGalleryView linksGallery;
    protected RecyclerView guideList;
    private RecyclerView packageList;

    /**
     * Called by setupPackageList only when the package adapter has at least one item.
     */
    protected abstract void setupPackageItems(View view);

    /**
     * index arrives as a package id. Ids of 0 or below mean no choice, and any negative position
     * from the lookup also falls back to the first package.
     */
    protected void setupPackageList(View view, int index) {

        packageList = view.findViewById(R.id.guidePackageList);

        if (packageList != null) {

            packageList.setHasFixedSize(true);
            packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            packageList.setLayoutManager(packageLayoutManager);

            PackageListAdapter packageListAdapter = new PackageListAdapter(dataSource.getPackages());

            if (index > 0)
                index = packageListAdapter.findPositionByPackageId(index);
            else
                index = -1;

            packageListAdapter.setSelectionListener(packageClickListener);
            packageListAdapter.setSelectedPosition(index >= 0
                    ? index
                    : 0);


            packageList.setAdapter(packageListAdapter);
            packageList.addOnScrollListener(packageScrollStateListener);

            if (packageListAdapter.getItemCount() > 0)
                setupPackageItems(view);
        }
    }

    /**
     * With one link the indicator row is hidden but its single button is still created and
     * highlighted; with none, no button exists and nothing is highlighted.
     */
    protected void setupLinksGallery(View root, List links) {

        linksGallery = root.findViewById(R.id.linksGallery);
        if (linksGallery != null) {

            LinkGalleryAdapter a = new LinkGalleryAdapter(links);
            a.setListener(linkClickListener);
            linksGallery.setAdapter(a);

            linkCount = links.size();
            // The reset makes the later selectIndicatorAt(0) count as a change, so button 0 gets
            // highlighted.
            selectedIndex = -1;
            indicatorLayout = root.findViewById(R.id.imageIndicator);
            if (indicatorLayout != null){

                if (linkCount > 1){
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                } else {

                    indicatorLayout.setVisibility(View.GONE);
                }

                indicatorButtons = new ImageButton[linkCount];

                for (int i = 0; i < linkCount; i++) {
                    indicatorButtons[i] = createIndicatorButton(i);
                    indicatorLayout.addView(indicatorButtons[i]);
                }

                linksGallery.setGalleryListener(galleryListener);
                if (linkCount > 0)
                    selectIndicatorAt(0);
            }
        }
    }

    protected View setupViews(View root, JGMainActivity.NavItem item){

        // Read first because createIndicatorButton sizes new buttons with it.
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);

        if (item != null) {

            // Holds the saved "selectedPackage", if any, from onSaveInstanceState.
            Bundle args = item.peekState();

            // Created only here, so the guide and alert listeners rely on setupViews having run
            // with a NavItem.
            pendingCancelIds = new HashSet();

            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            // Only the fade-out carries a listener; the fade-in just plays.
            fadeOutAnimation.setAnimationListener(new FadeAnimationListener());

            dataSource = item.getDataSource();
            if (dataSource != null) {
                // Paired with release(2) in onDestroyView.
                dataSource.acquire(2);
                // Without saved state, -1 is passed; a bundle without the key yields 0 from
                // getInt, which setupPackageList also treats as no choice.
                setupPackageList(root, args != null
                        ? args.getInt("selectedPackage")
                        : -1);
            }

            // Main Links Content

            List links = AlertManager.getInstance().getLinks().getList("main");
            // Without a "main" list the gallery and its indicators are not set up.
            if (links != null) {

                setupLinksGallery(root, links);
            }
        }

        return root;
    }

    /**
     * Releases with the same key 2 used by applyGuideItem and clears the field, so a second call
     * does nothing.
     */
    void clearCurrent() {

        if (currentItem != null){
            currentItem.release(2);
            currentItem = null;
        }
    }

    /**
     * The new document is acquired before the old one is released, so re-applying the same
     * document never drops its count to zero; a null item clears the package rows but keeps the
     * links.
     */
    private void applyGuideItem(Document item){

        if (item != null)
            item.acquire(2);

        if (guideList != null) {

            GuideListAdapter adapter = (GuideListAdapter) guideList.getAdapter();
            // The link rows stay after the package's items.
            adapter.setItems(item != null
                            ? item.getItems()
                            : null,
                    adapter.getLinks());
            ((LinearLayoutManager) guideList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        clearCurrent();
        currentItem = item;
    }

    /**
     * A second switch during a fade replaces pendingItem and restarts the fade-out, so only the
     * latest choice is applied.
     */
    void switchTo(Document item){

        // If guideList exists, the switch waits for the fade-out. Scrolling is blocked by the
        // intercepting listener until the fade-in starts. Without the list, the item is applied at
        // once.
        if (currentItem != item) {

            if (guideList != null) {

                setScrollingEnabled(false);
                pendingItem = item;
                guideList.clearAnimation();
                guideList.startAnimation(fadeOutAnimation);

            } else
                applyGuideItem(item);
        }
    }

    /**
     * Both lists share touchBlocker, so enabling and disabling always act on the pair together.
     */
    void setScrollingEnabled(boolean enabled) {
        if (enabled) {

            if (packageList != null)
                packageList.removeOnItemTouchListener(touchBlocker);

            if (guideList != null)
                guideList.removeOnItemTouchListener(touchBlocker);
        } else {

            if (packageList != null)
                packageList.addOnItemTouchListener(touchBlocker);

            if (guideList != null)
                guideList.addOnItemTouchListener(touchBlocker);
        }
    }

    @Override
    public boolean isMainView() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Teardown runs only when a data source was acquired; alertListener removal and guide
        // adapter clearing also need the package list to exist.
        if (dataSource != null) {
            if (packageList != null) {
                PackageListAdapter pa = (PackageListAdapter) packageList.getAdapter();

                // Each adapter is detached from its view before it is cleared.
                packageList.setAdapter(null);
                packageList.clearOnScrollListeners();

                if (pa != null)
                    pa.clear();

                if (guideList != null) {

                    if (AlertManager.isCreated()) {

                        AlertManager.getInstance().removeListener(alertListener);
                    }

                    GuideListAdapter la = (GuideListAdapter) guideList.getAdapter();

                    guideList.setAdapter(null);

                    if (la != null)
                        la.clear();
                }
            }

            // Gallery

            if (linksGallery != null) {

                LinkGalleryAdapter a = (LinkGalleryAdapter) linksGallery.getAdapter();
                linksGallery.setAdapter(null);

                if (a != null)
                    a.clear();
            }

            // Other

            dataSource.release(2);
            dataSource.destroy();

            dataSource = null;
        }

        // The listener is added to this observer in setupLinksGallery only when there is more than
        // one link.
        if (indicatorLayout != null)
            indicatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The current Document stays held while only the view is recreated, so the new view
        // shows the same package; it is let go with the fragment.
        clearCurrent();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // setupViews reads this id back from the NavItem's saved state to restore the package
        // selection.
        if (currentItem != null)
            outState.putInt("selectedPackage", (Integer) currentItem.getId());
    }

    @Override
    public void onStart() {
        // The slideshow runs only between onStart and onStop.
        if (linksGallery != null)
            linksGallery.startSlideshow();

        super.onStart();
    }

    @Override
    public void onStop() {
        if (linksGallery != null)
            linksGallery.stopSlideshow();

        super.onStop();
    }
}
