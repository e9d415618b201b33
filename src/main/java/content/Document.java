/*
 * Keeps one shared instance per package id in the static openDocuments map. The map's monitor also
 * guards every instance's counts and trail list. acquire puts an instance in the map, and release
 * removes it once all three counts reach zero; the trails are then released outside the lock. find
 * loads a missing package from the catalogue, while open, used by GuideDataSource, returns a new
 * instance that joins the map only when acquired. getItems loads trail ids once and resolves them
 * through AlertManager.
 */
package content;

import android.util.SparseArray;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.util.ArrayList;

import alerts.AlertManager;
import app.guide2.Trail;
import database.DbHelper;

/**
 * A package of trails (an areas row of the catalogue). It is counted per key: find holds key 0, a
 * data source holds key 1 and the list screen key 2. Its trails are held while any key is; open
 * packages are shared, so find gives the one a screen already uses.
 */
public class Document {

    /**
     * Also the lock for every instance's counts and items.
     */
    private static final SparseArray<Document> openDocuments = new SparseArray<>();

    private final Integer id;
    private final String title;
    /**
     * Indexed by key; a key outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private final int[] counts = new int[3];
    private ArrayList<Trail> items;

    Document(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The package with that id, held under key 0, or null when the catalogue has none.
     */
    public static Document find(int id) {
        Document document;
        synchronized (openDocuments) {
            document = openDocuments.get(id);
            if (document == null) {
                JGDatabase db = DbHelper.getInstance().open(1);
                if (db == null || !db.openWritable()) {
                    return null;
                }
                Rows row = db.rawSelect("SELECT id_area, " + JGTextManager.getInstance().withSecondarySuffix("title")
                        + " FROM areas WHERE id_area = ?", new String[]{String.valueOf(id)});
                // With no row, the result is null and nothing is registered.
                document = row.next() ? new Document(row.getInt(0), row.getString(1)) : null;
                row.close();
                db.close();
            }
            if (document != null) {
                // Registers the document, so later find and open calls get this same instance; the
                // caller must pair it with release().
                document.acquire(0);
            }
        }
        return document;
    }

    /**
     * The new instance is not registered here, so two calls before any acquire can give two
     * separate instances.
     */
    static Document open(int id, String title) {
        synchronized (openDocuments) {
            Document document = openDocuments.get(id);
            return document != null ? document : new Document(id, title);
        }
    }

    public Object getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void acquire(int key) {
        synchronized (openDocuments) {
            counts[key]++;
            openDocuments.put(id, this);
        }
    }

    public void release(int key) {
        ArrayList<Trail> released = null;
        synchronized (openDocuments) {
            // Extra releases stop at zero instead of going negative.
            if (counts[key] > 0) {
                counts[key]--;
            }
            // For example, counts {0,1,0} after release(1) are all zero: the document leaves the
            // map and drops its trails.
            if (counts[0] + counts[1] + counts[2] == 0) {
                openDocuments.remove(id);
                released = items;
                items = null;
            }
        }
        // Trail.release runs outside the lock, on the list taken while locked.
        if (released != null) {
            for (Trail trail : released) {
                trail.release();
            }
        }
    }

    public void release() {
        release(0);
    }

    /**
     * The package's trails, in catalogue order; loaded on first use.
     */
    public ArrayList getItems() {
        synchronized (openDocuments) {
            // Loaded once while held; after the last release items is null again, so the next call
            // reloads.
            if (items == null) {
                items = new ArrayList<>();
                for (int trailId : trailIds()) {
                    // Ids with no trail in AlertManager are skipped.
                    Trail trail = AlertManager.getInstance().getTrails().getTrail(trailId);
                    if (trail != null) {
                        items.add(trail);
                    }
                }
            }
            return items;
        }
    }

    private ArrayList<Integer> trailIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        JGDatabase db = DbHelper.getInstance().open(1);
        if (db != null && db.openWritable()) {
            // Trails sort by their header's orden, with no header sorting last as 9999, then by
            // id; orden 2, none and 1 give 1, 2, none.
            Rows rows = db.rawSelect("SELECT area_senda.id_senda FROM area_senda INNER JOIN Senda ON Senda.id_senda = area_senda.id_senda"
                    + " LEFT JOIN HeaderSenda ON HeaderSenda.id_header = Senda.id_header WHERE area_senda.id_area = ?"
                    + " ORDER BY IFNULL(HeaderSenda.orden, 9999), Senda.id_senda", new String[]{String.valueOf(id)});
            while (rows.next()) {
                ids.add(rows.getInt(0));
            }
            rows.close();
            db.close();
        }
        // A failed open gives an empty list.
        return ids;
    }
}
