/*
 * Shows a trail's download while it runs. onCreateView finds the trail from the nav item's guide
 * id, registers progressListener and a thumbnail load on it, starts the download when the trail
 * has no request yet, and seeds the status text. The listener's callbacks then rewrite the label
 * and the bar as the queue position, progress and phase change. onDestroyView undoes the listener
 * and the load and releases the trail, so the two methods must stay paired.
 */
package pending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import java.util.Locale;

import alerts.AlertInfo;
import alerts.AlertManager;
import app.guide2.PoiListener;
import app.guide2.Trail;
import app.ui.ViewUtils;
import fragments.BaseFragment;
import loader.LoadCallback;

/**
 * The panel shown while the guide a link leads to is being downloaded: the trail, its place in
 * the download queue and its progress. It starts the download when nothing has asked for it yet;
 * Back closes it and drops the link.
 */
public class PendingFragment extends BaseFragment {

    private Trail trail;
    private TextView statusLabel;
    private ProgressBar progressBar;
    private ImageView thumbImage;

    /**
     * The trail check skips the update once onDestroyView has cleared the trail field.
     */
    private final LoadCallback thumbCallback = new LoadCallback() {
        @Override
        public void onLoaded(Object source, int level) {
            if (trail != null && thumbImage != null) {
                thumbImage.setImageDrawable(trail.getThumbnail());
            }
        }
    };

    private final PoiListener progressListener = new PoiListener() {
        @Override
        public void onQueuePositionChanged(Trail trail, AlertInfo alert, int queuePosition) {
            // A position above zero shows the queue text. Zero shows the preparing text, and zero
            // is also what is passed when no request exists.
            showText(queuePosition > 0
                    ? String.format(Locale.ENGLISH, JGTextManager.getInstance().getText("download_status_queue"), queuePosition)
                    : JGTextManager.getInstance().getText("download_status_preparing"));
        }

        @Override
        public void onDownloadProgress(Trail trail, AlertInfo alert, int progress, int max) {
            // A max of zero or less is ignored, which also avoids dividing by zero; e.g. progress
            // 30 of max 120 shows 25.
            if (max > 0) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                showText(String.format(Locale.ENGLISH, JGTextManager.getInstance().getText("download_status_downloading"),
                        Math.round(progress * 100f / max)));
            }
        }

        @Override
        public void onRequestPhaseChanged(Trail trail, AlertInfo alert, int phase) {
            // Only phase 6 changes the text; other phases leave the last status showing.
            if (phase == 6) {
                showText(JGTextManager.getInstance().getText("finishing_status_downloading_map"));
            }
        }

        @Override
        public void onTrailStateChanged(Trail trail, int state, int oldState) {
        }
    };

    public static PendingFragment create() {
        return new PendingFragment();
    }

    @Override
    protected String getFragmentName() {
        return "GuidePendingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending, container, false);
        statusLabel = view.findViewById(R.id.titleProgress);
        progressBar = view.findViewById(R.id.progressBar);
        thumbImage = view.findViewById(R.id.thumbImage);
        ViewUtils.setClickListener(view.findViewById(R.id.btnBack), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.goBack();
            }
        });
        JGMainActivity.NavItem item = getNavItem();
        // Without a nav item or a known trail, the panel shows only its layout and the Back
        // button.
        trail = item != null ? AlertManager.getInstance().getTrails().getTrail(item.getGuideId()) : null;
        if (trail != null) {
            ViewUtils.setText(view.findViewById(R.id.titleLabel), trail.toString());
            // Registered ahead of startDownload, so any callback the start raises already reaches
            // the label.
            trail.addListener(progressListener);
            trail.load(2, thumbCallback);
            // A trail that already holds a request is not queued again. getGuide is read
            // afterwards to pick up any request that startDownload created.
            if (trail.getGuide() == null) {
                AlertManager.getInstance().startDownload(trail);
            }
            AlertInfo request = trail.getGuide();
            // Sets the status at once rather than waiting for the first queue callback; with no
            // request the position is 0.
            progressListener.onQueuePositionChanged(trail, request, request != null ? request.getQueuePosition() : 0);
        }
        return view;
    }

    private void showText(String text) {
        ViewUtils.setText(statusLabel, text);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener and unloads level 2 with the same callback used in onCreateView.
        // Clearing trail also stops thumbCallback from touching the view.
        if (trail != null) {
            trail.removeListener(progressListener);
            trail.unload(2, thumbCallback);
            trail.release();
            trail = null;
        }
        super.onDestroyView();
    }
}
