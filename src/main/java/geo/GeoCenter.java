package geo;

/**
 * The anchor location of a map object, in degrees of latitude and longitude.
 */
public class GeoCenter {
    /**
     * Final fields, so a GeoCenter never changes; only the points it hands out can.
     */
    private final double latitude;
    private final double longitude;

    public GeoCenter(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A new GeoPoint on every call, so callers may change it freely.
     */
    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }
}
