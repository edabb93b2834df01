/*
 * Restores an archived folder in two phases. First it checks that the account is online and under
 * quota, finds the archive record for the parent's dsid, and walks up from the archive's source
 * folder with repeated asynchronous loads. The walk stops at a root folder or at a failed load,
 * and the result sets originalRemoved. Then a chooser dialog receives that flag and registers this
 * handler as its callback. On "done", a copy task built from the parent and folder records and the
 * chosen new-folder flag is queued on the connection service. setParameter("parent") must run
 * before start, and addItem should supply the folder before the chooser completes.
 */
package com.pelvabex.sugarsync.handlers;

import android.os.Bundle;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.FolderCopyCallback;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.ProtectedRestoreOptionsDialog;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.net.session.NoOpResultListener;
import app.datastore.model.ArchiveInfo;
import app.datastore.model.ObjectFactory;
import app.datastore.model.RootFolder;

/**
 * Restores a protected (archived) folder: looks up where its original lives
 * and lets the user choose how the folder is restored.
 */
class ProtectedRestoreHandler implements HandlerFactory.ActionHandler, FragmentCallbackController.FragmentCallback {

    /**
     * Refreshed from the controller on every dialog result, because the activity may have been
     * recreated while the chooser was open.
     */
    private androidx.fragment.app.FragmentActivity activity;
    /**
     * parentRecord comes only from setParameter("parent") and folderRecord only from addItem;
     * start() dereferences parentRecord, so the "parent" parameter must be set before start() runs.
     */
    private FolderItem parentRecord, folderRecord;
    private ServiceRegistry services;
    /** true if the original folder was removed */
    private boolean originalRemoved;

    ProtectedRestoreHandler(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
        services = ServiceRegistry.getInstance();
    }

