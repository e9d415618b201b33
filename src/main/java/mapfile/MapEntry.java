package mapfile;

import android.graphics.Rect;

/**
 * One sprite of an icon atlas: its id, anchor offset, rotation flag and density, and the
 * rectangle it occupies inside the atlas bitmap.
 */
public class MapEntry {
    private final String id;
    private final float offsetX;
    private final float offsetY;
    private final int rotate;
    private final float density;
    /**
     * Empty (all 0) until setRect is called by the builder's layout or the file reader.
     */
    private final Rect rect = new Rect();

    public MapEntry(String id, float offsetX, float offsetY, int rotate, float density) {
        this.id = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotate = rotate;
        this.density = density;
    }

    /**
     * Moves each edge of the sprite rectangle by the given amount, rounded to whole pixels.
     */
    public void offset(float left, float top, float right, float bottom) {
        rect.left += Math.round(left);
        rect.top += Math.round(top);
        rect.right += Math.round(right);
        rect.bottom += Math.round(bottom);
    }

    public String getId() {
        return id;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getRotate() {
        return rotate;
    }

    public float getDensity() {
        return density;
    }

    /**
     * The sprite rectangle inside the atlas bitmap, in pixels.
     */
    public Rect getRect() {
        // Returns the live Rect, so changing it changes the entry.
        return rect;
    }

    void setRect(int x, int y, int width, int height) {
        // Turns a size into right and bottom edges; e.g. x 5 with width 10 gives right 15.
        rect.set(x, y, x + width, y + height);
    }
}
