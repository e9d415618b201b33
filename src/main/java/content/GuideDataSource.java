/*
 * Lists the packages of one program, loaded once by ensureLoaded. Each package comes through
 * Document.open and is held under key 1. acquire and release only count the source's own holders,
 * and destroy releases the packages just when that count is zero. All state is guarded by the
 * instance's monitor.
 */
package content;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.util.ArrayList;

import database.DbHelper;

/**
 * The packages of one program: 0 the whole project, -2 the default source (every package), -3
 * the packages that hold downloaded trails. It holds its packages under key 1 until destroyed.
 */
public class GuideDataSource {

    private final int programId;
    private ArrayList<Document> packages;
    private int references;

    public GuideDataSource(int programId) {
        this.programId = programId;
    }

    public synchronized void ensureLoaded() {
        if (packages != null) {
            return;
        }
        packages = new ArrayList<>();
        JGDatabase db = DbHelper.getInstance().open(1);
        // A failed open leaves an empty list rather than null, so later calls do not retry.
        if (db == null || !db.openWritable()) {
            return;
        }
        // A positive id filters by program; -3 keeps packages with a trail of status 4 or 5; 0, -2
        // and any other value apply no filter.
        String where = programId > 0 ? " WHERE id_programa = ?" : (programId == -3
                ? " WHERE id_area IN (SELECT id_area FROM area_senda INNER JOIN Senda ON Senda.id_senda = area_senda.id_senda"
                + " WHERE Senda.status IN (4, 5))" : "");
        Rows rows = db.rawSelect("SELECT id_area, " + JGTextManager.getInstance().withSecondarySuffix("title")
                + " FROM areas" + where + " ORDER BY orden, id_area", programId > 0 ? new String[]{String.valueOf(programId)} : null);
        while (rows.next()) {
            // Reuses an instance already in use elsewhere, so screens share counts and trails.
            Document document = Document.open(rows.getInt(0), rows.getString(1));
            document.acquire(1);
            packages.add(document);
        }
        rows.close();
        db.close();
    }

    public ArrayList getPackages() {
        // After destroy, packages is null again, so this reloads and acquires afresh.
        ensureLoaded();
        return packages;
    }

    public synchronized void acquire(int key) {
        // The key is ignored; only the total is counted.
        references++;
    }

    public synchronized void release(int key) {
        if (references > 0) {
            references--;
        }
    }

    /**
     * Lets the packages go once nothing holds the source.
     */
    public synchronized void destroy() {
        // While any holder remains, destroy leaves the packages held.
        if (references == 0 && packages != null) {
            for (Document document : packages) {
                document.release(1);
            }
            packages = null;
        }
    }
}
