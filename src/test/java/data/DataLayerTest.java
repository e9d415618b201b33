/*
 * Checks the database and text layers against the sample data. It covers the helper's shared
 * database slots, reference-counted open and close, row reads with defaults, nested transactions,
 * resource file paths, and the text manager's lookups, token replacement and distance formatting.
 * Every database comes through the singleton helper, so a slot kept by one call is the object
 * later calls get back. Each database must be opened with openWritable before it is queried, and
 * each open here is matched by one close.
 */
package data;

import static org.junit.Assert.*;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;
import com.meldetec.rutando.tecnogetafe.R;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import database.DbHelper;
import testing.AppTest;

public class DataLayerTest extends AppTest {

    /**
     * The shared helper instance; guideSlotsAreKeptUntilForgotten relies on it keeping slots
     * between calls.
     */
    private final DbHelper helper = DbHelper.getInstance();

    private JGDatabase guide() {
        // Opens the database held under 7 and 101, at the path the helper builds for guide_101.db;
        // repeated calls return the same object until forgetSlot drops it.
        return helper.open(7, 101, helper.getPath(7, "guide_101.db"));
    }

    private int count(JGDatabase db, String sql) {
        Rows rows = db.query(sql);
        // Fails with the query text as its message when no row comes back, so an empty result
        // shows which SQL broke.
        assertTrue(sql, rows.next());
        int value = rows.getInt(0);
        // The rows are closed before returning, since the caller needs only the number.
        rows.close();
        return value;
    }

    @Test
    public void sampleDatabasesOpen() {
        JGDatabase registry = helper.getDatabase(0);
        JGDatabase catalogue = helper.open(1);
        JGDatabase guide = guide();
        // All three must open before counting; the sample data holds one registry entry for guide
        // 101, four rows in Senda and five pois.
        assertTrue(registry.openWritable() && catalogue.openWritable() && guide.openWritable());
        assertEquals(1, count(registry, "SELECT count(*) FROM Guias WHERE id_guia = 101"));
        assertEquals(4, count(catalogue, "SELECT count(*) FROM Senda"));
        assertEquals(5, count(guide, "SELECT count(*) FROM pois"));
        registry.close();
        catalogue.close();
        guide.close();
    }

    @Test
    public void rowsGiveDefaultsForNullAndMissingColumns() {
        JGDatabase db = guide();
        assertTrue(db.openWritable());
        // Row p4 has a null ficha and no column called nothere; the TITLEen and X reads below show
        // that column names match regardless of case.
        Rows rows = db.query("SELECT id, ficha, titleEN, x FROM pois WHERE id = 'p4'");
        assertTrue(rows.next());
        // A null column reads as an empty string or 0, while getIntOr returns its fallback 7 for
        // it instead of 0.
        assertEquals("", rows.getString("ficha"));
        assertEquals(0, rows.getInt("ficha"));
        assertEquals(7, rows.getIntOr("ficha", 7));
        // A missing column gives the same defaults and throws nothing.
        assertEquals("", rows.getString("nothere"));
        assertEquals(0, rows.getLong("nothere"));
        assertEquals(2.5f, rows.getFloatOr("nothere", 2.5f), 0);
        assertEquals("Picnic area", rows.getString("TITLEen"));
        assertEquals(200, rows.getIntOr("X", 7));
        rows.close();
        db.close();
    }

    @Test
    public void guideSlotsAreKeptUntilForgotten() {
        JGDatabase first = guide();
        // A second open and findDatabase both return the object already held in the slot.
        assertSame(first, guide());
        assertSame(first, helper.findDatabase(7, 101));
        // Once forgetSlot has run, the slot is empty, so the next open builds a new object.
        helper.forgetSlot(7, 101);
        assertNull(helper.findDatabase(7, 101));
        assertNotSame(first, guide());

        // A slot can be made for a file that does not exist, but it neither opens nor reports that
        // it exists.
        JGDatabase missing = helper.open(7, 999, helper.getPath(7, "guide_999.db"));
        assertFalse(missing.openWritable());
        assertFalse(missing.exists());
    }

