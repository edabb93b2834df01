/*
 * Carries out a sync request built from items given to addItem and options given to setParameter.
 * start() picks a flow from the item count and the kind of the first item, asks for confirmation
 * or a destination through dialogs where needed, then calls SyncUtil to start or relaunch syncs.
 * Dialog answers arrive through FragmentCallbackController at onDialogResult, which runs the
 * Runnable left in pendingAction, so the handler registers itself before each dialog is shown.
 * Several paths are walked one at a time through currentIndex, with advance() posting each step to
 * the main thread and running successCallback after the last.
 */
package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.storage.uri.ExistenceCheck;
import app.storage.uri.FileExistenceCheck;
import app.storage.uri.UriFile;
import app.log.Logger;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SyncErrorManager;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.UploadFileSelectorFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Handler for sync actions between the device and the cloud
 */
class SyncHandler implements HandlerFactory.ActionHandler, FragmentCallbackController.FragmentCallback
{
    /**
     * Replaced by the controller's activity when a confirmation arrives, so later dialogs attach
     * to the activity that answered.
     */
    private FragmentActivity activity;
    /**
     * Queued items, either ChangeEvent objects or path strings. The flows cast every entry to the
     * kind recorded in targetKind, so one request must hold a single kind or a ClassCastException
     * follows.
     */
    private ArrayList<Object> records;
    /**
     * Index of the record being handled in the one-by-one path flow; advance() increments it
     * before comparing with records.size().
     */
    private int currentIndex;
    /**
     * Work to run once the user confirms. askAndSync, confirmResync and confirmSyncMany set it
     * just before showing their dialogs, and the last two run it directly when no dialog is
     * needed.
     */
    private Runnable pendingAction;
    /**
     * 0 when the first added item was a ChangeEvent and 1 otherwise; start() picks the flow from
     * this value.
     */
    private int targetKind;
    /**
     * Both are only ever switched on, through setParameter. silent skips the dialogs in askAndSync
     * and confirmSyncMany. checkExisting sends folder and path syncs through the root-folder name
     * check.
     */
    private boolean checkExisting, silent;

    /**
     * Run once when the work is done and then cleared on most paths; the action built in
     * confirmSyncMany runs it without clearing it.
     */
    private Runnable successCallback;
    private String header;
    private String message;
    /**
     * String resource id for the resync dialog's positive button; 0 means the default resync label
     * is used.
     */
    private int buttonLabel;
    /**
     * Destination for first-time syncs. It starts at the base directory and is replaced when the
     * user confirms a folder in DestFolderDialog.
     */
    private UriFile destFolder;

    /**
     * Looked up when the handler is built; tests or subclasses can swap it by overriding
     * getServiceLocator.
     */
    ServiceRegistry services = getServiceLocator();

    /**
     * The activity must be a FragmentActivity, otherwise the cast throws ClassCastException.
     */
    SyncHandler(Activity activity)
    {
        this.activity = (FragmentActivity) activity;
        currentIndex = 0;
        message = null;
        header = null;
        buttonLabel = 0;
        records = new ArrayList<>();
        successCallback = null;
        checkExisting = false;
        silent = false;
        // trackSyncEvent compares destFolder against a fresh base-directory UriFile to tell this
        // default from a chosen location.
        destFolder = new UriFile(StoragePaths.baseDir, true, activity.getContentResolver());
    }

    /**
     * Handles the path string at currentIndex. On a database error it logs and returns without
     * calling advance(), so the records after it are not processed.
     */
    private void executeActionForOne()
    {
        String path = (String) records.get(currentIndex);
        ChangeEvent cer;
        try {
            cer = OfflineDatabase.getInstance().getRecordByPath(path);
        } catch (DatabaseException e) {
            Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", e);
            return;
        }
        // With checkExisting the name check decides the outcome and advances by itself when no
        // clash is found; the looked-up record is not used on that branch.
        if (checkExisting) {
            checkRootFolders();
        }
        else {
            // A stored file record is relaunched with no error manager. A folder record, or no
            // record at all, is relaunched against this path with the SyncErrorManager, and the
            // last argument is true only when a record exists.
            if (cer != null && cer.isFile()) {
                SyncUtil.relaunchSync(cer, null, null, false);
            }
            else {
                SyncUtil.relaunchSync(cer, SyncErrorManager.getInstance(), new UriFile(path, false), cer != null);
            }
            advance();
        }
    }

