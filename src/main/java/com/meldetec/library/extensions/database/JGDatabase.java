/*
 * Wraps one SQLite file on Android with reference-counted opening, nested transactions emulated by
 * a depth counter, and a folder of resource files that holds large blobs outside the database.
 * Import and sync attach another database file under the schema name db1. They move its resources
 * rows into the local resources_ext table, writing big blobs to files, then copy or merge the
 * tables that db1 describes and finally detach. Most query and schema helpers use the shared
 * database handle directly, so they need a prior openWritable() or open(true) and a later close().
 * The transaction methods return false when nothing is open. Metadata helpers and the Parcelable
 * wrapper are built on these primitives.
 */
package com.meldetec.library.extensions.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.meldetec.library.extensions.MetadataMap;
import com.meldetec.library.extensions.NameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Open, close and the transaction methods are synchronized on the instance; the query, schema and
 * resource helpers are not, and read the database field as it stands.
 */
public class JGDatabase {

    private static final String LOG_TAG = "JGDatabase";
    /**
     * Resources larger than this many bytes (524288) are exported to files in chunks and kept in
     * resources_ext with NULL data; exportBlob reads them in chunks of the same size.
     */
    private static final long MAX_MEMORY_BLOB_SIZE = 512*1024;
    /**
     * Resources larger than 32768 bytes, or of type 1, get their file written in one piece and a
     * NULL data column; smaller ones stay inline in resources_ext.
     */
    private static final int THRESHOLD_NEEDED_DESTINATION_BLOB_FILE = 32*1024;

    /**
     * Monitor handed out by getLock(); it is separate from the instance monitor that the
     * synchronized methods use.
     */
    private final Object lock = new Object();

    private final File file;
    /**
     * Asset copied when the file is missing or reset; while it is null, open creates the file if
     * needed.
     */
    private String assetName;
    /**
     * Folder of resource files; null for imported-asset databases, which makes the resourceFile
     * methods return null and resource migration do nothing.
     */
    private final File resourceDir;
    /**
     * Asset path prefix ending in a slash; when set, openResourceStream reads from the assets
     * instead of resourceDir.
     */
    private String assetResourceDir;
    private final File journalFile;

    /**
     * Number of successful open calls not yet matched by close; the SQLite handle exists only
     * while this is above zero.
     */
    private int openCount = 0;
    /**
     * Nesting level of beginTransaction calls; only the steps from 0 to 1 and from 1 to 0 touch
     * SQLite.
     */
    private int transactionDepth = 0;
    /**
     * Set when an inner level rolls back, so the outermost endTransaction ends without marking
     * success and SQLite rolls the whole transaction back.
     */
    private boolean rollbackPending;

    /**
     * Null while closed, so any helper that uses it directly needs an open call first.
     */
    private SQLiteDatabase database = null;

    /**
     * Only set when an asset database or an asset resource folder is configured.
     */
    private AssetManager assets = null;

    /**
     * When true, asset copies are skipped unless external storage is mounted.
     */
    private boolean external;

    public JGDatabase(File aFile)
    {
        // The context passed is null, so isInExternalDir returns false and the database is handled
        // as internal.
        this(aFile, isInExternalDir(aFile, null));
    }

    /**
     * Accesses an existing database file directly; no asset is copied.
     */
    private JGDatabase(File aFile, boolean aExternal)
    {
        // The journal path is the file path with -journal appended, the name SQLite gives its
        // rollback journal; deleteDatabase removes it.
        String filePath = aFile.getAbsolutePath();
        file = aFile;
        journalFile  = new File(filePath + "-journal");
        external = aExternal;
        // The resource folder is named from the sanitized full path with _res appended.
        resourceDir = new File(NameUtils.sanitize(filePath) + "_res");
        assetResourceDir = null;
        rollbackPending = false;
        external = aExternal;
    }

    public JGDatabase(String aName, File aDirectory, boolean aExternal)
    {
        // Same as the file constructor, with the name resolved inside aDirectory.
        this(new File(aDirectory, aName), aExternal);
    }

    /**
     * Places the file in the app's external files folder or its private data folder. With
     * aImported, resources come from an asset folder derived from the asset name instead of a
     * local folder.
     */
    public JGDatabase(Context ctx, String aName, boolean aExternal, String aAssetFile, boolean aImported)
    {

        assetName = aAssetFile;
        rollbackPending = false;
        external = aExternal;
        File localDir = aExternal ? ctx.getExternalFilesDir(null)
                : new File(ctx.getApplicationInfo().dataDir);

        file = new File(localDir, aName);
        journalFile = new File(localDir, aName + "-journal");

        // Imported databases read resources from the assets, so no local resource folder exists
        // and resource writes and migrations are skipped.
        if (aImported) {
            resourceDir = null;
            assetResourceDir = NameUtils.sanitize(aAssetFile).toLowerCase()+"_res/";
        } else {
            resourceDir = new File(localDir, NameUtils.sanitize(aName) + "_res");
            assetResourceDir = null;
        }

        if (assetName != null || assetResourceDir != null) {
            assets = ctx.getAssets();
        }

        // The asset is copied only on first use, and an existing file is kept. With unmounted
        // external storage the copy is skipped, and a later open fails because the missing file is
        // not created.
        if (assetName != null && !file.exists())
        {
            if (!aExternal || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                copyAssetToFile();
            }
        }
    }

