package app.guide2;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.util.HashSet;

/**
 * Which entries of a guide may be shown. The guide database lists the ones it withholds in its
 * table restricciones(tipo, id), by kind: 0 language, 2 POI, 3 card, 10 route, 12 access point.
 * Entries not listed, and every entry of a guide without that table, are allowed. Rules made with
 * a parent also withhold what the parent withholds.
 */
public class AccessRules {

    /**
     * Keys are "kind:id", e.g. kind 2 and id "17" give "2:17", so one id may be withheld under one
     * kind and allowed under another.
     */
    private final HashSet<String> withheld = new HashSet<>();
    private final AccessRules parent;

    /**
     * Reads the rules; the database must be open.
     */
    public AccessRules(JGDatabase db, AccessRules parent) {
        this.parent = parent;
        if (db.hasTable("restricciones")) {
            Rows rows = db.query("SELECT tipo, id FROM restricciones");
            while (rows.next()) {
                withheld.add(keyOf(rows.getString(1), rows.getInt(0)));
            }
            rows.close();
        }
    }

    private static String keyOf(String id, int kind) {
        return kind + ":" + id;
    }

    public boolean allows(String id, int kind) {
        // Withheld here or by any parent up the chain means not allowed.
        return !withheld.contains(keyOf(id, kind)) && (parent == null || parent.allows(id, kind));
    }
}
