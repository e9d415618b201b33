package area;

import geo.MapPoint;

/**
 * Tracks the drawable area and tells what changed between the last two calls to setArea. The
 * values are copied when set, since the caller may pass the same object again after changing it;
 * the flags stay as they are until the next setArea.
 */
public class AreaController {
    private DrawableArea area;
    private boolean hasValues;
    private double centerX;
    private double centerY;
    private double width;
    private double height;
    private double rotation;
    private boolean boundsChanged;
    private boolean sizeChanged;
    private boolean rotationChanged;

    public AreaController() {
    }

    /**
     * Everything counts as changed on the first area, and when the area goes to or from null.
     */
    public void setArea(DrawableArea area) {
        this.area = area;
        if (area == null) {
            // Null after an area counts as a change; null after null does not.
            boundsChanged = hasValues;
            sizeChanged = hasValues;
            rotationChanged = hasValues;
            hasValues = false;
            return;
        }
        MapPoint center = area.getCenter();
        // A missing centre is kept as NaN; since differs treats NaN as equal to NaN, two missing
        // centres in a row are no change.
        double newX = center != null ? center.x : Double.NaN;
        double newY = center != null ? center.y : Double.NaN;
        double newWidth = area.getWidth();
        double newHeight = area.getHeight();
        double newRotation = area.getRotation();

        sizeChanged = !hasValues || differs(width, newWidth) || differs(height, newHeight);
        // A size change always counts as a bounds change too.
        boundsChanged = sizeChanged || differs(centerX, newX) || differs(centerY, newY);
        rotationChanged = !hasValues || differs(rotation, newRotation);

        centerX = newX;
        centerY = newY;
        width = newWidth;
        height = newHeight;
        rotation = newRotation;
        hasValues = true;
    }

    public DrawableArea getArea() {
        return area;
    }

    public boolean hasBoundsChanged() {
        return boundsChanged;
    }

    public boolean hasSizeChanged() {
        return sizeChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    private static boolean differs(double a, double b) {
        // Double.compare instead of ==, so NaN equals NaN and 0.0 differs from -0.0.
        return Double.compare(a, b) != 0;
    }
}
