/*
 * Seven no-op callbacks, each given the Guide that raised it and, for the layer and map stages,
 * the object that stage produced; nothing here keeps state, so overrides need not call super.
 */
package app.guide2;

import layers.MarkerLayer;
import layers.RouteLayer;
import mapfile.MapFile;

/**
 * A GuideListener that ignores every stage; subclasses override the ones they need.
 */
public abstract class SceneListenerAdapter implements GuideListener {

    @Override
    public void onRouteLayer(Guide guide, RouteLayer routeLayer) {
    }

    @Override
    public void onMapRef(Guide guide, MapRef mapRef) {
    }

    @Override
    public void onPanoMap(Guide guide, MapFile panoMap) {
    }

    /**
     * Unlike the stages around it, this one passes only the guide.
     */
    @Override
    public void onRoutesLoaded(Guide guide) {
    }

    @Override
    public void onGuideLoaded(Guide guide) {
    }

    @Override
    public void onIconLayer(Guide guide, MarkerLayer iconLayer) {
    }

    @Override
    public void onPoiLayer(Guide guide, MarkerLayer poiLayer) {
    }
}