    @Override
    public void setActivity(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
        // Offline accounts get the network error dialog without any lookup.
        if (services.getAccount().isOnline()) {
            if (services.sessionService.isOverQuota(null)) {
                showResultDialog(AndroidApp.getString(R.string.ProtectRestore_overQuotaTitle),
                        AndroidApp.getString(R.string.ProtectRestore_overQuotaMessage));
                // over quota, report message
            } else {
                // The archive is looked up by the parent record's dsid, not by the folder being
                // restored.
                ArchiveInfo archiveRecord = services.transport.findArchiveByName(parentRecord.getDsid());
                if (archiveRecord != null && archiveRecord.getSourceFolderDsId() != null) {
                    // The progress dialog stays up for the whole asynchronous walk; every end of
                    // the walk calls showResultDialog, which dismisses it.
                    ProgressDialogFragment.showProgressIfAbsent(activity.getSupportFragmentManager(), AndroidApp.getString(R.string.Handlers_Execute));
                    restoreFolder(archiveRecord.getSourceFolderDsId());
                } else {
                    services.logger.logWarning("Fail to find archive info for archive:" + parentRecord.getDsid());
                    showResultDialog(AndroidApp.getString(R.string.MiscUtil_errorGeneral_title),
                            AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
                }
            }
        } else {
            showResultDialog(AndroidApp.getString(R.string.MiscUtil_errorNetwork_title),
                    AndroidApp.getString(R.string.MiscUtil_errorNetwork_message));
        }
    }


    /**
     * Each loaded non-root folder triggers another load of its parent. A source folder three
     * levels below a root folder therefore takes four loads before the chooser appears.
     */
    private void restoreFolder(final String dId) {
        services.account.loadQuery(dId, new NoOpResultListener() {
            @Override
            public void onObjectLoaded(Record original) {
                ChangeEvent cEvent = ChangeEvent.fromRecord(original);
                if (cEvent instanceof FolderItem) {
                    // At a root folder, originalRemoved is true only when the root's dsid equals
                    // the sync path returned for the current user id.
                    if (cEvent.getItem() instanceof RootFolder) {
                        // top-level folder reached
                        originalRemoved = cEvent.getDsid().equals(ObjectFactory.getSyncPath(AppSession.getUserId()));
                        showResultDialog(null, null);
                    } else {
                        String parentId = findParentPath(cEvent);
                        if (parentId == null) {
                            services.logger.logWarning("Fail to obtain the parent path while restore a folder");
                            showResultDialog(AndroidApp.getString(R.string.MiscUtil_errorGeneral_title),
                                    AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
                        } else {
                            restoreFolder(parentId);
                        }
                    }
                } else {
                    services.logger.logWarning("Fail to obtain folder record while restore folder");
                    showResultDialog(AndroidApp.getString(R.string.MiscUtil_errorGeneral_title),
                            AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
                }
            }

            @Override
            public void onFailure(long result) {
                // A failed load counts as a removed original, so the user still gets the chooser
                // rather than an error.
                super.onFailure(result);
                services.logger.logInfo("Fail to find the original record for folder, error = " + result);
                originalRemoved = true;
                showResultDialog(null, null);
            }
        });
    }

    private void startRestore(boolean newFolderFlag) {
        // The task uses whatever parentRecord and folderRecord hold at this moment; folderRecord
        // stays null if addItem never received a FolderItem.
        FolderCopyCallback.CopyTaskInfo info =
                FolderCopyCallback.CopyTaskInfo.create(parentRecord, folderRecord, newFolderFlag);
        services.connectionService.enqueue(info);
    }

    /**
     * Callbacks from loadQuery may arrive off the UI thread, so all dialog work is posted to
     * it. Pass a null title to show the chooser; message is ignored in that case.
     */
    private void showResultDialog(final String title, final String message) {
        // Used with a title for an error or info message, or with a null title to open the
        // chooser.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment.dismissCurrentProgress();
                if (title != null) {
                    MessageHub.getInstance().showText(title, message);
                } else {
                    // show chooser dialog
                    ProtectedRestoreOptionsDialog pDialog = new ProtectedRestoreOptionsDialog();
                    Bundle params = new Bundle();
                    params.putBoolean("originalRemoved", originalRemoved);
                    pDialog.setArguments(params);
                    pDialog.show(activity.getSupportFragmentManager(), "restore dialog");
                    // The handler registers itself only after the chooser is shown, so
                    // onDialogResult handles that dialog's done and cancel actions.
                    FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager()).addCallback(ProtectedRestoreHandler.this);
                }
            }
        });
    }

    /**
     * Returns null when the parent path is null or reading it throws RecordException; the caller
     * then shows the general error.
     */
    private String findParentPath(ChangeEvent cEvent) {
        try {
            String dsid = cEvent.getItem().getParentFolderPath();
            if (dsid != null) {
                return dsid;
            }
        } catch (RecordException e) {
            services.logger.logException("Fail to obtain the parent dsid", e);
        }
        return null;
    }

    @Override
    public void addItem(Object entry) {
        // Entries that are not FolderItem are ignored; a later FolderItem replaces the earlier
        // one.
        if (entry instanceof FolderItem) {
            folderRecord = (FolderItem)entry;
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        // Other names, or a value that is not a FolderItem, leave parentRecord unchanged.
        if (name.equals("parent") && (value instanceof FolderItem)) {
            parentRecord = (FolderItem)value;
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean onDialogResult(String action, FragmentCallbackController controller) {
        // Done and cancel both unregister this callback and return true. Any other action returns
        // false and leaves it registered.
        activity = controller.getActivity();
        if ("ProtectedRestoreDialogFragment.done".equals(action)) {
            boolean newFolder = controller.getResults().getBoolean("new_folder");
            startRestore(newFolder);
            controller.removeCallback(this);
            return true;
        } else if ("ProtectedRestoreDialogFragment.cancel".equals(action)) {
            controller.removeCallback(this);
            return true;
        }
        return false;
    }
}
