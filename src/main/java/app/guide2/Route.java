package app.guide2;

import com.meldetec.library.extensions.database.Rows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import carto.ZoneInfo;
import geo.MapPoint;
import tiling.TileSet;

/**
 * One route of a guide (a sendas row): its track ("x,y;x,y;..." in puntos) drawn as tiles, and the
 * POIs it links ("id;id;..." in pois).
 */
public class Route {

    private final int id;
    private final TileSet tiles;
    private final String[] linkedIds;
    private final ArrayList<PoiRecord> linkedPois = new ArrayList<>();

    public Route(Rows row, int guideId) {
        id = row.getInt("id");
        List<MapPoint> track = ZoneInfo.parsePoints(row.getString("puntos"));
        // A track needs two points at least; a route without one has no tiles.
        tiles = track.size() > 1 ? new TileSet(track) : null;
        String linked = row.getString("pois");
        // "".split(";") would give one empty id, so an empty pois string is turned into no links
        // at all.
        linkedIds = linked.isEmpty() ? new String[0] : linked.split(";");
    }

    public int getId() {
        return id;
    }

    public TileSet getTiles() {
        return tiles;
    }

    public boolean isLinked() {
        return linkedIds.length > 0;
    }

    /**
     * Resolves the linked POI ids against the guide's POIs; unknown ids are skipped.
     */
    public void link(HashMap poiMap) {
        // Cleared first, so linking again replaces the previous links instead of appending.
        linkedPois.clear();
        for (String poiId : linkedIds) {
            // Trimmed, so "a; b" still finds "b".
            PoiRecord poi = (PoiRecord) poiMap.get(poiId.trim());
            if (poi != null) {
                linkedPois.add(poi);
            }
        }
    }
}
