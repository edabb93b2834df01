package com.pelvabex.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Facilitates the storage of metadata and app settings.
 */
public class DBManager
{
	public static final String SETTING_APP_WORKING = "AppWorking";	
	public static final String SETTING_FOREGROUND = "Foreground";
	public static final String SETTING_ACCOUNT_CREATED_IN_MOBILE = "AccountCreatedInMobile";
	public static final String TAP_IT_TRANSACTION_ID = "TapItTransactionId";
	public static final String TAP_IT_SEND = "TapItSend";
	public static final String SETTING_DO_NOT_NOTIFY_NEW_PHOTOS = "DontNotifyNewPhotos";
	public static final String SETTTING_MIME_PREFIX = "PrefferedPackageForMime:";
	public static final String SETTING_SHARE_NOTIFY_INFO_PREFIX = "ShareNotifyInfo:";
	public static final String SETTING_DOC_WIDGET_SHOWN = "DocWidgetShown";
	public static final String SETTING_MUSIC_WIDGET_SHOWN = "MusicWidgetShown";
	public static final String SETTING_PHOTO_WIDGET_SHOWN = "PhotoWidgetShown";
	public static final String SETTING_SPLASH_WIDGET_SHOWN = "SplashWidgetShown";
	
	private static final String SETTING_USER_SIGNED_UP = "UserSignedUp";
	private static final String SETTING_NAME_USER_LOGGED_IN_ONCE = "UserLoggedInOnce";
	private static final String FIRSTLOGIN_KEY = "android_firstLogin";
	
	private static final String DB_NAME = "SugarSyncDB";
	private static final String OFFLINE_REC_TABLE = "rec_to_offline_file";
	private static final String SUGARSYNC_OPTIONS_TABLE = "sugarsync_options";
	private static final String SUGARSYNC_CONTACTS_TABLE = "sugarsync_contacts";
	private static final String DSID_TABLE_COLUMN = "Dsid";
	private static final String LAST_MOD_OFF_TABLE_COLUMN = "LastMod";
	private static final String FILEPATH_TABLE_COLUMN = "FilePath";
	private static final String SYNC_TIME_TABLE_COLUMN = "SyncTime";
	private static final String PENDING_PHOTOS_TABLE = "pending_photos";

	private static DBManager manager;

	private SQLiteDatabase db;
	/**
	 * If <code>true</code> then all methods touching SQL storage
	 * are not available.
	 */
	private boolean suspended;
	private Context context;

	//Indexes in the {path, DSID} pairs returned by the list queries
	public final static int INDEX_FILEPATH = 0;
	public final static int INDEX_DSID = 1;

	/**
	 * Opens the database at once, so creating the manager also creates the fixed tables.
	 */
	private DBManager(Context c) {
		context = c;
		openDB();
	}
	
