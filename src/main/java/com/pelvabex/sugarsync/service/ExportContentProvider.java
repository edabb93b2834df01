/*
 * Serves files from the app's cache directory through content URIs under one authority.
 * resolveFile handles three URI shapes. A path ending in '#curLog' maps to a file in the cache log
 * directory. A '#camera/' path maps into the tmpCamera cache directory. Any other path maps into
 * the export cache directory, but only once the current user's 'cache_initialized' preference is
 * set. Camera and export paths must pass insideDir, which keeps them within their base directory.
 * query reports a resolved file's name and size, and openFile opens it. insert, delete and update
 * change nothing.
 */
package com.pelvabex.sugarsync.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.cache.ExportFileCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExportContentProvider extends ContentProvider {

    /**
     * Creates an empty file named name in tmpCamera, replacing any existing one, and returns a
     * content URI that resolveFile and getCameraPath map back to it. Returns null if the file
     * cannot be created.
     */
    public static Uri createCameraUri(Context context, String name) {
        File cameraDir = getCameraDir(context);
        cameraDir.mkdirs();
        File file = new File(cameraDir, name);
        if (file.exists()) {
            file.delete();
        }
        try {
            if (file.createNewFile()) {
                Uri.Builder builder = new Uri.Builder();
                builder
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority("com.pelvabex.sugarsync.service.ExportContentProvider")
                        .appendPath("#camera/" + name);
                return builder.build();
            }
        } catch (IOException exc) {
        }
        return null;
    }

    public static Uri buildContentUri(String component) {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.pelvabex.sugarsync.service.ExportContentProvider")
                .appendPath(component);
        return builder.build();
    }

    public static String guessMimeType(String path) {
        String mimeType = MimeTypeResolver.getInstance().getString(path);
        if (mimeType == null) {
            // Used only when MimeTypeResolver knows no type. The text after the last dot becomes
            // 'application/<ext>', so 'docs/report.xyz' gives 'application/xyz'. No dot, a
            // trailing dot as in 'file.', or a slash after the last dot as in 'a.b/file' gives
            // 'application/octet-stream'.
            int dot = path.lastIndexOf('.');
            int slash = path.lastIndexOf('/');
            if (dot == -1 || (dot == path.length() - 1) || (slash >= dot)) {
                mimeType = "application/octet-stream";
            } else {
                mimeType = "application/" + path.substring(dot + 1);
            }
        }
        return mimeType;
    }

    public static String getLogDirectory(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/logs";
    }

    private File resolveFile(Uri uri) {
        String path;
        // URIs for another authority, or without a path, are rejected before any file lookup.
        if (!"com.pelvabex.sugarsync.service.ExportContentProvider".equals(uri.getAuthority()) || uri.getPath() == null) {
            return null;
        }
        path = uri.getPath();
        if (path.endsWith("#curLog")) {
            File[] files = (new File(getLogDirectory(getContext()))).listFiles();
            // Only the first entry that listFiles returns is used. The result is null when the log
            // directory is missing or empty.
            return files != null && files.length != 0 ? files[0] : null;
        } else if (path.contains("#camera/")) {
            // Skip the leading "/#camera/"
            File cameraDir = getCameraDir(getContext());
            // substring(9) drops the 9 characters of '/#camera/', so '/#camera/shot.jpg' becomes
            // 'shot.jpg' inside tmpCamera. A name such as '../x' is then refused by insideDir.
            return insideDir(cameraDir, new File(cameraDir, path.substring(9)));
        } else if (isCacheInitialized()) {
            String exportDir = ExportFileCache.getExportDir();
            // The raw path keeps its leading '/', which doubles the separator here.
            // Canonicalization in insideDir collapses it.
            return insideDir(new File(exportDir), new File(exportDir + File.separator + path));
        }
        return null;
    }

    /**
     * Returns file only when its canonical path starts with the canonical dir path plus a
     * separator. Canonicalization resolves '..' segments and symbolic links first. The added
     * separator stops '/cache/tmpCamera2/x' from matching '/cache/tmpCamera'. The directory
     * itself, or a path that throws while being canonicalized, gives null.
     */
    private static File insideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return file;
            }
        } catch (IOException exc) {
        }
        return null;
    }

    private static File getCameraDir(Context context) {
        return new File(context.getCacheDir(), "tmpCamera");
    }

    /**
     * Maps a URI made by createCameraUri back to an absolute file path, with the same authority
     * and containment checks as resolveFile. Any other URI gives null.
     */
    public static String getCameraPath(Context context, Uri uri) {
        if (!"com.pelvabex.sugarsync.service.ExportContentProvider".equals(uri.getAuthority()) || uri.getPath() == null) {
            return null;
        }
        String path = uri.getPath();
        if (path.contains("#camera/")) {
            // Skip the leading "/#camera/"
            File cameraDir = getCameraDir(context);
            File file = insideDir(cameraDir, new File(cameraDir, path.substring(9)));
            return file != null ? file.getAbsolutePath() : null;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return guessMimeType(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only plain lookups get an answer: a selection or a foreign authority yields null, not an
        // empty cursor.
        if ("com.pelvabex.sugarsync.service.ExportContentProvider".equals(uri.getAuthority()) && selection == null) {
            if (projection == null) {
                // These are the display name and size columns defined by the OpenableColumns
                // contract.
                projection = new String[]{"_display_name", "_size"};
            }
            File file = resolveFile(uri);
            if (file != null) {
                // The cursor always holds exactly one row, with one value per requested column in
                // projection order. Unknown columns get null.
                MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
                String[] columns = projection;
                MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
                for (String column : columns) {
                    if ("_display_name".equals(column)) {
                        newRow.add(file.getName());
                    } else if ("_size".equals(column)) {
                        // Size is null without a context or a last path segment. Otherwise it is
                        // file.length(), which is 0 for a missing file.
                        if (getContext() == null || uri.getLastPathSegment() == null) {
                            newRow.add(null);
                        } else {
                            newRow.add(Long.valueOf(file.length()));
                        }
                    } else {
                        newRow.add(null);
                    }
                }
                return matrixCursor;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Export files are served only after the current user's cache has been set up. Without a
     * context, nothing is served.
     */
    private boolean isCacheInitialized() {
        if (getContext() != null) {
            SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
            return prefs.getBoolean("cache_initialized", false);
        }
        return false;
    }

    public static void clearCameraCache(Context context) {
        File cameraDir = getCameraDir(context);
        // Removes the files that createCameraUri placed under tmpCamera.
        MiscUtil.deleteFileOrDirectory(cameraDir, false);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = resolveFile(uri);
        if (file != null) {
            // Every mode other than 'r' opens read-write. 'w', 'wt' and 'rwt' also truncate, while
            // 'rw' or 'wa' keep the existing content.
            int writeMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ("w".equals(mode) || "wt".equals(mode) || "rwt".equals(mode) ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
            if ("r".equals(mode)) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else if (Build.VERSION.SDK_INT < 19 || uri.getPath() == null || uri.getPath().startsWith("/#")) {
                return ParcelFileDescriptor.open(file, writeMode);
            } else {
                try {
                    return ParcelFileDescriptor.open(file,
                            writeMode,
                            new Handler(Looper.getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
                                @Override
                                public void onClose(IOException exc) {
                                    Intent intent = new Intent("com.sugarsync.sugarsync.service.CHECK_EXPORT_CACHE");
                                    intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_FILE_PATH", file.getPath());
                                    ServiceLauncher.startServiceIntent(getContext(), intent);
                                }
                            }
                    );
                } catch (IOException exc) {
                    // An IOException here gives null rather than a FileNotFoundException.
                    return null;
                }
            }
        } else {
            return null;
        }
    }
}
