/*
 * Stand-in for the OpenGL 360-degree panorama renderer (JGARView), which is not rebuilt here. It
 * sets no renderer and starts no GL thread, so it draws nothing. It keeps the state it is given
 * (panorama, image list, north offset, field of view, limits, orientation, zoom, camera point,
 * items, selection, item sizes) and reports to its ArViewListener: ready once a panorama is set,
 * the items within the horizontal field of view, and the selected item.
 */
package com.meldetec.library.extensions.ar;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import arview.ArViewListener;
import geo.GeoPoint;
import mapfile.MapFile;
import services.ImageLoader;

/**
 * Panorama view that shows ARItems at their bearing from the camera point. Angles are in degrees;
 * the bearing the view faces is the horizontal orientation plus the north offset.
 */
public class JGARView extends GLSurfaceView {
    private MapFile imageList;
    private Object panorama;
    private ImageLoader bitmapLoader;
    private ArViewListener listener;
    private GeoPoint cameraPoint;
    private float offsetNorth;
    private float fov = 60;
    private float rangeVision;
    // Unset limits are infinite; a horizontal range of a full turn or more wraps around instead.
    private float minHorizontal = Float.NEGATIVE_INFINITY;
    private float maxHorizontal = Float.POSITIVE_INFINITY;
    private float minVertical = Float.NEGATIVE_INFINITY;
    private float maxVertical = Float.POSITIVE_INFINITY;
    private float minZoom = Float.NEGATIVE_INFINITY;
    private float maxZoom = Float.POSITIVE_INFINITY;
    private float horizontal;
    private float vertical;
    private float zoom = 1;
    private float heightNear;
    private float heightFar;
    private float widthNear;
    private float widthFar;
    private final ArrayList<ARItem> items = new ArrayList<>();
    private ARItem selectedItem;
    private boolean readyPending;

    private final Runnable reportReady = new Runnable() {
        @Override
        public void run() {
            if (listener != null && panorama != null) {
                listener.onReady(JGARView.this);
            }
        }
    };

    public JGARView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageListGL(MapFile imageList) {
        this.imageList = imageList;
    }

    /**
     * Each panorama set is reported ready once, when the view is attached and has a listener.
     */
    public void setPanorama(Object panorama) {
        this.panorama = panorama;
        readyPending = panorama != null;
        postReady();
    }

    public Object getPanorama() {
        return panorama;
    }

    public void setOffsetNorth(float offsetNorth) {
        this.offsetNorth = offsetNorth;
    }

    public void setFOV(float fov) {
        this.fov = fov;
    }

    public void setHorizontalLimits(float start, float end) {
        minHorizontal = start;
        maxHorizontal = end;
        applyOrientation(horizontal, vertical);
    }

    public void setVerticalLimits(float start, float end) {
        minVertical = start;
        maxVertical = end;
        applyOrientation(horizontal, vertical);
    }

    public void setZoomLimits(float start, float end) {
        minZoom = start;
        maxZoom = end;
        zoom = clamp(zoom, minZoom, maxZoom);
    }

    /**
     * Nothing is animated here.
     */
    public void setZoom(float zoom, boolean animate) {
        this.zoom = clamp(zoom, minZoom, maxZoom);
    }

    public float getZoom() {
        return zoom;
    }

    public void setOrientation(float horizontal, float vertical) {
        applyOrientation(horizontal, vertical);
    }

    public float getHorizontalOrientation() {
        return horizontal;
    }

    public float getVerticalOrientation() {
        return vertical;
    }

    /**
     * Only a GeoPoint places the camera; anything else leaves the items without bearing and
     * distance.
     */
    public void setCameraPoint(Object point) {
        cameraPoint = point instanceof GeoPoint ? (GeoPoint) point : null;
        updateDistances();
    }

    public void setRangeVision(float rangeVision) {
        this.rangeVision = rangeVision;
    }

    public void setBitmapLoader(ImageLoader bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
    }

