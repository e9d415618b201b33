package clicks;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Receives the selection of a package in a RecyclerView list of packages.
 */
public interface PackageClickListener {
    /**
     * The adapter is passed in, so one listener can serve several lists.
     */
    void onPackageClicked(RecyclerView.Adapter adapter, Object item, int position);
}
