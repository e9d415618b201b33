package model;

import android.graphics.drawable.Drawable;

import com.meldetec.library.extensions.database.Rows;
import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;

import images.BitmapResource;
import images.ImageResource;
import loader.LoadCallback;

/**
 * One picture of a card (a fichas_imagenes row), named for the card's showimage:// links. Its
 * picture is held from setLoadCallback until release.
 */
public class CardItem {

    private final String name;
    private final String title;
    private final String subtitle;
    private final BitmapResource image;
    private LoadCallback callback;
    private boolean loading;
    private int width;
    private int height;

    /**
     * A load that finishes after release() finds no callback and releases the picture at once, so
     * a late load never leaves it held.
     */
    private final LoadCallback imageListener = new LoadCallback() {
        @Override
        public void onLoaded(Object source, int level) {
            loading = false;
            if (callback == null) {
                image.release(2);
            } else {
                callback.onLoaded(CardItem.this, level);
            }
        }
    };

    CardItem(Rows row, int guideId, String titleColumn, String subtitleColumn) {
        name = row.getString("nombre");
        title = row.getString(titleColumn);
        subtitle = row.getString(subtitleColumn);
        image = (BitmapResource) ImageResource.obtain(row.getResource("image_res"), guideId, 0, true);
    }

    public String getId() {
        return name;
    }

    public boolean matchesId(String id) {
        return name.equalsIgnoreCase(id);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The size the picture is shown at.
     */
    public void setRange(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Loads the picture and tells the callback once it is there. Called on the UI thread.
     */
    public void setLoadCallback(LoadCallback callback) {
        // A set callback or a load in flight means the picture is already acquired. Swapping one
        // callback for another must not acquire it twice.
        boolean wasHeld = this.callback != null || loading;
        this.callback = callback;
        if (callback != null && image != null && !wasHeld) {
            loading = true;
            image.acquireAsync(imageListener, this, 0);
        }
    }

    /**
     * The picture, sized to the range when one is set; null until it is loaded.
     */
    public Drawable getDrawable() {
        // Without a callback the picture is not held, so none is returned even if the resource
        // still has one.
        Drawable drawable = image != null && callback != null ? image.getDrawable() : null;
        if (drawable != null && width > 0 && height > 0) {
            drawable.setBounds(0, 0, width, height);
        }
        return drawable;
    }

    public void release() {
        if (callback != null) {
            callback = null;
            // While a load is in flight, imageListener does the release instead, because it sees
            // the callback is now null.
            if (!loading && image != null) {
                image.release(2);
            }
        }
    }

    /**
     * The picture as an item of the full-screen gallery.
     */
    public ImageItem getMapItem() {
        // With no image resource, the gallery item gets resource id 0.
        ImageItem item = new ImageItem(image != null ? image.getEntry().getResourceId() : 0);
        item.setTitle(title);
        item.setSubtitle(subtitle);
        return item;
    }
}
