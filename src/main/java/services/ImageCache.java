package services;

import java.util.ArrayList;

/**
 * The process-wide memory budget for decoded images. Holders of image caches register as
 * listeners; a trim asks them to free space and a release tells them everything was flushed.
 */
public class ImageCache {

    public interface Listener {
        /**
         * Frees what can be freed; returns the bytes released.
         */
        long freeSpace(long base);

        void cacheFlushed();
    }

    private static ImageCache instance;

    private final ArrayList<Listener> listeners = new ArrayList<>();

    public static void init() {
        instance = new ImageCache();
    }

    public static ImageCache getInstance() {
        return instance;
    }

    public long getMemoryLimit() {
        // The heap ceiling of the VM, not the memory currently free.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The byte budget of one memory cache: the fraction of the memory limit, at most maxBytes.
     */
    public long memoryCacheSize(float fraction, int maxBytes) {
        // Example: fraction 0.25 of a 256 MB limit gives 64 MB, then capped at maxBytes.
        return Math.min((long) (fraction * getMemoryLimit()), maxBytes);
    }

    public synchronized void addListener(Listener listener) {
        // Duplicates are ignored, so a trim or flush calls each listener once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void releaseAll() {
        // Iterates over a copy, so a listener may remove itself during the callback.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.cacheFlushed();
        }
    }

    /**
     * Asks every listener to free space; returns the bytes released.
     */
    public synchronized long trim() {
        long released = 0;
        for (Listener listener : new ArrayList<>(listeners)) {
            // base is what earlier listeners already freed in this trim, in registration order.
            released += listener.freeSpace(released);
        }
        return released;
    }
}
