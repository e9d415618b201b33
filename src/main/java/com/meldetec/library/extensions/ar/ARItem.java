package com.meldetec.library.extensions.ar;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One item shown in the AR panorama: a geographic position, its sprites (indexes into the
 * panorama's image list, -1 for none), its height above the horizon and the data it stands for.
 * Its distance from the camera is set by the view and reported to the distance listeners.
 */
public class ARItem {

    /**
     * Told when the distance of an item changes; the call may come from any thread.
     */
    public interface DistanceListener {
        void onDistanceChanged(ARItem item, float distance);
    }

    /**
     * DistanceListener with an empty body.
     */
    public static class DistanceListenerAdapter implements DistanceListener {
        @Override
        public void onDistanceChanged(ARItem item, float distance) {
        }
    }

    private final double latitude;
    private final double longitude;
    private final int icon;
    private final int selectedIcon;
    private final float height;
    private final Object data;
    /**
     * -1 until measured; volatile, since it may be set on one thread and read on another.
     */
    private volatile float distance = -1;
    // Copied on write, so listeners may be added or removed while a change is being reported.
    private final CopyOnWriteArrayList<DistanceListener> distanceListeners =
            new CopyOnWriteArrayList<>();

    public ARItem(double latitude, double longitude, int icon, int selectedIcon, float height,
            Object data) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.height = height;
        this.data = data;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getIcon() {
        return icon;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public float getHeight() {
        return height;
    }

    public Object getData() {
        return data;
    }

    public boolean hasCard() {
        // Any non-null data counts as a card, whatever its type.
        return data != null;
    }

    /**
     * A position of 0,0 or with a NaN coordinate means the item has none.
     */
    public boolean hasLocation() {
        // 0,0 counts as no location, so an item placed exactly there is treated as unplaced.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && (latitude != 0 || longitude != 0);
    }

    /**
     * In metres; -1 until the view has measured it.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float metres) {
        // Float.compare, so repeating a value, NaN included, reports nothing; 0.0 and -0.0 count
        // as different.
        if (Float.compare(distance, metres) != 0) {
            distance = metres;
            // Listeners run on the caller's thread, after distance already holds the new value.
            for (DistanceListener listener : distanceListeners) {
                listener.onDistanceChanged(this, metres);
            }
        }
    }

    public void addDistanceListener(DistanceListener listener) {
        // Null is ignored and a listener already present is not added twice.
        if (listener != null && !distanceListeners.contains(listener)) {
            distanceListeners.add(listener);
        }
    }

    public void removeDistanceListener(DistanceListener listener) {
        distanceListeners.remove(listener);
    }
}
