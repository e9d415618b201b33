package clicks;

import android.widget.Adapter;

/**
 * Receives taps on the items of an Adapter-backed view, such as a gallery page.
 */
public interface ItemClickListener {
    /**
     * The item comes with its position, so no adapter lookup is needed.
     */
    void onItemClick(Adapter adapter, Object item, int position);
}
