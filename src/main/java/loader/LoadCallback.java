package loader;

/**
 * Told when a level of a loader (or an image of an item) has been loaded.
 */
public interface LoadCallback {
    /**
     * source is the loader (or item) whose level finished.
     */
    void onLoaded(Object source, int level);
}
