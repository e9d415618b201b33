/*
 * Feeds point-of-interest records to an Android list, with text search and ordering by distance
 * from the user. items holds the full list and visibleItems holds what is shown. PoiFilter keeps
 * its own SortableItem per record, tagged with its original index. On each pass it re-sorts by
 * distance when a new location is pending, keeps entries whose title contains every search word,
 * and maps matches back to records through that index. publishResults swaps in the result and
 * notifies the list. getView creates or reuses PoiItemView rows and remembers created rows so
 * unbindViews can detach them.
 */
package app.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.guide2.PoiRecord;

import com.meldetec.library.extensions.JGTextManager;

import geo.GeoPoint;

public class PoiListAdapter extends BaseAdapter implements Filterable {

    protected Context context;
    /**
     * Records in the caller's order. SortableItem.index values refer to positions in this list, so
     * results stay correct only while it keeps the order and size it had at construction.
     */
    private List<PoiRecord> items;
    /**
     * Records currently shown. It starts as items, publishResults sets it to null when a filter
     * matches nothing, and getCount and getItem read it.
     */
    private List<PoiRecord> visibleItems;
    /**
     * Every row view created by getView, kept so unbindViews can clear their listeners and items.
     */
    protected ArrayDeque<PoiRow> boundViews;
    protected String distanceFormat;
    protected GeoPoint userLocation;
    protected boolean distanceEnabled;
    public interface PoiRow {
          void setItem(PoiRecord item);
          PoiRecord getItem();
          void updateDistance(GeoPoint location,String format);
    }
    protected ItemClickListener itemClickListener;
    /**
     * One click handler shared by all rows. The clicked view is a row, so its bound record is
     * handed to the listener.
     */
    protected View.OnClickListener onItemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view != null) {
                if( itemClickListener != null)
                    itemClickListener.onItemClick(PoiListAdapter.this, ((PoiRow )view).getItem());
            }
        }
    };

    /**
     * Holds the accent-stripped title, original position and distance of one record. Ordering is
     * by distance, with records that have no distance placed last.
     */
    private static class SortableItem implements Comparable {

        private int index;
        private String name;
        private GeoPoint location;
        private float distance;

        private SortableItem(String name) {
            this.name = JGTextManager.stripAccents(name);
        }

        private SortableItem(PoiRecord item,int index) {

            this.index = index;
            name = JGTextManager.stripAccents(item.getTitle());
            location = item.hasLocation() ? item.getLocation().toGeoPoint():null;
            distance = -1.0f;
        }

        private boolean nameContains(SortableItem item) {
            return name.contains((item).name);
        }

        /**
         * True only if every word occurs in the name, so an empty word list matches all records.
         */
        private boolean matchesTokens(ArrayList<SortableItem> tokens) {

            for(SortableItem token:tokens) {
                if( !nameContains(token) ) {
                    return false; //  ignore this POI
                }
            }
            return true;
        }

        private void updateDistance(GeoPoint userLocation) {
            distance = ((location != null) && (userLocation != null)) ?
                       (float) location.distanceTo(userLocation):-1.0f;
        }

        @Override
        public int compareTo(Object o) {
            return compareDistance((SortableItem) o);
        }

        /**
         * Example: distances 120, -1 and 40 at indices 0, 1 and 2 sort as index 2 (40), index 0
         * (120), index 1 (no distance). Equal distances fall back to the original index, so the
         * order is deterministic.
         */
        public int compareDistance(SortableItem item) {
            // items without a distance keep their original order among themselves.
            if( (this.distance < 0.0f) && (item.distance < 0.0f))
                return index - item.index;
            // put without distance at the end ...
            if( this.distance < 0.0f ) return 1;
            if(  item.distance < 0.0f) return -1;

            return ( distance < item.distance ) ? -1:(distance > item.distance ? 1:index - item.index);
        }
    }

    private class PoiFilter extends Filter {

        /**
         * Last non-null search text. performFiltering keeps using it when called with null, as
         * setPendingLocation does, so a re-sort keeps the current search.
         */
        private CharSequence constraint;
        private GeoPoint pendingLocation;
        private ArrayList<SortableItem> entries;
        /**
         * Set under the filter's lock by setPendingLocation and consumed by performFiltering, so
         * sorting happens only after a location change.
         */
        private boolean locationDirty;

        protected PoiFilter(final List<PoiRecord> items) {

             int stamp = 0;
             locationDirty = false;
             constraint = null;
             pendingLocation = null;

             if( items != null) {
                 entries = new ArrayList<SortableItem>(items.size());
                 for (PoiRecord poi : items)
                     entries.add(new SortableItem(poi,stamp++));
             } else entries = new ArrayList<SortableItem>(1);
        }

        protected void setPendingLocation(GeoPoint location) {
            // the pending location is read and cleared on the filtering thread
            synchronized (this) {
                pendingLocation = location;
                locationDirty = true;
            }
            // Passing null runs a filter pass that reuses the stored search text while applying
            // the new location.
            filter(null);
        }

        @Override
        protected FilterResults performFiltering(CharSequence searchTerms) {

            GeoPoint updatedLocation;
            boolean sortItems;
            // Reads and resets the pending location in one locked step, so an update arriving
            // during filtering is kept for the next pass.
            synchronized (this) {
                updatedLocation = pendingLocation;
                pendingLocation = null;
                sortItems = locationDirty;
                locationDirty = false;
            }

            if(sortItems) {
               for (SortableItem item : entries)
                    item.updateDistance(updatedLocation);

                Collections.sort(entries);
            }

            FilterResults results = new FilterResults();
            if( searchTerms != null)
                constraint = searchTerms;
            ArrayList<SortableItem> displayItems = constraint != null ? new ArrayList<SortableItem>():entries;
            if( constraint != null) {

                // Example: "Old  Town" becomes "old  town" and splits into [old, "", town]. The
                // trim-and-length check drops the empty piece from the doubled space.
                String[] tokens = constraint.toString().toLowerCase().trim().split(" ");
                ArrayList<SortableItem> terms = new ArrayList<SortableItem>(tokens.length);
                for (String term : tokens) {
                    term = term.trim();
                    if (term.length() > 0)
                       terms.add(new SortableItem(term));
                }

                for (SortableItem item : entries) {
                    if (item.matchesTokens(terms))
                      displayItems.add(item);
                }
            }

            if((results.count = displayItems.size()) > 0) {
               ArrayList<PoiRecord> visible = new ArrayList<PoiRecord>(displayItems.size());
               for(SortableItem match:displayItems)
                   visible.add(PoiListAdapter.this.items.get(match.index));
               results.values = visible;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {

            // An empty result leaves visibleItems null, which getCount reports as zero rows.
            PoiListAdapter.this.visibleItems = (results == null || results.count <= 0) ? null:(List<PoiRecord> )results.values;
            PoiListAdapter.this.notifyDataSetChanged();
        }

    }
    private PoiFilter filter;

    public PoiListAdapter(List<PoiRecord> items, Context context) {

        this.context = context;
        this.items = items;
        distanceFormat = JGTextManager.getInstance().getLocalizedOr("gps_list_distance", "%s");
        userLocation = new GeoPoint(0.0d,0.0d);
        distanceEnabled = false;
        visibleItems = items;
        filter = new PoiFilter(items);
        boundViews = new ArrayDeque<PoiRow>();
    }

    /**
     * Detaches every created row and forgets it, so the adapter no longer refers to those views.
     */
    public void recycle() {

        unbindViews();
        boundViews.clear();
    }

    protected int indexOfItem(PoiRecord item) {
        return items != null ? items.indexOf(item):-1 ;
    }

    public void unbindViews() {

        for(PoiRow view:boundViews) {
            ((View)view).setOnClickListener(null);
            view.setItem(null);
        }
    }

    public void setDistanceEnabled(boolean enabled) {
        if( enabled != distanceEnabled) {
            distanceEnabled = enabled;
            // Disabling queues a null location, which clears distances and restores the original
            // order on the next filter pass.
            if( !enabled )
                filter.setPendingLocation(null);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return (visibleItems != null) ?  visibleItems.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleItems != null ? visibleItems.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PoiItemView view = (PoiItemView)convertView;
        if( view == null) {
            view = new PoiItemView(context);
            view.setOnClickListener(onItemClickHandler);
            boundViews.add(view);
        }
        PoiRecord item = (PoiRecord)getItem(position);
        view.setItem(item);
        // Passing null hides the distance label while distances are off.
        GeoPoint userLocation = (distanceEnabled && (this.userLocation != null)) ? this.userLocation:null;
        view.updateDistance(userLocation,distanceFormat);

        return view;
    }

    /**
     * Refreshes only the distance label of an existing row, without rebinding its record.
     */
    public void updateRowDistance(PoiRow view) {

        if( view != null) {

            GeoPoint userLocation = (distanceEnabled && (this.userLocation != null)) ? this.userLocation:null;
            view.updateDistance(userLocation,distanceFormat);
        }
    }

    /**
     * Copies the coordinates into the point object that getView and updateRowDistance read, then
     * queues a re-sort. Does nothing while distances are disabled.
     */
    public void updateUserLocation(GeoPoint location) {
        if(distanceEnabled) {
            this.userLocation.set(location.latitude, location.longitude);
            filter.setPendingLocation(location);
        }
    }

    public static interface ItemClickListener {
        void onItemClick(PoiListAdapter adapter, PoiRecord item);
    }
}
