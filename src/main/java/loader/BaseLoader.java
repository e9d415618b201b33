package loader;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.util.ArrayDeque;

import images.ImageResource;

/**
 * Data loaded in reference-counted levels (load and unload take a bit mask: 1 level 0, 2 level 1,
 * 4 level 2). A level is filled by its first load and emptied by its last unload. The object
 * itself is reference counted by retain and release.
 */
public abstract class BaseLoader {

    protected Object id;
    /**
     * One count per level, indexed by level; level i is bit 1 << i in the masks.
     */
    private final int[] levelCounts = new int[3];
    private int references;

    protected BaseLoader(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public abstract void load(int flags, LoadCallback callback);

    public abstract void unload(int flags, LoadCallback callback);

    public abstract void reloadFrom(JGDatabase db, int flags);

    public abstract void onDataChanged(Rows rows, int flags);

    public abstract int getType();

    /**
     * Mask of the levels this loader has.
     */
    public abstract int getKind();

    public void onLoadComplete(LoadTask task) {
    }

    protected long getByteSize() {
        return 0;
    }

    /**
     * Counts a load of the level; true for the first one, which must fill it.
     */
    protected synchronized boolean beginLoad(int level) {
        // The count is compared before it rises, so only the load that takes it from 0 to 1
        // returns true.
        return levelCounts[level]++ == 0;
    }

    protected void endLoad(LoadCallback callback, int level) {
        if (callback != null) {
            callback.onLoaded(this, level);
        }
    }

    /**
     * Counts an unload of the level; true for the last one, which must empty it.
     */
    protected synchronized boolean beginUnload(int level) {
        // A count already at 0 stays there and gives false, so an extra unload never goes negative
        // or empties a level twice.
        return levelCounts[level] > 0 && --levelCounts[level] == 0;
    }

    protected void endUnload(LoadCallback callback, int level) {
    }

    protected int unloadMask(int flags) {
        // Drops the bits of levels this loader does not have; e.g. flags 7 with kind 3 gives 3.
        return flags & getKind();
    }

    /**
     * Holds the data of a resource through an open database; gives bit when it is held.
     */
    protected int loadResource(ImageResource resource, JGDatabase db, int bit) {
        // Gives 0 when the resource is null or loadFrom fails, so the result can be ORed straight
        // into a loaded mask.
        return resource != null && resource.loadFrom(db, 2) ? bit : 0;
    }

    /**
     * A LoadTask job that holds a resource's data; a task canceled after running it lets it go.
     */
    static class ResourceJob implements LoadCallback {
        private final ImageResource resource;

        ResourceJob(ImageResource resource) {
            this.resource = resource;
        }

        @Override
        public void onLoaded(Object source, int level) {
            // Runs on the LoadTask's pool thread, not the UI thread.
            resource.acquire(2);
        }

        void undo() {
            resource.release(2);
        }
    }

    /**
     * Gives bit when the resource's data is already in memory (and holds it); otherwise queues a
     * job that holds it from a LoadTask.
     */
    protected int queueResource(ImageResource resource, ArrayDeque<LoadCallback> jobs, int bit) {
        if (resource == null) {
            return 0;
        }
        // Data already in memory is held at once and needs no task, so the caller counts bit as
        // loaded now.
        if (resource.isLoaded()) {
            resource.acquire(2);
            return bit;
        }
        // Gives 0 because the queued job holds the resource later; the bit is not set yet.
        jobs.add(new ResourceJob(resource));
        return 0;
    }

    protected void unloadResource(ImageResource resource, int mask, int loadedFlags, int bit) {
        // Only a resource whose bit is set in loadedFlags is released, matching the bit
        // loadResource or queueResource gave for it.
        if (resource != null && (loadedFlags & bit) != 0) {
            resource.release(mask);
        }
    }

    protected void dropResource(ImageResource resource, int mask) {
        if (resource != null) {
            resource.release(mask);
        }
    }

    public synchronized void retain(int flags) {
        references++;
        if (flags != 0) {
            // Loads those levels with no callback, counted like any other load.
            load(flags, null);
        }
    }

    public synchronized void release() {
        // Extra releases leave the count at 0 rather than going negative.
        if (references > 0) {
            references--;
        }
    }

    /**
     * Empties every level from the given one up, whatever its count.
     */
    public void reset(int level) {
        int flags = 0;
        synchronized (this) {
            for (int i = level; i < levelCounts.length; i++) {
                if (levelCounts[i] > 0) {
                    // Setting the count to 1 makes the unload below the last one for that level,
                    // so beginUnload empties it whatever its count was.
                    levelCounts[i] = 1;
                    flags |= 1 << i;
                }
            }
        }
        // Called outside the lock; flags is 0 when no level from this one up was loaded.
        unload(flags, null);
    }

    /**
     * First fill of level 0 from an open database.
     */
    public void loadFrom(JGDatabase db) {
        reloadFrom(db, 1);
    }

    public void loadFromCursor(Rows rows) {
        onDataChanged(rows, 1);
    }
}
