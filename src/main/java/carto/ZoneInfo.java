package carto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geo.MapPoint;
import mapfile.MapEntry;

/**
 * One cartographic or marker sprite: placed at an anchor point and/or repeated along the map
 * points of an intervals string, at an angle, and shown only within its zoom range.
 */
public class ZoneInfo {
    private final List<MapPoint> points;
    private final MapPoint point;
    private final float zMin;
    private final float zMax;
    private float angle;
    private MapEntry entry;

    public ZoneInfo(String intervals, float zMin, float zMax) {
        this(parsePoints(intervals), null, zMin, zMax);
    }

    public ZoneInfo(String intervals, MapPoint point, float zMin, float zMax) {
        this(parsePoints(intervals), point, zMin, zMax);
    }

    public ZoneInfo(MapPoint point, float zMin, float zMax) {
        // No intervals: an empty immutable list, so getPoints never returns null.
        this(Collections.<MapPoint>emptyList(), point, zMin, zMax);
    }

    private ZoneInfo(List<MapPoint> points, MapPoint point, float zMin, float zMax) {
        this.points = points;
        this.point = point;
        this.zMin = zMin;
        this.zMax = zMax;
    }

    /**
     * Rotation of the sprite, in radians.
     */
    public void setAngle(float radians) {
        angle = radians;
    }

    public void setEntry(MapEntry entry) {
        this.entry = entry;
    }

    /**
     * The anchor point, or null for a zone placed by its intervals alone.
     */
    public MapPoint getPoint() {
        return point;
    }

    /**
     * The points the sprite repeats along; empty when there are none.
     */
    public List<MapPoint> getPoints() {
        return points;
    }

    public MapEntry getEntry() {
        return entry;
    }

    public boolean isVisibleAt(float zoom) {
        // Both ends inclusive: with range 0 to 28, zoom 28 is shown and 28.5 is not.
        return zMin <= zoom && zoom <= zMax;
    }

    /**
     * Parses "x,y;x,y;..." into map points, skipping the parts that are not two finite numbers.
     */
    public static List<MapPoint> parsePoints(String intervals) {
        List<MapPoint> parsed = new ArrayList<>();
        // Null gives an empty list instead of an exception.
        if (intervals == null) return Collections.unmodifiableList(parsed);
        for (String part : intervals.split(";")) {
            String[] values = part.split(",");
            // Parts without exactly two values, such as "5", "1,2,3" or the empty one in ";;", are
            // skipped.
            if (values.length != 2) continue;
            try {
                double x = Double.parseDouble(values[0].trim());
                double y = Double.parseDouble(values[1].trim());
                // Double.parseDouble accepts "NaN" and "Infinity", so they are filtered here:
                // "1,2;NaN,3" yields one point.
                if (!Double.isInfinite(x) && !Double.isNaN(x) && !Double.isInfinite(y) && !Double.isNaN(y)) {
                    parsed.add(new MapPoint(x, y));
                }
            } catch (NumberFormatException e) {
                // Malformed part: skipped.
            }
        }
        // Unmodifiable, so code sharing the list cannot change a zone's points.
        return Collections.unmodifiableList(parsed);
    }
}
