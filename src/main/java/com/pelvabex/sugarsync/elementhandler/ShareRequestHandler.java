/*
 * Runs one share-management request chosen by the constructor id (removing a recipient, making a
 * shared folder read-only or collaborative, or unsharing it) and reports the outcome through
 * optional success and failure callbacks. execute asks the selected ControlImpl for a confirmation
 * dialog. Confirming it, or having no dialog, leads to makeJob, which saves the built request
 * object through the session. Once the save is acknowledged, startObserverQuery opens a cursor on
 * that object and updatesAvailable waits for its status code to become final. finishSuccess and
 * finishFailed close the progress dialog unless the control owns it, then pass the result to the
 * control's onResult. The fields rec, silent and the two callbacks are set through addElement and
 * addExtra before execute, and the controls read them.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.PermissionMapRecord;
import com.pelvabex.datastore.recordwrapper.ShareRequestBaseRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;
import com.pelvabex.sugarsync.single.Single;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Handler for share requests.
 */
class ShareRequestHandler extends BasicVolumeListener implements ElementHandlerFactory.ElementHandler, CursorResultsListener {

    /**
     * Strategy behind each share action. execute shows createDialog's dialog or goes straight to
     * makeJob, makeJob sends createRequest's object, and finishSuccess or finishFailed hand the
     * outcome to onResult, skipping their own progress-dialog dismissal when controlProgress
     * returns true.
     */
    private interface ControlImpl {

        /**
         * Create confirmation dialog if needed
         * @return confirmation dialog, or null to run the request directly
         */
        AlertDialog createDialog();

        /**
         * Create request object for control
         * @return datastore object
         */
        DatastoreObjectRecord createRequest();

        /**
         * Update UI after execution request
         * @param rc result of execution request
         * @param code error code
         */
        void onResult(Record rc, long code);
        
        /**
         * Returns true if the control dismisses the progress dialog itself
         * @return true if the control dismisses the progress dialog itself
         */
        boolean controlProgress(); 
    }
            
    
    /**
     * Removes one recipient from the share of parent. rec must be a BBShareListElemRecord, since
     * it is cast to read the recipient email, and parent must have come through the "parent"
     * extra, since it is dereferenced when the request is built.
     */
    private class RemoveRecipientControl implements ControlImpl, Runnable {

        @Override
        public AlertDialog createDialog() {
            if (silent) {
                return null;
            }
            
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(R.string.share_control_remove_title);
            String template = act.getString(R.string.share_control_remove_message);
            // parent fills the template's first placeholder and rec the second, each through
            // MessageFormat's default formatting of the object.
            b.setMessage(MessageFormat.format(template, parent, rec));
            b.setPositiveButton(R.string.share_control_remove_button, new DialogInterface.OnClickListener() {
                 @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    makeJob();
                    
                }
            });
            // Cancelling here runs no callback, unlike ChangeReadOnlyControl's dialog, which
            // reports failure on cancel.
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            b.setCancelable(true);
            return b.create();
        }

        @Override
        public DatastoreObjectRecord createRequest() {
            return Metadata.createUnshareRequest(
                    SessionManager.getInstance().getSession(),
                    parent.getDatastoreObject(),
                    ((BBShareListElemRecord)rec).getRecipientEmail());
        }
        
        @Override 
        public void onResult(Record rc, long code) {
            // A null record is how finishFailed signals failure; code is either the sendError code
            // or one of 777, 888 or 999 from the cursor path.
            if (rc == null) {
                Logger.getInstance().error("Fail to remove recipient, error code = " + code);
                if (failCall != null) {
                    failCall.run();
                }
            } else {
                // Execute Runnable in UI thread
                act.runOnUiThread(this);
                // Besides the UI work posted above, the entry is dropped from the tracked share
                // list, keyed by the element's folder path and its own path.
                BBShareListElemRecord shareElem = (BBShareListElemRecord)rec;
                root.objectTrackerFactory.removeElementFromShareList(shareElem.getFolderPath(), shareElem.getPath());
            }
        }

        @Override
        public void run() {
            // Silent runs, such as the per-recipient removals started by UnshareControl, skip the
            // toast and the event but still run successCall, and that call is how UnshareControl
            // moves on to the next recipient.
            if (!silent) {
                Toast.makeText(act, R.string.ShareHandler_RemoveRecipientSuccess, Toast.LENGTH_LONG).show();
                TestBridge.onFlurryEvent("RemoveMember");
            }
            if (successCall != null) {
                successCall.run();
            }
        }
        
