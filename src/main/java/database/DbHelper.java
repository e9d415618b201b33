package database;

import android.content.Context;
import android.util.SparseArray;

import com.meldetec.library.extensions.database.JGDatabase;

/**
 * The app's databases by slot: 0 the local registry of downloaded guides (data/datosAplicacion.db),
 * 1 the project catalogue (data/datosProyectos.db), 7 one database per downloaded guide and 8 one
 * map database per map. Handles are returned closed; callers open and close them around each use.
 * A database missing on disk is copied from the assets when they hold one at the same path.
 */
public class DbHelper {

    private static final String[] FIXED_FILES = {"data/datosAplicacion.db", "data/datosProyectos.db"};
    private static final String GUIDES_DIR = "data/guides/";
    private static final String MAPS_DIR = "data/maps/";

    /**
     * Set only by init; until init runs, getInstance returns null.
     */
    private static DbHelper instance;

    private final Context context;
    private final JGDatabase[] fixedSlots = new JGDatabase[FIXED_FILES.length];
    private final SparseArray<JGDatabase> guideSlots = new SparseArray<>();
    private final SparseArray<JGDatabase> mapSlots = new SparseArray<>();

    private DbHelper(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // The application context, so the singleton holds no activity.
        instance = new DbHelper(context.getApplicationContext());
    }

    public static DbHelper getInstance() {
        return instance;
    }

    public synchronized JGDatabase getDatabase(int slot) {
        // Only slots 0 and 1 are fixed files. Every other slot, 7 and 8 included, gets null here;
        // those go through open(slot, id, path).
        if (slot < 0 || slot >= FIXED_FILES.length) {
            return null;
        }
        if (fixedSlots[slot] == null) {
            fixedSlots[slot] = new JGDatabase(context, FIXED_FILES[slot], false, FIXED_FILES[slot], false);
        }
        return fixedSlots[slot];
    }

    public JGDatabase open(int slot) {
        return getDatabase(slot);
    }

    /**
     * The handle of a guide (slot 7) or map (slot 8) database, made on first use; a null path takes
     * the default file for that id.
     */
    public synchronized JGDatabase open(int slot, int id, String path) {
        SparseArray<JGDatabase> slots = slotsOf(slot);
        if (slots == null) {
            return null;
        }
        JGDatabase db = slots.get(id);
        // A handle keeps the path it was made with. A later path for the same id is ignored until
        // forgetSlot drops the handle.
        if (db == null) {
            if (path == null) {
                // Guide 12 gives data/guides/guide_12.db, map 3 gives data/maps/map_3.db.
                path = getPath(slot, (slot == 7 ? "guide_" : "map_") + id + ".db");
            }
            db = new JGDatabase(context, path, false, path, false);
            slots.put(id, db);
        }
        return db;
    }

    /**
     * Path of a guide or map database file, relative to the app's data folder.
     */
    public String getPath(int slot, String baseName) {
        // Any slot other than 8 gets the guides folder.
        return (slot == 8 ? MAPS_DIR : GUIDES_DIR) + baseName;
    }

    /**
     * Forgets the handle of that guide or map; the next open makes a new one.
     */
    public synchronized void forgetSlot(int slot, int id) {
        SparseArray<JGDatabase> slots = slotsOf(slot);
        if (slots != null) {
            slots.remove(id);
        }
    }

    /**
     * Unlike open, this never makes a handle: it returns null until open(slot, id, path) has run
     * for that id.
     */
    public synchronized JGDatabase findDatabase(int slot, int id) {
        SparseArray<JGDatabase> slots = slotsOf(slot);
        return slots != null ? slots.get(id) : null;
    }

    private SparseArray<JGDatabase> slotsOf(int slot) {
        return slot == 7 ? guideSlots : (slot == 8 ? mapSlots : null);
    }
}
