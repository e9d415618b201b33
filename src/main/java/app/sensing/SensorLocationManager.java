/*
 * Shares one location source and one orientation sensor among many listeners, running each only
 * while it has listeners. addSensorListener starts capture for a mode's first listener, reports
 * the current state and last reading to the newcomer, then registers it. removeSensorListener
 * stops capture once a mode's list empties. Location comes from the Google Play services fused
 * provider after the API client connects, or from simulateLocation, which overrides real fixes
 * until endSimulation. Orientation comes from the rotation-vector sensor, remapped to the camera's
 * view and marked valid once readings settle. initialize must run before getInstance returns an
 * instance.
 */
package app.sensing;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.common.api.GoogleApiClient;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnSuccessListener;

public class  SensorLocationManager implements
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Single shared instance created by initialize. getInstance returns null before that.
     */
    private static SensorLocationManager instance = null;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    // indexed by capture mode: 0 and 1 = orientation, 2 = location
    private ArrayList<SensorCaptureListener>[] listeners;
    /**
     * Kept in step with the sizes of the listener lists by the add and remove methods.
     */
    private int[] listenerCounts;
    /**
     * While true, fixes from the fused provider are ignored and lastLocation changes only through
     * simulateLocation.
     */
    private boolean simulated;
    private Location lastLocation;
    // location and orientation states: 0 = none, 1 = searching, 2 = valid
    private int locationMode;
    private int orientationMode;
    private boolean sensorActive;
    /**
     * True between startLocation and stopLocation, whether or not the client is connected or
     * simulation is active.
     */
    private boolean locationRequested;
    /**
     * Mirrors whether fused updates are registered, so setLocationListening requests or removes
     * them only once per change.
     */
    private boolean locationUpdating;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private Sensor rotationSensor;
    /**
     * 4x4 matrices reused across sensor events.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] lastOrientation = new float[3];
    private float[] orientation = new float[3];
    /**
     * Set when the sensor starts, so the first reading after start is discarded.
     */
    private boolean ignoreNextReading;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationReceived(locationResult.getLastLocation());
        }
    };


    /**
     * Throws when ctx is null. All three listener lists start empty and both states start at 0.
     */
    private SensorLocationManager(Context ctx) {
        super();

        if(ctx == null)
            throw new NullPointerException("Sensor Manager - Context is null");

        simulated = false;
        lastLocation = null;
        locationMode = 0;
        orientationMode = 0;
        sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        sensorActive = false;
        locationRequested = false;
        listeners = new ArrayList[3];
        listenerCounts = new int[3];
        for(int i = 0; i < 3; ++i) {
            listenerCounts[i] = 0;
            listeners[i] = new ArrayList();
        }
        googleApiClient = null;
        locationUpdating = false;
    }

    /**
     * Brings a new listener up to date: it always gets the current state code, plus the last
     * reading only when that state is 2.
     */
    private void notifyCurrentState(SensorCaptureListener l, int captureMode) {

        if(captureMode == 2) {

            l.onLocationStateChanged(this, locationMode);
            if( (locationMode == 2) && (lastLocation != null) )
                l.onLocationChanged(this, lastLocation.getLongitude(), lastLocation.getLatitude(),
                        lastLocation.getAltitude());
        } else {

            l.onOrientationStateChanged(this, orientationMode);
            if( orientationMode == 2 )
                l.onOrientationChanged(this, lastOrientation[0], lastOrientation[1],
                        lastOrientation[2]);
        }
    }

    private void resumeOrientation() {}
    private void pauseOrientation() {}

    public static SensorLocationManager getInstance() {
        return instance;
    }

    public static void initialize(Context ctx) {
        if( instance == null )
            instance = new SensorLocationManager(ctx);
    }

    /**
     * Registers or removes the fused location callback only when the requested state differs from
     * locationUpdating. Updates are delivered on the main looper.
     */
    private synchronized void setLocationListening(boolean requested) {

        if (requested != locationUpdating) {
            locationUpdating = requested;
            if (requested)
                locationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper());
            else
                locationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void notifyLocationListeners() {

        if( (lastLocation != null) && (locationMode == 2)) {

            if(listenerCounts[2] > 0) {

                for( SensorCaptureListener l : listeners[2])
                    l.onLocationChanged(this, lastLocation.getLongitude(), lastLocation.getLatitude(),
                            lastLocation.getAltitude());
            }
        }
    }
    private void notifyOrientationListeners() {

        for(int i = 0; i < 2; ++i) {
            if( listenerCounts[i] > 0 ) {
                for (SensorCaptureListener l : listeners[i])
                    l.onOrientationChanged(this, lastOrientation[0], lastOrientation[1], lastOrientation[2]);
            }
        }
    }

    private void setLocationMode(int mode) {
        if( locationMode != mode ) {

            locationMode = mode;
            if( listenerCounts[2] > 0 )
                for( SensorCaptureListener l : listeners[2])
                    l.onLocationStateChanged(this, mode);
        }
    }
    private void setOrientationMode(int mode) {
        if( orientationMode != mode ) {

            orientationMode = mode;
            for(int i = 0; i < 2; ++i) {
                if (listenerCounts[i] > 0)
                    for (SensorCaptureListener l : listeners[i])
                        l.onOrientationStateChanged(this, mode);
            }
        }
    }
    /**
     * A first fix moves the state from searching (1) to valid (2). In state 0 fixes are dropped
     * because location has been stopped.
     */
    private void onLocationReceived(Location location) {

        if(simulated) return;

        if(locationMode == 1)
            setLocationMode(2);

        if(locationMode == 2) {
            lastLocation = location;
            notifyLocationListeners();
        }
    }

    /**
     * Builds the API client, the location request and the fused provider once. The request asks
     * for high accuracy every 2000 ms, no faster than every 1000 ms. Any exception leaves
     * googleApiClient null, so the caller skips connecting.
     */
    private boolean buildLocationClient(Context ctx) {

        if( googleApiClient == null) {

            try {
                googleApiClient = new GoogleApiClient.Builder(ctx)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(2000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                locationClient = LocationServices.getFusedLocationProviderClient(ctx);

            } catch(Exception e) {

                // Location Services is not available
                googleApiClient = null;
            }
        }
        return googleApiClient != null;
    }

    private void disconnectLocationClient() {

        if(googleApiClient != null) {

            setLocationListening(false);
            googleApiClient.disconnect();
        }
    }

    /**
     * Acts only if location was requested. While simulating, the real client was already
     * disconnected, so it is left alone.
     */
    private void stopLocation() {

        if(locationRequested) {

            setLocationMode(0);
            if(!simulated)
                disconnectLocationClient();
            locationRequested = false;
        }
    }

    private void stopOrientationSensor() {

        if( sensorActive ) {

            if (sensorManager != null) {
                if (rotationSensor != null) {
                    sensorManager.unregisterListener(this);
                    rotationSensor = null;
                }
            }
            setOrientationMode(0);
            sensorActive = false;
        }
    }

    private void stopCapture(int mode) {
        if( listeners[mode].size() == 0 ) {

            // Mode 1 with mode-0 listeners still present only pauses. Otherwise it falls through
            // to case 0, which stops the sensor only when mode 1 also has no listeners. Example:
            // removing the last mode-1 listener while mode 0 is empty reaches
            // stopOrientationSensor.
            switch( mode ) {

                case 1:
                    if(hasListeners(0)) {
                        pauseOrientation();
                        return;
                    }
                case 0:
                    if(hasListeners(1))
                        return;
                   stopOrientationSensor();
                   break;
                case 2:
                    stopLocation();
            }
        }
    }

    /**
     * Sets state 1 before registering, so listeners see searching until readings settle. On a
     * device without a rotation-vector sensor the state stays 1 and sensorActive is still set.
     */
    private void startOrientationSensor() {
        if( !sensorActive ) {

            setOrientationMode(1);
            ignoreNextReading = true;
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if(rotationSensor != null)
                sensorManager.registerListener(this,rotationSensor,SensorManager.SENSOR_DELAY_FASTEST);
            sensorActive = true;
        }
    }

    private boolean hasListeners(int captureMode) {
        return listeners[captureMode].size() > 0;
    }

    private void startLocationClient(Context ctx) {

        setLocationMode(1);
        if( buildLocationClient(ctx) )
            googleApiClient.connect();
    }

    /**
     * While simulating, the state goes straight to valid because lastLocation already holds the
     * simulated fix.
     */
    private void startLocation(Context ctx) {

        if (!locationRequested) {
            if (simulated) {
                setLocationMode(2);
            } else {
                startLocationClient(ctx);
            }
            locationRequested = true;
        }
    }

    /**
     * Runs before the listener is added, so an empty list means this is the mode's first listener.
     * Orientation modes 0 and 1 share one sensor: mode 1 falls through to start it unless mode 0
     * already has it running.
     */
    private void startCapture(int mode, Context ctx) {

        if( listeners[mode].size() == 0 ) {

            switch( mode ) {

                case 2:
                    startLocation(ctx);
                    locationRequested = true;
                return;
                case 1:
                    if(hasListeners(0)) {
                        resumeOrientation();
                        return;
                    }
                case 0:
                   startOrientationSensor();
               }
        }
    }

    public void addSensorListener(SensorCaptureListener l,int captureMode,Context ctx) {

        if(captureMode < 0 || captureMode > 2) {
            throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:"+captureMode);
        }
        // Capture starts while the list is still empty, and the newcomer is told the state before
        // joining, so it does not receive the same state change twice.
        startCapture(captureMode,ctx);
        notifyCurrentState(l,captureMode);
        listenerCounts[captureMode]++;
        listeners[captureMode].add(l);

    }

    public void removeSensorListener(SensorCaptureListener l,int captureMode) {

        if(captureMode < 0 || captureMode > 2) {
            throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:"+captureMode);
        }

        // Unknown listeners are ignored, so removing one twice neither unbalances the count nor
        // stops capture.
        if(listeners[captureMode].remove(l)) {
            listenerCounts[captureMode]--;
            stopCapture(captureMode);
        }
    }

    /**
     * The first call switches to simulation, disconnects the real client if location was
     * requested, and sets the state to valid. Every call then updates the one simulated Location
     * in place and notifies location listeners.
     */
    public void simulateLocation(double longitude,double latitude,double altitude) {

        if(!simulated) {
            simulated = true;
            if( locationRequested )
                disconnectLocationClient();
            setLocationMode(2);
            lastLocation = new Location("Simulated");
        }
        lastLocation.setLongitude(longitude);
        lastLocation.setLatitude(latitude);
        lastLocation.setAltitude(altitude);
        lastLocation.setTime((new Date()).getTime());
        notifyLocationListeners();
    }
    /**
     * Returns to the real client only if location is still requested, going back to searching
     * until a new fix arrives. lastLocation keeps the simulated fix until then.
     */
    public void endSimulation(Context ctx) {

        if( simulated) {
            simulated = false;
            if( locationRequested ) {
                setLocationMode(1);
                startLocationClient(ctx);
            }
        }
    }

    /**
     * Reports true if either the GPS or the network provider is enabled. An exception from either
     * check is logged and counted as disabled.
     */
    public boolean isLocationProviderEnabled(Context ctx) {

        if( locationManager == null)
            locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

        try {
            if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
                return true;
        } catch (Exception ex) {

            Log.e("SensorManager","Location Manager for GPS unavailable");
        }

        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

            Log.e("SensorManager","Location Manager for Network unavailable");
        }

        return false;
    }

    public boolean isPlayServicesAvailable(Context ctx) {

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);

        // Also counts a user-resolvable error as available, unlike checkPlayServices.
        return (resultCode == ConnectionResult.SUCCESS) ||
                GoogleApiAvailability.getInstance().isUserResolvableError(resultCode);
    }

    // ---- //
    // GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener

    @Override
    public void onConnected(Bundle bundle) {

        // Get last known recent location.
        if( locationMode != 0) {

            // Once connected, fetches the cached fix and passes it on only if it is less than
            // 300000 ms (five minutes) old, before continuous updates begin.
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    onLastLocation((Location) result);
                }

                public void onLastLocation(Location location) {
                    // Note that location can be null.
                    if (location != null) {
                        Date now = new Date();
                        if (now.getTime() - location.getTime() < 300000L)
                            onLocationReceived(location);
                    }
                    // Location may have been stopped or simulated while the request was pending.
                    if (locationMode != 0 && !simulated)
                        setLocationListening(true);
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // Losing the connection drops a valid state back to searching and unregisters updates. A
        // later onConnected registers them again.
        if( locationMode != 0)
            setLocationMode(1);
        setLocationListening(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    // ---- //
    // SensorEventListener

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Only rotation-vector events are handled. Events arriving after orientation stopped are
        // dropped.
        if( sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ) {

            if(orientationMode == 0)
                return;

            // Convert the rotation-vector to a 4x4 matrix.
            SensorManager.getRotationMatrixFromVector(rotationMatrix , sensorEvent.values);

            // Remap to camera's point-of-view
            SensorManager.remapCoordinateSystem(rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_Z,
                    remappedMatrix);

            // In state 1, each reading is compared with the previous one, and the state becomes
            // valid only once the summed change is at most 0.2617994 rad.
            if (orientationMode == 1){

                SensorManager.getOrientation(remappedMatrix, orientation); // convert to Euler angles
                if(ignoreNextReading) {
                    ignoreNextReading = false;
                    return;
                }

                // Sum of absolute changes in heading, pitch and roll, in radians; the heading
                // change is taken the short way round the +/- pi seam.
                float heading = Math.abs(orientation[0] - lastOrientation[0]);
                // Example: a heading going from 3.1 to -3.1 rad has a raw difference of 6.2,
                // counted as about 0.083 rad the short way.
                float delta = Math.min(heading, (float) (2 * Math.PI) - heading) +
                        Math.abs(orientation[1] - lastOrientation[1]) +
                        Math.abs(orientation[2] - lastOrientation[2]);

                System.arraycopy(orientation, 0, lastOrientation, 0, 3);

                // readings are considered stable below 15 degrees of total change
                if(delta > 0.2617994F)
                    return;
                setOrientationMode(2);
            } else {

                // Once valid, each reading is written straight into lastOrientation with no
                // stability check.
                SensorManager.getOrientation(remappedMatrix, lastOrientation); // convert to Euler angles
            }
            notifyOrientationListeners();
        }
    }

    /**
     * Returns false on any non-success code and shows the platform's resolution dialog when the
     * error is user-resolvable.
     */
    public boolean checkPlayServices(Activity activity) {
        if (activity == null)
          return false;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode,0).show();
            }
            return false;
        }
        return true;
    }
}
