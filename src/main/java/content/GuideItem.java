package content;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import action.RouteRequest;
import images.BitmapResource;
import images.ImageResource;
import loader.LoadCallback;

/**
 * A link of the catalogue (an enlaces row): its title ("title\nsubtitle"), where it leads and its
 * picture. The picture is held while some listener waits for it (key 2).
 */
public class GuideItem {

    private final Integer id;
    private final String title;
    private final RouteRequest link;
    private final BitmapResource image;
    private final ArrayList<LoadCallback> listeners = new ArrayList<>();
    private boolean loading;

    private final LoadCallback imageListener = new LoadCallback() {
        @Override
        public void onLoaded(Object source, int key) {
            // Cleared first, so a listener added from inside a callback below is told at once
            // instead of waiting for a load that already ended.
            loading = false;
            // Every listener left while loading, and removeListener skipped the release then, so
            // the hold taken by the load is given back here.
            if (listeners.isEmpty()) {
                image.release(2);
                return;
            }
            // A copy, so a listener may remove itself or add another from inside onLoaded.
            for (LoadCallback listener : new ArrayList<>(listeners)) {
                listener.onLoaded(GuideItem.this, key);
            }
        }
    };

    public GuideItem(int id, String title, String url, long imageRes) {
        this.id = id;
        this.title = title;
        this.link = new RouteRequest(url);
        // Null for resource id 0; addListener then ignores every listener and getDrawable returns
        // null.
        this.image = (BitmapResource) ImageResource.obtain(imageRes, 0, 0, true);
    }

    public Object getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public RouteRequest getLink() {
        return link;
    }

    public Drawable getDrawable() {
        return image != null ? image.getDrawable() : null;
    }

    /**
     * The listener is told once the picture is there; the first one starts loading it. Called on
     * the UI thread.
     */
    public void addListener(int key, LoadCallback listener) {
        if (listener == null || image == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // The picture is already held: tell the new listener now. While loading, it is told by
        // imageListener.
        if (listeners.size() > 1 && !loading) {
            listener.onLoaded(this, key);
        } else if (listeners.size() == 1 && !loading) {
            loading = true;
            image.acquireAsync(imageListener, this, key);
        }
    }

    /**
     * The last listener to go lets the picture go.
     */
    public void removeListener(int key, LoadCallback listener) {
        // While loading there is no hold to give back yet; imageListener releases it when it finds
        // no listeners.
        if (listeners.remove(listener) && listeners.isEmpty() && !loading) {
            image.release(2);
        }
    }
}
