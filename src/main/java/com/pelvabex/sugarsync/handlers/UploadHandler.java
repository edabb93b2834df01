/*
 * Runs one upload action, chosen by the mode fixed at construction. Callers set parameters and add
 * items first, then call start. start returns at once if the quota check fails; otherwise it opens
 * a screen or dialog, or works on the gathered data. The Uri and text modes do their I/O on a
 * worker thread and then post onUploadComplete to the UI thread, which queues the files with
 * UploadWorker and runs or hands on the success callback. The files list and the remove flag are
 * written on the worker and read on the UI thread.
 */
package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.log.Logger;
import app.config.records.ChangeEvent;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;
import com.pelvabex.sugarsync.activity.LaunchActivity;
import com.pelvabex.sugarsync.activity.PhotoGallerySelector;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles upload actions from various sources
 */
class UploadHandler implements HandlerFactory.ActionHandler {

    /**
     * Replaced by setActivity. Used to start activities, reach the content resolver and post back
     * to the UI thread.
     */
    private androidx.fragment.app.FragmentActivity activity;
    /**
     * Decides both how addItem stores an item and what start does. Modes not listed in start do
     * nothing there.
     */
    private final int mode;
    private String parentPath;
    private Runnable successCallback;
    /**
     * Volatile because processUris may set it on the worker thread before onUploadComplete reads
     * it on the UI thread.
     */
    private volatile boolean remove;
    private boolean showNotification;
    /**
     * Created lazily. It stays null when nothing was gathered, and then the async paths do not
     * call onUploadComplete.
     */
    private ArrayList<File> files;
    private boolean showAllImages;
    /**
     * Destination item for the screen-opening modes, passed to them as an intent extra or through
     * SessionState.
     */
    private ChangeEvent target;
    private Thread worker;
    private final ServiceRegistry services;
    private String text;

    /**
     * Used only by mode 440; tempFile below is used by 450 and uri by 445.
     */
    private List<Uri> uris;
    private File tempFile;
    private Uri uri;

    /**
     * files stays null and showNotification stays false until they are set.
     */
    UploadHandler(androidx.fragment.app.FragmentActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
        this.successCallback = null;
        this.remove = false;
        this.showAllImages = false;
        this.services = ServiceRegistry.getInstance();
    }

    @Override
    public void setParameter(String name, Object obj) {
        // Unknown names are ignored. parent and success_callback are taken only when the value has
        // the right type. remove and show_notification turn on whatever the value is.
        // show_all_images and text_to_upload cast the value directly.
        if (name.equals("parent")
                && obj instanceof String) {
            parentPath = (String) obj;
        } else if (name.equals("success_callback")
                && obj instanceof Runnable) {
            successCallback = (Runnable) obj;
        } else if (name.equals("remove")) {
            remove = true;
        } else if (name.equals("show_notification")) {
            showNotification = true;
        } else if (name.equals("show_all_images")) {
            showAllImages = (Boolean) obj;
        } else if (name.equals("text_to_upload")) {
            text = (String) obj;
        }
    }

    @Override
    public void addItem(Object obj) {
        // Modes 440 and 290 append to lists, while 450 and 445 keep only the last item given.
        switch (this.mode) {
            case 440:
                if (this.uris == null) {
                    this.uris = new ArrayList<>();
                }

                if (obj instanceof Uri) {
                    this.uris.add((Uri) obj);
                } else {
                    throw new RuntimeException("This handler supports only Uri objects");
                }
                break;
            case 450:
                if (obj instanceof File) {
                    this.tempFile = (File) obj;
                } else {
                    throw new RuntimeException("This handler supports only File objects");
                }
                break;
            case 445:
                if (obj instanceof Uri) {
                    this.uri = (Uri) obj;
                } else {
                    throw new RuntimeException("This handler supports only Uri objects");
                }
                break;
            case 290:
                if (this.files == null) {
                    this.files = new ArrayList<>();
                }

                if (obj instanceof File) {
                    this.files.add((File) obj);
                } else {
                    throw new RuntimeException("This handler supports only File objects");
                }
                break;
            default:
                // Every other mode treats the item as the destination ChangeEvent and casts it
                // without a check.
                target = (ChangeEvent) obj;
                break;
        }
    }

    @Override
    public void setActivity(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
        // Guards every mode. When it fails, nothing runs and no callback is called.
        if (!services.sessionService.checkQuota()) {
            return;
        }

        switch (this.mode) {
            case 230:
                showUploadMenu();
                break;
            case 250:
                openPhotoGallery();
                break;
            case 270:
                openUploadPath();
                break;
            case 246:
                openLaunchForFolder(true);
                break;
            case 280:
                openSyncLaunch();
                break;
            case 245:
                openLaunchForFolder(false);
                break;
            case 240:
                openFileBrowser();
                break;
            case 440:
                processUrisAsync();
                break;
            case 450:
                writeTextAsync();
                break;
            case 445:
                removeFile();
                break;
            case 290:
                onUploadComplete();
                break;
        }
    }

