/*
 * Lists AR items in a list view by their POI titles. setItems copies a list into items and
 * refreshes the view, and getView shows each item's PoiRecord title in a built-in one-line row. A
 * tapped row maps back to its item through the position stored in its tag. release drops both the
 * listener and the items.
 */
package app.panorama;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;

import java.util.ArrayList;
import java.util.List;

import app.guide2.PoiRecord;

/**
 * The AR items in view of a panorama, listed by their POI's title; a tap selects one.
 */
class PackageAdapter extends BaseAdapter {

    interface OnSelectListener {
        void onSelect(PackageAdapter adapter, ARItem item);
    }

    private final Context context;
    private final ArrayList<ARItem> items = new ArrayList<>();
    private OnSelectListener listener;

    /**
     * One listener serves every row; the size check ignores a tap on a row whose item a later
     * setItems removed.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            if (listener != null && position < items.size()) {
                listener.onSelect(PackageAdapter.this, items.get(position));
            }
        }
    };

    PackageAdapter(Context context) {
        this.context = context;
    }

    void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The list is copied rather than kept, so later changes by the caller don't reach the adapter;
     * null empties it.
     */
    void setItems(List<ARItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    void release() {
        listener = null;
        setItems(null);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the click listener from when it was inflated, but its tag is
        // reset on every bind because it now shows another position.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            row.setOnClickListener(rowClickListener);
        }
        // An item whose data is null gets an empty title.
        PoiRecord poi = (PoiRecord) items.get(position).getData();
        row.setTag(position);
        row.setText(poi != null ? poi.getTitle() : "");
        return row;
    }
}
