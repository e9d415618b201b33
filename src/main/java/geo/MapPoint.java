package geo;

/**
 * A point on the map plane, in map units, with y pointing up.
 */
public class MapPoint {
    /**
     * Public and mutable: every holder of a shared instance sees a change.
     */
    public double x;
    public double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