    /**
     * Writes the text on a new thread, keeping file I/O off the thread that called start. The
     * thread is held in worker until the task ends.
     */
    private void writeTextAsync() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                writeTextFile();
            }
        });
        worker.start();
    }

    private void removeFile() {
        // Queues the single Uri with zero flags. The success callback runs as soon as this call
        // returns.
        UploadWorker.getInstance().addTreeUri(parentPath, uri, 0L);
        if (successCallback != null) {
            successCallback.run();
        }
    }

    private void processUrisAsync() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                processUris();
            }
        };

        worker = new Thread(task);
        worker.start();
    }

    /**
     * Builds flags from the two switches: remove alone gives 0x01, show_notification alone gives
     * 0x02, and both give 0x03.
     */
    private void onUploadComplete() {
        long flags = 0;
        if (remove) {
            flags |= 0x01;
        }

        if (showNotification) {
            flags |= 0x02;
        }

        UploadWorker.getInstance().addFiles(parentPath, files, flags);

        // With no notification and session flag 1L set, the flag is cleared. The success callback
        // is then passed to a new mode 380 handler for parentPath instead of being run here.
        if (!showNotification && SessionState.isFlagSet(1L)) {
            SessionState.setFlag(1L, false);
            HandlerFactory.ActionHandler handler= HandlerFactory
                    .createHandler(activity, 380);
            if (successCallback != null) {
                handler.setParameter("success_callback", successCallback);
            }
            handler.addItem(parentPath);
            handler.start();
        } else if (successCallback != null) {
            successCallback.run();
        }
    }

    /**
     * Runs on the worker thread. On an IOException the error is only logged and tempFile is not
     * added, so if there were no earlier files nothing is posted for upload.
     */
    private void writeTextFile() {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(tempFile));
            out.write(text);
            out.flush();
            if (this.files == null) {
                this.files = new ArrayList<>(1);
            }
            files.add(tempFile);
        } catch (IOException e) {
            Logger.getInstance().logException(e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (files != null) {
            // onUploadComplete goes back to the UI thread because it may create and start another
            // handler with the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUploadComplete();
                }
            });
        }
        this.worker = null;
    }

    /**
     * Turns each Uri into a local File by its scheme. Content Uris are copied into the HTTP cache
     * under their display name, file Uris are used in place, and Uris with no scheme or another
     * scheme are skipped. cached counts the successful copies.
     */
    private void processUris() {
        File file;
        int cached = 0;
        for (Uri uri : uris) {
            file = null;
            if (uri.getScheme() == null) {
                continue;
            }
            switch (uri.getScheme()) {
                case "content":
                    Cursor cursor = null;
                    String fileName = null;
                    try {
                        cursor = activity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (index != -1) {
                                fileName = lastNameComponent(cursor.getString(index));
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        Logger.getInstance().logException("ForeignUploadActivity exception:", ex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (fileName == null) { // try to get the last segment of the uri path
                        fileName = lastNameComponent(uri.getLastPathSegment());
                    }
                    if (fileName != null) {
                        // A failed copy returns null, so that Uri is left out of files and not
                        // counted.
                        file = copyUriToCache(uri, fileName);
                        if (file != null) {
                            cached++;
                        }
                    } else {
                        Logger.getInstance().logError("Upload Handler Error: No path and/or display_name in the content");
                    }
                    break;
                case "file":
                    if (uri.getPath() != null) {
                        file = new File(uri.getPath());
                    }
                    break;
                default:
                    Logger.getInstance().logError("Upload Handler Error: Received unknown scheme in URI!");
                    file = null;
                    break;
            }
            if (file != null) {
                if (this.files == null) {
                    this.files = new ArrayList<>(uris.size());
                }
                files.add(file);
            }
        }

        // only a batch of cached copies is deleted after upload, never the user's own files
        if (files != null && cached > 0 && cached == files.size()) {
            // For example, three content Uris all copied give cached 3 against size 3, so remove
            // turns on. Two copies plus one file Uri give 2 against 3, so remove keeps its earlier
            // value.
            remove = true;
        }

        if (files != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUploadComplete();
                }
            });
        }
        this.worker = null;
    }

    /**
     * Keeps only the last path component, so a/b/c.txt gives c.txt. A null input, or a result that
     * is empty, . or .., gives null; the caller then falls back to the last path segment or skips
     * the Uri.
     */
    private static String lastNameComponent(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Streams the Uri's content in 32 KiB chunks into a cache write stream named fileName. Returns
     * the cached File, or null if the stream could not be opened or the copy did not finish.
     */
    private File copyUriToCache(Uri uri, String fileName) {
        String path = null;
        File file = null;
        boolean finished = false;
        byte[] buffer = new byte[32 * 1024];
        BufferedInputStream in = null;
        OutputStream out = null;
        FileCache cache = AndroidApp.getInstance()
                .getHttpCache();
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    activity.getContentResolver().openFileDescriptor(uri, "r");

            in = new BufferedInputStream(
                    new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor));
            out = cache.getWriteIOS(this.toString(), fileName);
            if (out != null) {
                int len;
                // read returns -1 at the end of the stream, which ends the loop. finished is set
                // only after the whole stream has been copied and flushed.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                finished = true;
            } else {
                Logger.getInstance().logError("Could not create cache file with name = " + fileName);
            }
        } catch (IOException ex) {
            Logger.getInstance().logWarning("failed copy for " + fileName, ex);
        } catch (Exception ex) {
            Logger.getInstance().logWarning("something wrong while copy file from Uri " + fileName, ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing here
                }
            }

            if (out != null) {
                // Closing through the cache yields the path of what was written. An unfinished
                // copy is then removed, so no partial file stays in the cache.
                path = cache.closeWriteIOS(out);
                if (!finished) {
                    try {
                        cache.removeFileFromCache(path);
                    } catch (IOException ex) {
                        Logger.getInstance().logException("Failed to cleanup temporary file: " + path, ex);
                    }
                }
            }
        }

        // A null path from closeWriteIOS also gives null, even after a full copy.
        if (finished && path != null) {
            file = new File(path);
        }
        return file;
    }

    /**
     * Launches LaunchActivity in work mode 3. The target's path is added as upload_path only when
     * a target was added.
     */
    private void openSyncLaunch() {
        Intent intent = new Intent(this.activity, LaunchActivity.class);
        intent.putExtra("work_mode", 3);
        if (target != null) {
            intent.putExtra("upload_path",
                    target.getPath());
        }
        this.activity.startActivity(intent);
    }

    /**
     * Same as openSyncLaunch, but with work mode 1.
     */
    private void openUploadPath() {
        Intent intent = new Intent(this.activity, LaunchActivity.class);
        intent.putExtra("work_mode", 1);
        if (target != null) {
            intent.putExtra("upload_path",
                    target.getPath());
        }
        this.activity.startActivity(intent);
    }

    @SuppressLint("InlinedApi")
    private void openLaunchForFolder(boolean isFolder) {
        final Intent launchIntent = new Intent(this.activity, LaunchActivity.class);
        launchIntent.putExtra("work_mode", 4);
        launchIntent.putExtra("upload_folder", isFolder);
        if (target != null) {
            launchIntent.putExtra("upload_path",
                    target.getPath());
        }
        this.activity.startActivity(launchIntent);
    }

    private void openPhotoGallery() {
        Intent photoIntent = new Intent(this.activity, PhotoGallerySelector.class);
        if (showAllImages) {
            photoIntent.putExtra("show_all_images", true);
        }
        // The target goes through SessionState as the current item rather than as an intent extra.
        SessionState.getInstance().setCurrentItem(target);
        this.activity.startActivity(photoIntent);
    }

    private void openFileBrowser() {
        final Intent launchIntent = new Intent(this.activity, FileBrowser.class);
        SessionState.getInstance().setCurrentItem(target);
        // Clears session flag 1L, the same flag onUploadComplete tests before chaining to a mode
        // 380 handler.
        SessionState.setFlag(1L, false);
        launchIntent.putExtra("com.sugarsync.sugarsync.intentparams.work_mode", 1);
        this.activity.startActivity(launchIntent);
    }

    /**
     * Builds an options dialog whose entries are child handlers of other modes, each given the
     * same target. Mode 250 with show_all_images is always offered. Modes 246 and 245 replace 240
     * when documents can be picked, and 270 and 280 appear only when there is a camera.
     */
    private void showUploadMenu() {
        final OptionsDialog dialog = new OptionsDialog();
        dialog.setTitleRes(R.string.menu_small_upload);

        HandlerFactory.ActionHandler handler;

        handler = HandlerFactory.createHandler(activity, 250);
        if (target != null) {
            handler.addItem(target);
        }
        handler.setParameter("show_all_images", true);
        dialog.addOption(R.string.UploadHandler_PhotosAndVideos, handler);

        if (AndroidApp.canPickDocuments(activity)) {
            handler = HandlerFactory.createHandler(activity, 246);
            if (target != null) {
                handler.addItem(target);
            }
            dialog.addOption(R.string.UploadHandler_Folder, handler);

            handler = HandlerFactory.createHandler(activity, 245);
            if (target != null) {
                handler.addItem(target);
            }
            dialog.addOption(R.string.UploadHandler_Files, handler);
        } else {
            handler = HandlerFactory.createHandler(activity, 240);
            if (target != null) {
                handler.addItem(target);
            }
            dialog.addOption(R.string.UploadHandler_FilesAndFolders, handler);
        }

        if (AndroidApp.getInstance().hasCamera()) {
            handler = HandlerFactory.createHandler(activity, 270);
            if (target != null) {
                handler.addItem(target);
            }
            dialog.addOption(R.string.UploadHandler_PhotosTitle, handler);

            handler = HandlerFactory.createHandler(activity, 280);
            if (target != null) {
                handler.addItem(target);
            }
            dialog.addOption(R.string.UploadHandler_VideosTitle, handler);
        }
        dialog.show(activity);
    }

}
