/*
 * A list row holder that shows a trail's download state and lets the user swipe the row left to
 * reveal a delete button. bind attaches progressListener to the Trail; its callbacks set the
 * status icon, progress text and bar, and the action codes the row and delete button report to the
 * SwipeListener. unbind detaches it again. The touch listener drags frontView between 0 and
 * -backViewWidth and, on release, uses finger velocity to settle the row open or closed through
 * swipeAnimator. In states 6 and 7 the holder also listens to the AlertManager singleton, so it
 * can show an offline message when no download is active.
 */
package app.guide3;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import java.util.Locale;

import app.list.ItemViewHolder;
import alerts.AlertListener;
import alerts.AlertListenerAdapter;
import alerts.AlertManager;
import app.guide2.PoiListener;
import app.guide2.Trail;
import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;
import com.meldetec.rutando.tecnogetafe.R;
import alerts.AlertInfo;
import loader.LoadCallback;

public class MapItemHolder extends ItemViewHolder {
    /**
     * True while downloadListener is registered with AlertManager; only setListening changes it,
     * so each add is paired with one remove.
     */
    private boolean listening;
    /**
     * Last download-active value from AlertManager, read on registration and then kept current by
     * downloadListener.
     */
    private boolean downloadActive;

    /**
     * Format pattern that receives the rounded percentage; null means onDownloadProgress leaves
     * the title text alone.
     */
    private String actionLabel;
    /**
     * Action code sent to onActionClicked for a tap on the row; -1 when the current state defines
     * none.
     */
    private int rowAction;
    private int deleteAction;
    /**
     * The bound Trail, or null when unbound; async callbacks check it before use.
     */
    private Trail download;
    /**
     * Taken from trail.isDataStale(); it chooses the "updating" texts over the "downloading" ones.
     */
    private boolean updateMode;

    /**
     * False until the first progress event after a reset; the bar's max is set only on that event.
     */
    private boolean progressInitialized;

    //Controles de movimiento
    private VelocityTracker velocityTracker;
    /**
     * Id of the first pointer at ACTION_DOWN, used to read that pointer's X velocity on release.
     */
    private int pointerId;
    /**
     * Raw screen coordinates, so the values do not change when frontView itself moves during the
     * drag.
     */
    private float downX;
    private float downY;
    private boolean horizontalDrag;
    private boolean classifyingGesture;
    private boolean swipeStarted;

    //Valores de estado
    private boolean touchEnabled;
    /**
     * Target state of the row, set before any animation runs, so it can differ from frontView's
     * current X mid-animation.
     */
    private boolean revealed;
    /**
     * Whether the delete button may be shown; the back view can be visible while this keeps the
     * button hidden.
     */
    private boolean deleteVisible;
    /**
     * Whether the trail state allows row taps (state below 6); updateClickable also requires the
     * row to be closed.
     */
    private boolean clickable;

    //Interfaz
    private TextView titleLabel;
    private ImageView thumbImage;
    private View frontView;
    private View backView;
    private View disabledView;
    private View selectedView;
    private ImageButton deleteButton;

    private ImageView statusImage; //Imagen de estado (En cola, finalizado, etc.)
    private View progressView;
    private SeekBar progressBar;
    private ProgressBar loadingView; //Rueda vacía
    private TextView titleProgress; //Textos posicionados con la rueda vacía

    private ImageView poiIcon;
    private ImageView panoIcon;
    private ImageView audioIcon;

    private TextView poiCount;
    private TextView panoCount;
    private TextView audioCount;

    /**
     * Reveal distance: frontView's X stays between 0 (closed) and -backViewWidth (open).
     */
    private float backViewWidth;
    /**
     * Stored negative, so the delete button is placed slightly left of frontView's right edge.
     */
    private float deleteMargin;
    private float touchSlop;

    private ValueAnimator swipeAnimator;
    /**
     * Only created when the layout has a thumbnail view; otherwise it stays null.
     */
    private LoadCallback thumbnailCallback;
    private SwipeListener swipeListener;

    /**
     * Registered only while listening; on each change it re-runs onTrailStateChanged with the
     * trail's current state, so the offline text appears or clears.
     */
    private final AlertListener downloadListener = new AlertListenerAdapter() {
        @Override
        public void onDownloadActiveChanged(AlertManager manager, boolean isActive) {
            downloadActive = isActive;
            if(download != null)
                progressListener.onTrailStateChanged(download, download.getState(), 0);
        }
    };

