/*
 * Shows a point-of-interest icon as a map overlay marker whose location point sits at its
 * horizontal center and 0.9324324 of its height down from the top. attach adds it to a parent;
 * while it has no size it stays invisible, and onMeasure then applies that offset, shows it,
 * records its size in bounds and runs the action given to attach once. Taps on the inner icon
 * button reach the stored listener with this view as the source.
 */
package app.poi;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.tecnogetafe.AppConfig;
import com.meldetec.rutando.tecnogetafe.R;

import app.guide2.PoiRecord;

import app.ui.ViewUtils;

import geo.GeoCenter;

import overlay.OverlayItem;

public class PoiInfoView extends RelativeLayout implements OverlayItem {
    private boolean animated;
    private PoiRecord item;
    private View.OnClickListener clickListener;
    private ImageView iconView;
    private Runnable pendingAction;
    /**
     * Shared rectangle holding the view's size; boundsAt moves and returns this same object, so
     * each call overwrites what an earlier call returned.
     */
    private RectF bounds;

    public PoiInfoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        inflate(ctx, R.layout.jgview_04_poi_infoview, this);
        pendingAction = null;
        bounds = new RectF();
        iconView = findViewById(R.id.imgIcon);
        ViewUtils.setClickListener(findViewById(R.id.btnIcon), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(PoiInfoView.this);
                }
            }
        });
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void setBounds(int w, int h) {
        bounds.set(0, 0, w, h);
    }

    @Override
    public void place(PointF point) {
        // With a 100 by 74 view placed at (300, 500), the top-left lands at (250, 431), since
        // 0.9324324 of 74 is about 69.
        setX(point.x - 0.5f * getWidth());
        setY(point.y - 0.9324324f * getHeight());
        AppConfig.refreshView(this);
    }

    @Override
    public void attach(ViewGroup parent, int index, Runnable action) {
        pendingAction = action;
        parent.addView(this, index, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (getWidth() == 0) {
            setVisibility(INVISIBLE);
        } else {
            setBounds(getWidth(), getHeight());
            runPendingAction();
        }
    }

    @Override
    public RectF boundsAt(PointF point) {
        bounds.offsetTo(point.x - 0.5f * bounds.width(), point.y - 0.9324324f * bounds.height());
        return bounds;
    }

    @Override
    public void detach(ViewGroup parent) {
        parent.removeView(this);
    }

    @Override
    public GeoCenter getGeoCenter() {
        return item != null ? item.getLocation() : null;
    }

    public PoiRecord getItem() {
        return item;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Before the first layout, place used a width and height of 0, so X and Y still hold the
        // raw anchor point; the offset is applied here once, the same way place would.
        if ((getVisibility() == INVISIBLE) && (getMeasuredWidth() > 0)) {
            setX(getX() - 0.5f * getMeasuredWidth());
            setY(getY() - 0.9324324f * getMeasuredHeight());
            setVisibility(VISIBLE);
            setBounds(getMeasuredWidth(), getMeasuredHeight());
            runPendingAction();
        }
    }

    @Override
    public void setAnimated(boolean value) {
        animated = value;
    }

    public void setItem(PoiRecord record) {
        BitmapDrawable icon = null;
        item = record;
        if ((iconView != null) && (record != null)) {
            // Only the first icon of the record is used; when there is none, the previous bitmap
            // stays shown.
            icon = record.getIcon(0);
        }
        if (icon != null) {
            iconView.setImageBitmap(icon.getBitmap());
        }
    }

    /**
     * The listener is only stored, not passed to the base view, so it fires on taps of the icon
     * button and not on taps of the whole view.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
