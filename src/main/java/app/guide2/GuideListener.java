/*
 * Callbacks a Guide invokes for each load stage once it is reached, and at once on registration
 * for stages already reached. The map reference and layers passed may be null.
 */
package app.guide2;

import layers.MarkerLayer;
import layers.RouteLayer;
import mapfile.MapFile;

public interface GuideListener {

    void onRouteLayer(Guide guide, RouteLayer routeLayer);

    void onMapRef(Guide guide, MapRef mapRef);

    void onPanoMap(Guide guide, MapFile panoMap);

    void onRoutesLoaded(Guide guide);

    void onGuideLoaded(Guide guide);

    void onIconLayer(Guide guide, MarkerLayer iconLayer);

    void onPoiLayer(Guide guide, MarkerLayer poiLayer);
}
