/*
 * Opens a record picked in the UI, in a mode fixed at construction by a control code. Callers pass
 * the record or a folder path through addElement and options through addExtra, then call execute,
 * which runs the chosen Runnable. The two folder modes climb the parent chain one server request
 * at a time. Each parent is put at the head of a list and the next step runs back on the UI
 * thread, until a stopping record is reached; the list then goes to MainActivity in a Bundle. The
 * file mode picks an in-app viewer, streams a video URL fetched on a worker thread, or downloads
 * the file and hands it to an external app. All modes share the activity, target, progress dialog
 * and success callback held by the outer instance.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.handler.ContentSlicer;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileView;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SugarSyncImageView;
import com.pelvabex.sugarsync.activity.SugarSyncMediaPlayer;
import com.pelvabex.sugarsync.folders.AlbumsFragment;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.ActivityResultDispatch;
import com.pelvabex.sugarsync.view.ExternalAppSelector;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.TransferUIFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

class OpenHandler implements ElementHandlerFactory.ElementHandler {
    
    /**
     * Request code for the chooser started in onExternalAppSelected; the one-off callback
     * registered there reacts only to a result carrying this code.
     */
    private static final int NO_ACTIVITY_REQUEST_CODE = 9000;
            
            
    /**
     * Strategy chosen by the constructor; the runnables read the outer fields only when they run,
     * so elements and extras must be added before execute.
     */
    private Runnable implementation;
    private FragmentActivity parent;
    private ContentSlicer adapter;
    private BBRecord target;
    private boolean readOnly;
    private String parentName;
    private String folderPath;
    private Single root;
    private ProgressDialogFragment progressDialog;
    private Runnable successCall;

    /**
     * Control values 350, 360 and 370 build OpenControl with (direct, openVideo) set to (false,
     * false), (true, false) and (false, true). 380 chooses the content-folder walk and 390 the
     * shared-folder walk.
     */
    public OpenHandler(FragmentActivity activity, int control) {
        root = getRoot();
        parent = activity;
        readOnly = false;
        switch (control) {
        case 350:
            implementation = new OpenControl(false, false);
            break;

        case 360:
            implementation = new OpenControl(true, false);

            break;

        case 370:
            implementation = new OpenControl(false, true);

            break;
        case 380:
            implementation = new OpenInContent();
            break;
        case 390:
            implementation = new OpenInShared();
            break;
        }
    }

    /**
     * A BBRecord replaces target and a String replaces folderPath; any other type is ignored.
     * folderPath is read only by OpenInContent, and only when no target was given.
     */
    public void addElement(Object element) {
        if (element instanceof BBRecord) {
            target = (BBRecord) element;
        } else if (element instanceof String) {
            folderPath = (String) element;
        }
    }

    /**
     * A key is honoured only with a value of the matching type; for example "read_only" with a
     * String value is ignored and readOnly stays false.
     */
    public void addExtra(String name, Object extra) {
        if ("adapter".equals(name) && extra instanceof ContentSlicer) {
            adapter = (ContentSlicer) extra;
        } else if ("parent".equals(name) && extra instanceof String) {
            parentName = (String) extra;
        } else if ("read_only".equals(name) && extra instanceof Boolean) {
            readOnly = (Boolean) extra;
        } else if ("success_callback".equals(name) && extra instanceof Runnable) {
            successCall = (Runnable) extra;
        }
    }

    public void execute() {
        implementation.run();

    }

    protected Single getRoot() {
        return Single.single;
    }

    /**
     * Keeps the dialog returned by showProgressIfAbsent so hideProgressDialog can dismiss that
     * same instance.
     */
    private void createProgressDialog() {

        progressDialog = ProgressDialogFragment.showProgressIfAbsent(parent.getSupportFragmentManager(), parent
                .getString(R.string.Handlers_Execute));
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the activity has saved its
     * state. The field is cleared so a second call does not dismiss it again.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;

        }
        ProgressDialogFragment.dismissCurrentProgress();
    }

    /**
     * Serialises each record under keys rec0, rec1 and so on. index advances only on success, so
     * the keys stay contiguous: with three records where the second fails, the Bundle holds rec0
     * and rec1. Callers build the list by putting each parent at the head, so the topmost ancestor
     * comes first. MainActivity receives navigation value 3 when openAlbum is set, otherwise 4.
     */
    private void openFolderInContent(ArrayList<BBRecord> paths, boolean openAlbum) {
        Bundle storedPaths = new Bundle();

        int index = 0;
        for (int i = 0; i < paths.size(); i++) {
            try {
                storedPaths.putByteArray("rec" + index, paths.get(i).getRec().toByteArray());
                index++;
            } catch (RecordException e) {
                Logger.getInstance().error("OpenHandler exception:", e);
            }
        }

        Intent intent = new Intent(parent, MainActivity.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", openAlbum ? 3 : 4);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.stored_paths", storedPaths);
        parent.startActivity(intent);
    }

    /**
     * Returns the path of the record's file-folder membership, or null when there is none or a
     * RecordException occurs. The walks treat null as having no parent to fetch.
     */
    private String getParentPath(BBRecord rec) {
        String parentPath = null;
        try {
            RefVectorMembershipRecord vmRec = rec.getDatastoreObject().getFileFolderRfm();
            if (vmRec != null) {
                parentPath = vmRec.getVMPath().toString();
            }
        } catch (RecordException e) {
            Logger.getInstance().error("OpenHandler exception:", e);
        }
        return parentPath;
    }

    // Walks up the parent chain until the shared folder is reached.
    private class OpenInShared extends BasicVolumeListener implements Runnable {
        /**
         * Index 0 holds the highest ancestor fetched so far; each server response is inserted at
         * the front.
         */
        private ArrayList<BBRecord> paths;

        public void run() {
            paths = new ArrayList<BBRecord>();
            paths.add(target);
            createProgressDialog();
            checkForFinal();
        }

        /**
         * The head is cast to BBFolderRecord, so the target and each fetched parent must be folder
         * records. A shared head ends the walk. Otherwise this listener requests the parent. With
         * no parent path, the walk stops with the dialog hidden, nothing opened and successCall
         * not run.
         */
        private void checkForFinal() {
            BBFolderRecord top = (BBFolderRecord) paths.get(0);
            if (top.isShared()) {
                openSharedHierarchy();
            } else {
                String path = getParentPath(top);
                if (path != null) {
                    SessionManager.getInstance().getSession().requestObject(path, this);
                } else {
                    hideProgressDialog();
                    Logger.getInstance().error(
                            "Open in shared handler fail to get parent path for record = " + top.getRec());
                }
            }
        }

        private void openSharedHierarchy() {
            hideProgressDialog();
            openFolderInContent(paths, false);
            if (successCall != null) {
                successCall.run();
            }
        }

        /**
         * The wrapped parent becomes the new head. The next check is posted to the UI thread
         * because it may hide the dialog and start an activity.
         */
        @Override
        public void sendGetObjectResponse(Record record) {
            BBRecord rec = BBRecord.getWrapperForRecord(record);
            paths.add(0, rec);
            checkForFinalOnUi();
        }

        private void checkForFinalOnUi() {
            AndroidApp.runOnUi(new Runnable() {
                public void run() {
                    checkForFinal();
                }
            });
        }

        /**
         * Ends the walk with nothing opened; unlike the error path in OpenInContent, successCall
         * is not run here.
         */
        @Override
        public void sendError(long errorCode) {
            hideProgressDialog();
            Logger.getInstance().error("Open in shared fail to get record from server with error = " + errorCode);
        }
    }

    /**
     * Same upward walk as OpenInShared, but it stops where isFinalRecord says so and can start
     * from folderPath when no target record was given.
     */
    class OpenInContent implements Runnable {
        private ArrayList<BBRecord> paths;

        private boolean openAlbum;

        public void run() {

            paths = new ArrayList<BBRecord>();
            // Reset on each run; only isFinalRecord sets it, and handleFinish reads it.
            openAlbum = false;

            if (target != null) {

                paths.add(target);
            }
            createProgressDialog();
            checkForFinish();

        }

        /**
         * Without a target, top is null, isFinalRecord returns false and the first request uses
         * folderPath. After that, top is always the last fetched record. Example: target two
         * levels below a root folder gives two requests, then the root is final and the list
         * opened is [root, parent, target].
         */
        private void checkForFinish() {

            String path = null;
            BBRecord top = null;
            if (paths.size() > 0) {
                top = paths.get(0);
            }

            if (isFinalRecord(top)) {
                handleFinish();
            } else {
                if (top != null) {
                    path = getParentPath(top);
                } else {
                    path = folderPath;
                }
                if (path != null) {
                    SessionManager.getInstance().getSession().requestObject(path, new BasicVolumeListener() {

                        // Even though nothing is opened, successCall still runs, posted to the UI
                        // thread, so the caller's completion step is not skipped.
                        @Override
                        public void sendError(long errorCode) {
                            Logger.getInstance().error("OpenHandler could not get object, error = " + errorCode);
                            hideProgressDialog();
                            if (successCall != null) {
                                AndroidApp.runOnUi(new Runnable() {
                                    public void run() {
                                        successCall.run();
                                    }
                                });
                            }

                        }

                        @Override
                        public void sendGetObjectResponse(Record record) {
                            // This local parent is the wrapped record and shadows the activity
                            // field of the same name.
                            BBRecord parent = BBRecord.getWrapperForRecord(record);
                            paths.add(0, parent);
                            AndroidApp.runOnUi(new Runnable() {
                                public void run() {
                                    checkForFinish();
                                }
                            });

                        }
                    });
                } else {
                    Logger.getInstance().error(
                            "OpenHandler could not get parent path for " + top + " with path " + top.getPath());

                    hideProgressDialog();
                    if (successCall != null) {
                        successCall.run();
                    }

                }
            }
        }

        /**
         * A null record is never final. When the main activity's current nav equals 2, either a
         * path ending in "/3" or a path held by an AlbumsFragment at the bottom of the current
         * view stack ends the walk and sets openAlbum. Failing that, a root folder ends the walk
         * and openAlbum stays false.
         */
        private boolean isFinalRecord(BBRecord rec) {
            boolean finalRc = false;
            if (rec == null) {
                finalRc = false;
            } else {
                MainActivity mainActivity = SugarSyncDataExchange.getInstance().getMainActivity();
                if (mainActivity != null && mainActivity.getMenuHolder().getCurrentNav() == 2) {

                    if (rec.getPath().endsWith("/3")) {
                        finalRc = true;
                        openAlbum = true;

                    } else {
                        ViewStacks.ViewStack stack = mainActivity.getViewStacks().getCurrentStack();
                        if (stack.size() > 0 && stack.get(0) instanceof AlbumsFragment) {
                            AlbumsFragment list = (AlbumsFragment) stack.get(0);
                            if (list.containsPath(rec.getPath())) {
                                finalRc = true;
                                openAlbum = true;

                            }

                        }
                    }

                }
                if (!finalRc) {
                    finalRc = rec.isRootFolder();
                }

            }
            return finalRc;
        }

        /**
         * The dialog is hidden before MainActivity starts, and successCall runs only after the
         * start request.
         */
        private void handleFinish() {
            hideProgressDialog();
            openFolderInContent(paths, openAlbum);
            if (successCall != null) {
                successCall.run();
            }

        }
    }

    /**
     * Chooses how to open a file target. direct always goes to the external-app path. openVideo
     * streams unless the name is not a streamable video or the file is under sync. Otherwise the
     * type decides: image or video opens the in-app image view with the adapter's media list,
     * protected audio shows an alert and stops, and streamable audio starts the player. Anything
     * else goes to the external-app path.
     */
    private class OpenControl implements Runnable, ExternalAppSelector.Callback,
            FragmentCallbackController.FragmentCallback {

        private static final String DOWNLOAD_UI_FRAGMENT = "OpenHandler.OpenControl.Download_Fragment";

        private boolean direct;
        private boolean openVideo;

        public OpenControl(boolean direct, boolean openVideo) {
            this.direct = direct;
            this.openVideo = openVideo;
        }

        public void run() {
            boolean needAskForExternalApp = false;
            AndroidExtensionUtil exUtil = AndroidExtensionUtil.getInstance();
            Intent fileViewIntent;
            SugarSyncDataExchange exchange = SugarSyncDataExchange.getInstance();

            // Clear pervious temp data.
            exchange.resetAllData();
            if (direct) {
                fileViewIntent = new Intent(parent, FileView.class);
                needAskForExternalApp = true;
            } else if (openVideo) {
                // A video that cannot be streamed, or that is synced or queued locally, falls back
                // to the external-app path instead of the URL.
                if (!exUtil.isStreamableVideo(target.toString()) || isUnderSync()) {
                    fileViewIntent = new Intent(parent, FileView.class);
                    needAskForExternalApp = true;
                } else {
                    launchVideoURL();
                    return;
                }
            } else if (target instanceof BBImageFileRecord || target.isVideo()) {
                fileViewIntent = new Intent(parent, SugarSyncImageView.class);
                if (readOnly) {
                    fileViewIntent.putExtra("sugarsyncimageview_read_only", true);
                }

                // This branch and the streamable-audio branch need the "adapter" extra set, since
                // both read lists from it.
                exchange.setRecordList(adapter.getMediaContent(false));
                root.getFlurry().sendEvent(target.isVideo() ? "ViewVideo" : "ViewPhoto");
            } else if (exUtil.isProtectedAudio(target.toString())) {
                MiscUtil.showSimpleOKAlertDialog(parent, AndroidApp.getString(R.string.protected_media_play_error));
                return;

            } else if (exUtil.isStreamableAudio(target.toString())) {

                // Media Player for audio file.
                fileViewIntent = new Intent(parent, SugarSyncMediaPlayer.class);
                // The cast requires the target to be a BBFileRecord; parentName goes to the audio
                // manager with the streaming list.
                StreamingAudioManager.getInstance().playNewFolder(adapter.getStreamingAudioList(), (BBFileRecord) target,
                        parentName);
                root.getFlurry().sendEvent("StreamAudio");
            } else {
                // Ask for open via external application.
                fileViewIntent = new Intent(parent, FileView.class);
                needAskForExternalApp = true;
            }

            if (needAskForExternalApp) {
                root.getFlurry().sendEvent("OpenFile");

                // The intent offered to the selector points at a file named by target under this
                // directory. The user's choice comes back through onExternalAppSelected.
                String path_file = "/sdcard/.sugarsync/" + String.valueOf(target);
                ExternalAppSelector selector = new ExternalAppSelector(parent, this);
                selector.setForFileOpen();
                selector.setCheckFoNothing();
                String format = AndroidApp.getString(R.string.OpenInTemplate);
                String message = MessageFormat.format(format, target.toString());
                
                selector.makeChoiceAndExclude(message, getFileViewIntent(path_file), null);
            } else {
                // Open app directly.
                exchange.setRecord(target);
                // The record goes through the shared exchange, which resetAllData cleared at the
                // start of run, rather than through the intent.
                fileViewIntent.putExtra("com.sugarsync.sugarsync.intentparams.target_folder", parentName);
                parent.startActivity(fileViewIntent);
            }
        }

        /**
         * The dialog is shown before the worker starts so that the URL fetch runs off the UI
         * thread. The worker hides the dialog itself and then posts to the UI thread. There it
         * either opens an ACTION_VIEW intent whose MIME type is derived from the URL, or shows the
         * stream error when the URL is null or empty.
         */
        private void launchVideoURL() {

            Thread thread = new Thread() {

                @Override
                public void run() {
                    final String result = HTTPUtil.getFileURL(target);
                    hideProgressDialog();

                    AndroidApp.runOnUi(new Runnable() {
                        public void run() {
                            if (result != null && result.length() > 0) {

                                Intent objIntent = new Intent(Intent.ACTION_VIEW);
                                String type = AndroidExtensionUtil.getInstance().getMimeType(result.toString());
                                objIntent.setDataAndType(Uri.parse(result.trim()), type);

                                parent.startActivity(objIntent);
                            } else {
                                MiscUtil.showSimpleOKAlertDialog(parent, AndroidApp
                                        .getString(R.string.MediaPlayer_error_stream_url));

                            }

                        }
                    });

                }
            };

            createProgressDialog();
            thread.start();
        }

        /**
         * Uses the canonical file when it can be resolved, else the path as given. If the helper
         * knows no MIME type, the extension is used. For example, "notes.xyz" becomes
         * "application/xyz". A path with no dot, or one ending in a dot, gets
         * "application/octet-stream".
         */
        private Intent getFileViewIntent(String filePath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                // Fall back to the non-canonical file.
            }
            Uri uri = Uri.fromFile(file);
            String type = AndroidExtensionUtil.getInstance().getMimeType(filePath);
            if (type == null) {
                int dotPos = filePath.lastIndexOf('.');
                if (dotPos != -1 && dotPos != filePath.length() - 1) {
                    type = "application/" + filePath.substring(dotPos + 1);
                } else {
                    type = "application/octet-stream";
                }
            }
            intent.setDataAndType(uri, type);
            return intent;
        }

        /**
         * Selection 200 opens a system chooser for the target's path. The one-off callback
         * registered first runs successCall and removes itself once a result with
         * NO_ACTIVITY_REQUEST_CODE arrives. Any other selection with a non-null intent downloads
         * the file before opening it. With neither, only successCall runs.
         */
        public void onExternalAppSelected(int selection, Intent selectedIntent) {
            if (selection == 200) {
                String path_file = target.toString();
                Intent objIntent = getFileViewIntent(path_file);

                Intent openIntent = Intent.createChooser(objIntent, null);

                FragmentManager manager = parent.getSupportFragmentManager();
                FragmentCallbackController.getOrCreate(manager).addCallback(
                        new FragmentCallbackController.FragmentCallback() {

                    public boolean onDialogResult(String action, FragmentCallbackController controller) {
                        boolean processed = false;
                        if ("AcitivtyResultDispatch.Result_Provided".equals(action)) {
                            if (controller.getResults().getInt("request_code") == NO_ACTIVITY_REQUEST_CODE) {
                                processed = true;
                                controller.removeCallback(this);
                                if (successCall != null) {
                                    successCall.run();
                                }

                            }

                        }
                        return processed;

                    }

                    public boolean isActive() {
                        return true;
                    }
                });

                ActivityResultDispatch.startForResult(manager, openIntent, NO_ACTIVITY_REQUEST_CODE);
            } else if (selectedIntent != null) {
                openFile();
            } else if (successCall != null) {
                successCall.run();
            }
        }

        /**
         * The read-only flag is stored in the export cache before the viewer starts. The file is
         * put under check after the start request, and successCall runs last.
         */
        private void openFileExternally(String path) {
            root.getExportFileCache().setFileReadOnlyMode(path, readOnly);
            Intent objIntent = getFileViewIntent(path);
            parent.startActivity(objIntent);

            root.getExportFileCache().takeFileUnderCheck(path);
            if (successCall != null) {
                successCall.run();
            }

        }

        /**
         * Maps the target's server path to a locally synced path; null means it is not synced, or
         * the database query failed and was logged.
         */
        private String getSyncedPath() {
            String path;
            try {
                path = DBManager.getInstance().queryForPath(target.getPath());
            } catch (DBException e) {
                Logger.getInstance().error("OpenHandler exception:", e);
                path = null;
            }
            return path;

        }

        /**
         * True when the file has a synced local path or the download queue holds a sync manager
         * for it.
         */
        private boolean isUnderSync() {
            return getSyncedPath() != null || DownloadQueueManager.getInstance().getElementSyncManager(target) != null;
        }

        /**
         * This instance is registered with the callback controller before the transfer fragment is
         * shown, so the finish and error results reach onDialogResult.
         */
        private void openFile() {
            // Should download file before view it.
            TransferUIFragment fragment = TransferUIFragment.requestDownloading((BBFileRecord) target,
                    1, R.string.menu_open);
            FragmentManager manager = parent.getSupportFragmentManager();
            FragmentCallbackController.register(this, manager);
            fragment.show(manager, DOWNLOAD_UI_FRAGMENT);
        }

        /**
         * On finish, the callback is removed and the downloaded file named by "file_name" is
         * opened. On error, an error dialog appears only for a nonzero code and the callback is
         * removed. Any other action returns false, so the controller can offer it to other
         * callbacks.
         */
        public boolean onDialogResult(String action, FragmentCallbackController controller) {
            boolean processed = true;

            // keep update activity.
            parent = controller.getActivity();

            if ("transfer_ui_fragment.finish" == action) {
                String filename = controller.getResults().getString("file_name");
                controller.removeCallback(this);
                openFileExternally(filename);
            } else if ("transfer_ui_fragment.error" == action) {

                long error = controller.getResults().getLong("error");
                if(error != 0L){
                    MiscUtil.showTransferErrorDialog(parent, error);
                }
                controller.removeCallback(this);

            } else {
                processed = false;
            }
            return processed;
        }

        public boolean isActive() {

            return true;
        }
    }

}
