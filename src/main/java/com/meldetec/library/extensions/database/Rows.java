/*
 * Wraps an Android Cursor with the database it came from, so callers can step through a query's
 * rows and read columns by name or by index. Every name-based getter goes through columnOf, which
 * rescans the column names on each call and returns -1 for a missing column or a NULL value. The
 * index getters go straight to the cursor. They need a real cursor positioned on a row. Callers
 * loop with next() from before the first row and call close() when done.
 */
package com.meldetec.library.extensions.database;

import android.database.Cursor;

/**
 * The rows of a query on a JGDatabase. A failed query gives rows with no cursor, which behave as
 * empty. Getters by column name give "" or 0 for a NULL or missing column.
 */
public class Rows {

    /**
     * May be null; every method except the index-based getters checks for that before touching it.
     */
    private final Cursor cursor;
    private final JGDatabase database;

    public Rows(Cursor cursor, JGDatabase database) {
        this.cursor = cursor;
        this.database = database;
    }

    public JGDatabase getDatabase() {
        return database;
    }

    public boolean isValid() {
        return cursor != null;
    }

    public int count() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public int getCount() {
        return count();
    }

    public boolean hasRows() {
        return count() > 0;
    }

    public int getColumnCount() {
        return cursor != null ? cursor.getColumnCount() : 0;
    }

    /**
     * A new cursor sits before its first row, so while (next()) visits every row; with no cursor
     * it returns false at once and such loops do nothing.
     */
    public boolean next() {
        return cursor != null && cursor.moveToNext();
    }

    public boolean moveToFirst() {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * The caller owns the cursor and must close it; Document and GuideDataSource close right after
     * their loops.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Index of a non-NULL column, -1 otherwise. Names are matched ignoring case, as SQLite does.
     */
    private int columnOf(String column) {
        if (cursor == null) {
            return -1;
        }
        // The first matching name wins, so when a join yields two columns with the same name, the
        // earlier one is read.
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(column)) {
                // Treating NULL as absent sends callers to their default instead of the cursor's
                // own conversion; for example getIntOr("x", 5) on a NULL x gives 5.
                return cursor.isNull(i) ? -1 : i;
            }
        }
        return -1;
    }

    public String getString(String column) {
        int index = columnOf(column);
        return index >= 0 ? cursor.getString(index) : "";
    }

    public int getInt(String column) {
        return getIntOr(column, 0);
    }

    public int getIntOr(String column, int defaultValue) {
        int index = columnOf(column);
        return index >= 0 ? cursor.getInt(index) : defaultValue;
    }

    public long getLong(String column) {
        int index = columnOf(column);
        return index >= 0 ? cursor.getLong(index) : 0;
    }

    public float getFloat(String column) {
        return getFloatOr(column, 0);
    }

    public float getFloatOr(String column, float defaultValue) {
        int index = columnOf(column);
        return index >= 0 ? cursor.getFloat(index) : defaultValue;
    }

    public double getDouble(String column) {
        int index = columnOf(column);
        return index >= 0 ? cursor.getDouble(index) : 0;
    }

    /**
     * Any non-zero integer reads as true; a NULL or missing column reads as false.
     */
    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }

    /**
     * The resources_ext id held in a *_res column, 0 for none.
     */
    public long getResource(String column) {
        return getLong(column);
    }

    /**
     * Unlike the other index getters, this one checks for NULL; they read the cursor's value
     * directly and fail if there is no cursor.
     */
    public String getString(int column) {
        return cursor.isNull(column) ? "" : cursor.getString(column);
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    public long getLong(int column) {
        return cursor.getLong(column);
    }

    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }
}
