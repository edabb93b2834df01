/*
 * Stores per-user file shortcuts in a local SQLite table and serves them back as Shortcut objects.
 * One lazily created instance, from Instance(), opens the database on first use; onCreate builds
 * the single table at that point. Each read and write is scoped by getUserId(), which comes from
 * the live session or from cached preferences. addShorcut inserts a row, tells the optional
 * DatabaseListener and shows a toast through the Activity passed in. Iteration and isExists(File)
 * query the same table, filtered by that user id.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.record.RecordException;

import java.io.File;
import java.util.Iterator;

public class ShortcutsManager extends SQLiteOpenHelper implements Iterable<ShortcutsManager.Shortcut>
{
    public interface DatabaseListener
    {
        public void OnNewItemAdded(Shortcut aFS);
    }

    public class Shortcut
    {
        public String DisplayName;
        public String Path;

        Shortcut(String aDisplayName, String aPath)
        {
            DisplayName = aDisplayName; Path = aPath;
        }
    }

    /**
     * Runs its query when it is constructed, so it walks the current user's rows as they stood
     * when iterator() was called.
     */
    class ShortcutsIterator implements Iterator<Shortcut>
    {
        protected ShortcutsManager manager;
        protected Cursor cursor;
        protected int position;

        public ShortcutsIterator(ShortcutsManager owner)
        {
            manager = owner; position = 0;
            // The user id is a long, so it can be joined into the selection unquoted.
            String query = "user_id=" + getUserId();
            cursor = owner.getReadableDatabase().query(ShortcutsManager.SHORTCUTS_TABLE_NAME,
                                                       null, query, null, null, null, null);
            // On an empty result the cursor is already after the last row, so hasNext() returns
            // false at once.
            cursor.moveToFirst();
        }

        @Override
        public boolean hasNext()
        {
            if (cursor.isAfterLast())
                cursor.close();
            return !cursor.isAfterLast();
        }

        @Override
        public Shortcut next()
        {
            // The query has no projection, so columns come in table order (_id, user_id,
            // display_name, path); index 2 is the display name and index 3 the path.
            Shortcut out = new Shortcut(cursor.getString(2), cursor.getString(3));
            cursor.moveToNext();
            return out;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<Shortcut> iterator()
    {
        return new ShortcutsIterator(this);
    }

    /**
     * Created on the first call; later calls return the same object until the process ends.
     */
    public static ShortcutsManager Instance()
    {
        if (_instance == null)
            _instance = new ShortcutsManager();
        return _instance;
    }

    public void Init() { }

    /**
     * The activity is kept only until showToastMessage() runs. The listener and the toast follow
     * only when the insert call did not throw.
     */
    public void addShorcut(File f, Activity aActivity)
    {
        iActivity = aActivity;
        ContentValues map = new ContentValues();
        map.put("user_id", getUserId());
        map.put("display_name", f.getName());
        map.put("path", f.getAbsolutePath());
        try
        {
            getWritableDatabase().insert(ShortcutsManager.SHORTCUTS_TABLE_NAME, null, map);
            if (iListener != null)
                iListener.OnNewItemAdded(new Shortcut(f.getName(), f.getAbsolutePath()));
            showToastMessage();
        }
        catch (SQLException e)
        {
            Log.e("Error writing new shortcut", e.toString());
        }
    }

    /**
     * When nobody is logged in, it falls back to the "user_id" preference; an empty value throws a
     * RuntimeException, and a non-numeric value makes Long.parseLong throw.
     */
    private long getUserId()
    {
        long userId;
        if (SugarSyncDataExchange.getInstance().getUserLoggedIn())
            userId = SessionManager.getInstance().getSession().getUserId();
        else
        {
            String userIdText = AndroidApp.getInstance().getCurUserPreferences().getString("user_id", "");
            if (userIdText.length() == 0)
                throw new RuntimeException("ShortcutsManager, cache doesn't contain valid user id value");
            userId = Long.parseLong(userIdText);
        }
        return userId;
    }

    /**
     * True only when the record has a datastore object, a membership map and a "shortcut"
     * membership that is not marked removed. Any missing step, or a RecordException, gives false.
     */
    public boolean isExists(BBRecord folder)
    {
        boolean ret = false;
        DatastoreObjectRecord dR = folder.getDatastoreObject();
        if(dR == null)
            return false;
        try
        {
            VectorMembershipMapRecord vmMap = dR.getVectorMembershipWrapper();
            if (vmMap == null)
                return false;
            RefVectorMembershipRecord refV = vmMap.findMemberhsip("shortcut");
            if (refV == null)
                return false;
            ret = !refV.isRemoved();
        }
        catch (RecordException e)
        {
            Log.e("ShortcutsManager.IsExist exception =", e.toString());
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isExists(File fl)
    {
        // The escaped path comes back quoted, with embedded quotes doubled, so /sd/it's becomes
        // '/sd/it''s' and stays one SQL literal.
        String path = DatabaseUtils.sqlEscapeString(fl.getAbsolutePath());
        Cursor cursor = getReadableDatabase().query(SHORTCUTS_TABLE_NAME, null,   "user_id=" + getUserId() + " AND path=" + path, null, null, null, null);
        cursor.moveToFirst();
        // Any matching row for this user and path counts, so duplicate inserts still give true.
        boolean ret = (cursor.getCount() > 0);
        cursor.close();
        return ret;
    }

    public void setListener(DatabaseListener aNewListener)
    {
        iListener = aNewListener;
    }

    protected ShortcutsManager()
    {
        super(AndroidApp.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Skips pieces that are empty or hold only whitespace, so blank lines in a split script never
     * reach execSQL.
     */
    protected void execMultipleSQL(SQLiteDatabase db, String[] sql)
    {
        for( String s : sql )
        {
            if (s.trim().length() > 0)
                db.execSQL(s);
        }
    }

    /**
     * Clearing iActivity after posting means each addShorcut call shows at most one toast. The
     * toast uses the application context, so it does not need the activity.
     */
    protected void showToastMessage()
    {
        if (iActivity != null)
        {
            iActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(AndroidApp.getApplicationContext(), R.string.shortcut_create_message, Toast.LENGTH_LONG).show();
                }
            });
            iActivity = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SHORTCUT_QUERY has no newline, so the split yields a single CREATE TABLE statement, run
        // inside one transaction.
        String[] query = SHORTCUT_QUERY.split("\n");
        db.beginTransaction();
        try
        {
            execMultipleSQL(db, query);
            db.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            Log.e("Error creating tables and debug data", e.toString());
            throw e;
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    protected static final String DATABASE_NAME = "SugarShortcuts";
    protected static final int DATABASE_VERSION = 1;
    protected static final String SHORTCUTS_TABLE_NAME = "shortcuts";
    protected static ShortcutsManager _instance = null;

    /**
     * Column order here fixes the cursor indices read in ShortcutsIterator.next().
     */
    protected static final String SHORTCUT_QUERY =
            "CREATE TABLE " + SHORTCUTS_TABLE_NAME +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, display_name TEXT, path TEXT);";

    protected BBRecord iRecordForShortcut = null;
    protected DatabaseListener iListener = null;
    protected Activity iActivity = null;
}