    /**
     * Installed only while touch is enabled. It always consumes the event, but still forwards it
     * to v.onTouchEvent, so press and click handling keep working.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // handleTouch runs before the tracker is fed, so the move that first creates the
            // tracker is also recorded.
            handleTouch(v, event);
            if(velocityTracker != null)
                velocityTracker.addMovement(event);
            v.onTouchEvent(event);
            return true;
        }

        void handleTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Halts any settle animation so the new drag starts from frontView's current
                    // position.
                    stopAnimator();

                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    horizontalDrag = false;
                    swipeStarted = false;
                    classifyingGesture = true;
                    downY = event.getRawY();
                    downX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(classifyingGesture) {
                        float deltaX = Math.abs(downX - event.getRawX());
                        // Once horizontal movement passes touchSlop the gesture is locked as a
                        // swipe; classifyingGesture turns false so later moves no longer reclassify
                        // it.
                        horizontalDrag = deltaX > touchSlop;

                        float deltaY = Math.abs(downY - event.getRawY());
                        // Classification stays open only while both deltas are under the slop. For
                        // example, with touchSlop 10, dx 4 and dy 12 end it with no swipe, which
                        // leaves the gesture to the parent list.
                        classifyingGesture = !horizontalDrag && deltaY < touchSlop;
                    }

                    if(horizontalDrag) {
                        if (!swipeStarted) {
                            if(swipeListener != null)
                                swipeListener.onSwipeStarted(MapItemHolder.this);
                            setButtonsVisibility(View.VISIBLE);
                            swipeStarted = true;
                            // Stops the parent list from taking over the gesture, for example to
                            // scroll vertically, while the row is being dragged.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.setVisibility(selectedView, View.INVISIBLE);
                        }

                        // The tracker is obtained once per swipe, so it holds the whole gesture
                        // when ACTION_UP reads its velocity.
                        if (velocityTracker == null)
                            obtainVelocityTracker();
                        // Signed offset: negative when the finger has moved left from the down
                        // point.
                        float deltaX = event.getRawX() - downX;
                        moveContent(deltaX);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(horizontalDrag) {
                        // Units of 1000 give pixels per second; this sum mixes that velocity with
                        // the pixel offset.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity(pointerId);
                        boolean passedThreshold;

                        // Example with backViewWidth 200: when open, a rightward offset of 80 plus
                        // a velocity of 40 gives 120, which is over 100, so the row closes.
                        if(revealed) {
                            float deltaX = event.getRawX() - downX;
                            passedThreshold = deltaX + velocityX > backViewWidth * 0.5f;
                        }
                        else {
                            // Example: when closed, an offset of -70 with a velocity of -50
                            // negates to 120, which is over 100, so the row opens.
                            float deltaX = -(event.getRawX() - downX + velocityX);
                            passedThreshold = deltaX > backViewWidth * 0.5f;
                        }

                        recycleVelocityTracker();
                        // Passing the threshold flips the current state; otherwise the row springs
                        // back to where it was.
                        animateReveal(passedThreshold != revealed);
                    }

                    if(swipeStarted) {
                        // After the drag, the back buttons stay visible only if the row ended up
                        // open, and the parent may intercept touches again.
                        setButtonsVisibility( revealed ? View.VISIBLE : View.INVISIBLE);
                        swipeStarted = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    classifyingGesture = false;
                    horizontalDrag = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Only the recorded samples are dropped; the tracker object is kept.
                    if(velocityTracker != null){ velocityTracker.clear();}
                    break;
            }
        }

        // Clamps the drag so frontView never leaves the range from -backViewWidth to 0 and moves
        // the delete button with it.
        void moveContent(float deltaX) {
            float x;

            if(revealed) {
                // When open, the drag starts from -backViewWidth. For example, with a width of 200
                // and a deltaX of 50, x is -150.
                x = Math.max( Math.min(deltaX - backViewWidth, 0), -backViewWidth);
            }
            else {
                // When closed, x follows the finger leftward only. For example, a deltaX of -300
                // clamps to -200, and any rightward drag stays at 0.
                x = Math.min( Math.max(deltaX, -backViewWidth), 0);
            }

            // Keeps the delete button attached to frontView's right edge; the same formula is used
            // in the animator.
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + x + deleteMargin);

            frontView.setX(x);
        }
    };

    /**
     * Shared by the row and the delete button. When a state sets no code, the listener receives
     * -1.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(swipeListener != null) {
                // A tap on the row reports rowAction; a tap on the delete button reports
                // deleteAction.
                int action = itemView.equals(v) ? rowAction : deleteAction;
                swipeListener.onActionClicked(MapItemHolder.this, action);
            }
        }
    };

    private final PoiListener progressListener = new PoiListener() {
        @Override
        public void onQueuePositionChanged(Trail trail, AlertInfo alertInfo, int queuePosition) {
            // A true result means either the offline text was shown or there is no alert info, so
            // the queue text is skipped.
            if(!applyOfflineState(alertInfo)) {
                String newTitle;
                // A position of 0 or less shows the "preparing" text instead of a numbered queue
                // slot.
                if(queuePosition > 0)
                    newTitle = String.format(Locale.ENGLISH, JGTextManager.getInstance().getText("download_status_queue"), queuePosition);
                else
                    newTitle = JGTextManager.getInstance().getText("download_status_preparing");

                ViewUtils.setText(titleProgress, newTitle);
            }
        }

        @Override
        public void onRequestPhaseChanged(Trail trail, AlertInfo alertInfo, int state) {
            if(applyOfflineState(alertInfo)) {
                // In the offline or no-info case, only phase -1 changes anything here: it clears
                // the bar and delete button.
                if(state == -1)
                    resetProgressUi();
            }
            else {
                // Cleared so that only phases 3 to 5 produce a percentage title.
                actionLabel = null;

                int progressVisibility = View.GONE;

                // Set before the switch, so in phases 3 to 5 progressVisibility is always VISIBLE;
                // only phase 6 turns the button off.
                deleteVisible = true;

                switch (state) {
                    case -1:
                        resetProgressUi();
                        progressInitialized = false;
                        // Returns before the shared tail, so no progress update runs for this
                        // phase.
                        return;
                    case 0:
                    case 1:
                    case 2:
                        // Phases 0 to 2 show an indeterminate spinner with no bar and also skip
                        // the shared tail.
                        applyTouchEnabled(true);
                        ViewUtils.setVisibility(progressBar, View.GONE);
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        ViewUtils.setText(titleProgress, JGTextManager.getInstance().getText("download_status_preparing"));
                        return;
                    case 3:
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        //Si se está actualizando un mapa existente.
                        actionLabel = updateMode ? JGTextManager.getInstance().getText("download_status_updating") : JGTextManager.getInstance().getText("download_status_downloading");
                        progressVisibility = deleteVisible ? View.VISIBLE : View.GONE;
                        break;
                    case 4:
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        actionLabel = updateMode ? JGTextManager.getInstance().getText("download_status_updating_extra") : JGTextManager.getInstance().getText("download_status_downloading_extra");
                        progressVisibility = deleteVisible ? View.VISIBLE : View.GONE;
                        break;
                    case 5:
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        actionLabel = updateMode ? JGTextManager.getInstance().getText("download_status_updating_map") : JGTextManager.getInstance().getText("download_status_downloading_map");
                        progressVisibility = deleteVisible ? View.VISIBLE : View.GONE;
                        break;
                    case 6:
                        // Finishing phase: the bar and delete button are hidden and actionLabel
                        // stays null, so only the bar value is updated below.
                        deleteVisible = false;
                        progressVisibility = View.GONE;
                        String newTitle = updateMode ? JGTextManager.getInstance().getText("finishing_status_updating_map") : JGTextManager.getInstance().getText("finishing_status_downloading_map");
                        ViewUtils.setText(titleProgress, newTitle);
                        progressInitialized = false;
                        break;
                    default:
                        // Unknown phases change nothing visible but make the next progress event
                        // set the bar's max again.
                        progressInitialized = false;
                        return;
                }

                ViewUtils.setVisibility(progressBar, progressVisibility);
                updateProgressVisibility();

                applyTouchEnabled(true);
                // alertInfo is non-null here, because applyOfflineState returns true for null
                // info.
                onDownloadProgress(trail, alertInfo, alertInfo.getProgress(), alertInfo.getTotal());
            }
        }

        @Override
        public void onDownloadProgress(Trail trail, AlertInfo alertInfo, int current, int max) {
            // Both checks on max avoid dividing by zero and setting a zero max on the bar.
            if(actionLabel != null && max > 0) {
                // Percentage shown in the label, e.g. 37 of 200 gives 19; a max of 0 shows no
                // percentage, as the bar below is skipped for it.
                int progress = Math.round(current * 100f / max);
                String newTitle = String.format(Locale.ENGLISH, actionLabel, progress);
                ViewUtils.setText(titleProgress, newTitle);
            }

            if(progressBar != null && max > 0) {
                // Later events with a different max do not resize the bar until
                // progressInitialized is reset.
                if (!progressInitialized) {
                    progressBar.setMax(max);
                    progressInitialized = true;
                }
                progressBar.setProgress(current);
            }
        }

        // Rebuilds the whole row from the trail state. Defaults are reset first, so a state
        // without a case (such as 1) keeps them and leaves the status image unchanged.
        @Override
        public void onTrailStateChanged(Trail trail, int state, int oldState) {
            // May be null; the code below treats null as "no alert info to show".
            AlertInfo alertInfo = trail.getGuide();

            boolean showOverlay = false;

            touchEnabled = true;
            deleteVisible = false;

            updateMode = trail.isDataStale();

            ViewUtils.setVisibility(statusImage, View.VISIBLE);
            ViewUtils.setVisibility(loadingView, View.GONE);

            rowAction = -1;
            deleteAction = -1;

            switch (state) {
                case 0:
                    ViewUtils.setImageResource(statusImage, R.drawable.inqueue);
                    touchEnabled = false; //Solo para el estado 0, sin descargar.
                    rowAction = 0;
                    break;
                case 2:
                    ViewUtils.setImageResource(statusImage, R.drawable.inqueue);
                    rowAction = 1;
                    break;
                case 3:
                    ViewUtils.setImageResource(statusImage, R.drawable.download);
                    rowAction = 2;
                    break;
                case 4:
                    ViewUtils.setImageResource(statusImage, R.drawable.error);
                    rowAction = 3;
                    deleteAction = 10;
                    deleteVisible = trail.isRemovable();

                    // An error state closes an open row.
                    collapseIfRevealed();
                    break;
                case 5:
                    ViewUtils.setImageResource(statusImage, R.drawable.up_to_date);
                    rowAction = 2;

                    deleteVisible = trail.isRemovable();

                    deleteAction = 10; //estado superior
                    break;
                case 6:
                    deleteAction = 11; //estado superior
                    showOverlay = true;

                    deleteVisible = true; //Mostrar siempre en este estado

                    onQueuePositionChanged(download, alertInfo, alertInfo != null ? alertInfo.getQueuePosition() : 0); //Este estado tiene la rueda.
                    break;
                case 7:
                    deleteAction = 11; //estado superior
                    showOverlay = true;
                    break;
                case 8:
                    ViewUtils.setImageResource(statusImage, R.drawable.refresh);

                    ViewUtils.setVisibility(loadingView, View.VISIBLE);

                    collapseIfRevealed();
                    break;
                case 9:
                    ViewUtils.setVisibility(loadingView, View.VISIBLE); //Rueda de momento de refresco (iniciar, error o actualizado)
                    ViewUtils.setImageResource(statusImage, R.drawable.refresh);
                    break;
            }

            // The disabled overlay covers the row for states below 3.
            ViewUtils.setVisibility(disabledView, state >= 3 ? View.GONE : View.VISIBLE);

            // Only states 6 and 7 show the overlay, so only they subscribe to AlertManager.
            setListening(showOverlay);

            ViewUtils.setVisibility(progressView, showOverlay || state == 9 ? View.VISIBLE : View.GONE);
            // The bar starts visible only in state 7; onRequestPhaseChanged below may hide it
            // again.
            ViewUtils.setVisibility(progressBar, state == 7 ? View.VISIBLE : View.GONE);

            applyTouchEnabled(touchEnabled);

            if(showOverlay) {
                // For state 6 or missing info, only the offline check runs. For state 7 with info,
                // the current request phase is replayed to fill in the text and bar.
                if(alertInfo == null || (state != 7))
                    applyOfflineState(alertInfo);
                else
                    onRequestPhaseChanged(trail, alertInfo, alertInfo.getState());
                // Set after the replay so the overlay states always end with the refresh icon.
                ViewUtils.setImageResource(statusImage, R.drawable.refresh);
            }

            updateProgressVisibility();

            clickable = state < 6; //Ya no se puede pulsar (= no se puede eliminar)
            updateClickable();
        }
    };

    /**
     * Returns true when the row needs no further progress drawing: it shows the offline text
     * (listening with no active download) or has no alert info.
     */
    private boolean applyOfflineState(AlertInfo alertInfo) {
        if(listening && !downloadActive) {
            ViewUtils.setText(titleProgress, JGTextManager.getInstance().getText("download_offline"));

            ViewUtils.setVisibility(progressBar, View.GONE);
            ViewUtils.setVisibility(loadingView, View.GONE);
            return true;
        }

        return (alertInfo == null);
    }

