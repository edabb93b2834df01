/*
 * Runs as a short-lived bridge between the app and a system capture or picker screen. onCreate
 * reads the "work_mode" extra and starts one camera, video, audio, document or folder intent with
 * a matching request code. onActivityResult routes the answer to one handler and then always
 * finishes. Results become uploads through HandlerFactory action handlers or PhotoUploadHandler,
 * mostly inside a ServiceLauncher.connect callback so the sync service binder exists first. Photo
 * and video observing in the content sync is switched off while a capture runs and switched back
 * on once its result arrives, and pendingPhotoUri carries the camera target from onCreate to the
 * photo result.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import app.config.AppSession;
import app.storage.uri.UriFile;
import app.log.Logger;
import app.core.PlatformProvider;
import com.pelvabex.util.FileUtil;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ActivityHelper;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.contentsync.PhotoUploadHandler;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.service.ResumeWatcher;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LaunchActivity extends androidx.fragment.app.FragmentActivity {
    private final ServiceRegistry services;
    /**
     * Mode from the "work_mode" extra, 0 when the extra is absent; modes 0 and 1 both take a photo
     * and differ only in how it is uploaded.
     */
    private int workMode;
    /**
     * Camera output target, created in onCreate for modes 0 and 1 and then read and cleared by the
     * photo result.
     */
    private Uri pendingPhotoUri;

    public LaunchActivity() {
        services = getServiceLocator();
    }

    /**
     * Overridable so a subclass can supply another registry; it runs from the constructor, before
     * onCreate.
     */
    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.getInstance().debug("onActivityResult: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        services.getConnectionService().saveResumeTime();
        // Request codes match those passed to startActivityForResult in onCreate, and modes 0 and
        // 1 both use code 1. An unlisted code goes straight to finish.
        switch (requestCode) {
            case 1:
                onTakePhotoResult(resultCode);
                // Photo observing was turned off in onCreate and is restored here after the result
                // handler returns, even when the capture was cancelled.
                if (ServiceLauncher.getServiceBinder() != null) {
                    ServiceLauncher.getServiceBinder().getContentSync().setPhotoObserving(true);
                }
                break;

            case 3:
                onRecordVideoResult(resultCode);
                break;

            case 2:
                onGetContentResult(resultCode, data);
                break;

            case 4:
                onOpenDocumentResult(resultCode, data);
                break;

            case 5:
                onOpenDocumentTreeResult(resultCode, data);
                break;

            case 6:
                onCreateDocumentResult(resultCode, data);
                break;
        }
        // Finishes for every request code, so this activity never stays after the picker returns;
        // work still pending runs later in service callbacks or through ResumeWatcher.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.getInstance().debug("Starting native camera for snapshot");
        Intent intent = null;
        workMode = getIntent().getIntExtra("work_mode", 0);
        // Each case starts at most one activity for result. Modes 4 and 5 need Lollipop or later
        // and mode 6 needs an "upload_path" extra; when these are missing, or the mode is unknown,
        // nothing is started.
        switch (workMode) {
            case 0:
            case 1:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                SimpleDateFormat formatter = new SimpleDateFormat();
                // The hour is 12-hour 'h' without padding, followed by an am/pm marker, so a shot
                // at 3:05:09 in the afternoon ends in "30509PM" after the date digits.
                formatter.applyPattern("yyyyMMddhmmssaa");
                pendingPhotoUri = ExportContentProvider.createCameraUri(this, "aIMG_" + formatter.format(new Date()) + ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                if (ServiceLauncher.getServiceBinder() != null) {
                    ServiceLauncher.getServiceBinder().getContentSync().setPhotoObserving(false);
                }
                startActivityForResult(intent, 1);
                break;

            case 3:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Turned back on in onRecordVideoResult, whether the recording was kept or cancelled.
                if (ServiceLauncher.getServiceBinder() != null) {
                    ServiceLauncher.getServiceBinder().getContentSync().setVideoObserving(false);
                }
                startActivityForResult(intent, 3);
                break;

            case 2:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Restricts the picker to the package named in "package_name"; with no such extra,
                // any matching app may answer.
                intent.setPackage(getIntent().getStringExtra("package_name"));
                startActivityForResult(intent, 2);
                break;

            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Boolean f = getIntent().getBooleanExtra("upload_folder", false);
                    // With "upload_folder" set the user picks a whole folder tree; otherwise any
                    // openable file, several at once allowed. onOpenDocumentResult reads the same
                    // extra to tell the two results apart.
                    intent = f ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE) : new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    if (!f) {
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    startActivityForResult(intent, 4);
                }
                break;

            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 5);
                }
                break;

            case 6:
                String fileName = getIntent().getStringExtra("upload_path");
                if (fileName != null) {
                    File f = new File(fileName);
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The suggested title is the last path component of "upload_path", and
                    // onCreateDocumentResult fills the chosen document from that same local file.
                    intent.setType(ExportContentProvider.guessMimeType(fileName));
                    intent.putExtra(Intent.EXTRA_TITLE, f.getName());
                    startActivityForResult(intent, 6);
                }
                break;
        }
        services.getConnectionService().saveResumeTime();
    }

    private void onTakePhotoResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            return;
        }

        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            @Override
            public void onServiceReady(SyncServiceBinder binder) {
                boolean fallback = false;
                Analytics.logEvent("TakePhoto");
                // Resolves the URI handed to the camera back to a file path; clearing the field
                // keeps a later result from reusing it.
                String path = ExportContentProvider.getCameraPath(LaunchActivity.this, pendingPhotoUri);
                pendingPhotoUri = null;

                File f = new File(path);
                // A missing or empty output means the camera wrote elsewhere, so the newest media
                // store image is used and flagged as fallback. If that search finds nothing, the
                // original path is still uploaded.
                if (!f.exists() || f.length() == 0) {
                    Logger.getInstance().warn("Camera activity ignored EXTRA_OUTPUT, fallback to latest snapshot");
                    String s = findLatestPhotoSnapshot();
                    if (s != null) {
                        path = s;
                        fallback = true;
                    }
                } else if (ServiceLauncher.getServiceBinder() != null) {
                    ServiceLauncher.getServiceBinder().getContentSync().removeDuplicatePhoto(path);
                }
                Logger.getInstance().debug("Captured image: " + path);

                // Mode 1 uploads through the generic upload handler and mode 0 uses
                // PhotoUploadHandler. In both, a fallback image is removed from the device after
                // upload.
                if (workMode == 1) {
                    uploadFile(path, fallback);
                } else {
                    PhotoUploadHandler task = new PhotoUploadHandler(path);
                    if (fallback) {
                        task.markForDeletion();
                    }
                    task.syncPending();
                }
            }
        });
    }

    /**
     * Returns the DATA path of the most recently modified image, comparing the newest DCIM image
     * in external storage with the newest image from any folder in internal storage; null when
     * both queries find nothing.
     */
    private String findLatestPhotoSnapshot() {
        String snapshot = null;
        long snapshotDate = 0;
        ContentResolver contentResolver = getContentResolver();
        String[] proj = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED};
        // The LIKE pattern needs at least one character before and after "/dcim/", and lower()
        // makes it case-insensitive, so /storage/emulated/0/DCIM/Camera/x.jpg qualifies.
        String selector = String.format("lower(%s) LIKE ?", MediaStore.Images.ImageColumns.DATA);
        String[] selectionArgs = new String[]{"_%/dcim/_%"};
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                selector, selectionArgs, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                snapshot = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                snapshotDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
            }
            cursor.close();
        }
        cursor = contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, proj,
                null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                // Only a strictly newer date wins; on equal dates the external result is kept.
                if (date > snapshotDate) {
                    snapshotDate = date;
                    snapshot = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
            }
            cursor.close();
        }
        if (snapshot != null) {
            Logger.getInstance().debug("Latest snapshot: " + snapshot + ", modified: " + new Date(snapshotDate));
        } else {
            Logger.getInstance().debug("Not snapshots found");
        }
        return snapshot;
    }

    private void onCreateDocumentResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri dest = data.getData();
        UriFile dstFile = new UriFile(dest, getContentResolver());
        String src = getIntent().getStringExtra("upload_path");
        // moveToFile fills the chosen document from the local file named by "upload_path"; a
        // failure is only logged and the activity still finishes.
        if (!dstFile.moveToFile(src, false)) {
            Logger.getInstance().fatal("Fail to copy internal file " + src + " to dest file:" + dest);
        }
    }

    @SuppressLint("NewApi")
    private void onOpenDocumentResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        HandlerFactory.ActionHandler a = null;
        // A folder tree result gets handler 445 plus a persistable permission, so the folder stays
        // accessible after this activity ends; file results get handler 440 with every selected
        // URI.
        if (getIntent().getBooleanExtra("upload_folder", false)) {
            Uri folder = data.getData();
            a = HandlerFactory.createHandler(this, 445);
            takeUriPermission(folder);
            a.addItem(folder);
        } else {
            a = HandlerFactory.createHandler(this, 440);
            // With multiple selection the URIs arrive in ClipData; a single pick may only set
            // getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    a.addItem(data.getClipData().getItemAt(i).getUri());
                }
            } else {
                a.addItem(data.getData());
            }
        }
        // Both handlers upload under the remote folder given in "upload_path".
        a.setParameter("parent", getIntent().getStringExtra("upload_path"));
        a.start();
    }

    private void onOpenDocumentTreeResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        final Uri folder = data.getData();
        takeUriPermission(folder);

        // The handler is not started here because onActivityResult finishes this activity right
        // away. Instead, ResumeWatcher runs the callback for a later resumed activity, and the
        // handler is bound to ResumeWatcher's current activity, cast to FragmentActivity.
        ResumeWatcher.INSTANCE.setCallback(new ActivityHelper.ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                HandlerFactory.ActionHandler a = HandlerFactory.createHandler(
                        (androidx.fragment.app.FragmentActivity) (ResumeWatcher.INSTANCE.getCurrentActivity()), 60);
                // check_existing is passed with no value, the same way uploadFile passes "remove".
                a.setParameter("check_existing", null);
                a.addItem(folder.toString());
                a.start();
            }
        });
    }

    private void onGetContentResult(int resultCode, Intent data) {
        String path = null;
        if (resultCode == RESULT_OK) {
            String output = data != null ? data.getDataString() : null;
            if (output != null) {
                Logger.getInstance().warn("Get correct responce, output: " + output);
                Uri u = Uri.parse(output);
                if (output.startsWith("file://")) {
                    File file = new File(u.getPath());
                    if (file.exists()) {
                        path = file.getAbsolutePath();
                    }
                } else {
                    try {
                        final String[] projection = new String[]{MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(u, projection, null, null, null);
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            path = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        Logger.getInstance().error("LaunchActivity exception:", e);
                    }
                }
            }
        } else {
            Logger.getInstance().warn("Get result code = " + resultCode);
        }
        if (path != null) {
            // The picked audio file stays where it is, so it is uploaded without the remove flag.
            uploadFile(path, false);
        }
    }

    private void onRecordVideoResult(int resultCode) {
        // A cancelled recording only restores video observing.
        if (resultCode != RESULT_OK) {
            if (ServiceLauncher.getServiceBinder() != null) {
                ServiceLauncher.getServiceBinder().getContentSync().setVideoObserving(true);
            }
            return;
        }

        Analytics.logEvent("RecordVideo");
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            @Override
            public void onServiceReady(SyncServiceBinder binder) {
                String path = findLatestVideoSnapshot();
                if (path != null) {
                    Logger.getInstance().debug("Captured video: " + path);
                    uploadFile(path, true);
                }
                // Observing resumes even when no video was found.
                binder.getContentSync().setVideoObserving(true);
            }
        });
    }

    // Moves the latest recorded video into the cache folder and removes it from the media store
    private String findLatestVideoSnapshot() {
        String snapshot = null;
        long snapshotDate = 0;
        // _ID of the chosen row, used to delete that row from whichever store it came from.
        long videoId = 0;
        ContentResolver contentResolver = getContentResolver();
        String[] proj = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DATE_MODIFIED};
        String selector = String.format("lower(%s) LIKE ?", MediaStore.Video.VideoColumns.DATA);
        String[] selectionArgs = new String[]{"_%/dcim/_%"};
        Uri videoList = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(videoList, proj, selector, selectionArgs,
                MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                snapshotDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED));
                snapshot = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            }
            cursor.close();
        }
        cursor = contentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, proj,
                null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED));
                if (date > snapshotDate) {
                    // Remembers which store the newer row came from, so the delete below targets
                    // that table.
                    videoList = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                    snapshotDate = date;
                    videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    snapshot = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                }
            }
            cursor.close();
        }
        if (snapshot != null) {
            File f = new File(snapshot);
            if (f.exists()) {
                boolean moved = false;
                File dest = new File(PlatformProvider.getPlatform().getCacheDir(), f.getName());
                if (dest.exists()) {
                    dest.delete();
                }
                // Rename is tried first, and the file is copied only if that fails; a copy result
                // of 0 counts as success. When either works, snapshot then points at the cache
                // file; otherwise the original path is returned.
                if (!f.renameTo(dest) && FileUtil.copyFile(snapshot, dest.getPath(), true) != 0) {
                    Logger.getInstance().warn("Fail to copy fail during upload video");
                } else {
                    moved = true;
                }
                if (moved) {
                    new File(snapshot).delete();
                    snapshot = dest.getAbsolutePath();
                }
            }
            // The media store row is deleted whenever a row was found, even if the file was
            // missing or could not be moved.
            contentResolver.delete(videoList, MediaStore.Video.VideoColumns._ID + "=" + videoId, null);
            Logger.getInstance().debug("Latest snapshot: " + snapshot + ", modified: " + new Date(snapshotDate));
        } else {
            Logger.getInstance().debug("Not snapshots found");
        }
        return snapshot;
    }

    private void takeUriPermission(Uri u) {
        // Persistable permission is taken only on Android Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new UriFile(u, getContentResolver()).takePersistablePermission();
        }
    }

    /**
     * Queues upload handler 290 for one local file. The remote parent is the "upload_path" extra
     * or, without it, the base URL plus "/3". isTemp adds the "remove" parameter, which callers
     * set for fallback photos and moved videos.
     */
    private void uploadFile(String path, boolean isTemp) {
        HandlerFactory.ActionHandler a = HandlerFactory.createHandler(this, 290);
        a.addItem(new File(path));
        String loc = getIntent().getStringExtra("upload_path");
        if (loc == null) {
            loc = AppSession.getBaseUrl() + "/3";
        }
        a.setParameter("parent", loc);
        if (isTemp) {
            a.setParameter("remove", null);
        }
        a.start();
    }
}
