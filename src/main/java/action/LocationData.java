package action;

import geo.GeoPoint;

/**
 * Where the user is, for requests that depend on it; callers pass null when it is unknown.
 */
public class LocationData {

    private final GeoPoint point;

    /**
     * Kept as given, null included; nothing is checked.
     */
    public LocationData(GeoPoint point) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
