/*
 * Keeps a per-user SQLite store that links records to local file URIs or content URIs, along with
 * app settings, cached contacts and pending photo entries. init creates the single shared
 * instance, which opens the database and ensures the fixed tables exist. Once a user id is known,
 * createTables must be called to build the user-scoped record table; if an older-format table for
 * that user exists, it also queues a background migration into the new table. Record rows are
 * changed through pooled RecordEditor objects from editByDsid or editByFilePath, whose update,
 * insert or delete calls go to saveEntry or deleteEntry. parentId links rows into a tree, where -2
 * marks a row with no known parent, and suspend makes every user-scoped lookup throw until resume
 * is called.
 */
package com.pelvabex.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.storage.uri.UriFile;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;
import com.pelvabex.app.android.sync.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class OfflineDatabase {
    private static final String[] ID_PROJECTION = { "_ID" };
    /**
     * Column order matters: recordFromCursor reads index 3 as the record blob, and queryFilePath
     * reads index 1, which is Dsid.
     */
    private static final String[] FULL_PROJECTION = { "_ID", "Dsid", "FilePath", "record", "LastMod", "SyncTime", "parentId" };
    private static final String[] PARENT_ID_PROJECTION = { "parentId" };

    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static OfflineDatabase instance;

    private final Context context;
    private SQLiteDatabase database;
    /**
     * Single-slot argument array shared by saveEntry and deleteEntry; both are synchronized on
     * this object, so each fills the slot just before its own update or delete.
     */
    private final String[] selectionArgs = new String[1];
    /**
     * Its factory binds every new editor to this database, so an editor's update, insert and
     * delete reach saveEntry and deleteEntry here.
     */
    private final ObjectPool<RecordEditor> editorPool;
    /**
     * Callbacks waiting on the running migration; addListener creates the list lazily, and
     * migrateTable notifies every entry and then drops the list.
     */
    private ArrayList<MigrationListener> listeners;
    /**
     * True from the moment createTables queues a migration until migrateTable finishes; it is only
     * read or written under this object's lock.
     */
    private boolean migrating;

    public interface MigrationListener {
        void onMigrated();
    }

    /**
     * Returning false stops visitChildren early; visitOrphans ignores the result.
     */
    public interface RowVisitor<T> {
        boolean visit(T value);
    }

    /**
     * Collects column values plus one key for locating the row; saveEntry and deleteEntry check
     * dsid first, then filePath, and use id only when both are null.
     */
    public static final class RecordEditor {
        private OfflineDatabase owner;
        private final ContentValues values = new ContentValues();
        private long id;
        private String dsid;
        private String filePath;

        public RecordEditor withParentId(long parentId) {
            values.put("parentId", parentId);
            return this;
        }

        public RecordEditor withLastMod(long lastMod) {
            values.put("LastMod", lastMod);
            return this;
        }

        public RecordEditor withSyncTime(long syncTime) {
            values.put("SyncTime", syncTime);
            return this;
        }

        public RecordEditor withFilePath(String filePath) {
            values.put("FilePath", filePath);
            return this;
        }

        /**
         * Stores the serialized entity of the event in the record column; a serialization failure
         * is rethrown as DatabaseException with code 3.
         */
        public RecordEditor withRecord(ChangeEvent evt) throws DatabaseException {
            try {
                values.put("record", evt.getEntity().toBytes());
            } catch (RecordException ex) {
                throw new DatabaseException(3);
            }
            return this;
        }

        /**
         * Same as withRecord, but serializes a Record that the caller already holds.
         */
        public RecordEditor withRecordBlob(Record rec) throws DatabaseException {
            try {
                values.put("record", rec.toBytes());
            } catch (RecordException ex) {
                throw new DatabaseException(3);
            }
            return this;
        }

        /**
         * Private, so editors come only from the pool factory, which always sets owner.
         */
        private RecordEditor() {}
        
        // Clears the editor and hands it back to the pool.
        private void reset() {
            values.clear();
            this.dsid = this.filePath = null;
            // After release the pool may hand this editor to another caller, so it must not be
            // used again after update, insert or delete.
            this.owner.editorPool.release(this);
        }

        /**
         * Updates the rows matched by the key and never inserts. If saveEntry throws, reset is
         * skipped, so the values stay and the editor is not released.
         */
        public void update() throws DatabaseException {
            this.owner.saveEntry(this, false);
            reset();
        }

        /**
         * Upsert that returns the row _ID. It is -1 when an existing row matched but the update
         * changed nothing, or when SQLite's insert reports a failure.
         */
        public long insert() throws DatabaseException {
            long id = this.owner.saveEntry(this, true);
            reset();
            return id;
        }
        
        /**
         * Deletes the rows matched by the key; child rows go too, through the parentId cascade
         * that deleteEntry enables.
         */
        public void delete() throws DatabaseException {
            this.owner.deleteEntry(this);
            reset();
        }
    }

    private OfflineDatabase(Context context) {
        this.context = context;
        this.editorPool = new ObjectPool<RecordEditor>(10, new ObjectPool.ObjectFactory<RecordEditor>() {
            @Override
            public RecordEditor create() {
                RecordEditor edit = new RecordEditor();
                edit.owner = OfflineDatabase.this;
                return edit;
            }
        });
        this.migrating = false;
        // The database is opened in the constructor, so init does disk work on the calling thread.
        openDatabase();
    }
    
    private void upgradePendingPhotos() {
        try {
            // A query with a null projection returns every column, so getColumnIndex gives -1 for
            // any column an older schema lacks.
            Cursor cursor = database.query("pending_photos", null, null, null, null, null, null);
            int colId1 = cursor.getColumnIndex("UserId");
            int colId2 = cursor.getColumnIndex("ContentUri");
            cursor.close();
            if (colId1 == -1) {
                database.execSQL("ALTER TABLE pending_photos ADD COLUMN UserId INTEGER");
            }
            if (colId2 == -1) {
                database.execSQL("ALTER TABLE pending_photos ADD COLUMN ContentUri TEXT");
            }
        } catch (SQLiteException ex) {
            // The query throws when the table does not exist yet; in that case the table is
            // created with all four columns.
            database.execSQL("CREATE TABLE IF NOT EXISTS pending_photos (Path VARCHAR, Type INTEGER, UserId INTEGER, ContentUri TEXT);");
        }
    }

    // Copies the rows of the old table, turns their paths into file URIs and links each row to its parent folder.
    private void migrateTable(String tableName, String tempTableName) {
        long startTime = System.currentTimeMillis();
        long endMigrateTime = 0, endCopyTime = 0;
        long itemCount = 0;
        long numRows;
        Hashtable<String, Long> parentPathToId = new Hashtable<String, Long>();

        try {
            // Copies only when the destination is empty, so running the migration again after a
            // failure does not duplicate rows. SELECT * requires the old table to have exactly
            // these five columns in this order.
            numRows = DatabaseUtils.queryNumEntries(database, tableName);
            if (numRows == 0) {
                database.execSQL("INSERT INTO " + tableName +
                        "(Dsid, FilePath, Record, LastMod, SyncTime) " +
                        "SELECT * FROM " + tempTableName + ";");
            }
            endCopyTime = System.currentTimeMillis();

			// Sorting by FilePath puts a folder path such as "/x/docs/" before "/x/docs/a.txt", so
			// the folder's _ID is already in parentPathToId when its children are reached.
			Cursor cursor = database.query(tempTableName, new String[] { "Dsid", "FilePath" },
					null, null, null, null, "FilePath");
            ContentValues updValues = new ContentValues();
            String where[] = new String[1];            

            while (cursor.moveToNext()) {
                itemCount++;
                String dsid = cursor.getString(0);
                String path = cursor.getString(1);
				// For "/x/docs/a.txt", getParent gives "/x/docs", the same key under which the
				// folder "/x/docs/" was stored once its trailing slash was stripped.
				Long parentId = parentPathToId.get(new File(path).getParent());
                if (parentId == null) {
                    // Rows whose parent folder was never seen get the -2 marker used by
                    // isDetached, findOfflineAncestor and visitOrphans.
                    parentId = -2L;
                }
                // The path is rewritten as a file URI string, the form that findOfflineAncestor
                // later builds with Uri.fromFile for its lookups.
                updValues.put("FilePath", Uri.fromFile(new File(path)).toString());
                updValues.put("parentId", parentId);
                where[0] = dsid;
                database.update(tableName, updValues, "Dsid=?", where);
                // A trailing slash marks a folder row. Its new _ID is read back by Dsid so that
                // later rows can point to it.
                if (path.endsWith("/")) {
                    parentId = DatabaseUtils.longForQuery(database, "SELECT _ID FROM " + tableName +
                            " WHERE Dsid=?", where);
                    parentPathToId.put(path.substring(0, path.length() - 1), parentId);
                }                
            }
            cursor.close();

            endMigrateTime = System.currentTimeMillis();
            // The old table and its indexes are dropped only after every row is processed. After
            // an exception they remain, so the next createTables sees the old table and queues the
            // migration again.
            database.execSQL("DROP INDEX IF EXISTS " + tempTableName + "_Dsid_Index;");
            database.execSQL("DROP INDEX IF EXISTS " + tempTableName + "_FilePath_Index;");
            database.execSQL("DROP TABLE IF EXISTS " + tempTableName + ";");
        } catch (Exception ex) {
            // Errors are logged and swallowed so that the flag is cleared and listeners are still
            // notified below.
            Logger.getInstance().error("", ex);
        }

        // All times are in milliseconds; a phase that never finished leaves its end time at 0, so
        // its figure comes out negative.
        Logger.getInstance().info("MIGRATE database total time=" + (System.currentTimeMillis() - startTime) +
                " copy time=" + (endCopyTime - startTime) + " migrate time=" +
                (endMigrateTime - endCopyTime) + "; item count=" + itemCount);

        // The flag is cleared and listeners are notified under the same lock addListener uses, so
        // no listener can be added after the notification has run.
        synchronized (this) {
            migrating = false;
            if (listeners != null) {
                for (MigrationListener l : listeners) {
                    l.onMigrated();
                }
                listeners = null;
            }
        }
    }
    
    private void openDatabase() {
        if (database == null) {
            // Opens a fixed-name database in private app storage and ensures the shared options
            // and contacts tables exist; the record table depends on the user and is created by
            // createTables.
            database = context.openOrCreateDatabase("SugarSyncDB", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS sugarsync_options (SettingName VARCHAR, SettingValue VARCHAR);");
            database.execSQL("CREATE TABLE IF NOT EXISTS sugarsync_contacts (Userid VARCHAR, Record BLOB);");
            upgradePendingPhotos();
        }
    }

    /**
     * Returns column 1 of FULL_PROJECTION, the Dsid, from the first matching row, or null;
     * resolveFilePath and findOfflineAncestor use the result as a dsid.
     */
    private String queryFilePath(String where, String[] selectionArgs) throws DatabaseException {
    	String tableName = currentTableName();

        Cursor cursor = database.query(tableName, FULL_PROJECTION, where, selectionArgs, null, null, null);
        String filePath = null;
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(1);
        }
        
        cursor.close();
        
        return filePath;
    }

    /**
     * Reads the first column of the first row as a record blob; it returns null when there is no
     * row or the blob cannot be loaded, and the cursor is closed on every path.
     */
    private Record queryRecordBlob(String query, String[] selectionArgs) {
        Cursor cursor = database.rawQuery(query, selectionArgs);

        if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }

        Record record = null;

        record = new Record();
        try {
        	record.load(cursor.getBlob(0));
        } catch (RecordException ex) {
        	record = null;
        } finally {
            cursor.close();
        }

        return record;
    }

    private ChangeEvent queryRecord(String query, String[] selectionArgs) {
    	Record record = queryRecordBlob(query, selectionArgs);
    	if (record == null) {
    		return null;
    	}

        return ChangeEvent.createRecord(record);       
    }
	
    /**
     * Expects a cursor laid out like FULL_PROJECTION, with the blob at index 3; returns null when
     * the blob cannot be parsed.
     */
    public static ChangeEvent recordFromCursor(Cursor cur) {
        Record micro = new Record();
        try {
            micro.load(cur.getBlob(3));
        } catch (RecordException ex) {
            micro = null;
        } 
        ChangeEvent rec = null;
    	if (micro != null) {
    		rec = ChangeEvent.createRecord(micro);
    	}
        return rec;
    }

    /**
     * Exact match on the stored URI string; null when no row matches, and the first row when
     * several do.
     */
    private Long findIdByFilePath(String filePath) throws DatabaseException {
        Long value = null;
		String tableName = currentTableName();
        Cursor cursor = database.query(tableName, ID_PROJECTION, "FilePath=?", new String[] { filePath },  null, null, null);
        if (cursor.moveToFirst()) {
            value = cursor.getLong(0);
        }
        cursor.close();

        return value;
    }
    
    /**
     * Column names are pasted into the SQL and only the value is bound. A missing row gives 0, the
     * same as a stored 0.
     */
    private long queryLongColumn(String condColumn, String condValue, String targetColumn) throws DatabaseException {
		String tableName = currentTableName();
        Cursor cursor = database.rawQuery("SELECT " + targetColumn + " FROM " + tableName +
                " WHERE " + condColumn + " = ?", new String[] { condValue });

        long value = 0;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return value;
        }

        value = cursor.getLong(0);
        cursor.close();

        return value;
    }

    private synchronized long saveEntry(RecordEditor edit, boolean keyById) throws DatabaseException {
		String tableName = currentTableName();
        Long id = -1L;

        // Upsert path: find the row's _ID by Dsid, else by FilePath, else use edit.id. Because
        // edit.id is a primitive long, it is never null, so that branch always updates and never
        // inserts.
        if (keyById) {
            if (edit.dsid != null) {
                id = findIdByDsid(edit.dsid);
            } else if (edit.filePath != null) {
                id = findIdByFilePath(edit.filePath);
            } else {
                id = edit.id;
            }
            if (id != null) {
                // For example, if Dsid "d1" maps to _ID 7, this updates _ID=7 and returns 7; if
                // the update touches no row, -1 is returned.
                if (database.update(tableName, edit.values, "_ID=" + id, null) > 0) {
                    id = Long.valueOf(id);
                } else {
                    id = -1L;
                }
            } else {
                // The key column is written only on insert, because on update the matched row
                // already holds it.
                if (edit.dsid != null) {
                    edit.values.put("Dsid", edit.dsid);
                } else if (edit.filePath != null) {
                    edit.values.put("FilePath", edit.filePath);
                }                
                id = database.insert(tableName, null, edit.values);
            }
        } else {
            // Update-only path: id stays -1, which update() ignores.
            if (edit.dsid != null) {
                selectionArgs[0] = edit.dsid;
                database.update(tableName, edit.values, "Dsid=?", selectionArgs);
            } else {
                if (edit.filePath != null) {
                    selectionArgs[0] = edit.filePath;
                    database.update(tableName, edit.values, "FilePath=?", selectionArgs);
                } else {
                    database.update(tableName, edit.values, "_ID=" + edit.id, null);
                }
            }
        }

        return id;
    }

    private boolean tableExists(String tableName) {
        // sqlite_master also lists indexes and views, so any object with this name counts.
        Cursor cursor = database.query("sqlite_master", null, "name=?", new String[] { tableName }, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    private synchronized void deleteEntry(RecordEditor edit) throws DatabaseException {
		String tableName = currentTableName();
        // Foreign keys are switched on only for this delete, so the ON DELETE CASCADE on parentId
        // removes a folder's descendant rows along with it.
        database.execSQL("PRAGMA foreign_keys=ON");
        if (edit.dsid != null) {
            selectionArgs[0] = edit.dsid;
            database.delete(tableName, "Dsid=?", selectionArgs);
        } else if (edit.filePath != null) {
            selectionArgs[0] = edit.filePath;
            database.delete(tableName, "FilePath=?", selectionArgs);
        } else {
            database.delete(tableName, "_ID=" + edit.id, null);
        }
        database.execSQL("PRAGMA foreign_keys=OFF");
    }

    // Escapes GLOB wildcards so the value is matched literally.
    private String escapeGlob(String s) {
        // "[" is replaced first so the brackets added for "*" and "?" are not escaped again; for
        // example, "a*b?" becomes "a[*]b[?]".
        return s.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
    }

    public static OfflineDatabase getInstance() {
        return instance;
    }

    // Appends the current user's id, so every account has its own tables.
    private synchronized String userScopedName(String tableName) throws DatabaseException {
        // Throws code 2 while suspended, so every user-scoped query fails until resume is called.
        if (suspended) {
            Logger.getInstance().info("DBManager: suspended!");
            throw new DatabaseException(2);
        }
        // For user 42 the result is the table name plus "_42". With no session user, the id stored
        // in preferences is used instead, and a suffix of just "_" means that value is empty.
        long userId = AppSession.getUserId();
        String suffix;
        if (userId != 0) {
			suffix = "_" + userId;
        } else {
        	suffix = "_" + AndroidApp.getInstance().getCurrentUserPreferences().getString("user_id", "");
        	if (suffix.length() == 1) {
                Logger.getInstance().info("DBManager: try to use offline wihout correct cache values");
                throw new DatabaseException(2);
        	}
        }
        return tableName + suffix;
    }

    private synchronized String currentTableName() throws DatabaseException {
		return userScopedName("rec_to_offline_uri");
    }

    /**
     * Not synchronized; only the context from the first call is kept.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new OfflineDatabase(context);
        }
    }

    public boolean isFirstLogin() {
        long userId = AppSession.getUserId();
        if (userId != 0) {
            // The key joins the prefix and id with no separator, unlike the "name:id" form that
            // putUserLong and getLongSetting use.
            String s = getSetting("android_firstLogin" + userId);
            // A user with no stored flag counts as a first login, and with no session user the
            // result is false.
            return s != null ? Boolean.parseBoolean(s) : true;
        }
        return false;
    }

    public synchronized boolean isMigrating() {
        return migrating;
    }

    public boolean isDetached(UriFile path) throws DatabaseException {
        // Looks up the row by the UriFile's string; a missing row gives -1, so only a stored -2
        // counts as detached.
        return getParentId(path.toString(), false) == -2;
    }

    public void visitChildren(long parentId, RowVisitor<Cursor> visitor) throws DatabaseException {
        Cursor cursor = null;
        String tableName = currentTableName();

        try {
            // The cursor has the FULL_PROJECTION layout and is closed even if the visitor throws,
            // so visitors must not keep it.
            cursor = database.query(tableName, FULL_PROJECTION, "parentId=" + parentId, null, null, null, null);
            while (cursor.moveToNext()) {
                if (!visitor.visit(cursor)) {
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void visitChildrenOf(String dsid, RowVisitor<Cursor> visitor) throws DatabaseException {
        Long parentId = findIdByDsid(dsid);
        // Does nothing when the dsid has no row.
        if (parentId != null) {
            visitChildren(parentId, visitor);
        }
    }

    public String getDsidByFilePath(String filePath) throws DatabaseException {
		String tableName = currentTableName();
        Cursor cursor = database.rawQuery("SELECT Dsid FROM " + tableName +
                " WHERE FilePath = ?", new String[] { filePath });

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        
        String s = cursor.getString(0); 
        cursor.close();

        return s;
    }
    public String getDsidById(long id) throws DatabaseException {
		String tableName = currentTableName();
        Cursor cursor = database.rawQuery("SELECT Dsid FROM " + tableName +
                " WHERE _ID = " + id, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String s = cursor.getString(0);
        cursor.close();

        return s;
    }
    /**
     * Returns 0 when the dsid has no row.
     */
    public long getLastModByDsid(String dsid) throws DatabaseException {
        return queryLongColumn("Dsid", dsid, "LastMod");
    }

    public long getParentIdByFilePath(String filePath) throws DatabaseException {
        return getParentId(filePath, false);
    }

    public long getParentId(String value, boolean keyByDsid) throws DatabaseException {
		String tableName = currentTableName();
		// The value is quoted and escaped by sqlEscapeString and then inlined; the method returns
		// -1 when no row matches.
		value = DatabaseUtils.sqlEscapeString(value);
		Cursor cursor = database.query(tableName, PARENT_ID_PROJECTION, (keyByDsid ? "Dsid" : "FilePath") +
				"=" + value, null, null, null, null);
		long id = -1;
		if (cursor.moveToFirst()) {
			id = cursor.getLong(0);
		}
		cursor.close();
		return id;
    }

    public String getFilePathByDsid(String dsid) throws DatabaseException {
		String tableName = currentTableName();
        // Quoted by sqlEscapeString before being inlined; returns null when the dsid has no row.
        dsid = DatabaseUtils.sqlEscapeString(dsid);
        Cursor cursor = database.rawQuery("SELECT FilePath FROM " + tableName +
                " WHERE Dsid =" + dsid, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String s = cursor.getString(0);
        cursor.close();

        return s;        
    }

    public String resolveFilePath(UriFile path) throws DatabaseException {
        String filePath = null;
        File file = path.getFile();

        // For file-backed paths the UriFile string is returned only if a row stores exactly that
        // string.
        if (file != null) {
            filePath = path.toString();
        	String result = this.getDsidByFilePath(filePath);
            if (result != null) {
                return filePath;
            }
        } else {
        	// The "*" in the pattern matches any tree id, so a document stored under a different
        	// tree URI of the same provider still matches.
        	final String contentPrefix = "content://" + path.getUri().getAuthority() + "/tree/*/document/";
        	final String lastPathSegment = path.getUri().getLastPathSegment();
        	// The last segment is percent-encoded with Uri.encode, then escaped for GLOB, so it
        	// compares literally with the encoded form in stored URIs.
        	String dsid = this.queryFilePath("FilePath GLOB ?", new String[] { contentPrefix +
        			escapeGlob(Uri.encode(lastPathSegment)) });
        	if (dsid != null) {
        		// The stored FilePath is returned, which can differ from the given path in its
        		// tree part.
        		return this.getFilePathByDsid(dsid);
        	}            
        }

        return null;
    }

    public ChangeEvent getRecordByDsid(String dsid) throws DatabaseException {
        return queryRecord("SELECT Record FROM " + currentTableName() + " WHERE Dsid = ?",
                new String[] { String.valueOf(dsid) }); 
    }

    public ChangeEvent getRecordByPath(String path) throws DatabaseException {
    	return getRecord(path, true);
    }

    public ChangeEvent getRecord(String url, boolean isLocalPath) throws DatabaseException {
		String tableName = currentTableName();
		String filePath = url;
		if (isLocalPath) {
			// Local paths are first converted by UriFile into the string form stored in FilePath.
			filePath = new UriFile(url, true).toString();
		}
		return queryRecord("SELECT Record FROM " + tableName + " WHERE FilePath = ?", new String[] { filePath });
    }
    public long getSyncTimeByDsid(String dsid) throws DatabaseException {
    	return queryLongColumn("Dsid", dsid, "SyncTime");
    }

    /**
     * Walks from the path up through its parents and returns the Dsid of the first stored entry,
     * itself or an ancestor, whose parentId is -2. It returns null when there is none or when a
     * DatabaseException occurs.
     */
    public String findOfflineAncestor(UriFile path) {
        String dsid = null;

        try {
            File file = path.getFile();
            if (file != null) {
                while (file != null) {
                    // For "/sd/a/b.txt" the loop checks the URI of "/sd/a/b.txt", then "/sd/a",
                    // "/sd" and "/", and stops when getParentFile returns null.
                    String filePathUri = Uri.fromFile(file).toString();
                    dsid = getDsidByFilePath(filePathUri);
                    if (dsid != null && getParentId(dsid, true) == -2L) {
                        break;
                    } else {
                        dsid = null;
                    }
                    file = file.getParentFile();
                }
            } else {
                final String contentPrefix = "content://" + path.getUri().getAuthority() + "/tree/*/document/";
                String lastPathSegment = path.getUri().getLastPathSegment();
                while (lastPathSegment != null) {
                	dsid = this.queryFilePath("FilePath GLOB ?", new String[] { contentPrefix + escapeGlob(Uri.encode(lastPathSegment)) });                	
                    if (dsid != null && getParentId(dsid, true) == -2L) {
                        break;
                    } else {
                        dsid = null;
                    }
                    // Climbs the document id, for example from "primary:Docs/a/b.txt" to
                    // "primary:Docs/a" to "primary:Docs", then to null, because a segment with no
                    // slash has no parent.
                    lastPathSegment = new File(lastPathSegment).getParent();
                }
            }
        } catch (DatabaseException ex) {
            dsid = null;
        }
        return dsid;
    }

    public Long findIdByDsid(String dsid) throws DatabaseException {
        Long value = null;
		String tableName = currentTableName();

		// Quoted by sqlEscapeString before being inlined; returns null when the dsid has no row.
		dsid = DatabaseUtils.sqlEscapeString(dsid);
        Cursor cursor = database.query(tableName, ID_PROJECTION, "Dsid=" + dsid, null, null, null, null);

        if (cursor.moveToFirst()) {
            value = cursor.getLong(0);
        }
        cursor.close();

        return value;
    }

    // The returned table is keyed by setting value and maps to the setting name.
    public Hashtable<String, String> getSettings(String prefix) {
        Cursor cursor = database.rawQuery("SELECT SettingName, SettingValue " +
                "FROM sugarsync_options WHERE SettingName GLOB ?;", new String[] { prefix + "*" });
        if (!cursor.moveToFirst()) {
            cursor.close();
            // Returns null rather than an empty table when nothing matches.
            return null;
        }

        Hashtable<String, String> table = new Hashtable<String, String>();

        do {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            if (value != null) {
                // Rows with a null value are skipped, and when two names share a value the later
                // row replaces the earlier one.
                table.put(value, key);
            }
            cursor.moveToNext();
        } while (!cursor.isAfterLast());

        cursor.close();

        return table;
    }

    public synchronized void removeListener(MigrationListener listener) {
        // Ignored when no migration is running, because the list only exists during one.
        if (!migrating || listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void deletePendingPhoto(String path) {
        // Does nothing without a session user, and removes only the current user's row for this
        // path.
        long userId = AppSession.getUserId();
        if (userId == 0) {
            return;
        }

        database.execSQL("DELETE FROM pending_photos WHERE Path=? AND UserId =?;", new Object[] { path, userId });
    }

    /**
     * Read by userScopedName under the same lock that suspend and resume use.
     */
    private boolean suspended;

    public void resume() {
        Logger.getInstance().info("DBManager: resume()");

        synchronized (this) {
            suspended = false;
        }
    }

    /**
     * Returns false when no migration is running, so the caller can proceed at once. True means
     * onMigrated will run on the thread that runs migrateTable. A listener already present is not
     * added twice.
     */
    public synchronized boolean addListener(MigrationListener listener) {
        if (!migrating) {
            return false;
        }

        if (listeners == null) {
            listeners = new ArrayList<MigrationListener>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        return true;
    }

    public void putUserLong(String key, long value) {
        long userId = AppSession.getUserId();
        if (userId != 0) {
            // Stored as "key:userId"; nothing is saved without a session user, and getLongSetting
            // reads the value back.
            putSetting(key + ":" + userId, value + "");
        }
    }

    public void saveContact(String rootId, Contact contact) {
        // Synchronizes on an interned string literal, which getContact shares, so reads never
        // overlap a delete-then-insert.
        synchronized ("sugarsync_contacts") {
            // Only contacts whose path starts with "/sc/" are stored; others are ignored.
            if (contact.getPath().startsWith("/sc/")) {
                database.execSQL("DELETE FROM sugarsync_contacts " +
                        "WHERE Userid = ?;", new Object[] { String.valueOf(rootId) });
                try {
                    database.execSQL("INSERT INTO sugarsync_contacts (Userid, Record) VALUES " +
                            "(?, ?);", new Object[] { String.valueOf(rootId), contact.getEntity().toBytes() } );
                } catch (SQLException ex) {
                    // Insert errors are logged, not thrown, so a failed insert leaves no row for
                    // this rootId.
                    Logger.getInstance().exception("DBManager exception:", ex);
                } catch (RecordException ex) {
                    Logger.getInstance().exception("DBManager exception:", ex);
                }
            }
        }
    }

    public void markFirstLogin() {
        long userId = AppSession.getUserId();
        if (userId != 0) {
            // Stores "true", which isFirstLogin parses with Boolean.parseBoolean.
            putSetting("android_firstLogin" + userId, String.valueOf(true));
        }
    }

    public void clearContacts() {
        database.execSQL("DELETE FROM sugarsync_contacts;");
    }

    public void putSetting(String setting, String value) {
        // Delete and insert run in one transaction, so a name written here ends up with exactly
        // one row, and a failed insert keeps the old row.
        database.beginTransaction();
        try {
            deleteSetting(setting);

            ContentValues values = new ContentValues();
            values.put("SettingName", setting);
            values.put("SettingValue", value);
            database.insert("sugarsync_options", null, values);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }

    public long getLongSetting(String name) {
        long userId = AppSession.getUserId();
        if (userId != 0) {
            String s = getSetting(name + ":" + userId);
            // A stored value that is not a valid long makes Long.parseLong throw.
            return s != null ? Long.parseLong(s) : 0L;
        }
        // With no session user the result is Integer.MAX_VALUE rather than 0.
        return Integer.MAX_VALUE;
    }

    public Contact getContact(String rootId) {
        synchronized ("sugarsync_contacts") {
            Record record = queryRecordBlob("SELECT Record FROM sugarsync_contacts " +
                                            "WHERE Userid = ?", new String[] { String.valueOf(rootId) });
            if (record != null) {
                return new Contact(record);
            }             
        }
        return null;
    }

    public void markUserLoggedIn() {
        // The row's presence is the flag; its value is empty and is never read.
        putSetting("UserLoggedInOnce", "");
    }

    public void markUserSignedUp() {
        putSetting("UserSignedUp", "");
    }

    /**
     * Each element holds Path as a String, Type as an Integer and ContentUri as a String; the
     * vector is empty when there is no session user or no rows.
     */
    public Vector<Object[]> getPendingPhotos() {
        Vector<Object[]> pendingPhotos = new Vector<Object[]>();
        long userId = AppSession.getUserId();
        if (userId == 0) {
            return pendingPhotos;
        }

        Cursor cursor = database.rawQuery("SELECT Path,Type, ContentUri FROM pending_photos WHERE UserId = " + userId, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return pendingPhotos;
        }

        do {
            Object[] pendingPhoto = new Object[] { cursor.getString(0), cursor.getInt(1), cursor.getString(2) };

            pendingPhotos.add(pendingPhoto);
        } while (cursor.moveToNext());

        cursor.close();

        return pendingPhotos;
    }

    public String getSetting(String setting) {
        Cursor cursor = database.rawQuery("SELECT SettingValue " +
                "FROM sugarsync_options WHERE SettingName = ?",
                new String[] { String.valueOf(setting) });

        // Returns null when the setting is missing; a stored NULL value also comes back as null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String s = cursor.getString(0); 
        cursor.close();

        return s;
    }

    public boolean wasUserLoggedIn() {
        // Checks only that the row exists, since markUserLoggedIn stores an empty value.
        return getSetting("UserLoggedInOnce") != null;
    }

    public void deleteSetting(String setting) {
        database.execSQL("DELETE FROM sugarsync_options WHERE SettingName = ?;", new Object[] { String.valueOf(setting) });
    }

    public void suspend() {
        Logger.getInstance().info("DBManager: suspend()");

        synchronized (this) {
            suspended = true;
        }
    }

    public RecordEditor editByDsid(String dsid) {
        // The caller must end with update, insert or delete, since those are what return the
        // editor to the pool.
        RecordEditor edit = editorPool.acquire();
        edit.dsid = dsid;
        return edit;
    }

    public void savePendingPhoto(String path, int type, String contentUri) {
        long userId = AppSession.getUserId();
        if (userId == 0) {
            return;
        }

        // The existing row for this path and user is removed and the new one is inserted
        // atomically.
        database.beginTransaction();
        try {
            deletePendingPhoto(path);

            ContentValues values = new ContentValues();
            values.put("Path", path);
            values.put("Type", type);
            values.put("UserId", userId);
            values.put("ContentUri", contentUri);

            database.insert("pending_photos", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void createTables() throws DatabaseException {
        final String tableName = currentTableName();
        final String tempTableName = userScopedName("rec_to_offline_file");
        // An old-format table for this user means its rows still need migrating into the new
        // table.
        boolean migrate = tableExists(tempTableName);
		if (!tableExists(tableName)) {
			// parentId references _ID with ON DELETE CASCADE, which takes effect only while
			// deleteEntry has foreign keys switched on.
			database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
	                " (_ID INTEGER PRIMARY KEY, Dsid VARCHAR, FilePath VARCHAR, Record BLOB, LastMod INTEGER, SyncTime INTEGER, "
					+ "parentId INTEGER REFERENCES " + tableName + "(_ID) ON DELETE CASCADE);");
			database.execSQL("CREATE INDEX IF NOT EXISTS " + tableName +
					"_Dsid_Index ON " + tableName + "(Dsid)");
			database.execSQL("CREATE INDEX IF NOT EXISTS " + tableName +
					"_FilePath_Index ON " + tableName + "(FilePath)");
            database.execSQL("CREATE INDEX IF NOT EXISTS " + tableName +
                    "_parentId_Index ON " + tableName + "(parentId)");
		}
        if (migrate) {
        	synchronized (this) {
        		// The flag is set before the migration is scheduled, so addListener accepts
        		// listeners even before migrateTable starts.
        		migrating = true;
        	}
        	SyncManager.runOnSyncThread(new Runnable() {
				@Override
				public void run() {
					migrateTable(tableName, tempTableName);
				}
			});
        }
    }

    public RecordEditor editByFilePath(String filePath) {
        // The caller must end with update, insert or delete, since those are what return the
        // editor to the pool.
        RecordEditor edit = editorPool.acquire();
        edit.filePath = filePath;
        return edit;
    }

    public void visitOrphans(RowVisitor<Cursor> visitor) throws DatabaseException {
		String tableName = currentTableName();
        // Visits every row whose parentId is -2; the visitor's return value is ignored, so it
        // cannot stop the loop.
        Cursor cursor = database.query(tableName, FULL_PROJECTION, "parentId=-2", null, null, null, null);
        while (cursor.moveToNext()) {
            visitor.visit(cursor);
        }
        cursor.close();
    }
}