	private void openDB() {
		// Guards against creating the tables twice while the connection is already held.
		if (db == null) {
			db = context.openOrCreateDatabase(DB_NAME, 0, null);

			db.execSQL("CREATE TABLE IF NOT EXISTS " + SUGARSYNC_OPTIONS_TABLE
					+ " (SettingName VARCHAR, SettingValue VARCHAR);");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + SUGARSYNC_CONTACTS_TABLE
					+ " (Userid VARCHAR, Record BLOB);");

			initPendingContentTable();
		}
	}
	
	/**
	 * Checks the DB table, so we will add new fields
	 */
	private void initPendingContentTable() {
		// Probing the table doubles as an existence test: the query throws SQLiteException when
		// the table is missing, and the catch creates it.
		try {
			Cursor c = db.query(PENDING_PHOTOS_TABLE, null, null, null, null, null, null);
			int i = c.getColumnIndex("UserId");
			c.close();
			// Tables created before UserId existed get the column added in place, so old pending
			// rows stay but have a null UserId and match no user query.
			if (i == -1) {
				db.execSQL("ALTER TABLE " + PENDING_PHOTOS_TABLE + " ADD COLUMN UserId INTEGER");
			}
		} catch (SQLiteException e) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + PENDING_PHOTOS_TABLE
					+ " (Path VARCHAR, Type INTEGER, UserId INTEGER);");
		}
	}
	
	/**
	 * Every offline-table method goes through here, so suspend() blocks them all with
	 * DBException(2). Synchronized so the suspended check sees writes from suspend() and resume().
	 */
	private synchronized String getUserOfflineTableName() throws DBException{
		if (suspended) {
			Logger.getInstance().info("DBManager: suspended!");
			throw new DBException(2);
		}
		// The table name is the prefix plus "_" plus the user id, e.g. user 42 gives
		// "rec_to_offline_file_42". It never returns null, so the null checks in callers never
		// fire.
		String table = "_";
		Session s = SessionManager.getInstance().getSession();
		if ((s != null) && (s.getUserId() != 0)) {
			table += s.getUserId();
		} else {
			// Without a live session, falls back to the user id cached in preferences so offline
			// browsing still works while signed out.
			table += AndroidApp.getInstance().getCurUserPreferences().getString("user_id", "");
			// A length of 1 means only the "_" prefix is left, so no user id was found.
			if (table.length() == 1) {//No user id, only prefix left
				Logger.getInstance().info("DBManager: try to use offline wihout correct cache values");
				throw new DBException(2);
			}
		}
		return OFFLINE_REC_TABLE + table;
	}

	/**
	 * Creates or upgrades the offline table of the current user.
	 * @throws DBException 
	 */
	public void initOfflineTable() throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			try {
				//To check if LAST_MOD_OFF_TABLE_COLUMN and SYNC_TIME_TABLE_COLUMN exists
				Cursor c = db.query(userOfflineTableName, null, null, null, null, null, null);
				int lastModOffIndex = c.getColumnIndex(LAST_MOD_OFF_TABLE_COLUMN);
				int syncTimeIndex = c.getColumnIndex(SYNC_TIME_TABLE_COLUMN);
				c.close();
				if (lastModOffIndex == -1) {
					db.execSQL("ALTER TABLE " + userOfflineTableName + " ADD COLUMN "+LAST_MOD_OFF_TABLE_COLUMN+" INTEGER");
				}
				if (syncTimeIndex == -1) {
					db.execSQL("ALTER TABLE " + userOfflineTableName + " ADD COLUMN "+SYNC_TIME_TABLE_COLUMN+" INTEGER");
				}
			} catch (SQLiteException e) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + userOfflineTableName
						+ " (Dsid VARCHAR, FilePath VARCHAR, Record BLOB, LastMod INTEGER, SyncTime INTEGER);");
			}

			// Indexes on Dsid and FilePath back the equality and GLOB lookups below. IF NOT EXISTS
			// makes repeat calls harmless.
			db.execSQL("CREATE INDEX IF NOT EXISTS " + userOfflineTableName + "_Dsid_Index ON " + userOfflineTableName + "(Dsid)");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + userOfflineTableName + "_FilePath_Index ON " + userOfflineTableName + "(FilePath)");
		}
	}

	/**
	 * Not synchronized, so the first call must happen on one thread before others use the manager.
	 */
	public static void initInstance(Context c) {
		if (manager == null) {
			manager = new DBManager(c);
		}
	}

	public static DBManager getInstance() {
		return manager;
	}
	
	public boolean getDBOpen(){
		return db.isOpen();
	}

	/**
	 * Closes the database.
	 */
	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}

	public String getSetting(String name) {
		String s = null;
		Cursor c = db.rawQuery("SELECT " + "SettingValue" + " FROM "
				+ SUGARSYNC_OPTIONS_TABLE 
				+ " WHERE " 
				+ "SettingName" 
				+ " = ?", new String[] { String.valueOf(name) });
		if (!c.moveToFirst()) {
			c.close();
		} else {
			s = c.getString(0);
			c.close();
		}

		return s;
	}

	/**
	 * Delete then insert inside one transaction, so a name keeps a single row and a failed insert
	 * leaves the old value in place.
	 */
	public void setSetting(String name, String value) {
		db.beginTransaction();
		try {
			deleteSetting(name);
			ContentValues values = new ContentValues();
			values.put("SettingName", name);
			values.put("SettingValue", value);
			db.insert(SUGARSYNC_OPTIONS_TABLE, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the given setting.
	 * @param name
	 */
	public void deleteSetting(String name) {
		db.execSQL("DELETE FROM " + SUGARSYNC_OPTIONS_TABLE + " WHERE "
				+ "SettingName" + " = ?;", new Object[] { String.valueOf(name) });
	}
	
	/**
	 * Select user settings beginning with the given <code>prefix</code>.
	 * @param prefix prefix for the setting names
	 * @return Hashtable with setting values as keys and setting names as values or
	 * <code>null</code> if none 
	 */
	public Hashtable<String, String> querySetting(String prefix) {
		Hashtable<String, String> result = null;
		Cursor c = db.rawQuery("SELECT " + "SettingName,SettingValue"
				+ " FROM " + SUGARSYNC_OPTIONS_TABLE + " WHERE " + "SettingName"
				+ " GLOB ?;",
				new String[] { prefix + "*" });
		if (!c.moveToFirst()) {
			c.close();
			result = null;
		} else {
			result = new Hashtable<String, String>();
			do {
				String name = c.getString(0);
				String value = c.getString(1);
                if (value != null)
                    result.put(value, name);
				c.moveToNext();
			} while (!c.isAfterLast());
			c.close();
		}
		return result;
	}

	/**
	 * Check the setting table to see if the user has signed up before.
	 * 
	 * @return boolean - true if a user has signed up, false otherwise.
	 */
	public boolean getUserSignedUp() {
		// Only the presence of the row matters; its stored value is the empty string.
		return getSetting(SETTING_USER_SIGNED_UP) != null ? true : false;
	}

	/**
	 * Sets the setting table to reflect that the signup process has happened.
	 * 
	 */
	public void setUserSignedUp() {
		setSetting(SETTING_USER_SIGNED_UP, "");
	}
	
	/**
	 * Checks if it's the first login of current user.
	 * @return false if there is no session or the stored value is false,
	 * true otherwise.
	 */
	public boolean isFirstLogin() {
		boolean isFirstLogin = false;
		Session s = SessionManager.getInstance().getSession();
		if(s != null){
			long userId = s.getUserId();
			String isFirstLoginS = getSetting(FIRSTLOGIN_KEY + userId);
			if(isFirstLoginS != null){
				isFirstLogin = Boolean.parseBoolean(isFirstLoginS);
			} else {
				isFirstLogin = true;
			}
		}
		return isFirstLogin;
	}
	
	/**
	 * Stores the first login flag of the current user as true.
	 */
	public void setFirstLogin() {
		Session s = SessionManager.getInstance().getSession();
		if(s != null){
			long userId = s.getUserId();
			setSetting(FIRSTLOGIN_KEY + userId, String.valueOf(true));
		}
	}
	
	/**
	 * Deletes the signed up flag from the settings table.
	 */
	public void deleteUserSignedUp() {
		db.execSQL("DELETE FROM " + SUGARSYNC_OPTIONS_TABLE + " WHERE "
				+ "SettingName" + " = 'UserSignedUp';");
	}
	
	public boolean getUserLoggedInOnce() {
		return getSetting(SETTING_NAME_USER_LOGGED_IN_ONCE) != null ? true : false;
	}
	
	public void setUserLoggedInOnce() {
		setSetting(SETTING_NAME_USER_LOGGED_IN_ONCE, "");
	}
	
	/**
	 * Deletes the logged in once flag from the settings table.
	 */
	public void deleteUserLoggedInOnce() {
		db.execSQL("DELETE FROM " + SUGARSYNC_OPTIONS_TABLE + " WHERE "
				+ "SettingName" + " = '"+SETTING_NAME_USER_LOGGED_IN_ONCE+"';");
	}

	public void clearContactRecordCache() {
		db.execSQL("DELETE FROM " + SUGARSYNC_CONTACTS_TABLE + ";");
	}

	/**
	 * Thread-safe lookup of a cached contact record.
	 * @param userid
	 * @return the contact record or null if not cached
	 */
	public BBContactRecord getContactRecord(String userid) {
		BBContactRecord record = null;
		
		// The interned constant string is the lock, so reads and writes of the contacts cache are
		// serialized across all callers.
		synchronized (SUGARSYNC_CONTACTS_TABLE) {
			Record rawRec = queryForRawRecord(
					"SELECT " + "Record" + " FROM " + SUGARSYNC_CONTACTS_TABLE + " WHERE "
							+ "Userid" + " = ?", new String[] { String.valueOf(userid) });
			if (rawRec != null) {
				record = new BBContactRecord(rawRec);
			}
		}
		return record;
	}

	public String getUnknownContactName(String userID) {
		BBContactRecord contact = getContactRecord(userID);
		return contact != null ? contact.toString() : ("User " + userID);
	}
	
	public void setContactRecord(String userid, BBContactRecord record) {
		synchronized(SUGARSYNC_CONTACTS_TABLE) {
			// Only records whose path starts with "/sc/" are cached; any other record is silently
			// not stored.
			if (record.getPath().startsWith("/sc/")) {
				db.execSQL("DELETE FROM " + SUGARSYNC_CONTACTS_TABLE + " WHERE "
						+ "Userid" + " = ?;", new Object[] { String.valueOf(userid) });
				try {
					db.execSQL("INSERT INTO " + SUGARSYNC_CONTACTS_TABLE + " (Userid" + ", "
							+ "Record" + ") VALUES (?, ?);",
							new Object[] { String.valueOf(userid), record.getDatastoreObject().toByteArray() });
				} catch (SQLException e) {
					Logger.getInstance().error("DBManager exception:", e);
				} catch (RecordException e) {
					Logger.getInstance().error("DBManager exception:", e);
				} 
			}
		}
	}
	
	/**
	 * Gets the date that the given backup ID was last performed at. The 
	 * backup ID should be a unique identifier for the backup method. If a
	 * previous backup is not found then 0 is returned; without a session
	 * Integer.MAX_VALUE is returned.
	 * 
	 * @param backupName
	 */
	public long getBackupDate(String backupName) {
		long lastBackupTime = 0;

		Session s = SessionManager.getInstance().getSession();
		if(s != null && s.getUserId() != 0){
			String lastBackupSettingName = backupName + ":" + s.getUserId();
			String lastBackupSettingVal = getSetting(lastBackupSettingName);
			if (lastBackupSettingVal != null) {
				lastBackupTime = Long.parseLong(lastBackupSettingVal);
			}
		} else {
			// Without a user, a very large time is returned so callers treat the backup as recent.
			lastBackupTime = Integer.MAX_VALUE;
		}
		return lastBackupTime;
	}
	
	/**
	 * Provides a setter for the given backup date.
	 * @param backupName
	 * @param time
	 */
	public void setBackupDate(String backupName, long time){
		
		Session s = SessionManager.getInstance().getSession();
		if(s != null && s.getUserId() != 0){
			String lastBackupSettingName = backupName + ":" + s.getUserId();
			setSetting(lastBackupSettingName, "" + time);
		} 
	}

	//PENDING PHOTOS
	/**
	 * Returns the pending content of the current user in a <u>always new</u> <b>Vector</b>
	 * with elements in format = {Path (String),Type (int)}. If there is nothing pending the <b>Vector</b> will be empty.
	 * 
	 * @return <b>Vector</b>
	 */
	public Vector<Object[]> getPengingContentElementsList() {
		Vector<Object[]> ret = new Vector<Object[]>();
		Session s = SessionManager.getInstance().getSession();
		if(s != null && s.getUserId() != 0){
			// The user id is a number and is concatenated directly; only the path is bound as a
			// parameter.
			Cursor c = db.rawQuery("SELECT Path,Type FROM " + PENDING_PHOTOS_TABLE + " WHERE UserId = " + s.getUserId(), null);
			if (!c.moveToFirst()) {
				c.close();
			} else {
				do {
					Object[] entry = new Object[2];
					entry[0] = c.getString(0);
					entry[1] = c.getInt(1);
					ret.add(entry);
				} while (c.moveToNext());
				c.close();
			}
		}
		return ret;
	}
	
	public void removePendingContentElement(String path) {
		Session s = SessionManager.getInstance().getSession();
		if(s != null && s.getUserId() != 0){
			db.execSQL("DELETE FROM " + PENDING_PHOTOS_TABLE
					+ " WHERE Path = ? AND UserId = " + s.getUserId()+";", new Object[] { String.valueOf(path) });
		}
	}

	public void updatePendingContentElement(String path, int type) {
		Session s = SessionManager.getInstance().getSession();
		if(s != null && s.getUserId() != 0){
			// The remove and insert share one transaction, so a path has at most one row per user.
			// removePendingContentElement reads the session again on its own.
			db.beginTransaction();
			try {
				removePendingContentElement(path);
				db.execSQL("INSERT INTO " + PENDING_PHOTOS_TABLE + " (Path, Type, UserId)"
						+ " VALUES (?, " + type + ", "+s.getUserId()+");", new Object[] { String.valueOf(path) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Deletes the folder row and everything below it. The path is escaped first so '[', '*' and
	 * '?' in names match literally. With no trailing '/', a sibling sharing the prefix is also
	 * removed, e.g. "/a/b" also matches "/a/bc".
	 */
	public void deleteAllOfflineDataForFolder(String folderPath) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			String escaped = this.escapeForGlob(folderPath);
			db.execSQL("DELETE FROM " + userOfflineTableName
					+ " WHERE "
					+ FILEPATH_TABLE_COLUMN
					+ " GLOB ?;",
					new Object[] {escaped + "*"});
		}
	}
	
	/**
	 * Deletes any offline rec data for the given path.
	 * @param filePath
	 * @throws DBException 
	 */
	public void deleteOfflineDataForPath(String filePath) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			db.execSQL("DELETE FROM " + userOfflineTableName
					+ " WHERE "
					+ FILEPATH_TABLE_COLUMN
					+ " = ?;",
					new Object[] {filePath});
		}
	}
	
	/**
	 * Deletes any offline rec data for the given DSID.
	 * @param dsid
	 * @throws DBException 
	 */
	public void deleteOfflineDataForDSID(String dsid) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			db.execSQL("DELETE FROM " + userOfflineTableName
					+ " WHERE "
					+ DSID_TABLE_COLUMN
					+ " = ?;", new Object[] { String.valueOf(dsid) });
		}
	}
	
	/**
	 * Stores a link between the given DSID and file path so that offline
	 * browsing can be implemented. Existing LastMod and SyncTime values are kept.
	 * @param rec
	 * @param filePath
	 * @return true if saved, false if no cache table name
	 * @throws DBException on SQL or record errors
	 */
	public boolean setOfflineData(BBRecord rec, String filePath) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName == null) {
			return false;
		}
		db.beginTransaction();
		try {
			long lastMod = 0;
			long syncTime = 0;
			// Deletes any records currently using filePath as a unique 
			// identifier. Assume the most recent rec.getPath() value to be
			// the unique identifier for the SugarSync file.
			String pathInRecord = queryForPath(rec.getPath());
			if (pathInRecord != null) {//get data from DB and delete it
				lastMod = queryForLastModWithDSID(rec.getPath());
				syncTime = queryForSyncTimeWithDSID(rec.getPath());
				db.execSQL("DELETE FROM " + userOfflineTableName
						+ " WHERE " + DSID_TABLE_COLUMN + " = ?;", new Object[] { String.valueOf(rec.getPath()) });
			}
			//get date and file name from db and delete if need
			String uidInRecord = queryForDSID(filePath);
			if (uidInRecord != null) {
				lastMod = queryForLastModWithFilePath(filePath);
				syncTime = queryForSyncTimeWithFilePath(filePath);
				db.execSQL("DELETE FROM " + userOfflineTableName
						+ " WHERE " + FILEPATH_TABLE_COLUMN + " = ?;", new Object[] {filePath});
			}
			
			db.execSQL("INSERT INTO " + userOfflineTableName
					+ " (" + DSID_TABLE_COLUMN + ", " + FILEPATH_TABLE_COLUMN + ", Record, " + LAST_MOD_OFF_TABLE_COLUMN + ", "
							+ SYNC_TIME_TABLE_COLUMN + ") VALUES (?, ?, ?, " + lastMod + ", " + syncTime + ");",
					new Object[] { String.valueOf(rec.getPath()), filePath, rec.getDatastoreObject().toByteArray() });
			db.setTransactionSuccessful(); 
		} catch (SQLException e) {
			throw new DBException(1);
		} catch (RecordException e) {
			throw new DBException(3);
		} finally {
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Corrects the LastMod field.
	 * @param diff
	 * @throws DBException 
	 */
	public void fixTimeDifference(long diff) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			if (diff < 0) {
				db.execSQL("UPDATE " + userOfflineTableName + " SET " + LAST_MOD_OFF_TABLE_COLUMN + " = " + LAST_MOD_OFF_TABLE_COLUMN + " - " + (-diff));
			} else {
				db.execSQL("UPDATE " + userOfflineTableName + " SET " + LAST_MOD_OFF_TABLE_COLUMN + " = " + LAST_MOD_OFF_TABLE_COLUMN + " + " + diff);
			}
		}
	}
	
	/**
	 * Sets the local last mod time for the given DSID.
	 * @param dsid
	 * @param localTime
	 * @throws DBException 
	 */
	public void setLastModTime(String dsid,long localTime) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			db.execSQL("UPDATE " + userOfflineTableName + " SET " + LAST_MOD_OFF_TABLE_COLUMN + " = " + localTime
					+ " WHERE " + DSID_TABLE_COLUMN + " = ?", new Object[] { String.valueOf(dsid) });
		}
	}
	
	/**
	 * Sets the sync time for the given DSID.
	 * @param dsid
	 * @param syncTime
	 * @throws DBException 
	 */
	public void setSyncTime(String dsid,long syncTime) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			db.execSQL("UPDATE " + userOfflineTableName + " SET " + SYNC_TIME_TABLE_COLUMN + " = " + syncTime
					+ " WHERE " + DSID_TABLE_COLUMN + " = ?", new Object[] { String.valueOf(dsid) });
		}
	}
	/**
	 * Gets the DSID value for the given file path.
	 * @param path
	 * @return the DSID or null if not found
	 * @throws DBException 
	 */
	public String queryForDSID(String path) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		String s = null;
		if (userOfflineTableName != null) {
			Cursor c = db.rawQuery(
					"SELECT " + DSID_TABLE_COLUMN + " FROM " + userOfflineTableName
							+ " WHERE " + FILEPATH_TABLE_COLUMN + " = ?",
							new String[] { path });
	
			if (!c.moveToFirst()) {
				c.close();
			} else {
				s = c.getString(0);
				c.close();
			}
		}
		return s;
	}

	/**
	 * Gets the file path for a given DSID value.
	 * @param dsid
	 * @return the file path or null if not found
	 * @throws DBException 
	 */
	public String queryForPath(String dsid) throws DBException {
		String s = null;
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			// The DSID is escaped and inlined rather than bound as a parameter; it is the same
			// lookup as binding it with '?'.
			String escapeDsid = DatabaseUtils.sqlEscapeString(dsid);
			Cursor c = db.rawQuery("SELECT " + FILEPATH_TABLE_COLUMN
					+ " FROM " + userOfflineTableName + " WHERE " + DSID_TABLE_COLUMN + " ="
							+ escapeDsid, null);
	
			if (!c.moveToFirst()) {
				c.close();
			} else {
				s = c.getString(0);
				c.close();
			}
		}

		return s;
	}
	
	/**
	 * Paths of all synced folders stored in the offline table (folder paths end in '/').
	 * @throws DBException 
	 */
	public Vector<String> getAllSyncedFolders() throws DBException {
		Vector<String> folders = new Vector<String>();
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			Cursor c = db.rawQuery("SELECT " + FILEPATH_TABLE_COLUMN + " FROM " + userOfflineTableName
					+ " WHERE " + FILEPATH_TABLE_COLUMN + " GLOB ?", new String[] { "*/" });
			while (c.moveToNext()) {
				folders.add(c.getString(0));
			}
			c.close();
		}
		return folders;
	}
	
	/**
	 * Iterates over all rec objects stored in the cache dir.
	 * @param elementProvideCallback
	 * @throws DBException 
	 */
	public void getAllRootElements(ElementProvideCallback elementProvideCallback) throws DBException {
		getAllRootElements(false, elementProvideCallback);
	}
	
	/**
	 * Iterates over all rec objects stored in the cache dir and send callbacks.
	 * @param pathOrRecord if true then on each onElementProvided() only path given, otherwise it will be BBRecord 
	 * @param elementProvideCallback
	 * @throws DBException 
	 */
	public void getAllRootElements(boolean pathOrRecord, ElementProvideCallback elementProvideCallback) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		if (userOfflineTableName != null) {
			Cursor c = db.rawQuery(
					"SELECT " + FILEPATH_TABLE_COLUMN + " FROM "
							+ userOfflineTableName, null);
	
			// The cursor is moved by hand and isAfterLast ends the loop. Breaking on a false
			// callback still reaches the close below.
			if (c.moveToFirst()) {
				do {
					String path = c.getString(0);
					if (isRootElement(path)) {
						boolean next = true;
						if (pathOrRecord) {
							next = elementProvideCallback.onElementProvided(path);
						} else {
							BBRecord record = queryForRecordWithPath(path);
							if (record != null) {
								next = elementProvideCallback.onElementProvided(record);
							}
						}
						if (!next) {
							break;
						}
					}
					c.moveToNext();
				} while (!c.isAfterLast());
				c.close();
			} else {
				c.close();
			}
		}
	}
	
	/**
	 * Does not perform any validation of complex path like "Document/../Images"
	 * @param path
	 * @return true if the parent path of the given path is not stored
	 * @throws DBException 
	 */
	public boolean isRootElement(String path) throws DBException {
		boolean ret = false;
		int index;
		if (path.endsWith(File.separator)) {
			index = path.lastIndexOf(File.separatorChar, path.length()-2);
		} else {
			index = path.lastIndexOf(File.separatorChar);
		}
		if (index != -1) {
			String parentPath = path.substring(0, index+1);
			if (queryForDSID(parentPath) == null) {
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Perform the query and provide the direct children of the given DSID to user
	 * @param dsid
	 * @param elementProvideCallback
	 * @throws DBException 
	 */
	public void queryForContent(String dsid, ElementProvideCallback elementProvideCallback) throws DBException {
		Cursor cursor = null;
		String pathInDB = queryForPath(dsid);//check if path exist and in correct format
		if (pathInDB != null) {//exist
			try {
				String query;
				// The trailing '/' is needed so the "?*" patterns match only entries inside the
				// folder, not siblings sharing its name prefix.
				if (!pathInDB.endsWith("/")) {
					pathInDB += "/";
				}
				pathInDB = escapeForGlob(pathInDB);
				query = "SELECT "+FILEPATH_TABLE_COLUMN+","+DSID_TABLE_COLUMN+" FROM " + getUserOfflineTableName()
							+ " WHERE "
							+ FILEPATH_TABLE_COLUMN
							+ " GLOB ? AND "
							+ FILEPATH_TABLE_COLUMN
							+ " NOT GLOB ?";
				String[] likeArgs = new String[] { pathInDB + "?*", pathInDB + "?*/?*" };

				cursor = db.rawQuery(query, likeArgs);
				while(cursor.moveToNext()){
					BBRecord rec = queryForRecordWithDSID(cursor.getString(1));
					if (rec != null) {
						boolean next = elementProvideCallback.onElementProvided(rec);
						if (!next) {
							break;
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} 
	}
	
	/**
	 * Escapes the characters that have special meanings inside GLOB patterns.
	 * @param name
	 * @return the escaped name
	 */
	private String escapeForGlob(String name) {
		// '[' must be replaced first; otherwise the brackets added for '*' and '?' would be
		// escaped again.
		return name.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
	}
	
	/**
	 * Queries for the BBRecord instance with the given path.
	 * @param path
	 * @return the record or null if not found
	 * @throws DBException 
	 */
	public BBRecord queryForRecordWithPath(String path) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		return userOfflineTableName == null ? null : queryForRecord(
				"SELECT " + "Record" + " FROM " + userOfflineTableName + " WHERE "
						+ "FilePath" + " = ?",
						new String[] { path });
	}

	/**
	 * Queries for the BBRecord instance with the given DSID.
	 * @param dsid
	 * @return the record or null if not found
	 * @throws DBException 
	 */
	public BBRecord queryForRecordWithDSID(String dsid) throws DBException {
		String userOfflineTableName = getUserOfflineTableName();
		return userOfflineTableName != null ? queryForRecord(
				"SELECT " + "Record" + " FROM " + userOfflineTableName + " WHERE "
						+ "Dsid" + " = ?",
						new String[] { String.valueOf(dsid) }) : null;
	}
	
	/**
	 * @param dsid
	 * @return local lastModTime time for given file or 0 if not found
	 * @throws DBException 
	 */
	public long queryForLastModWithDSID(String dsid) throws DBException{
		return queryLongValue(DSID_TABLE_COLUMN,dsid,LAST_MOD_OFF_TABLE_COLUMN);
	}
	/**
	 * @param filePath
	 * @return local lastModTime time for given file or 0 if not found
	 * @throws DBException 
	 */
	public long queryForLastModWithFilePath(String filePath) throws DBException{
		return queryLongValue(FILEPATH_TABLE_COLUMN,filePath,LAST_MOD_OFF_TABLE_COLUMN);
	}
	/**
	 * @param dsid
	 * @return sync time for given file or 0 if not found
	 * @throws DBException 
	 */
	public long queryForSyncTimeWithDSID(String dsid) throws DBException{
		return queryLongValue(DSID_TABLE_COLUMN,dsid,SYNC_TIME_TABLE_COLUMN);
	}
	/**
	 * @param filePath
	 * @return sync time for given file or 0 if not found
	 * @throws DBException 
	 */
	public long queryForSyncTimeWithFilePath(String filePath) throws DBException{
		return queryLongValue(FILEPATH_TABLE_COLUMN,filePath,SYNC_TIME_TABLE_COLUMN);
	}
	
	/**
	 * Gets the path and DSID for all the direct subfolders of the given parent path. 
	 * @param parentPath
	 * @return list of {path, DSID} pairs
	 * @throws DBException 
	 */
	public List<String[]> queryForFolderList(String parentPath) throws DBException {
		Cursor cursor = null;
		List<String[]> files = new ArrayList<String[]>();
		try {
			if (!parentPath.endsWith("/")) {
				parentPath += "/";
			}
			parentPath = escapeForGlob(parentPath);
			String query = "SELECT "+FILEPATH_TABLE_COLUMN+","+DSID_TABLE_COLUMN+" FROM " + getUserOfflineTableName()
						+ " WHERE "
						+ FILEPATH_TABLE_COLUMN
						+ " GLOB ? AND "
						+ FILEPATH_TABLE_COLUMN
						+ " NOT GLOB ?";
			// Direct subfolders only: the path must end in '/' with no further '/'-separated name.
			// For "/a/": "/a/y/" matches, "/a/y/z/" does not.
			String[] likeArgs = new String[] { parentPath + "?*/", parentPath + "?*/?*" };

			cursor = db.rawQuery(query, likeArgs);
			while(cursor.moveToNext()){
				files.add(new String[]{cursor.getString(0),cursor.getString(1)});
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return files;
	}

	/**
	 * Gets the path and DSID for all the direct files of the given parent path. 
	 * @param parentPath
	 * @return list of {path, DSID} pairs
	 * @throws DBException 
	 */
	public List<String[]> queryForFileList(String parentPath) throws DBException {
		Cursor cursor = null;
		List<String[]> files = new ArrayList<String[]>();
		try {
			if (!parentPath.endsWith("/")) {
				parentPath += "/";
			}
			parentPath = escapeForGlob(parentPath);
			String query = "SELECT "+FILEPATH_TABLE_COLUMN+","+DSID_TABLE_COLUMN+" FROM " + getUserOfflineTableName()
						+ " WHERE "
						+ FILEPATH_TABLE_COLUMN
						+ " GLOB ? AND "
						+ FILEPATH_TABLE_COLUMN
						+ " NOT GLOB ?";
			// Direct files only: no '/' may follow the name, which also drops subfolders. For
			// "/a/": "/a/x" matches, "/a/y/" does not.
			String[] likeArgs = new String[] { parentPath + "?*", parentPath + "?*/*" };

			cursor = db.rawQuery(query, likeArgs);
			while(cursor.moveToNext()){
				files.add(new String[]{cursor.getString(0),cursor.getString(1)});
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return files;
	}

	private long queryLongValue(String keyName, String key,String longColumnName) throws DBException{
		String userOfflineTableName = getUserOfflineTableName();
		long l = 0;
		if (userOfflineTableName != null) {
			Cursor c = db.rawQuery(
					"SELECT " + longColumnName + " FROM " + userOfflineTableName + " WHERE "
							+ keyName + " = ?",
							new String[] { key });
	
			if (!c.moveToFirst()) {
				c.close();
			} else {
				// A NULL column, as in upgraded tables where LastMod or SyncTime was never set,
				// reads as 0.
				l = c.getLong(0);
				c.close();
			}
		}
		return l;
	}
	
	/**
	 * Queries for a rec stored in the DB and wraps it around the result.
	 * This function is used by some objects wrapping rec classes.
	 * 
	 * @param query query
	 * @param params 
	 * @return BBRecord instance
	 */
	private BBRecord queryForRecord(String query, String[] params) {
		Record rawRecord = queryForRawRecord(query, params);
		return rawRecord == null ? null : BBRecord.getWrapperForRecord(rawRecord);
	}
	
	/**
	 * Queries for a rec stored in the DB.
	 * 
	 * @param query query
	 * @param params 
	 * @return Raw record if any
	 */
	private Record queryForRawRecord(String query, String[] params) {
		Record r;
		Cursor c = db.rawQuery(query, params);
		if (!c.moveToFirst()) {
			r = null;
			c.close();
		} else {
			r = new Record();
			try {
				r.setByteArray(c.getBlob(0));
			} catch (RecordException e) {
				// A blob that fails to parse is treated like a missing row and yields null.
				r = null;
			} finally {
				c.close();
			}
		}
		return r;
	}
	
	/**
	 * THe observer used to receive callbacks from getAllRootElements()
	 */
	public interface ElementProvideCallback {
		/**
		 * This shall notify that next value is received
		 * @param element may be path or BBRecord 
		 * @return true to continue, false to stop
		 */
		boolean onElementProvided(Object element);
	}

	/**
	 * From now all methods touching SQL storage are not available
	 */
	public void suspend() {
		Logger.getInstance().info("DBManager: suspend()");
		synchronized (this) {
			suspended = true;
		}
	}
	/**
	 * Enable all methods touching SQL storage
	 */
	public void resume() {
		Logger.getInstance().info("DBManager: resume()");
		synchronized (this) {
			suspended = false;
		}
	}
}