    /**
     * Posting to the main thread lets the current step, such as a dialog callback, finish before
     * the next record starts. For example, with three records and currentIndex at 0, two calls
     * handle records 1 and 2. The third call reaches 3, dismisses the progress dialog and runs
     * successCallback once.
     */
    final void advance()
    {
        // Show next dialog or start next sync
        AndroidApp.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                ++currentIndex;
                if (currentIndex < records.size()) executeActionForOne();
                else {
                    // all done
                    ProgressDialogFragment.dismissCurrentProgress();
                    if (successCallback != null) {
                        successCallback.run();
                        successCallback = null;
                    }
                }
            }
        });
    }

    /**
     * Syncs every queued ChangeEvent in one pass. Items with no stored path start fresh into
     * destFolder, and items with one are relaunched. A database error on any item ends the method
     * there, skipping the remaining items, the sync-state reset and tracking.
     */
    private void executeForAll(boolean check)
    {
        for (ChangeEvent cer : (ArrayList<ChangeEvent>) (ArrayList) records) {
            String path;
            try {
                path = OfflineDatabase.getInstance().getFilePathByDsid(cer.getDsid());
            } catch (DatabaseException e) {
                Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", e);
                return;
            }
            // File items get no error manager, while folder items get the SyncErrorManager
            // instance.
            if (cer.isFile()) {
                if (path == null) SyncUtil.startSync(cer, null, destFolder);
                else SyncUtil.relaunchSync(cer, null, null, false);
            }
            else if (path == null) {
                destFolder.resetMetadata();
                SyncUtil.startSync(cer, SyncErrorManager.getInstance(), destFolder);
            }
            else SyncUtil.relaunchSync(cer, SyncErrorManager.getInstance(), null, true);
        }
        // Reset progress
        services.getSession().setSyncState(0);
        // check is the anyMissing flag from confirmSyncMany, so the destination event is logged
        // here only when every item already had a stored path.
        if (!check)
            trackSyncEvent();
    }

    /**
     * Logs one of two analytics events, depending on whether destFolder equals a freshly built
     * base-directory UriFile.
     */
    private void trackSyncEvent()
    {
        if (new UriFile(StoragePaths.baseDir, true).equals(destFolder))
            Analytics.logEvent("SyncToMySugarSyncFolders");
        else
            Analytics.logEvent("SyncToOtherLocation");
    }

    /**
     * Defers the same-folder dialog to a main-thread post with a 1 ms delay instead of showing it
     * inside the query listener callback.
     */
    private void scheduleShowDialog(FileExistenceCheck query)
    {
        AndroidApp.postDelayedOnMainThread(new CheckExistingRunnable(this, query), 1L);
    }

    /**
     * Serves a single record or a single path. A null resyncMessage means no question is asked and
     * performSync resyncs at once under the ResyncFolder event. Otherwise, unless silent is set, a
     * DestFolderDialog is shown and performSync runs from pendingAction on confirmation.
     */
    private void askAndSync(final ChangeEvent cer, String name, final UriFile destFolder, String resyncMessage)
    {
        final boolean isFile = cer != null && cer.isFile();
        String actionName;
        // The analytics name depends on direction: a record means syncing to the device, and no
        // record means a local folder going to the cloud.
        if (cer != null)
            actionName = isFile ? "SyncFileToDevice" : "SyncFolderToDevice";
        else
            actionName = "SyncFolderToCloud";
        // resync is true exactly when no message was given. With silent set and a message present,
        // performSync still runs as a first sync under actionName.
        boolean resync = (resyncMessage == null);
        // If resyncMessage == null we called for folder selected as resync action - not ask for anything
        if (silent || resync) {
            performSync(cer, destFolder, resync, resync ? "ResyncFolder" : actionName);
        }
        else {
            String def_header = activity.getString(R.string.SyncHandler_Dialog_sync_title);
            String def_message = resyncMessage;
            // Header and message set through setParameter override the defaults.
            if (header != null) def_header = header;
            if (message != null) def_message = message;
            // Check the target location before showing a dialog
            if (cer != null || DestFolderDialog.validateTarget(destFolder, activity)) {
                DestFolderDialog sdf = new DestFolderDialog();
                // name fills argument {0} of the header pattern.
                sdf.setTitle(MessageFormat.format(def_header, name));
                sdf.setMessage(def_message);
                sdf.setPosButton(R.string.menu_small_sync);
                final String actionId = actionName;
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        performSync(cer, destFolder, false, actionId);
                    }
                };
                sdf.setNegButton(R.string.cancel);
                // Only record syncs pass a null destFolder, so only they let the user pick a
                // destination in the dialog.
                if (destFolder == null) sdf.enableSelection();
                androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Registered before show so onDialogResult receives the button the user presses.
                FragmentCallbackController.register(this, fragmentManager);
                sdf.show(fragmentManager, "SyncHandler.AskDialog");
            }
        }
    }

    /**
     * Picks the first name in the sequence Android, Android2, Android3 and so on that no
     * FolderItem in the query results uses as its folder id. It rescans from the start after each
     * clash. For example, results with ids Android2 and Android give Android3. The first pass hits
     * Android and sets counter 2, the second hits Android2 and sets counter 3, and the third finds
     * nothing. The current record folder is then synced under that name.
     */
    final void createUniqueFolder(FileExistenceCheck query)
    {
        ArrayList<ChangeEvent> results = query.getResults();
        boolean again;
        String name = "Android";
        int counter = 1;
        do {
            again = false;
            for (int i = 0; i < results.size(); ++i) {
                ChangeEvent cer = results.get(i);
                if (cer instanceof FolderItem && name.equals(((FolderItem) cer).getFolderId())) {
                    again = true;
                    ++counter;
                    name = "Android" + counter;
                    break;
                }
            }
        } while (again);
        SyncUtil.startSyncForPath(currentRecordFolder(), name, SyncErrorManager.getInstance());
    }

    /**
     * Existence check built from a single query string with the inherited fileName embedded, so
     * setFileName must be called before check().
     */
    private static class RootFolderQuery extends FileExistenceCheck
    {
        @Override
        protected String[] buildQueries()
        {
            return new String[]{
                "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject[dn == '" + fileName + "']]"
            };
        }

        private RootFolderQuery(ExistenceCheck.ExistenceCheckListener listener)
        {
            super(listener);
        }
    }

    /**
     * Before syncing, checks whether a root folder with the same name already exists. When none
     * does, the current folder is synced and the flow advances.
     */
    private void checkRootFolders()
    {
        // The progress dialog stays up until a listener callback dismisses it. When no clash is
        // found, advance() dismisses it after the last record.
        ProgressDialogFragment.showProgressIfAbsent(activity.getSupportFragmentManager(), AndroidApp.getString(R.string.Handlers_Execute));
        FileExistenceCheck query = new RootFolderQuery(new ExistenceCheck.ExistenceCheckListener() {
            @Override
            public void onFileFound(ExistenceCheck query) {
                ProgressDialogFragment.dismissCurrentProgress();
                scheduleShowDialog((FileExistenceCheck) query);
            }

            @Override
            public void onCheckFailed(ExistenceCheck query) {
                Logger.getInstance().warn("Fail to check existing of root folders with name = " + currentRecordFolder().getName());
                ProgressDialogFragment.dismissCurrentProgress();
            }

            @Override
            public void onFileNotFound(ExistenceCheck query) {
                // Metadata is cleared before the relaunch, as performSync does before a fresh
                // folder sync.
                currentRecordFolder().resetMetadata();
                SyncUtil.relaunchSync(null, SyncErrorManager.getInstance(), currentRecordFolder(), false);
                advance();
            }
        });
        // The name comes from the record at currentIndex, so the query checks the folder being
        // handled now.
        query.setFileName(currentRecordFolder().getName());
        query.initResults();
        // Results are collected first, then the check starts.
        query.check();
    }

    /**
     * Performs the sync once the user has confirmed. A file synced for the first time is copied
     * into the handler's destFolder field, even when dest is given; a resync keeps its stored path.
     */
    private void performSync(ChangeEvent syncedObject, UriFile dest, boolean resync, String trackedAction)
    {
        if (syncedObject != null && syncedObject.isFile()) {
            if (resync) SyncUtil.relaunchSync(syncedObject, null, null, false);
            else SyncUtil.startSync(syncedObject, null, destFolder);
        }
        else {
            // Folder and path syncs with checkExisting go through the root-folder name check
            // instead of syncing here; the record and dest are not passed to it.
            if (checkExisting) {
                checkRootFolders();
            }
            else {
                // A record sync with no given path starts fresh into destFolder. Otherwise the
                // sync is relaunched at dest, with resync passed through.
                if (dest == null && !resync) {
                    destFolder.resetMetadata();
                    SyncUtil.startSync(syncedObject, SyncErrorManager.getInstance(), destFolder);
                }
                else SyncUtil.relaunchSync(syncedObject, SyncErrorManager.getInstance(), dest, resync);
            }
        }
        // Reset progress
        services.getSession().setSyncState(0);
        Analytics.logEvent(trackedAction);
        // The destination event is logged only for first-time syncs without a given path, the
        // cases that used destFolder.
        if (!resync && dest == null)
            trackSyncEvent();
        // With checkExisting and no record, the callback is left for advance() to run once the
        // name check has finished.
        if (successCallback != null && (!checkExisting || syncedObject != null)) {
            successCallback.run();
            successCallback = null;
        }
    }

    /**
     * Negative unregisters the handler and drops the pending work. Positive is acted on only when
     * GeneralDialogFragment.handleResult accepts it for dialog id 8010, the id set on both the
     * resync dialog and DestFolderDialog. The live activity and any chosen destination are then
     * taken before pendingAction runs. Any other tag returns false.
     */
    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController fcc) {
        final String POSITIVE = "GeneralDialogFragment.Positive_action";
        final String NEGATIVE = "GeneralDialogFragment.Negative_action";
        if (tag.equals(NEGATIVE)) {
            fcc.removeCallback(this);
            return true;
        }
        if (tag.equals(POSITIVE)) {
            if (GeneralDialogFragment.handleResult(fcc, tag, 8010)) {
                activity = fcc.getActivity();
                fcc.removeCallback(this);
                String dfp = fcc.getResults().getString("dest_folder_param");
                // A chosen destination becomes a directory UriFile unless the string is a file or
                // content string.
                if (dfp != null)
                    destFolder = new UriFile(dfp, (!UriFile.isFileString(dfp) && !UriFile.isContentString(dfp)),
                            AndroidApp.getContext().getContentResolver());
                pendingAction.run();
            }
            return true;
        }
        return false;
    }

    /**
     * Used when several paths are queued; the whole list is walked through executeActionForOne
     * from currentIndex 0. A dialog is shown only when both header and message were set, and
     * silent has no effect here.
     */
    private void confirmResync()
    {
        pendingAction = new Runnable() {
            @Override
            public void run() {
                executeActionForOne();
            }
        };
        if (header != null && message != null) {
            GeneralDialogFragment dialog = new GeneralDialogFragment();
            dialog.setTitle(header);
            dialog.setMessage(message);
            // The resync label is used unless a button resource was set.
            int bLabel = buttonLabel != 0? buttonLabel : R.string.menu_small_resync;
            dialog.setPosButton(bLabel);
            dialog.setNegButton(R.string.cancel);
            dialog.setDialogId(8010);
            androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentCallbackController.register(this, fragmentManager);
            dialog.show(fragmentManager, "SyncHandler.AskDialog");
        }
        else pendingAction.run();
    }

    /**
     * Asks for a destination only when silent is off and at least one record has no stored path.
     * The scan stops at the first such record. A database error leaves showDialog as the last
     * checked record set it.
     */
    private void confirmSyncMany()
    {
        boolean showDialog = false;
        try {
            for (int i = 0; i < records.size(); ++i) {
                ChangeEvent cer = (ChangeEvent) records.get(i);
                showDialog = OfflineDatabase.getInstance().getFilePathByDsid(cer.getDsid()) == null;
                if (showDialog) break;
            }
        } catch (DatabaseException e) {
            Logger.getInstance().error("SyncHandler, database error", e);
        }

        final boolean anyMissing = showDialog;
        pendingAction = new Runnable() {
            @Override
            public void run() {
                executeForAll(anyMissing);
                // successCallback runs right after executeForAll here and is not cleared.
                if (successCallback != null) successCallback.run();
            }
        };
        if (!silent && showDialog) {
            String message = activity.getString(R.string.SyncHandler_SyncManyRecordsBody);
            // Show dialog to ask destination folder
            DestFolderDialog sdf = new DestFolderDialog();
            String title = AndroidApp.getString(R.string.SyncHandler_SyncManyTitle);
            sdf.setTitle(title);
            sdf.setMessage(message);
            sdf.setPosButton(R.string.menu_small_sync);
            sdf.setNegButton(R.string.cancel);
            // Several records always let the user choose where the new ones go.
            sdf.enableSelection();
            androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentCallbackController.register(this, activity.getSupportFragmentManager());
            sdf.show(fragmentManager, "SyncHandler.AskDialog");
        }
        else pendingAction.run();
    }

    /**
     * A record without a stored path gets a file or folder prompt, which makes askAndSync ask
     * first. A record with a path gets a null message and is resynced at once. A database error
     * logs and returns without syncing.
     */
    private void syncSingleRecord(ChangeEvent cer)
    {
        String path;
        try {
            path = OfflineDatabase.getInstance().getFilePathByDsid(cer.getDsid());
        } catch (DatabaseException e) {
            Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", e);
            return;
        }
        String resyncDialogMessage = null;
        if (path == null) {
            int msgId = cer.isFolder()? R.string.SyncHandler_Dialog_sync_folder : R.string.SyncHandler_Dialog_sync_file;
            resyncDialogMessage = activity.getString(msgId);
        }
        askAndSync(cer, cer.toString(), null, resyncDialogMessage);
    }

    /**
     * A path with no record gets the upload-folder message and goes through the confirmation
     * dialog. A path that already has a record gets a null message and is resynced directly. The
     * local resync flag only chooses the message.
     */
    private void syncFolderPath(String path)
    {
        try {
            ChangeEvent cer = OfflineDatabase.getInstance().getRecord(path, false);
            boolean resync = (cer == null);
            String resyncMessage = null;
            if (resync) {
                resyncMessage = activity.getString(R.string.FileBrowser_upload_folder);
            }
            UriFile destFolder = new UriFile(path, false);
            askAndSync(cer, destFolder.getName(), destFolder, resyncMessage);
        } catch (DatabaseException e) {
            Logger.getInstance().error("SyncHandler exception:", e);
        }
    }

    /**
     * Builds a new UriFile on each call from the string at currentIndex. It is valid only while
     * currentIndex is inside records and the entries are strings.
     */
    final UriFile currentRecordFolder()
    {
        return new UriFile((String) records.get(currentIndex), false);
    }

    // Dialog, which asks user about destination location
    public static class DestFolderDialog extends GeneralDialogFragment
        implements View.OnClickListener, FragmentCallbackController.FragmentCallback
    {
        /**
         * Chosen destination. It starts from the saved sync_target_folder preference if that
         * location still exists, is restored from saved state, and is replaced by picker results.
         * While it is null the positive button stays disabled.
         */
        private UriFile targetFolder;
        /**
         * Set only when selection is enabled; refreshPreview needs it to be non-null.
         */
        private View folderView;

        // Local file picker
        private static final int GET_FOLDER = 1010;

        @Override
        public boolean isActive() {
            return false;
        }

        /**
         * Strings that are neither file nor content strings are read as directories, and a saved
         * location that no longer exists is dropped. Every instance uses dialog id 8010, which
         * SyncHandler.onDialogResult checks.
         */
        public DestFolderDialog()
        {
            SharedPreferences pref = AndroidApp.getInstance().getPreferences();
            String folderString = pref.getString("sync_target_folder", null);
            if (folderString != null) {
                ContentResolver resolver = AndroidApp.getContext().getContentResolver();
                boolean isDir = !UriFile.isFileString(folderString) && !UriFile.isContentString(folderString);
                if (isDir) targetFolder = new UriFile(folderString, true, resolver);
                else targetFolder = new UriFile(folderString, false, resolver);
                if (!targetFolder.exists()) targetFolder = null;
            }
            folderView = null;
            setDialogId(8010);
        }

        /**
         * Accepts a folder only if it has a local file or is on external storage, and
         * findOfflineAncestor returns null for it. Otherwise it shows its own explanation and
         * returns false. If the conflicting item's details cannot be built, the dialog shows the
         * base message alone.
         */
        private static boolean validateTarget(UriFile folder, FragmentActivity activity)
        {
            if (folder.getFile() != null || folder.isExternalStorage()) {
                String conflict = OfflineDatabase.getInstance().findOfflineAncestor(folder);
                if (conflict == null) return true;
                String details = null;
                try {
                    String filePath = OfflineDatabase.getInstance().getFilePathByDsid(conflict);
                    UriFile f = new UriFile(filePath, false);
                    CharSequence folderDisplay = MountInspector.getInstance().getDisplayPath(f, false);
                    ChangeEvent cer = OfflineDatabase.getInstance().getRecordByDsid(conflict);
                    details = AndroidApp.getString(R.string.SyncHandler_syncRetationTemplate);
                    details = MessageFormat.format(details, cer, folderDisplay.toString());
                } catch (Exception e) {
                    Logger.getInstance().error("Fail to obtain information about synced object", e);
                }
                androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                GeneralDialogFragment dialog = new GeneralDialogFragment();
                String message = AndroidApp.getString(R.string.SyncHandler_alreadySynced);
                // The message is shown as HTML, so the details follow two HTML line breaks.
                if (details != null) message = message + "<br><br>" + details;
                dialog.setHtmlMessage(message);
                dialog.setPosButton(R.string.JavaApp_ok);
                dialog.show(fragmentManager, "simple_ok_dialog");
            }
            else MiscUtil.showMessage(activity, AndroidApp.getString(R.string.SyncHandler_invalidSyncTarget));
            return false;
        }

        /**
         * Must run after the dialog exists, since it reads the AlertDialog's positive button. The
         * OK button is enabled exactly when targetFolder is set. Without a parent display path,
         * the parent line is cleared and the folder's display name is shown instead of its name.
         */
        @SuppressLint("SetTextI18n")
        private void refreshPreview()
        {
            ImageView iconView =  folderView.findViewById(R.id.image);
            TextView nameView = folderView.findViewById(R.id.text_main);
            TextView parentView = folderView.findViewById(R.id.text_parent);
            TextView messageView = folderView.findViewById(R.id.text_emptyMessage);
            AlertDialog dialog = (AlertDialog) getDialog();
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (targetFolder != null) {
                iconView.setImageResource(R.drawable.ic_filetype_folder);
                CharSequence parentPath = MountInspector.getInstance().getDisplayPath(targetFolder, true);
                parentView.setText(parentPath != null? parentPath + "/": null);
                if (parentPath != null) nameView.setText(targetFolder.getName());
                else nameView.setText(targetFolder.getDisplayName());
                messageView.setVisibility(View.GONE);
                if (okButton != null) okButton.setEnabled(true);
            } else {
                iconView.setImageBitmap(null);
                parentView.setText(null);
                nameView.setText(null);
                messageView.setVisibility(View.VISIBLE);
                if (okButton != null) okButton.setEnabled(false);
            }
        }

        @Override
        @SuppressLint("InflateParams")
        protected View createCustomView()
        {
            // No custom view is returned unless enableSelection put show_selection into the
            // arguments.
            if (getArguments().getBoolean("show_selection", false)) {
                // Posted rather than called so refreshPreview runs after the view is returned and
                // the dialog is built.
                AndroidApp.postDelayedOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPreview();
                    }
                }, 0L);
                folderView = getActivity().getLayoutInflater().inflate(R.layout.sync_dest_folder, null, false);
                folderView.setOnClickListener(this);
                return folderView;
            }
            return null;
        }

        /**
         * Handles the fallback selector's answer. A returned path becomes the target, and the
         * target is then saved as the preference. A result without a path keeps the current
         * target, which must be non-null for the save.
         */
        @Override
        public boolean onDialogResult(String tag, FragmentCallbackController fcc)
        {
            if (tag.equals("LocalFileSelectorDialog_select")) {
                String folderAfterSelect = fcc.getResults().getString("selected_path");
                if (folderAfterSelect != null) {
                    targetFolder = new UriFile(folderAfterSelect, true, AndroidApp.getContext().getContentResolver());
                }
                SharedPreferences pref = AndroidApp.getInstance().getPreferences();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("sync_target_folder", targetFolder.toString());
                editor.apply();
                refreshPreview();
                return true;
            }
            return false;
        }

        @Override
        public void onActivityCreated(Bundle bundle)
        {
            super.onActivityCreated(bundle);
            // register with the fragment manager
            FragmentCallbackController.register(this, getFragmentManager());
        }

        /**
         * A folder picked in the document-tree picker is kept and saved only if validateTarget
         * accepts it. A rejected choice keeps the previous target, and validateTarget shows its
         * explanation.
         */
        @Override
        public void onActivityResult(int reqCode, int resCode, Intent data)
        {
            if (reqCode == GET_FOLDER && resCode == Activity.RESULT_OK) {
                if (data != null) {
                    UriFile chosenFolder = new UriFile(data.getData(), AndroidApp.getContext().getContentResolver());
                    if (validateTarget(chosenFolder, getActivity())) {
                        this.targetFolder = chosenFolder;
                        SharedPreferences pref = AndroidApp.getInstance().getPreferences();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("sync_target_folder", targetFolder.toString());
                        editor.apply();
                        refreshPreview();
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            if (bundle != null) {
                String folderPath = bundle.getString("dest_folder");
                // Restored targets are built as non-directory UriFiles, unlike in the constructor,
                // which checks the string first.
                if (folderPath != null) targetFolder = new UriFile(folderPath, false, AndroidApp.getContext().getContentResolver());
            }
        }

        /**
         * Must be called before the dialog is shown, because createCustomView reads the flag from
         * the arguments.
         */
        public void enableSelection()
        {
            Bundle args = getArgs();
            args.putBoolean("show_selection", true);
        }

        /**
         * Unregisters the callback that was registered in onActivityCreated, so one stays active for each
         * instance.
         */
        @Override
        public void onDestroy()
        {
            FragmentCallbackController.unregister(this, getFragmentManager());
            super.onDestroy();
        }

        @Override
        public void onClick(View view)
        {
            // Tapping the preview opens the system folder picker when documents can be picked.
            // Otherwise the app's own selector opens, and its answer arrives in onDialogResult.
            if (AndroidApp.canPickDocuments(getActivity())) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // EXTRA_INITIAL_URI is only available from API level 26.
                if (targetFolder != null && targetFolder.isExternalStorage() && Build.VERSION.SDK_INT >= 26) {
                    // Start from the current location
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, targetFolder.getUri());
                }
                startActivityForResult(intent, GET_FOLDER);
            }
            else {
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                UploadFileSelectorFragment uffDialog = UploadFileSelectorFragment.newInstance(null, true);
                uffDialog.show(fm, "SyncHandler.DestFolder");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle out)
        {
            if (targetFolder != null)
                out.putString("dest_folder", targetFolder.toString());
            super.onSaveInstanceState(out);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int clickKind)
        {
            // On confirm the target is placed under dest_folder_param in the controller's pending
            // results before the base class handles the click. SyncHandler.onDialogResult looks up
            // that key.
            if (clickKind == DialogInterface.BUTTON_POSITIVE && targetFolder != null) {
                FragmentCallbackController fcc = FragmentCallbackController.getOrCreate(getFragmentManager());
                fcc.getPendingResults().putString("dest_folder_param", targetFolder.toString());
            }
            super.onClick(dialogInterface, clickKind);
        }
    }

    /**
     * Asks what to do when a root folder with the same name already exists. Answers are dispatched
     * as controller tags that SyncChoiceListener handles. The folder name travels in the
     * arguments.
     */
    public static class SameFolderDialog extends DialogFragment implements
            DialogInterface.OnClickListener
    {
        public static SameFolderDialog create(String folderName)
        {
            SameFolderDialog dialog = new SameFolderDialog();
            Bundle args = new Bundle();
            args.putString("folder", folderName);
            dialog.setArguments(args);
            return dialog;
        }

        public void showDialog(androidx.fragment.app.FragmentManager fm)
        {
            show(fm, "SameFolderDialog");
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            FragmentCallbackController fcc = FragmentCallbackController.getOrCreate(getFragmentManager());
            // The neutral button opens MergeFoldersDialog instead of dispatching a tag, and the
            // dialog is dismissed after every button.
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    fcc.dispatchResult("SyncHandler_keep_both");
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MergeFoldersDialog.show(getFragmentManager());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    fcc.dispatchResult("SyncHandler_cancel");
                    break;
            }
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            builder.setTitle(R.string.SyncHandler_same_folder_title);
            String message = AndroidApp.getString(R.string.SyncHandler_same_folder_body);
            // The folder name from the arguments fills argument {0} of the body pattern.
            message = MessageFormat.format(message, args.getString("folder"));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.SyncHandler_same_folder_keep_both, this);
            builder.setNegativeButton(R.string.cancel, this);
            return builder.create();
        }
    }

    /**
     * Confirms a merge and dispatches the same tags as SameFolderDialog through the controller.
     */
    public static class MergeFoldersDialog extends DialogFragment implements DialogInterface.OnClickListener
    {
        public static void show(androidx.fragment.app.FragmentManager fm)
        {
            MergeFoldersDialog dialog = new MergeFoldersDialog();
            dialog.show(fm, "MergeFoldersDialog");
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            FragmentCallbackController fcc = FragmentCallbackController.getOrCreate(getFragmentManager());
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    fcc.dispatchResult("SyncHandler_merge");
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    fcc.dispatchResult("SyncHandler_cancel");
                    break;
            }
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.SyncHandler_merge_folder_title);
            builder.setMessage(R.string.SyncHandler_merge_folder_body);
            builder.setPositiveButton(R.string.SyncHandler_same_folder_merge, this);
            builder.setNegativeButton(R.string.cancel, this);
            return builder.create();
        }
    }

    @Override
    public void setActivity(FragmentActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only the first item decides targetKind. File items are stored as file URI strings, so the
     * path code later reads strings.
     */
    @Override
    public void addItem(Object item)
    {
        if (records.size() == 0) {
            if (item instanceof ChangeEvent) targetKind = 0;
            else targetKind = 1;
        }
        if (item instanceof File) records.add(Uri.fromFile((File) item).toString());
        else records.add(item);
    }

    /**
     * A value of the wrong type is ignored. check_existing and silent only need the name, and
     * nothing turns them off again.
     */
    @Override
    public void setParameter(String name, Object param)
    {
        if (name.equals("success_callback") && param instanceof Runnable)
            successCallback = (Runnable) param;
        else if ("header".equals(name) && param instanceof String)
            header = (String) param;
        else if ("message".equals(name) && param instanceof String)
            message = (String) param;
        else if ("button".equals(name) && param instanceof Integer)
            buttonLabel = (Integer) param;
        else if ("check_existing".equals(name))
            checkExisting = true;
        else if ("silent".equals(name))
            silent = true;
    }

    /**
     * One ChangeEvent goes to syncSingleRecord, and one path goes to syncFolderPath. Several
     * ChangeEvents go to confirmSyncMany, and several paths go to confirmResync. An empty list
     * reaches confirmSyncMany because targetKind starts at 0, so it syncs nothing and runs
     * successCallback. Nothing starts while the database is migrating.
     */
    @Override
    public void start()
    {
        if (OfflineDatabase.getInstance().isMigrating()) {
            MiscUtil.showMessage(activity, activity.getString(R.string.SyncHandler_migrationMessage));
            return;
        }
        if (records.size() == 1) {
            if (targetKind == 0) {
                ChangeEvent cer = (ChangeEvent) records.get(0);
                syncSingleRecord(cer);
            }
            else {
                String path = (String) records.get(0);
                syncFolderPath(path);
            }
        }
        else if (targetKind == 0) confirmSyncMany();
        else confirmResync();
    }

    /**
     * Called from a field initializer, before the constructor body runs, so an override cannot use
     * fields set in a subclass constructor.
     */
    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }
}
