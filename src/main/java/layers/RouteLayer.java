package layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tiling.TileCache;
import tiling.TileSet;

/**
 * The routes of a guide, each a TileSet drawn from the shared tile cache. A layer built with a
 * null cache is the empty layer of a guide without routes.
 */
public class RouteLayer {
    private final TileCache cache;
    private final List<TileSet> routes = new ArrayList<>();

    public RouteLayer(TileCache cache) {
        this.cache = cache;
    }

    public void addRoute(TileSet tiles) {
        // Routes keep the order they were added in.
        routes.add(tiles);
    }

    public List<TileSet> getRoutes() {
        // A read-only view over the live list, so routes added later appear in it.
        return Collections.unmodifiableList(routes);
    }
}
