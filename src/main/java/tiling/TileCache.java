package tiling;

/**
 * The size of the tile cache shared by the route tile sets: how many tiles it holds and their
 * side in pixels.
 */
public class TileCache {
    private final int capacity;
    private final int tileSize;

    /**
     * Both values are kept as given, with no range check.
     */
    public TileCache(int capacity, int tileSize) {
        this.capacity = capacity;
        this.tileSize = tileSize;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTileSize() {
        return tileSize;
    }
}