    @Test
    public void openingIsReferenceCounted() {
        JGDatabase db = helper.getDatabase(0);
        assertTrue(db.openWritable());
        // The second open adds to the count, so the first close leaves the database usable for the
        // query below.
        assertTrue(db.openWritable());
        db.close();
        Rows rows = db.query("SELECT base FROM Guias WHERE id_guia = 101");
        assertTrue(rows.next());
        assertEquals("guide_101.db", rows.getString(0));
        rows.close();
        // This close matches the last open; after it, queries return invalid rows.
        db.close();
        assertFalse(db.query("SELECT 1").isValid());
    }

    @Test
    public void resourceFilesLieInTheDatabaseResFolder() {
        JGDatabase db = guide();
        // The resource file lies in a guide_101_res folder in the database's directory.
        File file = db.resourceFileNamed("poimap");
        assertEquals("poimap", file.getName());
        assertEquals(new File(db.getDirectory(), "guide_101_res"), file.getParentFile());
    }

    @Test
    public void rollbackOfANestedTransactionDoesNotSpoilTheNext() {
        JGDatabase db = helper.getDatabase(0);
        assertTrue(db.openWritable());
        assertTrue(db.execSql("CREATE TABLE scratch (n INTEGER)"));
        // Two begins and two rollbacks discard the first insert, and the next transaction must
        // still begin and commit, so the sum read after reopening is 2.
        assertTrue(db.beginTransaction());
        assertTrue(db.beginTransaction());
        db.execSql("INSERT INTO scratch VALUES (1)");
        db.rollbackTransaction();
        db.rollbackTransaction();
        assertTrue(db.beginTransaction());
        db.execSql("INSERT INTO scratch VALUES (2)");
        assertTrue(db.endTransaction());
        db.close();

        assertTrue(db.openWritable());
        // coalesce turns the sum over an empty table into 0 instead of null.
        assertEquals(2, count(db, "SELECT coalesce(sum(n), 0) FROM scratch"));
        db.close();
    }

    @Test
    public void textLookupsByStringName() {
        JGTextManager text = JGTextManager.getInstance();
        // getText looks a text up by its resource name and gives null for an unknown name, while
        // getLocalizedOr matches the name in any case and otherwise returns its default.
        assertEquals("Trail Guide", text.getText("app_name"));
        assertEquals("Trail Guide", text.getLocalizedOr("APP_NAME", "none"));
        assertNull(text.getText("no_such_text"));
        assertEquals("none", text.getLocalizedOr("no_such_text", "none"));
        assertEquals("Trail Guide", text.getString(R.string.app_name));
        // Id 0 names no string, so getString gives null and getStringOr gives its fallback.
        assertNull(text.getString(0));
        assertEquals("none", text.getStringOr(0, "none"));
    }

    // Robolectric's @Test(timeout) cannot stop a busy loop, so the calls run on a daemon thread
    private static String withinSeconds(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void valueHoldingItsOwnTokenIsReplacedOnce() throws Exception {
        // The list alternates token and value, and each token is replaced once even when its value
        // contains the token, so the output still holds <$[x]>.
        assertEquals("a <$[x]> b <$[x]>", withinSeconds(() ->
                JGTextManager.replaceTokens("a $[x] b $[x]", Arrays.asList("x", "<$[x]>"))));
        // The array form takes the same token and value alternation.
        assertEquals("$[n]! and $[n]!", withinSeconds(() ->
                JGTextManager.replaceTokensArray("$[n] and $[n]", new String[]{"$[n]", "$[n]!"})));
    }

    @Test
    public void distancesByRange() {
        JGTextManager text = JGTextManager.getInstance();
        // Below 1000 m the distance is rounded to whole metres; 1234 gives 1.23 km, 12345 gives
        // 12.3 km and 60400 gives 60 km, so fewer decimals are shown as the distance grows.
        assertEquals("999 m", text.formatDistanceFull(999.4f));
        assertEquals("1.23 km", text.formatDistanceFull(1234));
        assertEquals("12.3 km", text.formatDistanceFull(12345));
        assertEquals("60 km", text.formatDistanceFull(60400));
    }
}
