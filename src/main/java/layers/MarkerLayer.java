package layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import carto.ZoneInfo;
import mapfile.MapFile;

/**
 * Point sprites taken from one icon atlas, shown within a zoom range at the given icon scale; a
 * clustered layer merges nearby markers at low zoom.
 */
public class MarkerLayer {
    private final MapFile atlas;
    private final float minZoom;
    private final float maxZoom;
    private final float iconScale;
    private final List<ZoneInfo> entries;
    private boolean clustered;

    public MarkerLayer(MapFile atlas, float minZoom, float maxZoom, int capacity, float iconScale) {
        this.atlas = atlas;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.iconScale = iconScale;
        // A negative capacity is taken as 0, because ArrayList rejects a negative initial
        // capacity.
        entries = new ArrayList<>(Math.max(0, capacity));
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public void addEntry(ZoneInfo entry) {
        // Null entries are dropped, so the list never holds null.
        if (entry != null) entries.add(entry);
    }

    public List<ZoneInfo> getEntries() {
        // A read-only view over the live list: entries added later show through it.
        return Collections.unmodifiableList(entries);
    }
}