    public void setListener(ArViewListener listener) {
        this.listener = listener;
        postReady();
    }

    public void setHeightNearARItem(float height) {
        heightNear = height;
    }

    public void setHeightFarARItem(float height) {
        heightFar = height;
    }

    public void setWidthNearARItem(float width) {
        widthNear = width;
    }

    public void setWidthFarARItem(float width) {
        widthFar = width;
    }

    public void setItems(List items) {
        this.items.clear();
        if (items != null) {
            for (Object item : items) {
                this.items.add((ARItem) item);
            }
        }
        updateDistances();
        reportVisibleItems();
    }

    public List getItems() {
        return items;
    }

    /**
     * Reports the item as the active one, or no active item for null.
     */
    public void selectItem(ARItem item) {
        selectedItem = item;
        if (listener != null) {
            ArrayList<ARItem> active = new ArrayList<>(1);
            if (item != null) {
                active.add(item);
            }
            listener.onActiveItemsChanged(this, active);
        }
    }

    public ARItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Turns towards the item's bearing when both the camera and the item have a location. Nothing
     * is animated here.
     */
    public void focusItem(ARItem item, boolean animate) {
        if (item != null && cameraPoint != null && item.hasLocation()) {
            applyOrientation(bearingTo(item) - offsetNorth, vertical);
        }
    }

    public void release() {
        removeCallbacks(reportReady);
        readyPending = false;
        listener = null;
        items.clear();
        selectedItem = null;
        panorama = null;
        imageList = null;
        bitmapLoader = null;
    }

    // GLSurfaceView hands these to its GL thread, which the stand-in never starts.

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        // The surface waits for this before it is shown.
        finishDrawing.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postReady();
    }

    private void postReady() {
        if (readyPending && listener != null && isAttachedToWindow()) {
            readyPending = false;
            post(reportReady);
        }
    }

    private void applyOrientation(float h, float v) {
        if (minHorizontal < maxHorizontal && maxHorizontal - minHorizontal < 360) {
            horizontal = clamp(h, minHorizontal, maxHorizontal);
        } else {
            horizontal = normalize(h);
        }
        vertical = clamp(v, minVertical, maxVertical);
        reportVisibleItems();
    }

    private void updateDistances() {
        if (cameraPoint != null) {
            for (ARItem item : items) {
                if (item.hasLocation()) {
                    item.setDistance((float) cameraPoint.distanceTo(
                            new GeoPoint(item.getLatitude(), item.getLongitude())));
                }
            }
        }
    }

    /**
     * Items without a location have no bearing, so with a camera point they are never in view.
     */
    private void reportVisibleItems() {
        if (listener == null) {
            return;
        }
        float facing = normalize(horizontal + offsetNorth);
        ArrayList<ARItem> visible = new ArrayList<>();
        for (ARItem item : items) {
            boolean inView;
            if (cameraPoint == null) {
                inView = true;
            } else if (item.hasLocation()) {
                // Signed angle from the facing bearing, in [-180, 180).
                float off = normalize(bearingTo(item) - facing + 180) - 180;
                inView = Math.abs(off) <= fov / 2;
            } else {
                inView = false;
            }
            if (inView && listener.isSelectable(this, item)) {
                visible.add(item);
            }
        }
        listener.onVisibleItemsChanged(this, visible);
    }

    /**
     * Initial great-circle bearing from the camera point to the item, in [0, 360).
     */
    private float bearingTo(ARItem item) {
        double lat1 = Math.toRadians(cameraPoint.latitude);
        double lat2 = Math.toRadians(item.getLatitude());
        double dLon = Math.toRadians(item.getLongitude() - cameraPoint.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return normalize((float) Math.toDegrees(Math.atan2(y, x)));
    }

    private static float normalize(float angle) {
        float a = angle % 360;
        return a < 0 ? a + 360 : a;
    }

    private static float clamp(float value, float min, float max) {
        return min <= max ? Math.max(min, Math.min(max, value)) : value;
    }
}
