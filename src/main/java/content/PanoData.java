/*
 * Reads one panorama's settings once, in the constructor, from a database row: picture id, view
 * and zoom limits, camera position, range and the POI lists. The semicolon lists in pois,
 * excluidos and alturas are split by idsOf, and the alturas pairs fill the heights map that
 * getItemHeight reads. The items list stays null until setItems fills it, and isPrepared reports
 * whether that has happened.
 */
package content;

import com.meldetec.library.extensions.database.Rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import geo.GeoPoint;

/**
 * One panorama of a panorama card (a panoramas row): the picture, the view limits and the POIs it
 * shows as AR items (mode 1: every POI of the guide but the excluded ones; otherwise the listed
 * ones), each at its height.
 */
public class PanoData {

    private final String title;
    private final long panorama;
    private final float offsetNorth;
    private final float fov;
    private final float horizontalStart;
    private final float horizontalEnd;
    private final float verticalStart;
    private final float verticalEnd;
    private final float zoomStart;
    private final float zoomEnd;
    private final float horizontalAngle;
    private final float verticalAngle;
    private final GeoPoint cameraPoint;
    private final float rangeVision;
    private final int mode;
    private final List<String> poiIds;
    private final List<String> excluded;
    private final HashMap<String, Float> heights = new HashMap<>();
    private ArrayList items;

    /**
     * titleColumn lets the caller choose the column for the title; every other column name is
     * fixed.
     */
    public PanoData(Rows row, String titleColumn) {
        title = row.getString(titleColumn);
        panorama = row.getResource("panorama_res");
        offsetNorth = row.getFloat("offsetNorth");
        fov = row.getFloat("fov");
        horizontalStart = row.getFloat("hStart");
        horizontalEnd = row.getFloat("hEnd");
        verticalStart = row.getFloat("vStart");
        verticalEnd = row.getFloat("vEnd");
        zoomStart = row.getFloat("zStart");
        zoomEnd = row.getFloat("zEnd");
        horizontalAngle = row.getFloat("hAngle");
        verticalAngle = row.getFloat("vAngle");
        cameraPoint = new GeoPoint(row.getDouble("lat"), row.getDouble("lon"));
        rangeVision = row.getFloat("rangeVision");
        mode = row.getInt("mode");
        poiIds = idsOf(row.getString("pois"));
        excluded = idsOf(row.getString("excluidos"));
        // "id=height;id=height"
        for (String pair : idsOf(row.getString("alturas"))) {
            // A pair like "12=35.5" splits into "12" and "35.5". The key is trimmed, and
            // Float.parseFloat ignores whitespace around the value itself.
            String[] parts = pair.split("=");
            try {
                // A pair without "=" throws ArrayIndexOutOfBoundsException, and a value that is
                // not a number throws NumberFormatException; both are caught below.
                heights.put(parts[0].trim(), Float.parseFloat(parts[1]));
            } catch (RuntimeException e) {
                // Malformed pair: the POI keeps height 0.
            }
        }
    }

    /**
     * "3;7" gives ["3", "7"]; an empty string gives a new empty ArrayList. Otherwise Arrays.asList
     * returns a fixed-size list, so getPoiIds may hand out a list that rejects add.
     */
    private static List<String> idsOf(String list) {
        return list.isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split(";"));
    }

    public String getTitle() {
        return title;
    }

    /**
     * The resources_ext id of the panorama picture.
     */
    public long getPanorama() {
        return panorama;
    }

    public float getOffsetNorth() {
        return offsetNorth;
    }

    public float getFov() {
        return fov;
    }

    public float getHorizontalStart() {
        return horizontalStart;
    }

    public float getHorizontalEnd() {
        return horizontalEnd;
    }

    public float getVerticalStart() {
        return verticalStart;
    }

    public float getVerticalEnd() {
        return verticalEnd;
    }

    public float getZoomStart() {
        return zoomStart;
    }

    public float getZoomEnd() {
        return zoomEnd;
    }

    public float getHorizontalAngle() {
        return horizontalAngle;
    }

    public float getVerticalAngle() {
        return verticalAngle;
    }

    public GeoPoint getCameraPoint() {
        return cameraPoint;
    }

    public float getRangeVision() {
        return rangeVision;
    }

    public int getMode() {
        return mode;
    }

    public boolean isExcluded(String poiId) {
        // Matching is exact: excluded entries are not trimmed, so " 5" in the column does not
        // match "5".
        return excluded.contains(poiId);
    }

    public float getItemHeight(String poiId) {
        Float height = heights.get(poiId);
        // A POI with no valid pair in alturas gets height 0.
        return height != null ? height : 0;
    }

    public List<String> getPoiIds() {
        return poiIds;
    }

    public boolean isPrepared() {
        return items != null;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public List getItems() {
        return items;
    }
}
