/*
 * Holds a guide's reference map: its bounds, a route id, and a map image loaded from a resource.
 * getMapDrawable holds the image only while it reads the drawable.
 */
package app.guide2;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.Rows;

import geo.MapBounds;
import images.BitmapResource;
import images.ImageResource;

public class MapRef {
    private MapBounds bounds;
    private int routeId;
    private BitmapResource mapImage;

    public MapRef(Rows cursor, int guideId) {
        // Bounds come from the xmin_ref, ymin_ref, xmax_ref and ymax_ref columns.
        this.bounds = new MapBounds(cursor.getDouble("xmin_ref"), cursor.getDouble("ymin_ref"), cursor.getDouble("xmax_ref"), cursor.getDouble("ymax_ref"));
        this.routeId = cursor.getInt("routeId");
        this.mapImage = (BitmapResource) ImageResource.obtain(cursor.getResource("mapa_ref_res"), guideId, 0, true);
    }

    private void unloadMapImage() {
        if (mapImage != null) {
            mapImage.release(2);
        }
    }

    private boolean loadMapImage() {
        // Acquires only when the image is not already loaded, so an image loaded elsewhere is not
        // acquired twice; the caller releases only what this call acquired.
        if (mapImage != null && !mapImage.isLoaded()) {
            mapImage.acquire(2);
            return true;
        }
        return false;
    }

    public MapBounds getBounds() {
        return bounds;
    }

    /**
     * Returns null when there is no image. The image is released afterwards only when this call
     * acquired it.
     */
    public BitmapDrawable getMapDrawable() {
        BitmapDrawable mapDrawable = null;
        boolean acquired = loadMapImage();
        if (mapImage != null) mapDrawable = mapImage.getDrawable();
        if (acquired) unloadMapImage();
        return mapDrawable;
    }
}
