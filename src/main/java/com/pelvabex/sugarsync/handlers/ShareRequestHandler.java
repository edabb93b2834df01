/*
 * Carries out one share permission change on a ChangeEvent: view-only, collaboration, unsharing,
 * or removing a recipient, chosen by action id 200, 210, 220 or 190. start shows the step's
 * confirmation dialog, or calls executeChange straight away when the step gives none, as in silent
 * mode. executeChange sends the object built by step.findTarget to the service with this handler
 * as listener. onObjectSaved then opens a cursor on share requests at the saved object's path, and
 * onUpdatesAvailable reads their status until a final one arrives. Unsharing also removes every
 * recipient by chaining silent 190 handlers, and the step's onRequestComplete decides which
 * callback runs.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.log.Logger;
import app.net.session.CursorListener;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.QueryCursor.ChangeEntry;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.ShareListRecord;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ObjectFactory;
import app.datastore.model.PermissionMap;
import app.datastore.model.ShareRequestBase;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.HandlerFactory.ActionHandler;
import com.pelvabex.sugarsync.cache.RemoteCallbacks.ShareListListener;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Control sequence of operations for share and communications
 * 
 */
class ShareRequestHandler extends NoOpResultListener implements ActionHandler, CursorListener
{
    private FragmentActivity activity;
    /**
     * The active step; a confirmed removal with stop_share set swaps it for an UnshareHandler.
     */
    private ShareStep step;
    /**
     * Target of the change; for recipient removal it is cast to ShareListRecord.
     */
    private ChangeEvent item;
    /**
     * Set through the "parent" parameter; the share a removed recipient belongs to, and the new
     * target when stop_share is set.
     */
    private ChangeEvent parentItem;
    private Runnable successCallback;
    private Runnable failureCallback;
    /**
     * Cursor opened by sendShareRequest and closed once a final status, an error or a query error
     * is seen.
     */
    private QueryCursor requests;
    /**
     * Set by the "stop_share" parameter; after the removal is confirmed, the whole parent share is
     * unshared instead of one recipient.
     */
    private boolean stopShare;
    
    // pass silent parameter directly to handler to remove any dialogs
    // and to suppress success messages
    private boolean silent;

    private ProgressDialogFragment progressDialog;
    private ServiceRegistry services;
    
    /**
     * A null dialog means no confirmation is asked. isAutomatic true means the step dismisses
     * progress itself, so completeWithCode and completeWithError leave the progress dialog open.
     */
    private interface ShareStep {
        public AlertDialog buildDialog();
        public void onRequestComplete(Record res, long code);
        public DatastoreObject findTarget();     
        boolean isAutomatic();
    }

    // Steps for shares reconfiguration
    private class ViewOnlyHandler implements ShareStep
    {
        public void onRequestComplete(Record res, long code) {
            // Analytics are logged only when a record came back and the handler is not silent.
            if (res != null && !silent) {
                Analytics.logEvent("ChangePermissionViewOnly");
            }
            complete(code);
        }
        
        /**
         * Change runs executeChange; Cancel and the back key both run the failure callback.
         */
        public AlertDialog buildDialog() {
            if (silent) return null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.ShareHandler_ShareLevelTitle);
            builder.setMessage(getMessage());
            builder.setPositiveButton(R.string.option_change, new DialogInterface.OnClickListener() {               
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    executeChange();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {                   
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); 
                    if (failureCallback != null) {
                        failureCallback.run();
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (failureCallback != null) {
                        failureCallback.run();
                    }                    
                }
            });
            builder.setCancelable(true);
            return builder.create();
        }
        public DatastoreObject findTarget() {
            // Returns null, and nothing is sent, when the permission set rejects the change
            // through accepts or can't be read.
            DatastoreObject info =
                ObjectFactory.newPermSetUpdate(AppSession.getInstance().getService(), item.getItem());
            try {
                if (info != null && !accepts(info.getPermSet())) {
                    info = null;
                }
            } catch (RecordException e) {
                info = null;
            } 
            return info;
        }
        /**
         * Subclasses override this to choose which PermissionMap check must pass before the update
         * is sent.
         */
        protected boolean accepts(PermissionMap rights) {
            return rights.revokePermission();
        }
        protected String getMessage() {
            return activity.getString(R.string.ShareHandler_ReadOnlyMessage);
        }

