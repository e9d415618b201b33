package app.guide2;

import com.meldetec.library.extensions.database.Rows;

import images.ImageResource;

/**
 * One picture of a trail preview (a Senda_Images row).
 */
class TrailImage {

    private ImageResource image;

    TrailImage(Rows row) {
        image = ImageResource.obtain(row.getLong("imagen_res"), 0, 0, true);
    }

    void recycle() {
        // The reference is dropped after release, so a second recycle does nothing.
        if (image != null) {
            image.release();
            image = null;
        }
    }
}
