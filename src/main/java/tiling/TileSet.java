/*
 * Holds a route's track as its own unmodifiable copy, so later changes to the caller's list do not
 * reach it. Alongside the track it keeps a visibility flag and the cache and zoom range set by
 * configure.
 */
package tiling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geo.MapPoint;

/**
 * A route track, drawn as tiles of its TileCache within a zoom range; visible by default.
 */
public class TileSet {
    private final List<MapPoint> track;
    private boolean visible = true;
    private TileCache cache;
    private float minZoom;
    private float maxZoom;
    private float referenceScale;

    public TileSet(List<MapPoint> track) {
        this.track = Collections.unmodifiableList(
                track != null ? new ArrayList<>(track) : new ArrayList<MapPoint>());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Until this is called, cache is null and the zoom range and reference scale are zero.
     */
    public void configure(TileCache cache, float minZoom, float maxZoom, float referenceScale) {
        this.cache = cache;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.referenceScale = referenceScale;
    }

    public List<MapPoint> getTrack() {
        return track;
    }
}
