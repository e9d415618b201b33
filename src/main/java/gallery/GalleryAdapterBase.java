package gallery;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter for a JGGalleryView: a BaseAdapter that is also told when the gallery drops a page view,
 * so it can free what the view shows.
 */
public abstract class GalleryAdapterBase extends BaseAdapter {

    /**
     * Empty by default, so adapters with nothing to free need not override it.
     */
    public void releaseView(View view, int position) {
    }
}
