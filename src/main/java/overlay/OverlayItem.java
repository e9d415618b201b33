package overlay;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import geo.GeoCenter;

/**
 * A view-based item shown over the map, such as the POI bubble, placed at the projected screen
 * point of its geographic anchor.
 */
public interface OverlayItem {

    /**
     * Moves the item so its anchor sits at the given screen point.
     */
    void place(PointF point);

    /**
     * Adds the item to the parent at the given child index; onSized runs once it has been
     * measured.
     */
    void attach(ViewGroup parent, int index, Runnable onSized);

    /**
     * The screen rectangle the item would cover with its anchor at the given point, for hit and
     * overlap tests.
     */
    RectF boundsAt(PointF point);

    /**
     * Takes the parent that attach added the item to.
     */
    void detach(ViewGroup parent);

    /**
     * The geographic anchor, whose projected point is passed to place and boundsAt.
     */
    GeoCenter getGeoCenter();

    void setAnimated(boolean animated);

    void setOnClickListener(View.OnClickListener listener);
}
