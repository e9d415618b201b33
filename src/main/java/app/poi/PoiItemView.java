/*
 * Shows one point of interest as a list row with a title, an icon and an optional distance label,
 * all inflated from a layout resource. setItem clears the previous record and its icon before
 * binding the new one. updateDistance fills a cached GeoPoint from the record on first use, so
 * later calls only measure the distance to the user. clearItem resets that cache, so a reused row
 * never shows a distance measured from its previous record.
 */
package app.poi;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import app.guide2.PoiRecord;

import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

import geo.GeoPoint;

public class PoiItemView extends RelativeLayout implements PoiListAdapter.PoiRow {

    private TextView titleView;
    private TextView distanceView;
    private ImageView iconView;
    PoiRecord item;
    /**
     * Location of the bound record. It is filled on the first updateDistance call and cleared by
     * clearItem, and stays null when the record has no location.
     */
    private GeoPoint cachedLocation;

    public PoiItemView(Context context) {
       super(context);
       inflateViews(context);
    }

    public void inflateViews(Context context) {
        inflate(context, R.layout.jgview_04_poi_item_view,this);
        item = null;
        titleView = findViewById(R.id.descripTitle);
        iconView = findViewById(R.id.imgIcon);
        distanceView = findViewById(R.id.distanceLabel);
    }

    @Override
    public void updateDistance(GeoPoint userLocation, String format) {

        if( distanceView == null) return;

       if( cachedLocation == null) {
           if( (item !=null) && item.hasLocation()) {
               cachedLocation = item.getLocation().toGeoPoint();
            }
       }
       if( ((userLocation != null) && (cachedLocation !=  null))) {

            JGTextManager textManager = JGTextManager.getInstance();
            String distance = textManager.formatDistanceFull((float) cachedLocation.distanceTo(userLocation));

            distanceView.setText(String.format(format,distance));
            distanceView.setVisibility(View.VISIBLE);
        } else
           distanceView.setVisibility(View.GONE);
    }

    protected void clearItem() {

        if( item != null) {
            ViewUtils.setBackgroundCompat(iconView,null);
        }
        item = null;
        cachedLocation = null;
    }

    @Override
    protected void finalize() throws Throwable {
        clearItem();
        super.finalize();
    }

    @Override
    public PoiRecord getItem() {
        return item;
    }

    @Override
    public void setItem(PoiRecord item) {

        // Clearing first drops the old icon background and cached location, so a row bound to a
        // new record recomputes its distance.
        clearItem();
        this.item = item;
        if( item != null) {
            ViewUtils.setText(titleView, item.getTitle());
            ViewUtils.setBackgroundCompat(iconView, this.item.getIcon(4));
        }
    }

}
