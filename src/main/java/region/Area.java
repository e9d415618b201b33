package region;

import java.util.ArrayList;

import geo.MapPoint;

/**
 * One named area of a guide's map, a rectangle in map units that may be hidden.
 */
public class Area {
    private final double xmin;
    private final double ymin;
    private final double xmax;
    private final double ymax;
    private final boolean visible;

    private Area(double xmin, double ymin, double xmax, double ymax, boolean visible) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
        this.visible = visible;
    }

    /**
     * Parses areas separated by ';', each "xmin,ymin,xmax,ymax[,visible]" in artwork units, with
     * visible 1 (the default) or 0. Coordinates are multiplied by mapScale. Malformed areas are
     * skipped; a null or empty spec gives an empty list.
     */
    public static ArrayList<Area> parseAreas(String spec, float mapScale) {
        ArrayList<Area> areas = new ArrayList<>();
        // An empty spec also gives an empty list: it splits to one empty part, which fails the
        // field count.
        if (spec == null) return areas;
        for (String part : spec.split(";")) {
            Area area = parseArea(part, mapScale);
            if (area != null) areas.add(area);
        }
        return areas;
    }

    public boolean isVisible() {
        return visible;
    }

    public MapPoint getCenter() {
        return new MapPoint((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    private static Area parseArea(String text, float mapScale) {
        String[] values = text.split(",");
        // Exactly 4 or 5 fields. split drops trailing empty strings, so "1,2,3,4," still counts as
        // 4.
        if (values.length != 4 && values.length != 5) return null;
        try {
            double[] coords = new double[4];
            for (int i = 0; i < 4; i++) {
                // Example: "10,20,30,40" with mapScale 2 gives 20,40,60,80, whose centre is
                // (40,60).
                coords[i] = Double.parseDouble(values[i].trim()) * mapScale;
                // parseDouble accepts "NaN" and "Infinity", and scaling can overflow. Either way
                // the area is dropped.
                if (Double.isNaN(coords[i]) || Double.isInfinite(coords[i])) return null;
            }
            boolean visible = true;
            if (values.length == 5) {
                String flag = values[4].trim();
                // Any flag other than "0" or "1" drops the whole area, not just the flag.
                if (flag.equals("0")) {
                    visible = false;
                } else if (!flag.equals("1")) {
                    return null;
                }
            }
            return new Area(coords[0], coords[1], coords[2], coords[3], visible);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