    /**
     * Case-insensitive prefix test of the absolute path against the app's external files folder;
     * returns false with a null context or when that folder is unavailable.
     */
    private static boolean isInExternalDir(File aFile, Context ctx) {
        boolean retval = false;
        if (ctx != null) {
            File externalDir = ctx.getExternalFilesDir(null);
            if (externalDir != null
                    && aFile.getAbsolutePath().toLowerCase().startsWith(externalDir.getAbsolutePath().toLowerCase())) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Copies the asset database to the database file.
     * @return true if copied.
     */
    private boolean copyAssetToFile() {
        boolean retval = false;
        if (assetName != null) {
            try {
                File parentDir = file.getParentFile();
                // A folder that can't be made is only logged; the FileOutputStream below then
                // throws and the method returns false.
                if (!parentDir.exists() && !parentDir.mkdirs()) {
                    Log.e("jgDatabase", "impossible to create path " + parentDir.getAbsolutePath());
                }
                // Streams the asset into the file in 4096-byte chunks; read returns -1 at the end
                // of the asset, which the <= 0 test catches.
                try (InputStream is = assets.open(assetName); OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = is.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                }
                retval = true;
            } catch (IOException ex) {
                Log.w("jgDatabase", "impossible to recreate database");
            }
        }
        return retval;
    }

    public boolean hasTable(String aTableName) {

        // Case-insensitive lookup in the main schema's sqlite_master; the argument is lowercased
        // to match lower(tbl_name). Needs an open database.
        Cursor c = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE lower(tbl_name) = ?",
                new String[]{aTableName.toLowerCase()});
        boolean retval = false;
        if (c != null) {
            retval = c.getCount() > 0;
            c.close();
        }
        return retval;
    }

    public boolean hasColumn(String aTableName, String aColumnName) {
        return hasColumnInSchema(aTableName, aColumnName, null);
    }

    private boolean hasQualifiedTable(String aName, boolean aqualified) {

        // With aqualified, a name such as db1.resources is split at its last dot into schema db1
        // and table resources. With no dot (index -1) or aqualified false (index 0), the main
        // schema is searched.
        int index = aqualified ? aName.lastIndexOf(".") : 0;

        return index > 0 ? hasTableInSchema(aName.substring(index+1), aName.substring(0, index))
                : hasTable(aName);
    }

    public boolean hasQualifiedColumn(String aFirstQualifier, String aName, boolean aqualified) {

        // aFirstQualifier holds the table name, which may carry a schema; aName is the column
        // looked up in it.
        int index = aqualified ? aFirstQualifier.lastIndexOf(".") : 0;

        return index > 0 ? hasColumnInSchema(aFirstQualifier.substring(index + 1), aName,
                aFirstQualifier.substring(0, index))
                : hasColumn(aFirstQualifier, aName);
    }
    /**
     * Only the first call opens SQLite; later calls just raise the count. A locked file is
     * retried, and any other SQLite error returns false without counting.
     */
    private synchronized boolean open(boolean aCreate) {

        boolean retval = false;
        if (openCount == 0) {
            int retries = 5;
            boolean working;
            do {
                try {
                    // A database with an asset is opened without CREATE_IF_NECESSARY unless
                    // aCreate is set, so a missing copy fails instead of producing an empty file;
                    // imports pass true to create their target.
                    if (aCreate || assetName == null) {
                        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    }
                    else {
                        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                            SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    }
                    working = false;
                } catch (SQLiteDatabaseLockedException aLocked) {
                    // Trace: retries goes 5, 4, 3, 2, 1, 0 across the first five failures, each
                    // followed by a 100 ms sleep; the sixth failure takes it to -1 and returns
                    // false, so there are six attempts at most.
                    --retries;
                    working = retries >= 0;
                    if (working) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException aInterrupted) {
                            // An interrupt only logs, and the loop tries again at once.
                            Log.e(LOG_TAG,"database locked "+file.getName());
                        }
                    } else {
                        return false;
                    }
                } catch (SQLiteException aFail) {
                    return false;
                }
            } while (working);
        }
        retval = true;
        ++ openCount;
        return retval;
    }

    /**
     * Opens the database. Reference counted (opening twice is allowed).
     *
     * @return true if opened.
     */
    public synchronized boolean openWritable() {
        // Passes aCreate false; see open for when the file gets created.
        return open(false);
    }

    public synchronized void close() {

        // The handle is closed only when the count falls back to zero; a close with nothing open
        // does nothing.
        if (openCount > 0) {
            -- openCount;
            if (openCount == 0) {
                database.close();
                database = null;
            }
        }
    }

    /**
     * Starts a (nested) transaction on the open database. Each call must be matched by
     * endTransaction() or rollbackTransaction().
     *
     * @return true if the database is open and the transaction was started.
     */
    public synchronized boolean beginTransaction() {

        boolean retval = false;
        if (openCount > 0) {
            // Only the outermost level starts a SQLite transaction; inner levels only raise the
            // depth.
            if (transactionDepth == 0) {
                database.beginTransaction();
            }
            ++transactionDepth;
            retval = true;
        }
        return retval;
    }

    public synchronized boolean rollbackTransaction() {

        boolean retval = true;

        // Leaving the outermost level ends the SQLite transaction without
        // setTransactionSuccessful, which rolls it back. At an inner level the rollback is
        // deferred by setting rollbackPending.
        if (openCount > 0) {
            -- transactionDepth;
            if (transactionDepth == 0) {
                database.endTransaction();
                rollbackPending = false;
            } else {
                rollbackPending = true;
            }
        } else {
            retval = false;
        }

        return retval;
    }

    public synchronized boolean endTransaction() {

        // Commits at the outermost level unless an inner level asked for a rollback.
        boolean retval = false;
        if (openCount > 0) {
            retval = true;
            -- transactionDepth;
            if (transactionDepth == 0) {
                try {
                    if (!rollbackPending) {
                        database.setTransactionSuccessful();
                    }
                } catch (Exception ex) {
                    retval = false;
                } finally {
                    // Runs in finally, so the SQLite transaction is ended even when marking
                    // success throws; in that case the result is false and the work is rolled
                    // back.
                    database.endTransaction();
                }
                // Cleared after the outer level so the next transaction starts without a pending
                // rollback.
                rollbackPending = false;
            }
        }
        return retval;
    }

    public boolean hasColumnInSchema(String aTableName, String aColumnName, String aSchema) {

        boolean retval = false;
        Cursor cResult = database.rawQuery("PRAGMA "
                        +(aSchema != null ? aSchema + "." : "")
                        + "table_info('" + aTableName.replace("'", "''") + "')", null);

        if (cResult != null) {
            String name = aColumnName.toLowerCase();
            int index = cResult.getColumnIndex("name");

            while (cResult.moveToNext()) {
                String column = cResult.getString(index);
                if (name.equals(column.toLowerCase())) {
                    retval = true;
                    break;
                }
            }
            cResult.close();
        }
        return retval;
    }

    public boolean hasTableInSchema(String aTableName, String aSchema) {

        // Like hasTable but against <schema>.sqlite_master; the schema name goes into the SQL
        // unquoted.
        Cursor cResult = database.rawQuery("SELECT DISTINCT tbl_name FROM "
                +aSchema+".sqlite_master WHERE lower(tbl_name) = ?", new String[]{aTableName.toLowerCase()});
        boolean retval = false;
        if (cResult != null) {
            retval = cResult.getCount() > 0;
            cResult.close();
        }
        return retval;
    }

    public boolean deleteDatabase() {

        // Removes the files directly inside the resource folder, then the folder, the journal and
        // the database file. Only the last deletion decides the result; earlier failures are
        // logged.
        if (resourceDir != null && resourceDir.exists()) {
            for (String fileName : resourceDir.list()) {
                File fileToDelete = new File(resourceDir, fileName);
                if (!fileToDelete.delete()) {
                    Log.w(LOG_TAG, "Can't delete resource file " + fileName);
                }
            }
            if (!resourceDir.delete()) {
                Log.w(LOG_TAG, "Can't delete resource folder " + resourceDir.getAbsolutePath());
            }
        }
        if (journalFile.exists() && ! journalFile.delete()) {
            Log.w(LOG_TAG, "Can't delete journal file " + journalFile.getName());
        }
        return file.delete();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean resetFromAsset() {

        boolean retval = false;
        // The old file is deleted before the mount check. So with unmounted external storage the
        // result is false and the file is already gone; with no asset, or an undeletable file,
        // nothing changes.
        if ((assetName != null) && (!file.exists() || file.delete())) {
            if (!external || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                retval = copyAssetToFile();
            }
        }
        return retval;
    }

    public int updateRows(String aTableName, ContentValues aNewValues, String aWhere) {
        // Returns 0 when the update throws as well as when no row matched; putMetadataIn treats
        // both as a reason to insert.
        int retval = 0;
        try {
            retval = database.update(aTableName, aNewValues, aWhere, null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execUpdate: %s \nWhere: %s \nError:%s", aTableName, aWhere, ex.getMessage()));
        }
        return retval;
    }

    public int updateRowsWithArgs(String aTableName, ContentValues aNewValues, String aWhere,
                                  String[] aWhereArgs) {
        // Same as updateRows, but binds aWhereArgs to the ? placeholders in aWhere.
        int retval = 0;
        try {
            retval = database.update(aTableName, aNewValues, aWhere, aWhereArgs);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execUpdate: %s \nWhere: %s \nError:%s", aTableName, aWhere, ex.getMessage()));
        }
        return retval;
    }

    public int deleteRows(String aTableName, String aWhere, String[] aValues) {
        // Unlike the update helpers this does not catch exceptions, so SQLite errors reach the
        // caller.
        return database.delete(aTableName, aWhere, aValues);
    }

    public long insertRow(String aTableName, ContentValues aNewValues) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, instead of throwing.
        return database.insert(aTableName, null, aNewValues);
    }

    public long replaceRow(String aTableName, ContentValues aNewValues) {
        // SQLiteDatabase.replace deletes any row with a conflicting key before inserting; it
        // returns -1 on error.
        return database.replace(aTableName, null, aNewValues);
    }

    public boolean execSql(String aCommand) {
        // Logs and returns false on any exception instead of throwing.
        boolean retval = true;
        try {
            database.execSQL(aCommand);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execCommand w/o args: %s \n Error:%s", aCommand, ex.getMessage()));
            retval = false;
        }
        return retval;
    }

    public boolean execSql(String aCommand, Object[] aParams) {
        boolean retval = true;
        try {
            database.execSQL(aCommand, aParams);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execCommand: %s \n Error:%s", aCommand, ex.getMessage()));
            retval = false;
        }
        return retval;
    }

    public Rows rawSelect(String aCommand, String[] aParams) {
        Rows retval;
        try {
            Cursor cursor = database.rawQuery(aCommand, aParams);
            // A failing query still yields a Rows, built around a null cursor; exportBlobs and
            // writeBlobsFromIds check isValid() before reading.
            retval = new Rows(cursor, this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execSelect with args: %s \n Error:%s", aCommand, ex.getMessage()));
            retval = new Rows(null, this);
        }
        return retval;

    }

    public Rows query(String aCommand) {
        Rows retval;
        try {
            Cursor cursor = database.rawQuery(aCommand, null);
            retval = new Rows(cursor, this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("execSelect %s \n Error:%s", aCommand, ex.getMessage()));
            retval = new Rows(null, this);
        }
        return retval;
    }

    public boolean attachOther(JGDatabase aOtherDatabase, String aSchemaName) {
        // The other database's file is attached under aSchemaName; its open state does not matter,
        // only its path.
        return attachDatabase(aOtherDatabase.file, aSchemaName);
    }

    private boolean attachDatabase(File aDb, String aSchemaName) {
        // The path is placed inside single quotes and the schema name is not quoted.
        return aDb != null && execSql("ATTACH DATABASE '" + aDb.getAbsolutePath() + "' AS " + aSchemaName);
    }

    public boolean detachDatabase(String aSchemaName) {
        return execSql("DETACH DATABASE " + aSchemaName);
    }

    //region Resources
    /**
     * Some tables are expensive to read. Use this to create a descriptor
     * for such resources.
     */
    public static class BlobSource {
        /**
         * Table name, which may be schema-qualified, such as db1.resources after prefixTables.
         */
        private String table;
        private String column;
        private String idColumn;
        /**
         * Format with one %s for the id: img_%s.png with id 42 gives img_42.png.
         */
        private String fileNameFormat;

        /**
         * Creates a descriptor for a blob
         * @param aTable The Table
         * @param aColumn The blob column
         * @param aIdColumn The id column
         * @param aFileNameFormat A String.format text to create the resource name given an id
         *                        (null means file name is the id)
         */
        public BlobSource(String aTable, String aColumn, String aIdColumn, String aFileNameFormat) {
            table = aTable;
            column = aColumn;
            idColumn = aIdColumn;
            fileNameFormat = aFileNameFormat;
        }

        /**
         * Change the schema
         * @param aOriginal original schema data
         * @param aReplacement destination schema data
         * @return another BlobSource
         */
        public BlobSource replaceIn(String aOriginal, String aReplacement) {
            // Applies a plain substring replacement to all four fields, so the text is also
            // replaced where it appears inside column and id names.
            return new BlobSource(table.replace(aOriginal,aReplacement),
                    column.replace(aOriginal, aReplacement),
                    idColumn.replace(aOriginal,aReplacement),
                    fileNameFormat != null ? fileNameFormat.replace(aOriginal,aReplacement) : null);
        }

        String fileNameFor(String aId) {
            // Without a format the file is named by the id alone, which is the naming resourceFile
            // and deleteResourceFile use.
            return (fileNameFormat != null) ? String.format(fileNameFormat, aId) : aId;
        }
    }

    public File getDirectory() {
        return file.getParentFile();
    }

    /**
     * Returns a file in the resources folder (currently do not works for assets-based databases)
     * @param aID The number of the resource
     * @return A file pointing to the resource. Read may fail
     */
    public File resourceFile(long aID) {
        // The id becomes the file name, so resourceFile(42) is the same file as
        // resourceFileFor("42", source) when the source has no format.
        return (resourceDir != null) ? new File(resourceDir, String.valueOf(aID)) : null;
    }

    /**
     * Returns a file in the resources folder
     * @param aName The name of the resource
     * @return A file pointing to the resource.
     */
    public File resourceFileNamed(String aName) {
        return (resourceDir != null) ? new File(resourceDir, aName) : null;
    }

    public File resourceFileFor(String aId, BlobSource aSource) {
        return (resourceDir != null) ? new File(resourceDir, aSource.fileNameFor(aId)) : null;
    }

    /**
     * Opens a read-only connection to a resource given a descriptor
     * @param aId A resource being an asset or a blob
     * @return An input stream for reading
     */
    public InputStream openResourceStream(String aId, BlobSource aSource) {
        // Returns null for a null descriptor or when the asset or file can't be opened; the caller
        // owns and closes the stream.
        InputStream available = null;
        try {
            if (aSource == null) {
                available = null;
            }
            else if (assetResourceDir != null) {
                available = assets.open(assetResourceDir + aSource.fileNameFor(aId));
            }
            else {
                available = new FileInputStream(new File(resourceDir, aSource.fileNameFor(aId)));
            }
        } catch (IOException aNO) {}
        return available;
    }

    /**
     * Moves the blob of a resources_ext row to its resource file and marks the row as external.
     * @param aResourceId The resource id
     */
    public void externalizeResource(long aResourceId) {
        // Uses the reference-counted open, so it works whether or not the caller already opened
        // the database.
        if (openWritable()) {
            String id = String.valueOf(aResourceId);
            Rows blob = query("SELECT data FROM resources_ext WHERE id_resource = " + id);
            // The row is set to NULL data and external = 1 only after its file was written;
            // otherwise it stays unchanged. The result is closed before the UPDATE runs on either
            // path.
            if (blob.next() && writeResourceFile(id, blob.getBlob(0), new BlobSource("resources_ext", "data", "id_resource", null))) {
                blob.close();
                execSql("UPDATE resources_ext SET data = NULL, external = 1 WHERE id_resource = " + id);
            } else {
                blob.close();
            }
            close();
        }
    }

    private void deleteResourceFile(Long aResourceId) {
        // Resource files of resources_ext rows are named by the plain id, as BlobSource with a
        // null format gives.
        deleteFile(new File(resourceDir, String.valueOf(aResourceId)));
    }

    /**
     * Saves a blob to a resource given its id
     * @param aId The blob id
     * @param aValue The content
     * @param aSource A descriptor
     * @return true if written.
     */
    private boolean writeResourceFile(String aId, byte[] aValue, BlobSource aSource) {
        File resource = resourceFileFor(aId, aSource);
        // The mkdirs result is not checked; a folder that can't be made shows up as the write
        // failure below, which returns false.
        resourceDir.mkdirs();
        // Any older file for this id is removed before writing.
        deleteFile(resource);
        try (OutputStream os = new FileOutputStream(resource)) {
            os.write(aValue);
            os.flush();
        } catch (IOException aNo) {
            Log.e(LOG_TAG, "Can't write to resource file " + resource.getAbsolutePath());
            return false;
        }
        return true;
    }

    private boolean deleteFile(File aFile) {
        // True when the file is absent or deleted; a failure is only logged.
        boolean retval = true;
        if (aFile.exists() && !aFile.delete()) {
            retval = false;
            Log.e(LOG_TAG, "Can't delete old resource file " + aFile.getAbsolutePath());
        }
        return retval;
    }

    private boolean exportBlobs(Rows aFound, BlobSource aSource) {
        boolean retval;
        // Returns false only when the result is invalid; a failed single export is logged inside
        // exportBlob but still counts as success here.
        if (!aFound.isValid()) {
            aFound.close();
            retval = false;
        } else {
            // Every (id, size) pair is read and the result closed before exportBlob runs its own
            // queries against the same handle.
            ArrayList<Pair<String, Integer>> toExport = new ArrayList<>(aFound.count());

            while (aFound.next()) {
                toExport.add(new Pair<>(aFound.getString(0), aFound.getInt(1)));
            }
            aFound.close();

            for (Pair<String,Integer> item : toExport ) {
                exportBlob(item.first, item.second, aSource);
            }
            retval = true;
        }
        return retval;
    }

    private void exportBlob(String aId, long aSize, BlobSource aSource) {
        // Trace for a 1,200,000-byte blob: chunks start at 1, 524289 and 1048577 with lengths
        // 524288, 524288 and 151424, adding up to 1,200,000; a size of 0 skips the loop and leaves
        // an empty file.
        long BUFFER_SIZE = 512 * 1024;
        long startOffset = 1;

        File resource = resourceFileFor(aId, aSource);
        // SQLite substr counts blob bytes from 1, which is why startOffset starts at 1; the column
        // is bracketed, the table and id column are used as given.
        String contentQuery = "SELECT SubStr([" + aSource.column + "], %d, %d) FROM " + aSource.table + " WHERE " + aSource.idColumn + " = ?";
        String params[] = new String[1];

        deleteFile(resource);
        try (OutputStream fos = new FileOutputStream(resource)) {
            Rows content;
            params[0] = aId;
            try {
                while (startOffset <= aSize) {
                    long endOffset = startOffset + BUFFER_SIZE - 1L;
                    // The last chunk is cut to the bytes left, aSize - startOffset + 1.
                    long blobSize = endOffset > aSize ? aSize - startOffset + 1 :
                            BUFFER_SIZE;
                    content = rawSelect(String.format(contentQuery, startOffset, blobSize), params);
                    // A missing row writes nothing for this chunk and the loop moves on.
                    if (content.next()) {
                        fos.write(content.getBlob(0));
                    }
                    content.close();
                    startOffset = endOffset + 1L;
                }
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Can't write to resource file " + resource.getAbsolutePath());
            }
        } catch (IOException aNoFile) {
            Log.e(LOG_TAG, "Can't create resource file " + resource.getAbsolutePath());
        }
    }

    /**
     * Migrates all blobs matching a criteria to external things
     * @param aSourceResources Source, not imported table.
     * @param aLocusIsEmpty If true, the source rows are only copied and the source table is kept
     * @param aIsDownloaded If the destination package was a download
     * @param aLargeResources An array of blob sources
     */
    private void migrateResources(String aSourceResources, boolean aLocusIsEmpty, boolean aIsDownloaded,
                                  ArrayList<BlobSource> aLargeResources)
    {
        if (resourceDir != null) {
            // Nothing is migrated when the resource folder can't be made; that case is logged
            // below.
            boolean resourceReady = resourceDir.exists() || resourceDir.mkdirs();
            if (resourceReady) {
                // aSourceResources is schema-qualified, like db1.resources. When that table is
                // absent nothing is moved, but the extra blob sources are still handled below.
                if (hasQualifiedTable(aSourceResources, true)) {
                    BlobSource allExistentResources = new BlobSource(aSourceResources, "data",
                            "id_resource", null);

                    // resources_ext holds one row per resource; external = 1 means the blob lives
                    // in a resource file and data is NULL.
                    if (!hasTable("resources_ext")) { // Create full schema
                        execSql("CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL," +
                                " type INTEGER, dataSize INTEGER, scale REAL, downloadable BOOL, external BOOL, [data] BLOB)");
                    } else if (!aLocusIsEmpty) {
                        // When the table already exists, source rows whose ids are in
                        // resources_ext are deleted first, so the later INSERTs don't collide on
                        // its primary key.
                        execSql(String.format("DELETE FROM %s WHERE [%s] IN (SELECT id_resource FROM resources_ext)", allExistentResources.table, allExistentResources.idColumn));
                    }

                    // Step one covers resources over 524288 bytes. Without aIsDownloaded the
                    // export query also requires downloable = 0; the copy and delete statements
                    // below use the size test alone.
                    Rows xOversized = query(String.format(Locale.ENGLISH, "SELECT id_resource, dataSize FROM %s WHERE dataSize > %d%s",
                            allExistentResources.table,
                            MAX_MEMORY_BLOB_SIZE,
                            aIsDownloaded ? "" : " AND downloable = 0"));

                    if (exportBlobs(xOversized, allExistentResources)) {

                        // Rows are copied to resources_ext with NULL data and external = 1, then
                        // removed from the source. Inside syncFrom this transaction nests in the
                        // outer one and commits with it.
                        if (beginTransaction()) {
                            String copyDeleteOversized = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
                                    "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d",
                                    allExistentResources.idColumn,
                                    aIsDownloaded ? "0 as downloable" : "downloable",
                                    allExistentResources.table, MAX_MEMORY_BLOB_SIZE);

                            String deleteOversized = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d", allExistentResources.table, MAX_MEMORY_BLOB_SIZE);

                            execSql(copyDeleteOversized);
                            execSql(deleteOversized);
                            endTransaction();
                        }
                    }

                    // Step two covers rows over 32768 bytes or of type 1. When step one ran, rows
                    // over 524288 bytes are already gone from the source, so they aren't written
                    // twice.
                    Rows xUndersized = query(String.format(Locale.ENGLISH, "SELECT [%s] FROM %s WHERE (dataSize > %d OR type = 1)%s",
                            allExistentResources.idColumn,
                            allExistentResources.table,
                            THRESHOLD_NEEDED_DESTINATION_BLOB_FILE,
                            aIsDownloaded ? "" : " AND downloable = 0"));

                    // If any file write fails, these rows stay in the source, and step three
                    // copies them with their data inline.
                    if (writeBlobsFromIds(xUndersized, allExistentResources)) {
                        if (beginTransaction()) {
                            String copyDeleteUndersized = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
                                    "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s " +
                                    "WHERE dataSize > %d OR type = 1",
                                    allExistentResources.idColumn,
                                    aIsDownloaded ? "0 as downloable" : "downloable",
                                    allExistentResources.table,
                                    THRESHOLD_NEEDED_DESTINATION_BLOB_FILE);
                            String deleteUndersized =  String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d OR type = 1",
                                    allExistentResources.table, THRESHOLD_NEEDED_DESTINATION_BLOB_FILE);

                            execSql(copyDeleteUndersized);
                            execSql(deleteUndersized);
                            endTransaction();
                        }
                    }

                    // Step three copies every row still in the source with its blob inline and
                    // external = 0.
                    String copyDeleteSmall = String.format("INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 0 as external, [%s] FROM %s",
                            allExistentResources.idColumn,
                            aIsDownloaded ? "0 as downloable" : "downloable",
                            allExistentResources.column,
                            allExistentResources.table);

                    // With aLocusIsEmpty the source table is kept; otherwise it is dropped in the
                    // same transaction as the copy.
                    if (aLocusIsEmpty) {
                        execSql(copyDeleteSmall);
                    }
                    else if (beginTransaction()) {

                        execSql(copyDeleteSmall);
                        execSql("DROP TABLE IF EXISTS " + allExistentResources.table);

                        endTransaction();
                    }
                }
                // Runs for the extra sources even when the resources table was missing.
                nullifyLargeBlobs(aLargeResources);
            }
            else {
                Log.e(LOG_TAG, "Can't create resource folder " + resourceDir.getAbsolutePath());
            }
        }
    }

    /**
     * Writes the blob of each id in the result to its resource file
     * @param aFound A result containing the blob ids
     * @param aSource resource descriptor
     * @return false if the result is not valid or a blob could not be written, true otherwise.
     */
    private boolean writeBlobsFromIds(Rows aFound, BlobSource aSource) {
        boolean retval;
        // Returns false for an invalid result, or when any write fails; the remaining blobs are
        // still written.
        if (!aFound.isValid()) {
            aFound.close();
            retval = false;
        } else {
            // All ids are collected and the result closed before the per-id queries run.
            ArrayList<String> blobIds = new ArrayList<>(aFound.count());
            while (aFound.next()) {
                blobIds.add(aFound.getString(0));
            }
            aFound.close();

            String blobId[] = new String[]{""};
            String readBlob = String.format("SELECT [%s] FROM %s WHERE %s = ?", aSource.column,
                    aSource.table, aSource.idColumn);
            retval = true;
            for (String id : blobIds) {
                blobId[0] = id;

                Rows blob = rawSelect(readBlob, blobId);
                // Each blob is read and written in one piece; an id whose row is missing is
                // skipped without counting as a failure.
                if (blob.next() && !writeResourceFile(id, blob.getBlob(0), aSource)) {
                    retval = false;
                }
                blob.close();
            }
        }
        return retval;
    }

    /**
     * Copies the blobs of the given sources to resource files and sets them to NULL in their tables.
     * @param aBlobsSources The blob sources, or null for none.
     */
    private void nullifyLargeBlobs(ArrayList<BlobSource> aBlobsSources) {
        if (aBlobsSources != null) {
            for (BlobSource source : aBlobsSources) {
                // The table and its id column must both exist; schema-qualified names are split at
                // the last dot.
                if (hasQualifiedTable(source.table, true) && hasQualifiedColumn(source.table, source.idColumn, true)) {

                    // SQLite accepts the alias dataSize, the blob length, in the WHERE clause;
                    // exportBlobs reads column 0 as the id and column 1 as the size.
                    String qualifiedOversizedLinks = String.format(Locale.ENGLISH, "SELECT [%s], length([%s]) AS dataSize FROM %s WHERE dataSize > %d",
                            source.idColumn,
                            source.column,
                            source.table,
                            MAX_MEMORY_BLOB_SIZE);

                    // Blobs over 524288 bytes are exported in chunks and then set to NULL, so the
                    // next query no longer sees them.
                    if (exportBlobs(query(qualifiedOversizedLinks), source)) {
                        String qualifiedOversizedDelete = String.format(Locale.ENGLISH, "UPDATE %s SET [%s] = NULL WHERE length([%s]) > %d",
                                source.table,
                                source.column,
                                source.column,
                                MAX_MEMORY_BLOB_SIZE);

                        execSql(qualifiedOversizedDelete);
                    }

                    // Every remaining non-NULL blob is written whole to its file.
                    String undersizedLinks = String.format("SELECT [%s] FROM %s WHERE [%s] IS NOT NULL",
                            source.idColumn,
                            source.table,
                            source.column);
                    Rows xImportedUndersizedSource = query(undersizedLinks);
                    if (writeBlobsFromIds(xImportedUndersizedSource, source)) {
                        // No WHERE clause here: every blob in the column is cleared, which is
                        // reached only when all the files were written.
                        String qualifiedUndersizedDelete = String.format("UPDATE %s SET [%s] = NULL", source.table, source.column);
                        execSql(qualifiedUndersizedDelete);
                    }
                }
            }
        }
    }

    /**
     * Table descriptors for importing
     */
    private class TableSpec {
        private String tableName;
        private String primaryKeys;
        private String columns;
        /**
         * Lazily built split of primaryKeys; see getKeys.
         */
        private String[] cachedKeys;

        TableSpec(String aTableName, String aPrimaryKeys, String aColumns) {
            tableName = aTableName;
            primaryKeys = aPrimaryKeys.trim();
            columns = aColumns.trim();
            cachedKeys = null;
        }

        /**
         * Splits the comma list once: "id_a, id_b" gives [id_a, id_b]. A single key needs no trim
         * here, since the constructor trimmed the whole string.
         */
        String[] getKeys() {
            if (cachedKeys == null) {
                cachedKeys = primaryKeys.split(",");
                if (cachedKeys.length > 1) {
                    for (int index = 0; index < cachedKeys.length; ++index) {
                        cachedKeys[index] = cachedKeys[index].trim();
                    }
                }
            }
            return cachedKeys;
        }

        /**
         * @return true if the table, key and column names can be written as bracketed identifiers.
         */
        boolean hasValidNames() {
            // Every name ends up between square brackets in SQL text, so each one must be
            // non-empty and free of ']'.
            if (!isBracketable(tableName)) {
                return false;
            }
            for (String key : getKeys()) {
                if (!isBracketable(key)) {
                    return false;
                }
            }
            return quotedColumnList() != null;
        }

        /**
         * @return the column list with every name in brackets, or null if a name can't be bracketed.
         */
        String quotedColumnList() {
            // Names already in brackets are unwrapped and bracketed again: " id , [value]" gives
            // "[id], [value]". An empty entry, such as one left by a trailing comma, makes the
            // whole result null.
            StringBuilder builder = new StringBuilder();
            for (String column : columns.split(",")) {
                String name = column.trim();
                if (name.length() > 1 && name.startsWith("[") && name.endsWith("]")) {
                    name = name.substring(1, name.length() - 1);
                }
                if (!isBracketable(name)) {
                    return null;
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append('[').append(name).append(']');
            }
            return builder.toString();
        }
    }

    private static boolean isBracketable(String aName) {
        // A name qualifies when it is non-null, non-empty and contains no ']'.
        return aName != null && !aName.isEmpty() && aName.indexOf(']') < 0;
    }

    /**
     * Creates the target file if needed, attaches the imported file as db1 and moves db1.resources
     * into resources_ext and the resource folder. It then creates and fills every db1 table
     * missing locally, sets metadata exported=1, detaches, closes and deletes the imported file.
     * The result is true once the attach succeeded, whatever the later steps do. A failed open or
     * attach leaves the imported file in place.
     */
    public static boolean importDatabaseFile(File aImportedFile, JGDatabase aActualDatabase, boolean aWriteAsDownloaded,
                                             ArrayList<BlobSource> aResourcesSources) {
        boolean retval = false;

        if (aImportedFile.exists() && aActualDatabase.open(true)) {
            if (!aActualDatabase.attachDatabase(aImportedFile, "db1")) {

                aActualDatabase.close();
            } else {
                ArrayList<BlobSource> local = aResourcesSources != null ?
                        prefixTables(aResourcesSources, "db1") : null;

                // With aLocusIsEmpty false, migration drops db1.resources after moving its rows,
                // so the schema query below no longer lists that table.
                aActualDatabase.migrateResources("db1.resources", false, aWriteAsDownloaded, local);

                String qSchemaInfo = "SELECT tbl_name, sql FROM db1.sqlite_master where type = 'table'";
                Rows schemaInfo = aActualDatabase.query(qSchemaInfo);

                retval = true;
                if (aActualDatabase.beginTransaction()) {
                    while (schemaInfo.next()) {

                        String tableName = schemaInfo.getString(0);
                        // Tables that already exist locally are left alone; the stored CREATE
                        // statement from db1 recreates a missing table with its original
                        // definition before the rows are copied.
                        if (isBracketable(tableName) && !aActualDatabase.hasTable(tableName)) {
                            aActualDatabase.execSql(schemaInfo.getString(1));
                            String copyTable = String.format("INSERT INTO [%s] SELECT * FROM db1.[%s]", tableName, tableName);
                            aActualDatabase.execSql(copyTable);
                        }
                    }
                    aActualDatabase.endTransaction();
                }
                schemaInfo.close();
                // Runs through the shared handle, so it has to come before close; it writes into
                // the metadata table.
                aActualDatabase.putMetadata("exported", "1");
                aActualDatabase.detachDatabase("db1");
                aActualDatabase.close();
                if (!aImportedFile.delete()) {
                    Log.e(LOG_TAG,"cannot delete temp file "+aImportedFile.getAbsolutePath());
                }
            }
        }
        return retval;
    }

    public static JGDatabase openImported(File aFollowingImported, File aNewDBFile,
                                          boolean aWriteAsDownloaded, ArrayList<BlobSource> aResourcesSources) {

        // Wraps the new path with the one-argument constructor and returns it only when the import
        // reports success.
        JGDatabase newDB = new JGDatabase(aNewDBFile);
        return importDatabaseFile(aFollowingImported, newDB, aWriteAsDownloaded, aResourcesSources) ? newDB : null;
    }

    public static boolean importFromFile(File aImportedFile, JGDatabase aActualDatabase, boolean aWriteAsDownloaded,
                                         ArrayList<BlobSource> aResourcesSources) {

        // The target's file, journal and resource files are deleted first, so the import builds it
        // from scratch.
        if (aActualDatabase.exists()) {
            aActualDatabase.deleteDatabase();
        }
        return importDatabaseFile(aImportedFile, aActualDatabase, aWriteAsDownloaded, aResourcesSources);
    }

    public static boolean importDatabase(JGDatabase aImportedDb, JGDatabase aActualDatabase,
                                         boolean aWriteAsDownloaded, ArrayList<BlobSource> aResourcesSources) {

        if (aActualDatabase.exists()) {
            aActualDatabase.deleteDatabase();
        }
        // Only the other database's file path is used; its own open state plays no part.
        return importDatabaseFile(aImportedDb.file, aActualDatabase, aWriteAsDownloaded, aResourcesSources);
    }

    /**
     * Merges an attached database into this one inside one outer transaction. import_data lists
     * the tables to apply: a db1 table of that name supplies upserts and del_<name> supplies
     * deletions. Optionally the paquetes rows of each changed type are replaced, and resources and
     * metadata are migrated. Any failed table step clears aModifiedTables and rolls everything
     * back.
     */
    public boolean syncFrom(JGDatabase aOther, boolean aWriteAsDownloaded, ArrayList<BlobSource> aResourcesSources,
                            Set<Object> aModifiedTables, boolean aModifiedById, boolean aMerge) {
        boolean retval = false;

        if (openWritable()) {
            if (attachOther(aOther, "db1")) {
                retval = true;
                // The type column of import_data is what allows entries to be tracked in
                // aModifiedTables and packages to be merged.
                boolean hasType = hasColumnInSchema("import_data", "type", "db1");
                boolean hasPackageCatalog = aMerge && hasType && hasTableInSchema("paquetes",
                        "db1");

                if (beginTransaction()) {
                    if (aResourcesSources != null) {
                        // Large blobs are moved out of db1's own tables before anything is copied,
                        // so the copied rows carry NULL in those columns.
                        nullifyLargeBlobs(prefixTables(aResourcesSources, "db1"));
                    }

                    // Each import_data row gives the table name lowercased, the key list, the
                    // column list and, when present, the type; the WHERE uses the tableName alias
                    // so resources is left to migrateResources.
                    String qCreatedDeletedTables = String.format("SELECT lower([table]) as [tableName], [pk], [fields] %s "+
                                    "FROM db1.import_data WHERE tableName <> 'resources'",
                            hasType ? ", [type]" : "");


                    Rows importedTables = query(qCreatedDeletedTables);
                    if (importedTables.count() > 0) {
                        ArrayList<TableSpec> deletions = new ArrayList<>(importedTables.count());
                        ArrayList<TableSpec> additions = new ArrayList<>(importedTables.count());

                        SparseArray<TableSpec> involvedPackages =
                                hasPackageCatalog ? new SparseArray<TableSpec>(importedTables.count()) : null;

                        while (importedTables.next()) {
                            TableSpec tableData = new TableSpec(importedTables.getString(0),
                                    importedTables.getString(1),
                                    importedTables.getString(2));
                            // Entries with a name that can't be bracketed are skipped rather than
                            // failing the sync.
                            if (!tableData.hasValidNames()) {
                                Log.w(LOG_TAG, "Ignoring import entry with invalid names");
                                continue;
                            }
                            boolean validTableSpec = false;

                            // One entry can land in both lists when db1 has both its table and its
                            // del_ table.
                            if (hasTableInSchema(tableData.tableName, "db1")) {
                                additions.add(tableData);
                                validTableSpec = hasType;
                            }

                            if (hasTableInSchema("del_" + tableData.tableName, "db1")) {
                                deletions.add(tableData);
                                validTableSpec = hasType;
                            }

                            // Tracking happens only when import_data has a type column;
                            // aModifiedTables gets the type number or the table name. A later
                            // entry with the same type replaces the earlier one in
                            // involvedPackages.
                            if (validTableSpec) {
                                if (aModifiedTables != null) {
                                    aModifiedTables.add(aModifiedById ? importedTables.getInt(3)
                                            : tableData.tableName);
                                }
                                if (involvedPackages != null) {
                                    involvedPackages.put(importedTables.getInt(3), tableData);
                                }
                            }
                        }

                        importedTables.close();

                        // Deletions run before additions, so rows that were both deleted and
                        // re-added end up present. A failure stops its loop, and the false result
                        // leads to rollback below.
                        for (TableSpec table : deletions) {
                            if (!applyDeletions(table, "db1")) {
                                retval = false;
                                break;
                            }
                        }

                        for (TableSpec table : additions) {
                            if (!copyTable(table, "db1")) {
                                retval = false;
                                break;
                            }
                        }

                        // For each tracked type with a single-key table, paquetes rows of that
                        // type pointing at deleted or incoming ids are removed, then all of db1's
                        // paquetes rows of that type are inserted; multi-key tables are skipped.
                        if (involvedPackages != null) {
                            int size = involvedPackages.size();
                            for (int index = 0; index < size; ++index) {
                                TableSpec table = involvedPackages.valueAt(index);
                                if (table.getKeys().length == 1) {
                                    if (hasTableInSchema(String.format("del_%s", table.tableName),
                                            "db1")) {
                                        execSql(String.format(Locale.ENGLISH,
                                                "DELETE FROM paquetes WHERE type = %d AND id_item " +
                                                        "IN (SELECT [%s] FROM db1.[del_%s])",
                                                involvedPackages.keyAt(index),
                                                table.getKeys()[0],
                                                table.tableName));
                                    }

                                    execSql(String.format(Locale.ENGLISH,
                                            "DELETE FROM paquetes WHERE type = %d AND id_item " +
                                                    "IN (SELECT [%s] FROM db1.[%s])",
                                            involvedPackages.keyAt(index),
                                            table.getKeys()[0],
                                            table.tableName));

                                    execSql(String.format(Locale.ENGLISH, "INSERT INTO paquetes " +
                                                    "(id_item, id_paquete, activo, type) SELECT id_item, " +
                                                    "id_paquete, activo, type FROM db1.paquetes " +
                                                    "WHERE type = %d",
                                            involvedPackages.keyAt(index)));
                                }
                            }

                            // INSERT OR IGNORE keeps existing local index rows when keys clash.
                            if (hasTable("paquetes_idx") && hasTableInSchema("paquetes_idx", "db1")) {
                                execSql("INSERT OR IGNORE INTO paquetes_idx(id_paquete, cod_paquete) " +
                                        "SELECT id_paquete, cod_paquete FROM db1.paquetes_idx");
                            }
                        }
                    } else {
                        importedTables.close();
                    }

                    // Resource work and the metadata copy run only when every table step
                    // succeeded.
                    if (retval) {
                        if (resourceDir != null) {

                            if (hasTableInSchema("nDel_resources", "db1")) {
                                // Delete the files of resources not listed in nDel_resources.
                                Rows deletions = query("SELECT id_resource FROM resources_ext WHERE NOT EXISTS (SELECT 1 FROM db1.nDel_resources where db1.nDel_resources.id_resource = " +
                                        "resources_ext.id_resource )");

                                while (deletions.next()) {
                                    deleteResourceFile(deletions.getLong(0));
                                }
                                deletions.close();
                            }

                            if (hasTableInSchema("resources", "db1")) {
                                // Runs inside the outer transaction, so its own transactions nest
                                // and commit or roll back with it; files it writes stay on disk
                                // either way.
                                migrateResources("db1.resources", false, aWriteAsDownloaded, null);
                            }
                        }

                        // Finally, update metadata
                        TableSpec md = new TableSpec("metadata", "id", "id,value");
                        // Local metadata rows whose ids appear in db1 are replaced by db1's; the
                        // others are kept.
                        copyTable(md, "db1");

                        endTransaction();
                    } else {
                        if (aModifiedTables != null) {
                            aModifiedTables.clear();
                        }
                        // The depth drops to zero here, so SQLite ends the transaction unmarked
                        // and rolls it back.
                        rollbackTransaction();
                    }
                }
                // Detach and close run whether or not a transaction began; close balances
                // openWritable.
                detachDatabase("db1");
            }
            close();
        }

        return retval;
    }

    private boolean applyDeletions(TableSpec aTableSpec, String aSchema) {
        boolean retval = true;
        String delTableName = "del_" + aTableSpec.tableName;
        // Returns true with nothing done when the schema has no del_ table for this one.
        if (hasTableInSchema(delTableName, aSchema)) {
            String qualifiedDeletes = aSchema + ".[" + delTableName + "]";

            retval = deleteWhere(aTableSpec.tableName, qualifiedDeletes, aTableSpec.getKeys());
        }
        return retval;
    }

    /**
     * Builds a condition matching the rows of aTableName whose keys exist in aOtherTable.
     */
    private String existsCondition(String[] aKeys, String aTableName, String aOtherTable) {
        // With keys [a, b], table t and other db1.[del_t] this gives: EXISTS (SELECT 1 FROM
        // db1.[del_t] tb WHERE tb.[a] = [t].[a] AND tb.[b] = [t].[b]).
        StringBuilder builder = new StringBuilder().append("EXISTS (SELECT 1 FROM ").append(aOtherTable).append(" tb WHERE tb.[")
                .append(aKeys[0]).append("] = [").append(aTableName).append("].[").append(aKeys[0]).append("]");
        for (int index = 1; index < aKeys.length; ++index) {
            builder.append(" AND tb.[").append(aKeys[index]).append("] = [").append(aTableName).append("].[")
                    .append(aKeys[index]).append("]");
        }
        return builder.append(")").toString();
    }

    /**
     * Deletes the rows of aTableName whose keys appear in aOtherTable.
     */
    private boolean deleteWhere(String aTableName, String aOtherTable, String[] aKeys) {
        // A single key uses IN instead, for example DELETE FROM [t] WHERE [id] IN (SELECT [id]
        // FROM db1.[del_t]).
        return execSql(aKeys.length > 1 ? "DELETE FROM [" + aTableName + "] WHERE " + existsCondition(aKeys, aTableName, aOtherTable)
                : String.format("DELETE FROM [%s] WHERE [%s] IN (SELECT [%s] FROM %s)", aTableName, aKeys[0], aKeys[0], aOtherTable));
    }

    /**
     * An existing table is upserted by delete-then-insert: local rows whose keys appear in the db1
     * table are deleted, then only the listed columns are copied. A missing table is made with
     * CREATE TABLE AS SELECT, which in SQLite gives columns and rows but no key or constraints.
     */
    private boolean copyTable(TableSpec aTableSpec, String aSchema) {
        boolean retval = true;
        if (hasTable(aTableSpec.tableName)) {
            String qualifiedTable = aSchema + ".[" + aTableSpec.tableName + "]";
            if (deleteWhere(aTableSpec.tableName, qualifiedTable, aTableSpec.getKeys())) {

                String columnList = aTableSpec.quotedColumnList();
                String command = String.format("INSERT INTO [%s](%s) SELECT %s FROM [%s].[%s]",
                        aTableSpec.tableName,
                        columnList,
                        columnList,
                        aSchema,
                        aTableSpec.tableName);

                retval = execSql(command);
            } else {
                retval = false;
            }
        } else {
            String command = String.format("CREATE TABLE [%s] AS SELECT %s FROM %s.[%s]",
                    aTableSpec.tableName,
                    aTableSpec.quotedColumnList(),
                    aSchema,
                    aTableSpec.tableName);

            retval = execSql(command);
        }
        return retval;
    }

    /**
     * Returns new descriptors whose tables are prefixed with the schema, such as resources to
     * db1.resources; columns and formats are kept.
     */
    private static ArrayList<BlobSource> prefixTables(ArrayList<BlobSource> aTableDescriptions,
                                                      String aSchema) {

        ArrayList<BlobSource> retval = new ArrayList<>(aTableDescriptions.size());
        for (BlobSource tableDescription : aTableDescriptions) {
            BlobSource prefixedTable = new BlobSource(aSchema + "." + tableDescription.table,
                    tableDescription.column,
                    tableDescription.idColumn,
                    tableDescription.fileNameFormat);
            retval.add(prefixedTable);
        }
        return retval;
    }

    public boolean moveTo(File newLocation) {
        // Deletes the current database and its resources first; the result is the rename's, and
        // File.renameTo can fail, for example across file systems.
        if (exists()) deleteDatabase();
        return newLocation.renameTo(file);
    }

    /**
     * Lets callers coordinate through a shared object; the synchronized methods here lock on the
     * instance, not on this object.
     */
    public Object getLock() { return lock; }

    public void putMetadata(String aId, String aValue) {
        putMetadataIn(aId, aValue, "metadata");
    }

    public void putMetadataIn(String aId, String aValue, String aTable) {
        // Ids are stored lowercased and matched with lower(id): "Exported" updates or inserts the
        // id "exported". Needs an open database.
        ContentValues changes = new ContentValues(1);
        aId = aId.toLowerCase();
        changes.put("value", aValue);
        if (updateRowsWithArgs(aTable, changes, "lower(id) = ?",new String[]{aId}) < 1) {
            changes.put("id", aId);
            insertRow(aTable, changes);
        }
    }

    public MetadataMap getMetadata() {
        return readMetadataFrom("metadata");
    }

    public MetadataMap readMetadataFrom(String aMetadata) {
        MetadataMap retval;

        // Opens and closes around the read, so it works on a closed database; returns null if
        // opening fails. Rows go to putEntry in query order.
        if (openWritable()) {
            Rows xMetadataEntries = query(String.format("SELECT id,value FROM [%s]",
                    aMetadata));
            retval = new MetadataMap(xMetadataEntries.count(), 1.0f);
            while (xMetadataEntries.next()) {
                retval.putEntry(xMetadataEntries.getString(0), xMetadataEntries.getString(1));
            }
            xMetadataEntries.close();
            close();
        } else {
            retval = null;
        }

        return retval;
    }

    public void saveMetadata(MetadataMap aMap) {
        saveMetadataTo(aMap, "metadata");
    }

    public void saveMetadataTo(MetadataMap aMap, String aTable) {
        // An empty map does nothing, not even open.
        if (aMap.size() > 0) {
            if (openWritable()) {
                String args[] = new String[1];
                ContentValues values = new ContentValues(1);

                for (Map.Entry<String, String> entry : aMap.entrySet()) {
                    args[0] = entry.getKey();
                    values.put("value", entry.getValue());
                    // Each key is tried as an update and inserted if no row changed.
                    if (updateRowsWithArgs(aTable, values,"lower(id) = ?",args) < 1) {
                        values.put("id", args[0]);
                        insertRow(aTable, values);
                        // The id is removed from the reused values so the next update sets only
                        // value.
                        values.remove("id");
                    }
                }
                close();
            }
        }
    }

    /**
     * Drops the tables left by an import.
     */
    public void dropImportTables() {
        // Opens and closes around the drops, so it works on a closed database.
        if (openWritable()) {
            execSql("DROP TABLE IF EXISTS nDel_resources");
            execSql("DROP TABLE IF EXISTS import_data");
            close();
        }
    }

    /**
     * Carries only the absolute path; toDatabase rebuilds with the one-argument constructor, so
     * asset and external settings are not restored.
     */
    public static class JGDatabaseParcelable implements Parcelable {

        private String path;

        JGDatabaseParcelable(Parcel aInputParcel) {
            // Reads back the value written by writeToParcel, which may be null; toDatabase then
            // returns null.
            path = (String)aInputParcel.readValue(String.class.getClassLoader());
        }

        public JGDatabaseParcelable(JGDatabase aDatabase) {
            path = aDatabase.file.getAbsolutePath();
        }

        public JGDatabase toDatabase() {
            return (path != null) ? new JGDatabase(new File(path)) : null;
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel aOutput, int aFlags) {
            aOutput.writeValue(path);
        }

        public static final Creator<JGDatabaseParcelable> CREATOR =new Creator<JGDatabaseParcelable>() {
            @Override
            public JGDatabaseParcelable createFromParcel(Parcel source) {
                return new JGDatabaseParcelable(source);
            }

            @Override
            public JGDatabaseParcelable[] newArray(int size) {
                return new JGDatabaseParcelable[size];
            }
        };
    }
    //endregion
}
