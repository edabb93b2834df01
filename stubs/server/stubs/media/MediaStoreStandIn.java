package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A stand-in for the platform's media provider (authority "media"), which Robolectric does not
 * have: images and videos of the internal and external volumes in one SQLite table, queried with
 * the caller's projection, selection and order; files are opened through their _data path. A row
 * put in with a _data path gets the file's name and size, as the platform's scanner gives them.
 * Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT,"
                + " _data TEXT, _display_name TEXT, _size INTEGER, date_modified INTEGER, mime_type TEXT)");
        return true;
    }

    /** Content URIs look like content://media/VOLUME/KIND/media[/ID]. */
    private static String where(Uri uri, String selection) {
        String scope = "volume = '" + uri.getPathSegments().get(0) + "' AND kind = '" + uri.getPathSegments().get(1) + "'";
        if (uri.getPathSegments().size() > 3) {
            scope += " AND _id = " + ContentUris.parseId(uri);
        }
        return selection == null ? scope : scope + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        row.put("kind", uri.getPathSegments().get(1));
        if (row.containsKey("_data") && !row.containsKey("_display_name")) {
            File file = new File(row.getAsString("_data"));
            row.put("_display_name", file.getName());
            row.put("_size", file.length());
        }
        Uri item = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes only the rows and sends no change notification; the platform's provider also
        // deletes the files and notifies observers.
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Sends no change notification, unlike insert here and unlike the platform's provider.
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform's media provider gives the MIME type of an item or
        // collection.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
