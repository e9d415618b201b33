package map;

import geo.GeoPoint;

/**
 * Told about a map view's location and camera; every method does nothing unless overridden.
 */
public abstract class MapListener {

    /**
     * Location is on (enabled) and has a fix (hasFix).
     */
    public void onStatusChanged(MapView view, boolean enabled, boolean hasFix) {
    }

    public void onRangeChanged(MapView view, float accuracy) {
    }

    /**
     * MapView passes accuracy 0 with every location it reports.
     */
    public void onLocationChanged(MapView view, GeoPoint location, float accuracy) {
    }

    public void onControlsChanged(MapView view, boolean animating, boolean visible) {
    }

    /**
     * The camera moved to target (null when its geographic position is unknown) at zoom.
     */
    public void onMapMoved(MapView view, GeoPoint target, float zoom) {
    }
}
