package com.meldetec.library.extensions.gallery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.ui.SwipeDetector;
import gallery.GalleryAdapterBase;
import gallery.GalleryListener;

/**
 * Paged gallery over a GalleryAdapterBase: it shows one page at a time, moves with horizontal
 * flings, and can run a slideshow that advances every 4 seconds. The page view is recycled as the
 * convertView of the next page.
 */
public class JGGalleryView extends FrameLayout {
    private static final long SLIDESHOW_INTERVAL = 4000;

    /**
     * Bound to the main looper, so each slideshow step runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final int touchSlop;

    private GalleryAdapterBase adapter;
    private GalleryListener listener;
    private ScrollView parentScroll;
    private View pageView;
    /**
     * -1 while no page is shown.
     */
    private int currentPosition = -1;
    private boolean slideshowRunning;
    private boolean slideshowSuspended;
    private boolean swiping;
    private float downX;
    private float downY;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // showNext schedules the following step through showPage.
            showNext();
        }
    };

    public JGGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // The thresholds scale with density: at density 2 they are 100 and 240 pixels.
        gestureDetector = new GestureDetector(context, new SwipeDetector.SwipeListener(
                (int) (density * 50), (int) (density * 120), config.getScaledMinimumFlingVelocity()) {
            @Override
            public void onNext() {
                showNext();
            }

            @Override
            public void onPrevious() {
                showPrevious();
            }
        });
    }

    /**
     * Drops the current page view, releasing it through the old adapter, and shows the first page
     * of the new one. A null adapter also stops the slideshow.
     */
    public void setAdapter(GalleryAdapterBase adapter) {
        if (pageView != null) {
            if (this.adapter != null) {
                // The view goes back to the adapter that made it, before that adapter is replaced.
                this.adapter.releaseView(pageView, currentPosition);
            }
            removeView(pageView);
            pageView = null;
        }
        currentPosition = -1;
        this.adapter = adapter;
        if (adapter == null) {
            stopSlideshow();
        } else if (adapter.getCount() > 0) {
            showPage(0);
        }
    }

    public GalleryAdapterBase getAdapter() {
        return adapter;
    }

    public void setGalleryListener(GalleryListener listener) {
        this.listener = listener;
    }

    /**
     * Positions outside the adapter are ignored. The page is swapped without animation, whatever
     * animate says.
     */
    public void setCurrentItem(int position, boolean animate) {
        if (adapter != null && position >= 0 && position < adapter.getCount()
                && position != currentPosition) {
            showPage(position);
        }
    }

    public void showNext() {
        int count = adapter != null ? adapter.getCount() : 0;
        if (count > 0) {
            // From -1 (no page) this gives 0. From the last page it wraps: with 5 pages, 4 goes to
            // 0.
            setCurrentItem((currentPosition + 1) % count, true);
        }
    }

    public void showPrevious() {
        int count = adapter != null ? adapter.getCount() : 0;
        if (count > 0) {
            // From 0 or -1 it wraps to the last page: with 5 pages, 4.
            setCurrentItem(currentPosition > 0 ? currentPosition - 1 : count - 1, true);
        }
    }

    public void startSlideshow() {
        if (!slideshowRunning) {
            slideshowRunning = true;
            scheduleAdvance();
            if (listener != null) {
                // The listener hears only real starts and stops, not onHostPause or onHostResume.
                listener.onStateChanged(2);
            }
        }
    }

    public void stopSlideshow() {
        if (slideshowRunning) {
            slideshowRunning = false;
            // Cleared so that a later onHostResume does not start the timer again.
            slideshowSuspended = false;
            handler.removeCallbacks(advance);
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }
    }

    /**
     * Stays true while the slideshow is suspended by onHostPause.
     */
    public boolean isSlideshowRunning() {
        return slideshowRunning;
    }

    public void onHostPause() {
        if (slideshowRunning) {
            // slideshowRunning stays true so that onHostResume can start the timer again.
            slideshowSuspended = true;
            handler.removeCallbacks(advance);
        }
    }

    public void onHostResume() {
        if (slideshowSuspended) {
            slideshowSuspended = false;
            scheduleAdvance();
        }
    }

    /**
     * The scroll view around the gallery, kept from taking over horizontal swipes.
     */
    public void setParentScroll(ScrollView parentScroll) {
        this.parentScroll = parentScroll;
    }

    /**
     * Gets the page view from the adapter, recycling the current one, and reports the change. A
     * running slideshow waits a full interval from here.
     */
    private void showPage(int position) {
        View oldView = pageView;
        View view = adapter.getView(position, oldView, this);
        // When the adapter returns the recycled view, it stays attached and is neither released
        // nor added again.
        if (view != oldView) {
            if (oldView != null) {
                adapter.releaseView(oldView, currentPosition);
                removeView(oldView);
            }
            // A view without layout params fills the gallery.
            if (view.getLayoutParams() == null) {
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else {
                addView(view);
            }
        }
        pageView = view;
        currentPosition = position;
        // Paging by hand also restarts the interval, so the next automatic step comes a full 4
        // seconds later.
        scheduleAdvance();
        if (listener != null) {
            listener.onItemChanged(position, adapter.getItem(position));
        }
    }

    private void scheduleAdvance() {
        handler.removeCallbacks(advance);
        // A detached view schedules nothing; onAttachedToWindow starts the timer again.
        if (slideshowRunning && !slideshowSuspended && isAttachedToWindow()) {
            handler.postDelayed(advance, SLIDESHOW_INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flags are kept, so onAttachedToWindow starts the timer again.
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, also those that a clickable page view consumes.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Once a horizontal swipe is seen, the page view gets a cancel (so the swipe is no click) and
     * the rest of the gesture comes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        // Taking the down event keeps the gesture coming here when the page view ignores it.
        return true;
    }

    /**
     * Returns true once the gesture has moved farther horizontally than vertically, beyond the
     * touch slop; from then on the parent scroll view may not intercept it.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Once set, swiping stays true until the gesture ends.
                if (!swiping && dx > touchSlop && dx > dy) {
                    swiping = true;
                    if (parentScroll != null) {
                        parentScroll.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the next gesture starts out as not swiping.
                swiping = false;
                break;
            default:
                break;
        }
        return swiping;
    }
}
