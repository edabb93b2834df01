/*
 * SQLite store of file shortcuts per user in one shortcuts table, database "SugarShortcuts"
 * version 1. The getInstance singleton inserts rows with addShortcut, answers whether a file
 * already has one and iterates the current user's rows, each scoped by getUserId. After an insert
 * the registered listener is told and a toast is shown through the activity handed to addShortcut.
 * hasShortcutForItem reads the item's membership records instead of the table.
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

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.DatastoreObject;
import app.datastore.model.RecordContainer;
import app.datastore.model.VectorMembership;
import app.tables.RecordException;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;

import java.io.File;
import java.util.Iterator;

public class ShortcutsDatabase extends SQLiteOpenHelper implements Iterable<ShortcutsDatabase.Shortcut>{
    public interface ShortcutListener {
        void onShortcutAdded(Shortcut shortcut);
    }

    @SuppressWarnings("WeakerAccess")
    public class Shortcut {
        Shortcut(String caption, String pathname) {

        }
    }

    /**
     * Walks a cursor over all columns of the current user's rows; hasNext closes it once it passes
     * the end, so the cursor is released only when iteration runs to completion.
     */
    class ShortcutIterator implements Iterator<Shortcut> {
        protected Cursor cursor;
        protected ShortcutsDatabase owner;

        public ShortcutIterator(ShortcutsDatabase owner_) {
            owner = owner_;
            SQLiteDatabase db = owner.getReadableDatabase();
            cursor = db.query("shortcuts", null, "user_id=" + getUserId(), null, null, null, null);
            cursor.moveToFirst();
        }

        @Override
        public Shortcut next() {
            // With no projection the columns come in table order (_id, user_id, display_name,
            // path), so indexes 2 and 3 are display name and path.
            Shortcut shortcut = new Shortcut(cursor.getString(2), cursor.getString(3));
            cursor.moveToNext();
            return shortcut;
        }

        @Override
        public boolean hasNext() {
            if (cursor.isAfterLast())
                cursor.close();
            return !cursor.isAfterLast();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    protected ShortcutListener listener = null;
    protected Activity pendingActivity = null;
    protected static ShortcutsDatabase instance;

    /**
     * Prefers the user id of the initialized session cache, else parses the stored "user_id"
     * preference. An empty value throws RuntimeException and a non-numeric one
     * NumberFormatException, so queries and inserts fail when no user is known.
     */
    private long getUserId() {
        long userId = 0;
        if (SessionState.getInstance().isCacheInitialized()) {
            userId = AppSession.getUserId();
        } else {
            String uid = AndroidApp.getInstance().getCurrentUserPreferences().getString("user_id", "");
            if (uid.length() == 0) {
                throw new RuntimeException("ShortcutsManager, cache doesn't contain valid user id value");
            }
            userId = Long.parseLong(uid);
        }
        return userId;
    }

    public static ShortcutsDatabase getInstance() {
        if (instance == null) {
            instance = new ShortcutsDatabase();
        }
        return instance;
    }

    /**
     * True only when the item has a membership vector and a "shortcut" membership not marked
     * removed; a RecordException is logged and gives false.
     */
    public boolean hasShortcutForItem(ChangeEvent event) {
        DatastoreObject item = event.getItem();
        if (item == null) {
            return false;
        } else {
            boolean result = false;
            try {
                RecordContainer section = item.getMembershipVector();
                if (section!= null) {
                    VectorMembership child = item.findMembershipByName("shortcut", true);
                    if (child != null) {
                        result = !child.isRemoved();
                    }
                }
            } catch (RecordException x) {
                Log.e("ShortcutsManager.IsExist exception =", x.toString());
                x.printStackTrace();
            }
            return result;
        }
    }

    public boolean hasShortcutForFile(File file) {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        // sqlEscapeString quotes the path as an SQL literal so quotes in file names keep the
        // selection intact; the user id is a long and is concatenated directly.
        String escapedPath = DatabaseUtils.sqlEscapeString(file.getAbsolutePath());
        Cursor cursor = db.query(
                "shortcuts",
                null,
                "user_id=" + getUserId() + " AND path=" + escapedPath,
                null, null, null, null
        );
        cursor.moveToFirst();
        result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public void setListener(ShortcutListener listener_) {
        listener = listener_;
    }

    /**
     * Posted to the activity's UI thread so the toast can be shown whatever thread addShortcut
     * runs on; pendingActivity is cleared so each stored activity yields at most one toast.
     */
    protected void showCreatedToast() {
        if (pendingActivity != null) {
            pendingActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(AndroidApp.getContext(), R.string.shortcut_create_message, Toast.LENGTH_LONG).show();
                }
            });
            pendingActivity = null;
        }
    }

    protected ShortcutsDatabase() {
        super(AndroidApp.getContext(), "SugarShortcuts", null, 1);
    }

    @Override
    public Iterator<Shortcut> iterator() {
        return new ShortcutIterator(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema string holds no newline, so split yields one statement and executeStatements
        // skips blank entries. The transaction rolls back if a statement fails, and the exception
        // is rethrown to the helper.
        String[] commands = "CREATE TABLE shortcuts (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, display_name TEXT, path TEXT);".split("\n");
        db.beginTransaction();
        try {
            executeStatements(db, commands);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("Error creating tables and debug data", e.toString());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The activity is stored before the insert so showCreatedToast can use it; listener and toast
     * both run after the insert call returns.
     */
    public void addShortcut(File file, Activity activity) {
        pendingActivity = activity;
        ContentValues values = new ContentValues();
        values.put("user_id", getUserId());
        values.put("display_name", file.getName());
        values.put("path", file.getAbsolutePath());
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.insert("shortcuts", null, values);
            if (listener != null) {
                listener.onShortcutAdded(new Shortcut(file.getName(), file.getAbsolutePath()));
            }
            showCreatedToast();
        } catch (SQLException e) {
            Log.e("Error writing new shortcut", e.toString());
        }
    }

    protected void executeStatements(SQLiteDatabase db, String[] commands) {
        for (String command : commands) {
            if (command.trim().length() > 0) {
                db.execSQL(command);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // No changes in version 1
    }
}