        /**
         * Code 0 runs the success callback and any other code the failure callback; either
         * callback may be absent.
         */
        void complete(long code) {
            if (code == 0) {
                if (successCallback != null) {
                    successCallback.run();
                }
            } else {
                if (failureCallback != null) {
                    failureCallback.run();
                }
            }           
        }
        public boolean isAutomatic() {
            // Not automatic, so the completeWith methods dismiss the progress dialog before this
            // step completes.
            return false;
        }
    }

    // Step for collaboration reconfiguration
    private class CollaborationHandler extends ViewOnlyHandler
    {   
        public void onRequestComplete(Record res, long code) {
            if (res != null && !silent) {
                Analytics.logEvent("ChangePermissionAddEdit");
            }
            complete(code);
        }
        protected boolean accepts(PermissionMap rights) {
            return rights.grantPermission();
        }
        protected String getMessage() {
            return activity.getString(R.string.ShareHandler_CollaborationMessage);
        }
    }
    
    /**
     * After a permission reset succeeds, it reloads the item to relink its synced folder and waits
     * for the share list. It then removes each recipient in turn on the main thread, which is why
     * it is automatic and handles progress itself.
     */
    private class UnshareHandler extends ViewOnlyHandler implements Runnable, ShareListListener
    {
        /**
         * Copied from the list given to onSharesChanged; index starts at -1 so the first run reads
         * element 0.
         */
        private ArrayList<ShareListRecord> recipients;
        private int index;

        private void removeFromShare() {
            // Loads the item's record and passes the reloaded ChangeEvent to
            // SyncUtil.linkSyncedFolder.
            AppSession.getInstance().getService().loadQuery(item.getDsid(), new NoOpResultListener() {
                @Override
                public void onObjectLoaded(Record record) {
                    SyncUtil.linkSyncedFolder(ChangeEvent.fromRecord(record)); 
                }
            });
        }
        
        @Override
        public void onSharesChanged(ArrayList<ShareListRecord> recipients) {
            this.recipients = new ArrayList<ShareListRecord>(recipients);
            this.index = -1;
            // The first list is enough: the listener onRequestComplete added goes again.
            services.syncClient.removeShareListListener(item.getDsid(), this);
            // Starts the removal chain on the main thread, because each removal may build dialogs
            // and show toasts.
            AndroidApp.runOnMainThread(this);
        }
            
        public void onRequestComplete(Record res, long code) {
            // On failure the failure callback runs. On success the recipients arrive in onSharesChanged.
            if (res != null) {
                if (!silent) {
                    Analytics.logEvent("DisablePrivateSharing");
                }
                removeFromShare();
                services.syncClient.addShareListListener(item.getDsid(), this);
            } else {
                if (!silent) {
                    // Progress is dismissed here because completeWithCode skips it for automatic
                    // steps.
                    dismissProgress();
                }
                if (failureCallback != null) {
                    failureCallback.run();
                }
            }
        }
        
        /**
         * Unlike view-only, cancelling this dialog runs no callback.
         */
        public AlertDialog buildDialog() {
            if (silent) return null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.ShareHandler_UnshareTitle);
            builder.setMessage(R.string.ShareHandler_UnshareMessage);
            builder.setPositiveButton(R.string.ShareHandler_UnshareButton, new DialogInterface.OnClickListener() {                
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    executeChange();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {               
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            return builder.create();
        }
        protected boolean accepts(PermissionMap rights) {
            return rights.resetPermissions();
        }
        
        // removes the recipients one after another; each removal calls back here when done
        public void run() {
            index++;
            if (index >= recipients.size()) {
                dismissProgress();
                if (successCallback != null) {
                    successCallback.run();
                }
            } else {
                ShareListRecord recipient = recipients.get(index);
                // Each recipient gets a new silent 190 handler whose success and failure callbacks
                // both come back to run, so a failed removal still moves on. For 2 recipients, run
                // uses index 0 and 1, and then index 2 ends the chain with success; an empty list
                // succeeds at once.
                ActionHandler handler = HandlerFactory.createHandler(activity, 190);
                handler.addItem(recipient);
                handler.setParameter("parent", item);
                // Any value sets silent, null included, because setParameter checks only the name.
                handler.setParameter("silent", null);
                handler.setParameter("success_callback", this);
                handler.setParameter("failure_callback", this);               
                handler.start();
            }           
        }
        
        public boolean isAutomatic() {
            return true;
        }     
    }
    
    /**
     * Removes one recipient, held in item as a ShareListRecord, from parentItem's share list; on
     * success the sync client also drops that share.
     */
    private class RemoveMemberHandler implements ShareStep, Runnable 
    {
        public void onRequestComplete(Record res, long code) {
            if (res == null) {
                Logger.getInstance().warn("Fail to remove recipient, error code = " + code);
                if (failureCallback != null) {
                    failureCallback.run();
                }
            } else {
                // The toast and success callback in run are posted to the UI thread, and the sync
                // client then removes the share locally.
                activity.runOnUiThread(this);
                ShareListRecord recipient = (ShareListRecord)item;
                services.syncClient.removeShare(recipient.getSharePermissions(), recipient.getDsid());
            }
        }
        
        public AlertDialog buildDialog() {
            if (silent) return null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.share_control_remove_title);
            String dlgTemplate = activity.getString(R.string.share_control_remove_message);
            // {0} is filled with parentItem and {1} with item, each formatted by MessageFormat's
            // usual rules.
            String dlgMessage = MessageFormat.format(dlgTemplate, parentItem, item);
            builder.setMessage(dlgMessage);
            builder.setPositiveButton(R.string.share_control_remove_button, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                    // With stop_share set, the confirmed removal instead unshares the parent, and
                    // executeChange then uses UnshareHandler's findTarget.
                    if (stopShare) {
                        item = parentItem;
                        step = new UnshareHandler();
                    }
                    executeChange();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            return builder.create();
        }
        public DatastoreObject findTarget() {
            return ObjectFactory.newShareListRemove(AppSession.getInstance().getService(), parentItem.getItem(), ((ShareListRecord)item).getShareName());
        }
        public void run() {
            if (!silent) {
                Toast.makeText(activity, R.string.ShareHandler_RemoveRecipientSuccess, Toast.LENGTH_LONG).show();
                Analytics.logEvent("RemoveMember");
            }
            if (successCallback != null) {
                successCallback.run();
            }               
        }
        public boolean isAutomatic() {
            return false;
        }     
    }
    
    /**
     * Any other action id leaves step null.
     */
    ShareRequestHandler(FragmentActivity activity, int actionId) {
        this.activity = activity;
        silent = false;
        services = ServiceRegistry.getInstance();
        switch (actionId) {
            case 210: step = new CollaborationHandler(); 
                break;
            case 220: step = new UnshareHandler();
                break;
            case 200: step = new ViewOnlyHandler();
                break;
            case 190: step = new RemoveMemberHandler();
                break;
        }
    }

    /**
     * Passes no record with a failure code. For non-automatic steps the progress dialog closes
     * here first.
     */
    private void completeWithCode(long code) {
        if (!silent && !step.isAutomatic()) {
            dismissProgress();
        }
        step.onRequestComplete(null, code);
    }
        
    /**
     * Passes the record with code 0, which view-only and collaboration steps treat as success.
     */
    private void completeWithError(Record res) {
        if (!silent && !step.isAutomatic()) {
            dismissProgress();
        }
        step.onRequestComplete(res, 0);
    }
    
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Also closes whatever progress dialog ProgressDialogFragment reports as current, besides
        // the one this handler opened.
        ProgressDialogFragment.dismissCurrentProgress();               
    } 
    
    private void executeChange() {
        // A null target means nothing is sent, no progress is shown and no callback runs.
        DatastoreObject info = step.findTarget();
        if (info != null) {
            showProgress();
            // onObjectSaved will receive the updated share record and then opens a queue to watch for
            // the matching share request.
            AppSession.getInstance().getService().handleMessage(info, this);        
        } 
    }
    
    private void showProgress() {
        if (!silent) {
            // Progress is only shown when not silent, and showProgressIfAbsent avoids stacking a
            // second dialog.
            progressDialog = ProgressDialogFragment.showProgressIfAbsent(
                activity.getSupportFragmentManager(), activity.getString(R.string.Handlers_Execute));
        }
    }
    
    /**
     * Watches share requests whose path equals the saved object's path: for kind K and path /a/b
     * the query string is K [p == '/a/b'p]. The cursor is named "observe_share_request" followed
     * by that path. Without a path or kind, the record goes straight to completeWithError.
     */
    private void sendShareRequest(Record ch) {
        DatastoreObject info = new DatastoreObject(ch);
        String key = null;
        try {
            key = info.getPath().toString();
        } catch (RecordException e) { 
            Logger.getInstance().error("ShareRequestHandler exception ",  e); 
        }
        ByteTable requestsTable = null;
        Record r = null;
        if (key != null && info.getKind() != null) {
            requestsTable = new ByteTable();
            String[] queryStrings = new String[1];
            queryStrings[0] = info.getKind() + " [p == '" + key + "'p]";
            try {
                r = requestsTable.buildQuery(queryStrings, 1, new LongValue(35), AppSession.getBaseUrl());
            } catch (RecordException e) {
                Logger.getInstance().error("ShareRequestHandler exception ",  e);
                // When buildQuery fails, r stays null, so no cursor is opened.
                completeWithError(ch);
            }
            if (r != null) {
                String queueName = "observe_share_request" + key;
                requests = AppSession.getInstance().getService().openCursorWithPolicy(queueName, r, false);
                requests.setListener(this);
            }
        } else {
            completeWithError(ch);
        }
    }
    
    @Override
    public void start() {
        // The dialog's confirm button calls executeChange; steps in silent mode return null and
        // run at once.
        AlertDialog dialog = step.buildDialog();
        if (dialog != null) {
            dialog.show();
        } else {
            executeChange();
        }
    }
    
    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void addItem(Object item) {
        // Recipients passed in by UnshareHandler go through this same cast.
        this.item = (ChangeEvent)item;   
    }
    
    @Override
    public void onFailure(long code) {
        completeWithCode(code);
    }
    
    @Override
    public void setParameter(String name, Object param) {
        // Unknown names and callbacks of the wrong type are ignored; the silent and stop_share
        // flags can only be turned on, and their value is ignored.
        if (name.equals("parent") && param instanceof ChangeEvent) {
            parentItem = (ChangeEvent)param;
        } else if (name.equals("success_callback") && param instanceof Runnable) {
            successCallback = (Runnable)param;
        } else if (name.equals("failure_callback") && param instanceof Runnable) {
            failureCallback = (Runnable)param;
        } else if ("silent".equals(name)) {
            silent = true;
        } else if ("stop_share".equals(name)) {
            stopShare = true;
        }
    }   
    

    
    @Override
    public void onUpdatesAvailable() {
        // Only entries of type 1 are examined. Status 2 passes the record on with code 0, status 3
        // fails with code 777, and a read error fails with 888. Any other status, or none, keeps
        // the cursor open for later updates; a final outcome closes it and stops the loop.
        while (requests.hasNext()) {
            ChangeEntry entry = requests.nextRecord();
            if (entry.type != 1) continue;
            boolean needRelease = true;
            ShareRequestBase request = new ShareRequestBase(entry.record);
            try {
                LongValue status = request.getStatusCode();
                String statusMessage = request.getStatusText();
                if (status != null) {
                    if (status.longValue() == 2) {
                        completeWithError(entry.record);
                    } else if (status.longValue() == 3) {
                        // we failed to create collaboration request
                        Logger.getInstance().warn("ShareRequestHandler fail to execute request with message = " + statusMessage);
                        completeWithCode(777);
                    } else {
                        needRelease = false;
                    }
                } else {
                    needRelease = false;
                }
            } catch (RecordException e) {
                Logger.getInstance().error("ShareRequestHandler exception ",  e);
                completeWithCode(888);
            }
            if (needRelease) {
                requests.close();
                break;
            }
        }       
    }

    @Override
    public void onObjectSaved(final Record ch) {
        // sendShareRequest runs on the UI thread, so any progress dismissal and step callbacks it
        // triggers run there too.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendShareRequest(ch);
            }
        });

    }

    @Override
    public void onQueryError() {
        // The cursor is closed before failing with code 999.
        requests.close();
        completeWithCode(999);
    }

    @Override
    public boolean accepts(Record item) {
        return true;
    }
}
