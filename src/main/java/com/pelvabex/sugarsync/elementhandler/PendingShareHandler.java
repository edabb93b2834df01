/*
 * Records the user's answer to a received share request by marking its info record notified, and
 * hidden when the share is declined. The changed record is then saved through the session, with
 * this handler as the listener. Callers supply the request through addElement and options through
 * addExtra, then call execute. A progress dialog is shown unless silent mode is on, and both the
 * save response and the error dismiss it. Only a successful save logs an event and runs the
 * success callback.
 */
package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.recordwrapper.BBShareRequest;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

public class PendingShareHandler extends BasicVolumeListener implements ElementHandlerFactory.ElementHandler {

    private BBShareRequest rec;
    private boolean accept;
    private FragmentActivity activity;
    private boolean silent;
    private Runnable successCallback;

    /**
     * accept is fixed here and decides in changeRecord whether the share is hidden.
     */
    public PendingShareHandler(FragmentActivity activity, boolean accept) {
        this.accept = accept;
        this.activity= activity;

        silent = false;
        successCallback = null;

    }

    public void addElement(Object element) {
        if(element instanceof BBShareRequest){
            rec = (BBShareRequest) element;

        }        
    }


    public void addExtra(String name, Object extra) {
        // Any value turns silent mode on, even Boolean false, since only the key is checked.
        if ("silent".equals(name)) {
            silent = true;
        }else if ("success_callback".equals(name)) {
            if (extra instanceof Runnable) {
                successCallback = (Runnable) extra;
            }
        }


    }


    /**
     * When changeRecord returns null, nothing is saved, no dialog is shown and the callback never
     * runs.
     */
    public void execute() {
        ReceivedShareInfoRecord update = changeRecord();

        if (update != null) {
            if (!silent) {
                ProgressDialogFragment.showProgress(activity.getSupportFragmentManager(),
                        activity.getString(R.string.Handlers_Execute));
            }

            SessionManager.getInstance().getSession().saveObject(update, this);
        }
    }

    /**
     * Requires rec to have been set through addElement. Edits the info record returned by
     * getReceiveShareInfo and returns it, or null after a RecordException.
     */
    private ReceivedShareInfoRecord changeRecord() {
        ReceivedShareInfoRecord changes = rec.getReceiveShareInfo();
        try {
            changes.setNotified(true);
            if (!accept) {
                changes.setHidded(true);
            }
        } catch (RecordException e) {
            Logger.getInstance().error("PendingShareHandler exception:", e);
            changes = null;
        }
        return changes;
    }

    /**
     * A failed save is logged and the dialog closed, but successCallback is not run.
     */
    @Override
    public void sendError(long errorCode) {
        Logger.getInstance().error("PendingShareHandler fail to update share request = " + rec.getPath() + ", with error = " + errorCode);

        if(!silent){
            ProgressDialogFragment.dismissProgress(activity.getSupportFragmentManager());
        }

    }

    @Override
    public void sendSaveObjectResponse(Record record) {
        TestBridge.onFlurryEvent(accept ? "SharedFolderAccepted" : "SharedFolderRejected");

        if(!silent){
            ProgressDialogFragment.dismissProgress(activity.getSupportFragmentManager());
        }

        if(successCallback != null){
            successCallback.run();
        }
    }

}
