/*
 * A mutable point whose fields are public and can be reset with set. distanceTo measures metres
 * along a sphere of radius 6371000 m.
 */
package geo;

/**
 * A geographic location in degrees of latitude and longitude.
 */
public class GeoPoint {
    private static final double EARTH_RADIUS = 6371000.0;

    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void set(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Great-circle distance in metres (haversine formula).
     */
    public double distanceTo(GeoPoint other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(other.longitude - longitude) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        // Math.min caps sqrt(a) at 1, so rounding cannot push asin outside its domain. For
        // example, points one degree of latitude apart give about 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
