/*
 * Intro screen for this app variant that binds the view fields inherited from BaseIntroActivity to
 * this layout's ids and sets their starting state.
 */
package com.meldetec.rutando.tecnogetafe.stylable;

import android.view.MotionEvent;
import android.view.View;

import com.meldetec.rutando.tecnogetafe.R;

import common.BaseIntroActivity;

import app.ui.ViewUtils;

public class SKIntroActivity extends BaseIntroActivity
{
    @Override
    protected void initViews()
    {
        // The base setup runs first, then the assignments below point the inherited fields at this
        // layout's views.
        super.initViews();
        centerBand = findViewById(R.id.centerBand);
        // No separate background view is used in this layout, so the field is cleared.
        background = null;
        backgroundFootFrame = findViewById(R.id.backgroundFootFrame);
        backgroundFootImage = findViewById(R.id.backgroundFootImage);
        backgroundTitle = findViewById(R.id.backgroundTitle);
        backgroundTransitionTitle = findViewById(R.id.backgroundTransitionTitle);
        nextButton = findViewById(R.id.btnNext);
        previousButton = findViewById(R.id.btnPrevious);
        enterView = findViewById(R.id.viewEnter);
        enterLabel = findViewById(R.id.labelEnter);
        progressText = findViewById(R.id.progressText);
        progressBar = findViewById(R.id.progressBar);
        cancelButton = findViewById(R.id.cancelButton);
        // Taken from the foot image's background, or null when the layout lacks that view.
        backgroundDrawable = backgroundFootImage != null ? backgroundFootImage.getBackground() : null;
        isBusy = false;

        if (progressBar != null) {
            // Consuming every touch and refusing focus keeps the progress bar display-only.
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            progressBar.setFocusable(false);
        }

        if ((cancelButton != null) && (enterLabel != null)) {
            // The cancel button takes the enter label's typeface, only when both views exist.
            cancelButton.setTypeface(enterLabel.getTypeface());
        }

        // Oculta todo lo necesario
        ViewUtils.setVisibility(findViewById(R.id.downloadingFrame), View.GONE);
        setContentVisibility(View.GONE);
    }
}
