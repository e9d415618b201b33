package app.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder for list rows that keep a bound item. releaseItem() drops it through the two hooks
 * subclasses override: unbind() detaches listeners, release() frees what the row holds.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public void release() {
    }

    public void unbind() {
    }

    public void releaseItem() {
        // Listeners are detached before the row's resources are freed.
        unbind();
        release();
    }
}
