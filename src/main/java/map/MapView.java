package map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.sensing.SensorCaptureListener;
import app.sensing.SensorLocationManager;
import area.DrawableArea;
import geo.GeoPoint;
import geo.MapPoint;

/**
 * The guide map: the user's location (from SensorLocationManager) for its listeners, and the
 * camera (centre on the map plane and zoom; the map is drawn north up), whose visible rectangle it gives as a
 * DrawableArea (getVisibleArea). Overlays such as the POI bubble are added to it as children.
 * Drawing the map itself (tiles, routes and markers) is the renderer's part, which is not rebuilt
 * here: this view only fills its background as a plain stand-in for it.
 */
public class MapView extends FrameLayout implements SensorCaptureListener {

    /**
     * Listener mode 2 asks for the user's location; other modes only hear about the camera.
     */
    private static final int LOCATION_MODE = 2;

    /**
     * Insertion ordered, so listeners hear events in the order they were added; each listener has
     * one mode.
     */
    private final LinkedHashMap<MapListener, Integer> listeners = new LinkedHashMap<>();
    private MapPoint center = new MapPoint(0, 0);
    private GeoPoint target;
    private float zoom;
    private float markerScale = 1;
    private boolean resumed;
    private boolean locating;
    private int locationState;
    private GeoPoint location;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sensor manager is given the application context rather than the view's own context.
        SensorLocationManager.initialize(context.getApplicationContext());
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public void setMarkerScale(float scale) {
        markerScale = scale;
    }

    public void setOpacity(float opacity) {
        setAlpha(opacity);
    }

    public void addListener(MapListener listener, int mode) {
        // Adding a listener again replaces its mode. Locating may start before the status call
        // below.
        listeners.put(listener, mode);
        updateLocating();
        if (mode == LOCATION_MODE) {
            // A new location listener gets the current status and last fix at once instead of
            // waiting for the next change.
            listener.onStatusChanged(this, locationState != 0, locationState == 2);
            if (location != null) {
                listener.onLocationChanged(this, location, 0);
            }
        }
    }

    public void removeListener(MapListener listener) {
        listeners.remove(listener);
        updateLocating();
    }

    public void setListenerMode(MapListener listener, int mode) {
        if (listeners.containsKey(listener)) {
            // Removing first moves the listener to the end of the order and makes addListener send
            // the immediate status again for mode 2.
            listeners.remove(listener);
            addListener(listener, mode);
        }
    }

    /**
     * Tells the camera listeners where the camera is again.
     */
    public void refresh() {
        notifyMoved();
    }

    public void onResume() {
        resumed = true;
        updateLocating();
    }

    public void onPause() {
        resumed = false;
        updateLocating();
    }

    public void onDestroy() {
        // With no listeners and resumed false, updateLocating stops location if it was running.
        listeners.clear();
        onPause();
    }

    /**
     * Moves the camera; target is the geographic position of the new centre, null when unknown.
     */
    public void moveTo(MapPoint center, GeoPoint target, float zoom) {
        this.center = center;
        this.target = target;
        this.zoom = zoom;
        notifyMoved();
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Map units per pixel at the current zoom: 1 at zoom 10, halved at every zoom step in.
     */
    private double unitsPerPixel() {
        // e.g. zoom 12 at scale 1 gives 2^-2 = 0.25 units per pixel; markerScale 2 halves that to
        // 0.125.
        return Math.pow(2, 10 - zoom) / markerScale;
    }

    /**
     * The rectangle of the map plane the view shows now.
     */
    public DrawableArea getVisibleArea() {
        // The area reads centre, zoom and size each time it is asked, so it follows later moves
        // and layouts instead of being a snapshot.
        return new DrawableArea() {
            @Override
            public MapPoint getCenter() {
                return center;
            }

            @Override
            public double getWidth() {
                // The measured size is 0 before the first layout, which gives an empty area.
                return getMeasuredWidth() * unitsPerPixel();
            }

            @Override
            public double getHeight() {
                return getMeasuredHeight() * unitsPerPixel();
            }

            @Override
            public double getRotation() {
                return 0;
            }
        };
    }

    private void notifyMoved() {
        // Iterates a copy so a listener may add or remove listeners during the call.
        for (MapListener listener : new ArrayList<>(listeners.keySet())) {
            listener.onMapMoved(this, target, zoom);
        }
    }

    /**
     * Location runs while the view is resumed and a listener wants it.
     */
    private void updateLocating() {
        // LOCATION_MODE is boxed to an Integer, which containsValue compares by value.
        boolean wanted = resumed && listeners.containsValue(LOCATION_MODE);
        // Acting only on a change keeps the sensor add and remove calls paired.
        if (wanted != locating) {
            locating = wanted;
            SensorLocationManager sensor = SensorLocationManager.getInstance();
            if (wanted) {
                sensor.addSensorListener(this, LOCATION_MODE, getContext());
            } else {
                sensor.removeSensorListener(this, LOCATION_MODE);
                // Stopped location reads as state 0 (off), which addListener reports to listeners
                // added later.
                locationState = 0;
            }
        }
    }

    private ArrayList<MapListener> locationListeners() {
        ArrayList<MapListener> located = new ArrayList<>();
        for (Map.Entry<MapListener, Integer> entry : listeners.entrySet()) {
            // The Integer is unboxed for the comparison with an int constant, so it compares by
            // value, not identity.
            if (entry.getValue() == LOCATION_MODE) {
                located.add(entry.getKey());
            }
        }
        return located;
    }

    @Override
    public void onLocationStateChanged(SensorLocationManager sensor, int state) {
        // Kept so a location listener added later is told the current state.
        locationState = state;
        for (MapListener listener : locationListeners()) {
            listener.onStatusChanged(this, state != 0, state == 2);
        }
    }

    @Override
    public void onLocationChanged(SensorLocationManager sensor, double longitude, double latitude, double altitude) {
        // GeoPoint takes latitude first while the sensor gives longitude first; altitude is
        // dropped.
        location = new GeoPoint(latitude, longitude);
        for (MapListener listener : locationListeners()) {
            listener.onLocationChanged(this, location, 0);
        }
    }

    @Override
    public void onOrientationStateChanged(SensorLocationManager sensor, int state) {
    }

    @Override
    public void onOrientationChanged(SensorLocationManager sensor, float heading, float tilt, float roll) {
    }
}
