/*
 * Callbacks through which SensorLocationManager reports location and orientation state codes and
 * readings to registered listeners.
 */
package app.sensing;

public interface SensorCaptureListener {

        void onLocationStateChanged(SensorLocationManager sensor,int location_state);
        void onLocationChanged(SensorLocationManager sensor,double longitud,double latitud,double altitud);
        void onOrientationStateChanged(SensorLocationManager sensor,int compass_state);
        void onOrientationChanged(SensorLocationManager sensor,float heading,float tilt,float roll );
}