        @Override
        public boolean controlProgress() {
            // Returning false lets finishSuccess and finishFailed dismiss the progress dialog
            // before onResult runs.
            return false;
        }
    }
    
    /**
     * Changes the share permission of rec's folder. Subclasses swap only the dialog text, the
     * permission edit in changePermission and the tracked event, and reuse createRequest and
     * provideFeedback.
     */
    private class ChangeReadOnlyControl implements ControlImpl {

        @Override
        public AlertDialog createDialog() {
            if (silent) {
                return null;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(R.string.ShareHandler_ShareLevelTitle);
            b.setMessage(getDialogMessage());
            b.setPositiveButton(R.string.option_change, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    makeJob();
                }
            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Unlike the other two dialogs, cancelling here reports failure to the caller.
                    if (failCall != null) {
                        failCall.run();
                    }
                }
            });
            b.setCancelable(true);
            return b.create();
        }

        protected String getDialogMessage() {
            return act.getString(R.string.ShareHandler_ReadOnlyMessage);
        }

        @Override
        public DatastoreObjectRecord createRequest() {
            // The request is built from rec's datastore object and then edited in place through
            // its permission map wrapper.
            DatastoreObjectRecord postReq = Metadata.createChangeShareRequest(SessionManager.getInstance().getSession(), rec.getDatastoreObject());
            if (postReq != null) {
                try {
                    PermissionMapRecord pm = postReq.getPermsetMapWrapper();
                    // A false return from the permission setter, a null request or a
                    // RecordException all yield null, and makeJob then sends nothing, shows no
                    // progress dialog and runs neither callback.
                    if (changePermission(pm)) {
                        return postReq;
                    }
                } catch (RecordException e) {
                    // do nothing
                }
            }
            return null;
        }

        protected boolean changePermission(PermissionMapRecord pm) {
            return pm.setReadOnlySharedFolder();

        }

        @Override
        public void onResult(Record rc, long code) {
            if (rc != null && !silent) {
                TestBridge.onFlurryEvent("ChangePermissionViewOnly");
            }
            // finishSuccess always passes 0 and finishFailed passes its error code, so
            // provideFeedback tells the two apart by code alone.
            provideFeedback(code);
        }

        protected void provideFeedback(long code) {
            if (code == 0) {
                if (successCall != null) {
                    successCall.run();
                }
            } else {
                if (failCall != null) {
                    failCall.run();
                }
            }
        }
        
        @Override
        public boolean controlProgress() {
        	return false;
        }
    }

    
    /**
     * Same flow as ChangeReadOnlyControl, with the collaboration message, the collaboration
     * permission setter and its own event name.
     */
    private class ChangeCollaborationControl extends ChangeReadOnlyControl {

        @Override
        protected String getDialogMessage() {
            return act.getString(R.string.ShareHandler_CollaborationMessage);
        }

        @Override
        protected boolean changePermission(PermissionMapRecord pm) {
            return pm.setCollaborationSharedFolder();
        }

        @Override
        public void onResult(Record rc, long code) {
            if (rc != null && !silent) {
                TestBridge.onFlurryEvent("ChangePermissionAddEdit");
            }
            provideFeedback(code);
        }
    }
    
    /**
     * Resets the shared folder permission, then removes each remaining recipient in turn by
     * chaining silent remove-recipient handlers. It owns the progress dialog, because
     * controlProgress returns true, so the dialog stays up across the whole chain.
     */
    private class UnshareControl extends ChangeReadOnlyControl implements Runnable, IObjectTrackerFactory.SharedListElementsStateObserver {

        /**
         * Recipients copied from the first share-list update; index is the position of the
         * recipient being removed and starts at -1, so the first run moves it to 0.
         */
        private ArrayList<BBShareListElemRecord> elements;
        private int index;

        @Override
        public AlertDialog createDialog() {
            if (silent) {
                return null;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(R.string.ShareHandler_UnshareTitle);
            b.setMessage(R.string.ShareHandler_UnshareMessage);
            b.setPositiveButton(R.string.ShareHandler_UnshareButton, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    makeJob();
                }
            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.setCancelable(true);
            return b.create();
        }

        @Override
        protected boolean changePermission(PermissionMapRecord pm) {
            return pm.resetSharedFolderPermission();
        }

        @Override
        public void onResult(Record rc, long code) {
            // On failure this control dismisses the progress dialog itself, because
            // controlProgress returns true, and runs the fail callback.
            if (rc != null) {
                if (!silent) {
                    TestBridge.onFlurryEvent("DisablePrivateSharing");
                }
                // On success the synced-folder info is refreshed and share-list tracking of rec
                // starts with this as observer; the removals begin only when
                // onSharedListElementsUpdate delivers the list.
                updateSyncInfo();
                root.objectTrackerFactory.startShareListTracking(rec.getPath(), this);
            } else {
                if (pd != null) {
                    pd.dismiss();
                }
                if (failCall != null) {
                    failCall.run();
                }
            }
            
        }

        @Override
        public void run() {
            // Executes in UI thread
            index++;
            // Each call advances by one recipient. With an empty list, index goes from -1 to 0,
            // which equals the size, so the dialog closes and successCall runs at once. With two
            // recipients, the calls see index 0, 1 and then 2, and the third call finishes.
            if (index >= elements.size()) {
                if (pd != null) {
                    pd.dismiss();
                }
                if (successCall != null) {
                    successCall.run();
                }
            } else {
                BBShareListElemRecord element = elements.get(index);
                // REMOVE_RECIPIENT_CONTROL selects RemoveRecipientControl in the constructor.
                ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(act, ElementHandlerFactory.REMOVE_RECIPIENT_CONTROL);
                h.addElement(element);
                h.addExtra("parent", rec);
                // The value is ignored by addExtra; the flag suppresses the nested handler's
                // confirmation dialog, progress dialog and toast.
                h.addExtra("silent", null);
                // Both callbacks are this, so a failed removal advances to the next recipient just
                // as a successful one does.
                h.addExtra("success_callback", this);
                h.addExtra("failure_callback", this);
                h.execute();
            }
        }

        private void updateSyncInfo() {
            // Updates synchronized folders store info (share state)
            SessionManager.getInstance().getSession().requestObject(rec.getPath(), new BasicVolumeListener() {
                @Override
                public void sendGetObjectResponse(Record rf) {
                    BBRecord wrapper = BBRecord.getWrapperForRecord(rf);
                    SyncUtil.linkSyncedFolder(SyncHandler.toEvent(wrapper));
                }
            });
        }
        
        @Override
        public void onSharedListElementsUpdate(ArrayList<BBShareListElemRecord> contacts) {
            // remove all contacts from list one by one
            elements = new ArrayList<BBShareListElemRecord>(contacts);
            // elements is a copy of contacts, so the chain works on the recipients as first
            // reported. Tracking is stopped after this first update, and run, posted to the UI
            // thread, starts the removals at index 0.
            index = -1;
            root.objectTrackerFactory.stopShareListTracking(rec.getPath(), this);
            AndroidApp.runOnUi(this);
        }
        
        @Override
        public boolean controlProgress() {
            // Returning true keeps finishSuccess and finishFailed from dismissing pd, so it is
            // closed either by run after the last recipient or by the failure branch of onResult.
            return true;
        }
    }
    
    /**
     * rec is the element acted on; parent is taken from the "parent" extra and is read only by
     * recipient removal.
     */
    private BBRecord rec;
    private BBRecord parent;
    private FragmentActivity act;
    /**
     * Set by any "silent" extra; it skips confirmation dialogs, the progress dialog, toasts and
     * events.
     */
    private boolean silent;
    /**
     * Created only when not silent, so it is null in silent runs.
     */
    private ProgressDialog pd;
    private Runnable successCall;
    private Runnable failCall;
    /**
     * Observes the saved request; it is closed once a final status, a read error or a cursor error
     * is seen.
     */
    private Cursor cursor;
    private Single root;
    private ControlImpl impl;
    
    /**
     * Ids 190, 200, 210 and 220 select remove-recipient, read-only, collaboration and unshare; any
     * other id leaves impl null, so execute can be used only with these four.
     */
    public ShareRequestHandler(FragmentActivity act, int id) {
        this.act = act;
        silent = false;
        root = Single.getSingleForCurrentContext();
        switch(id) {
        case 190:
            impl = new RemoveRecipientControl();
            break;
        case 200:
            impl = new ChangeReadOnlyControl();
            break;
        case 210:
            impl = new ChangeCollaborationControl();
            break;
        case 220:
            impl = new UnshareControl();
            break;
        }
    }

    @Override
    public void addElement(Object el) {
        rec = (BBRecord) el;
    }

    @Override
    public void addExtra(String name, Object value) {
        // Extras with another name or a wrong value type are ignored; "silent" turns the flag on
        // whatever its value, and nothing turns it back off.
        if (name.equals("parent") && value instanceof BBRecord) {
            parent = (BBRecord) value;
        } else if (name.equals("success_callback") && value instanceof Runnable) {
            successCall = (Runnable) value;
        } else if (name.equals("failure_callback") && value instanceof Runnable) {
            failCall = (Runnable) value;
        } else if ("silent".equals(name)) {
            silent = true;
        }
    }

    @Override
    public void execute() {
        // Every control returns a null dialog when silent, so the job starts at once; otherwise
        // only the positive button starts it.
        AlertDialog b = impl.createDialog();
        if (b != null) {
            b.show();
        } else {
            makeJob();
        }
    }

    private void makeJob() {
        DatastoreObjectRecord savedObject = impl.createRequest();
        if (savedObject != null) {
            showProgressDialog();
            // This handler is the save listener, so the flow continues in sendError or
            // sendSaveObjectResponse.
            SessionManager.getInstance().getSession().saveObject(savedObject, this);
        }        
    }
    
    @Override
    public void sendError(long errorCode) {
        // Opps, something goes wrong…
        finishFailed(errorCode);
    }

    @Override
    public void sendSaveObjectResponse(final Record record) {
        // Request was sent to server
        act.runOnUiThread(new Runnable() {            
            @Override
            public void run() {
                // The saved record supplies the path and type of the object to observe, and the
                // query is opened from the UI thread.
                startObserverQuery(record);
            }
        });
    }
    
    private void showProgressDialog() {
        if (!silent) {
            pd = new ProgressDialog(act);
            pd.setIndeterminate(true);
            pd.setMessage(act.getString(R.string.Handlers_Execute));
            pd.show();
        } 
    }
    
    private void startObserverQuery(Record record) {
        // create query for this datastore object and start it
        DatastoreObjectRecord dR = new DatastoreObjectRecord(record);
        String path = null;
        try {
            path = dR.getPath().toString();
        } catch (RecordException e) {
            Logger.getInstance().error("ShareRequestHandler exception ", e);
            // no reason to proceed
        }
        // Without a path or a type there is nothing to observe, so the save alone counts as
        // success.
        if (path != null && dR.getType() != null) {
            QueryParser parser = new QueryParser();
            String[] qryText = new String[1];
            // For a type T and the path /a/b, the text becomes T [p == '/a/b'p].
            qryText[0] = dR.getType() + " [p == '" + path + "'p]";
            Record req = null;
            try {
                // A query that fails to parse also counts as success; req then stays null, so no
                // cursor opens.
                req = parser.createQuery(qryText, 1, new UnsignedLong(35L), SessionManager.getWorkingDirectory());
            } catch (RecordException e) {
                Logger.getInstance().error("ShareRequestHandler exception ", e);
                finishSuccess(record);
            }
            if (req != null) {
                cursor = SessionManager.getInstance().getSession().openQuery("observe_share_request" + path, req, false);
                // Results now arrive in updatesAvailable, and cursor failures arrive in error.
                cursor.setResultsListener(this);
            }
        } else {
            finishSuccess(record);
        }
    }
    
    private void finishSuccess(Record rc) {
        // When not silent, pd exists here because makeJob showed it before saving; a control that
        // owns the dialog dismisses it itself.
        if (!silent && !impl.controlProgress()) {
            pd.dismiss();
        }
        impl.onResult(rc, 0);
    }
    
    private void finishFailed(long errorCode) {
        if (!silent && !impl.controlProgress()) {
            pd.dismiss();
        }
        impl.onResult(null, errorCode);
    }
    
    @Override
    public boolean acceptCursorEntry(Record entry) {
        // Every entry is accepted; updatesAvailable filters by entry type and status.
        return true;
    }

    @Override
    public void updatesAvailable() {
        while (cursor.hasMoreRecords()) {
            Cursor.CursorEntry ce = cursor.getNextRecord();
            // Only entries of type 1 are read as share requests.
            if (ce.type != 1) continue;
            ShareRequestBaseRecord record = new ShareRequestBaseRecord(ce.record);
            boolean finishLoop = true;
            try {
                UnsignedLong status = record.getStatusCode();
                String message = record.getStatusText();
                // A null status keeps the loop going to wait for further updates.
                if (status != null) {
                    // Status 2 finishes with success and 3 with failure code 777. Any other value
                    // clears finishLoop, so the loop reads on and, once the cursor is drained,
                    // waits for the next updatesAvailable call.
                    if (status.intValue() == 2) {
                        // success      
                        finishSuccess(ce.record);
                    } else if (status.intValue() == 3) {
                        // failed
                        Logger.getInstance().error("ShareRequestHandler fail to execute request with message = " + message);
                        finishFailed(777);
                    } else {
                        finishLoop = false;
                    }
                } else {
                    finishLoop = false;
                }
            } catch (RecordException e) {
                Logger.getInstance().error("ShareRequestHandler exception ", e);
                // A status that cannot be read fails with 888; finishLoop is still true, so the
                // cursor is closed below.
                finishFailed(888);
            }
            // The cursor closes after the first final outcome, so no later entry reports the same
            // request again.
            if (finishLoop) {
                cursor.close();
                return;
            }
        }
    }
    
    @Override
    public void error() {
        // A cursor failure closes it and fails with 999, which keeps it distinct from the 777 and
        // 888 failures above.
        cursor.close();
        finishFailed(999);
    }
}