    private void updateProgressVisibility() {
        // The delete button mirrors the back view's visibility only while deleteVisible is set.
        if(backView != null)
            ViewUtils.setVisibility(deleteButton, deleteVisible ? backView.getVisibility() : View.INVISIBLE);
    }

    private void resetProgressUi() {
        ViewUtils.setVisibility(progressBar, View.GONE);
        collapseIfRevealed();
        deleteVisible = false;
    }

    /**
     * swipeAnimator is created in the constructor, so it exists before any touch arrives.
     */
    private void stopAnimator() {
        if(swipeAnimator.isRunning())
            swipeAnimator.cancel();
    }

    private void initAnimator() {
        swipeAnimator = new ValueAnimator();
        swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                frontView.setX(x);
                ViewUtils.setViewX(deleteButton, frontView.getWidth() + x + deleteMargin);
            }
        });
    }

    private void obtainVelocityTracker() {
        // Releases a previous tracker before taking a new one from the pool.
        if(velocityTracker != null)
            velocityTracker.recycle();
        velocityTracker = VelocityTracker.obtain();
    }

    private void recycleVelocityTracker() {
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void applyTouchEnabled(boolean isEnabled) {
        // Removing the touch listener disables swiping entirely; taps still reach the
        // OnClickListener.
        touchEnabled = isEnabled;
        itemView.setOnTouchListener(isEnabled ? touchListener : null);
    }

    private void setListening(boolean isListening) {
        // The guard keeps the listener from being added twice or removed when it was never added.
        if(isListening != listening) {
            listening = isListening;
            if(isListening) {
                AlertManager.getInstance().addListener(downloadListener);
                // Read on registration, because changes made while the holder was not listening
                // were never delivered.
                downloadActive = AlertManager.getInstance().isDownloadActive();
            }
            else {
                AlertManager.getInstance().removeListener(downloadListener);
            }
        }
    }

    /**
     * The animated argument is true when an animation is wanted: true slides over 100 ms and
     * false jumps to the end position. The moveView argument decides whether the view moves at all.
     */
    private void applyRevealed(boolean isRevealed, boolean animated, boolean moveView) {
        revealed = isRevealed;
        // clickable is updated first, so an opened row stops taking taps even before it moves.
        updateClickable();

        if(moveView) {


            if (animated) {
                stopAnimator();

                // Animates from the current X rather than from a fixed end, so an interrupted
                // settle continues smoothly.
                swipeAnimator.setFloatValues(frontView.getX(), revealed ? -backViewWidth : 0);
                swipeAnimator.setDuration(100).start();
            } else {
                if(revealed)
                    frontView.setX(-backViewWidth);
                else
                    frontView.setX(0);
            }
        }
    }

    private void setButtonsVisibility(int visibility) {
        ViewUtils.setVisibility(backView, visibility);
        ViewUtils.setVisibility(deleteButton, deleteVisible ? visibility : View.INVISIBLE);
        if(visibility == View.VISIBLE)
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + frontView.getX() + deleteMargin);
    }

    //Colapsa el menú de edición del recorrido si está revelado
    private void collapseIfRevealed() {
        if(revealed)
            animateReveal(false);
    }

    private void updateClickable() {
        // A row is tappable only when its state allows it and it is closed; selectedView follows
        // that only while closed.
        itemView.setClickable(clickable && !revealed);
        if(!revealed) {
            ViewUtils.setVisibility(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    private void setCountBadge(ImageView icon, TextView label, int count) {
        // A count of 0 or less disables the icon and hides its number.
        ViewUtils.setEnabledState(icon, count > 0);
        ViewUtils.setVisibility(label, count > 0 ? View.VISIBLE : View.GONE);
        if(count > 0)
            ViewUtils.setText(label, String.valueOf(count));
    }

    /**
     * Calls onTrailStateChanged once at bind time so the row shows the current level before any listener
     * event arrives.
     */
    private void bindItem(Trail trail) {
        // Reset so the first progress event for this trail sets the bar's max.
        progressInitialized = false;

        // Added before the initial state call, so no change can be missed between the two.
        download.addListener(progressListener);

        progressListener.onTrailStateChanged(download, download.getState(), 0);

        ViewUtils.setText(titleLabel, trail.getText());

        // The thumbnail is requested with key 2; unbind unloads with the same key and callback.
        registerCallback();
    }

    private void animateReveal(boolean isRevealed) {
        // Records the new state without moving the view; the animation below moves it from
        // wherever it is.
        applyRevealed(isRevealed, false, false);

        swipeAnimator.setFloatValues(frontView.getX(), revealed ? -backViewWidth : 0f);
        swipeAnimator.setDuration(100).start();

        // Only this path notifies onSwipeSettled; setRevealed moves the row silently.
        if(swipeListener != null)
            swipeListener.onSwipeSettled(this, revealed);
    }

    private void registerCallback() {
        download.load(2, thumbnailCallback);
    }

    private void bindCounts(Trail trail) {
        setCountBadge(poiIcon, poiCount, trail.getPoisCount());
        setCountBadge(audioIcon, audioCount, trail.getAudioCount());
        setCountBadge(panoIcon, panoCount, trail.getPanoCount());
    }

    public MapItemHolder(View itemView) {
        super(itemView);

        // Created first, because stopAnimator and animateReveal assume the animator exists.
        initAnimator();

        itemView.setOnClickListener(clickListener);
        touchSlop = itemView.getContext().getResources().getDimension(R.dimen.view_padding_5);
        deleteMargin = -itemView.getContext().getResources().getDimension(R.dimen.view_padding_2); //Margen a la izquierda del botón
        velocityTracker = null;
        touchEnabled = false;
        revealed = false;
        // Starts true so the back view and button can show before the first state is applied.
        deleteVisible = true;
        clickable = false;
        swipeListener = null;
        progressInitialized = false;

        titleLabel = itemView.findViewById(R.id.titleLabel);
        thumbImage = itemView.findViewById(R.id.thumbImage);
        frontView = itemView.findViewById(R.id.frontView);
        backView = itemView.findViewById(R.id.backView);
        disabledView = itemView.findViewById(R.id.disabledView);
        selectedView = itemView.findViewById(R.id.selectedView);
        deleteButton = itemView.findViewById(R.id.btnDelete);

        statusImage = itemView.findViewById(R.id.statusImage); //Estado
        progressView = itemView.findViewById(R.id.progressView); //Panel de progreso
        progressBar = itemView.findViewById(R.id.progressBar);
        loadingView = itemView.findViewById(R.id.loadingView); //Rueda sin progreso
        titleProgress = itemView.findViewById(R.id.titleProgress); //Texto sin posicionar

        poiIcon = itemView.findViewById(R.id.icnPOI);
        panoIcon = itemView.findViewById(R.id.icnPano);
        audioIcon = itemView.findViewById(R.id.icnAudio);

        poiCount = itemView.findViewById(R.id.poiCount);
        panoCount = itemView.findViewById(R.id.panoCount);
        audioCount = itemView.findViewById(R.id.audioCount);

        backViewWidth = itemView.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);

        rowAction = -1;
        deleteAction = -1;

        // Hides the back view and delete button until a swipe or an open state shows them.
        setButtonsVisibility(View.INVISIBLE);

        if(progressBar != null) {
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes every touch on the bar, so the user cannot drag the SeekBar's
                    // value.
                    return true;
                }
            });
        }

        if(deleteButton != null)
            deleteButton.setOnClickListener(clickListener);

        if(thumbImage != null) {
            thumbnailCallback = new LoadCallback() {
                @Override
                public void onLoaded(Object hint, int key) {
                    // download is checked because the load may finish after unbind has cleared it.
                    if (download != null)
                        thumbImage.setImageDrawable(download.getThumbnail());
                }
            };
        }
    }

    @Override
    public void unbind() {
        // Detaches the progress listener, drops the thumbnail load and unsubscribes from
        // AlertManager. A second call only repeats the guarded, no-op steps.
        if(download != null) {
            download.removeListener(progressListener);
            download.unload(2, thumbnailCallback);
            download = null;
        }
        setListening(false);
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    public void bind(Trail trail) {
        // Binding the same trail again does nothing; a null trail just unbinds.
        if (trail != download) {
            unbind();

            // Assigned before bindItem, because bindItem reads the field rather than its argument.
            this.download = trail;

            if (download != null) {
                bindItem(trail);
                bindCounts(trail);
            }
        }
    }

    /**
     * Moves the row to the given state without notifying the SwipeListener; animate chooses
     * between a 100 ms slide and a jump.
     */
    void setRevealed(boolean isRevealed , boolean animate) {
        applyRevealed(isRevealed, animate, true);
    }
}
