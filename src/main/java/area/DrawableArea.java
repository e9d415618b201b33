package area;

import geo.MapPoint;

/**
 * The visible rectangle of the main map: its centre and size in map units and its rotation.
 */
public interface DrawableArea {

    /**
     * AreaController accepts null here and records the centre as NaN.
     */
    MapPoint getCenter();

    double getWidth();

    double getHeight();

    /**
     * Rotation in radians.
     */
    double getRotation();
}
