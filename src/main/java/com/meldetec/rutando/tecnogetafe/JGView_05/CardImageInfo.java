/*
 * Shows a title and subtitle caption for the gallery's current image, inflating its own layout and
 * hiding itself when there is nothing to show. Both setImageInfo overloads switch visibility and
 * fill the same two text views, one from a CardItem and one from an ImageItem.
 */
package com.meldetec.rutando.tecnogetafe.JGView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import app.ui.ViewUtils;

import model.CardItem;

import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;

public class CardImageInfo extends LinearLayout
{
    private TextView titleView;
    private TextView subtitleView;

    public void setImageInfo(CardItem info)
    {
        // A null item becomes two empty strings, so the caption ends up GONE rather than keeping
        // the previous item's text.
        String title = info != null ? info.getTitle() : "";
        String subtitle = info != null ? info.getSubtitle() : "";
        if ((title.length() > 0) || (subtitle.length() > 0)) {
            setVisibility(VISIBLE);
            ViewUtils.setText(titleView, title);
            ViewUtils.setText(subtitleView, subtitle);
        } else {
            setVisibility(GONE);
        }
    }

    public void setImageInfo(ImageItem info)
    {
        if (info.hasAnyText()) {
            ViewUtils.setVisibility(this, VISIBLE);
            ViewUtils.setText(titleView, info.getTitle());
            ViewUtils.setText(subtitleView, info.getSubtitle());
        } else {
            ViewUtils.setVisibility(this, GONE);
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.jgview_05_card_image_info, this);
        // titleView and subtitleView are assigned only here; the constructor calls this so they
        // are bound before any setImageInfo call.
        titleView = findViewById(R.id.infoTitle);
        subtitleView = findViewById(R.id.infoSubtitle);
        ViewUtils.selectAndFocus(titleView);
    }

    public CardImageInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView != null) {
            CharSequence text = titleView.getText();
            titleView.setText(text);
        }
    }
}
