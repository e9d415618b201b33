package images;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import database.DbHelper;
import loader.LoadCallback;

/**
 * A reference-counted handle on one resources_ext row. Mask 1 is the handle itself, taken by
 * obtain; mask 2 holds the decoded data in memory. Shared handles are cached by id, owner and kind,
 * so every caller of obtain with the same key gets the same object.
 */
public abstract class ImageResource {

    /**
     * Read and changed only inside synchronized (cache).
     */
    private static final HashMap<SizedEntry, ImageResource> cache = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SizedEntry entry;
    private final boolean shared;
    private int handles;
    private int holds;

    protected ImageResource(SizedEntry entry, boolean shared) {
        this.entry = entry;
        this.shared = shared;
        // Starts at 1: that handle belongs to the caller of obtain, who gives it back with
        // release(1).
        this.handles = 1;
    }

    /**
     * The handle of a resource of the given kind (0 bitmap, 1 audio, 2 description text, 7
     * profile picture), or null for id 0.
     */
    public static ImageResource obtain(long resourceId, int ownerId, int kind, boolean shared) {
        // Id 0 means no resource.
        if (resourceId == 0) {
            return null;
        }
        SizedEntry key = new SizedEntry(resourceId, ownerId, kind);
        synchronized (cache) {
            // Unshared handles are never looked up or cached, so each obtain makes a new one.
            ImageResource resource = shared ? cache.get(key) : null;
            if (resource != null) {
                resource.acquire(1);
                return resource;
            }
            switch (kind) {
                case 1:
                    resource = new AudioResource(key, shared);
                    break;
                case 2:
                    resource = new DescripResource(key, shared);
                    break;
                case 7:
                    resource = new ProfileResource(key, shared);
                    break;
                // Any unknown kind, 0 included, is read as a bitmap.
                default:
                    resource = new BitmapResource(key, shared);
                    break;
            }
            if (shared) {
                cache.put(key, resource);
            }
            return resource;
        }
    }

    /**
     * Forgets the shared handles of one owner's database.
     */
    public static void clearCache(int ownerId) {
        synchronized (cache) {
            // Only the cache entries go. Handles already given out stay usable, and their release
            // leaves any newer entry alone.
            for (Iterator<SizedEntry> i = cache.keySet().iterator(); i.hasNext(); ) {
                if (i.next().getOwnerId() == ownerId) {
                    i.remove();
                }
            }
        }
    }

    public SizedEntry getEntry() {
        return entry;
    }

    public synchronized boolean isLoaded() {
        return holds > 0;
    }

    /**
     * Mask 2 reads the data from the owner's database when nothing holds it yet.
     */
    public synchronized void acquire(int mask) {
        if ((mask & 1) != 0) {
            handles++;
        }
        if ((mask & 2) != 0) {
            // Only the first hold reads the row; later ones just count.
            if (holds == 0) {
                JGDatabase db = ownerDatabase();
                if (db == null || !db.openWritable()) {
                    // On any failure (no database, not opened, no row, undecodable data) holds is
                    // not counted, so isLoaded stays false and a later release(2) does nothing.
                    return;
                }
                boolean read = readFrom(db);
                db.close();
                if (!read) {
                    return;
                }
            }
            holds++;
        }
    }

    /**
     * Like acquire(2) through a database the caller has already opened; true if the data is held.
     */
    public synchronized boolean loadFrom(JGDatabase db, int mask) {
        if ((mask & 2) != 0) {
            // The caller's database is never closed here.
            if (holds == 0 && (db == null || !readFrom(db))) {
                return false;
            }
            holds++;
        }
        return true;
    }

    /**
     * acquire(2) off the UI thread; the callback then runs on the UI thread with the given source
     * and level, whether the data could be read or not.
     */
    public void acquireAsync(final LoadCallback callback, final Object source, final int level) {
        // The callback is posted even when the read failed, so callers check the data (isLoaded, a
        // null drawable) rather than assume it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                acquire(2);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(source, level);
                    }
                });
            }
        });
    }

    public synchronized void release(int mask) {
        // A release(2) with no hold does nothing, so the counts never go below 0.
        if ((mask & 2) != 0 && holds > 0 && --holds == 0) {
            unloadData();
        }
        if ((mask & 1) != 0 && handles > 0 && --handles == 0) {
            // Dropping the last handle also frees data still held.
            if (holds > 0) {
                holds = 0;
                unloadData();
            }
            if (shared) {
                synchronized (cache) {
                    // After clearCache another object may sit under the same key; only this
                    // object's own entry is removed.
                    if (cache.get(entry) == this) {
                        cache.remove(entry);
                    }
                }
            }
        }
    }

    public void release() {
        release(1);
    }

    private JGDatabase ownerDatabase() {
        DbHelper helper = DbHelper.getInstance();
        // Owner 0 is the catalogue (slot 1). Any other owner needs a guide handle opened
        // beforehand, because findDatabase makes none; without one the load fails.
        return entry.getOwnerId() == 0 ? helper.open(1) : helper.findDatabase(7, entry.getOwnerId());
    }

    private boolean readFrom(JGDatabase db) {
        // Column order matters: dataSize, external and data are read by index 0, 1 and 2; scale is
        // read by name.
        Rows row = db.rawSelect("SELECT dataSize, external, data, scale FROM resources_ext WHERE id_resource = ?",
                new String[]{String.valueOf(entry.getResourceId())});
        boolean read = row.next();
        if (read) {
            entry.setSize(row.getLong(0));
            read = decode(db, row);
        }
        row.close();
        return read;
    }

    /**
     * Keeps the data of the row (dataSize, external, data, scale); false if it can't be used.
     */
    protected abstract boolean decode(JGDatabase db, Rows row);

    protected abstract void unloadData();

    /**
     * The row's bytes: its data column, or the file that holds them when the row is external.
     */
    byte[] dataOf(JGDatabase db, Rows row) {
        return row.getInt(1) != 0 ? readFile(db.resourceFile(entry.getResourceId())) : row.getBlob(2);
    }

    long getResourceId() {
        return entry.getResourceId();
    }

    static byte[] readFile(File file) {
        try (InputStream input = new FileInputStream(file)) {
            // read may return fewer bytes than asked, so the loop goes on until the array is full
            // or the stream ends.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = input.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            // A missing or unreadable file gives null, which decode takes as failure.
            return null;
        }
    }
}
