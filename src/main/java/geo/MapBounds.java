package geo;

/**
 * A rectangle on the map plane. Map y points up, so top is the largest y and bottom the smallest.
 */
public class MapBounds {
    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    /**
     * Takes min/max pairs: (0, 0, 10, 5) gives top 5, bottom 0, width 10, height 5.
     */
    public MapBounds(double xmin, double ymin, double xmax, double ymax) {
        left = xmin;
        top = ymax;
        right = xmax;
        bottom = ymin;
    }

    public double getWidth() {
        return Math.abs(right - left);
    }

    public double getHeight() {
        return Math.abs(top - bottom);
    }
}
