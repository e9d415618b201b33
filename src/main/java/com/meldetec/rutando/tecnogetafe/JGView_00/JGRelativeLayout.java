package com.meldetec.rutando.tecnogetafe.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.meldetec.rutando.tecnogetafe.AppConfig;

/**
 * Layout exposing its position as a fraction of the screen size, for example for animations that
 * move it by fraction.
 */
public class JGRelativeLayout extends RelativeLayout {

    /**
     * Static values shared by every instance, refreshed each time one is constructed.
     */
    public static float screenHeight;
    public static float screenWidth;

    private void readScreenSize() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    public JGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize();
    }

    /*
	 * Get the x position as a fraction of the screen width. Could be negative
	 * if the view is outside the visible area.
	 */
    public float getXFraction() {
        // With 1080 px width and x = 540, the result is 0.5. It returns 0 before the screen size
        // is known to avoid dividing by zero.
        return screenWidth != 0 ? (this.getX() / screenWidth) : 0;
    }

    /*
	 * Get the y position as a fraction of the screen height. Could be negative
	 * if the view is outside the visible area.
	 */
    public float getYFraction() {
        return screenHeight != 0 ? (this.getY() / screenHeight) : 0;
    }

    /*
	 * Set the x position as a fraction of the screen width.
	 */
    public void setXFraction(float fraction) {
        this.setX((screenWidth > 0) ? (fraction * screenWidth) : 0);
        AppConfig.refreshView(this);
    }

    /*
	 * Set the y position as a fraction of the screen height.
	 */
    public void setYFraction(float fraction) {
        this.setY((screenHeight > 0) ? (fraction * screenHeight) : 0);
        AppConfig.refreshView(this);
    }
}
