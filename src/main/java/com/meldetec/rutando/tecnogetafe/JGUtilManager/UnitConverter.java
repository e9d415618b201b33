package com.meldetec.rutando.tecnogetafe.JGUtilManager;

import android.content.res.Resources;

/**
 * Converts the units of layout specs (dp) to pixels with the display density.
 */
public class UnitConverter {

    private static final UnitConverter instance = new UnitConverter();

    /**
     * Picker callback an ImageItem keeps; callers use it only as a type.
     */
    public interface PickerCallback {
    }

    private UnitConverter() {
    }

    public static UnitConverter getInstance() {
        return instance;
    }

    public int toPixelsX(float value) {
        // X and Y use the same density, so they give the same value: 10 dp at density 1.5 gives 15
        // pixels.
        return toPixels(value);
    }

    public int toPixelsY(float value) {
        return toPixels(value);
    }

    private int toPixels(float value) {
        // Read on every call, so a density change after start-up is followed.
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }
}
