/*
 * Leaves a received share after the user confirms, then reports back through an optional success
 * callback. Confirmation shows a progress dialog and requests the share-info object for the folder
 * from the session. Network replies arrive through the BasicVolumeListener methods, which set
 * state and post this Runnable to the UI thread. run then dispatches on that state: it marks the
 * record hidden and saves it, runs the sync check and the callback, or shows an error. addElement
 * must supply the folder before execute, because executeLeave reads it.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

/**
 * Handles the leave the share.
 * This class performs the following workflow:
 *  - asks the user for confirmation.
 *  - on confirmation:
 *      -- gets ReceivedShareInfoRecord and sets 'hidden' flag
 *      -- executes the success callback
 *      -- executes sync to update local copy of the files if the folder is synced.
 */
class LeaveShareHandler extends BasicVolumeListener implements Runnable, ElementHandlerFactory.ElementHandler{
    /**
     * Values dispatched by run. The initial -1 matches none of them, so run does nothing before a
     * reply has set state.
     */
    private static final int HANDLE_RECEIVE_STATE = 0;
    private static final int NOTIFY_SUCCESS_STATE = 1;
    private static final int NOTIFY_ERROR_STATE = 2;

    private Activity activity;
    private BBRecord folderToRefuse;
    private ReceivedShareInfoRecord rsRecord;
    private ProgressDialog pd;
    private Runnable successCall;

    private int state;

    public LeaveShareHandler(Activity activity){
        this.activity = activity;
        folderToRefuse = null;
        successCall = null;

        state = -1;
    }

    @Override
    public void execute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.ContactInfo_LeaveSharedTitle);
        builder.setMessage(R.string.ContactInfo_LeaveSharedMessage);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int rez) {
                dialogInterface.dismiss();
                // The negative button uses the same listener and only dismisses the dialog.
                if (rez == DialogInterface.BUTTON_POSITIVE){
                    executeLeave();
                }
            }
        };
        builder.setPositiveButton(R.string.ContactInfo_LeaveSharedButton, listener);
        builder.setNegativeButton(R.string.cancel, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void executeLeave(){
        showProgressDialog();
        // Derives the path of the share-info object from the folder path and the working
        // directory. When that fails, only a log entry is written and the progress dialog is
        // closed, without an alert.
        String objectPath = ReceivedShareInfoRecord.getReceiveSharePathFromFolderPath(folderToRefuse.getPath(), SessionManager.getWorkingDirectory());
        if (objectPath != null){
            // This object is the listener, so the reply comes back through sendGetObjectResponse
            // or sendError.
            SessionManager.getInstance().getSession().requestObject(objectPath, this);
        }else{
            Logger.getInstance().error("LeaveShareHandler - could not get ReceiveShareInfoPath from folder:"+folderToRefuse);
            hideProgressDialog();
        }
    }

    @Override
    public void addElement(Object element) {
        // Only one folder is accepted; a second call throws. A non-BBRecord element fails at the
        // cast.
        if (folderToRefuse != null){
            throw new RuntimeException("LeaveShareHandler - folder alredy has been set");
        }
        folderToRefuse = (BBRecord)element;
    }

    @Override
    public void addExtra(String key, Object value) {
        // Accepts only the key "success_callback" with a Runnable value; anything else throws.
        if (!(key.equals("success_callback") && value instanceof Runnable)){
            throw new RuntimeException("LeaveShareHandler - invalid extra parameters");
        }
        successCall = (Runnable)value;
    }

    @Override
    public void sendError(long l) {
        Logger.getInstance().error("LeaveShareHandler receive error during the request:"+l);
        state = NOTIFY_ERROR_STATE;
        // Posted to the UI thread, because the error branch of run closes the progress dialog and
        // shows an alert.
        activity.runOnUiThread(this);
    }

    @Override
    public void sendGetObjectResponse(Record record) {
        rsRecord = new ReceivedShareInfoRecord(record);
        state = HANDLE_RECEIVE_STATE;
        activity.runOnUiThread(this);
    }

    @Override
    public void sendSaveObjectResponse(Record record) {
        hideProgressDialog();
        // Without a success callback, a completed save ends here with no sync check.
        if (successCall != null) {
            state = NOTIFY_SUCCESS_STATE;
            activity.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        switch (state){
            case HANDLE_RECEIVE_STATE:
                try{
                    // The save reply comes back through sendSaveObjectResponse with this same
                    // listener.
                    rsRecord.setHidded(Boolean.TRUE);
                    SessionManager.getInstance().getSession().saveObject(rsRecord, this);
                }catch (RecordException re){
                    Logger.getInstance().error("LeaveHandler exception:", re);
                    state = NOTIFY_ERROR_STATE;
                    // The direct recursive call runs the error branch immediately, since this code
                    // is already on the UI thread.
                    run();
                }
                break;
            case NOTIFY_SUCCESS_STATE:
                // The sync check runs before the caller's callback.
                checkOnSync();
                successCall.run();
                break;
            case NOTIFY_ERROR_STATE:
                hideProgressDialog();
                MiscUtil.showSimpleOKAlertDialog(activity, activity.getString(R.string.fatal_query_error));
                break;
        }
    }

    // If folder is in sync then schedule sync
    private void checkOnSync(){
        try {
            // A null result means the folder has no local database entry, so no sync is started.
            Object record = DBManager.getInstance().queryForPath(folderToRefuse.getPath());
            if (record == null){
                return;
            }
        } catch (DBException dbe) {
            Logger.getInstance().error("LeaveShareHandler: database error", dbe);
            return;
        }

        // folder exists in database then launch sync
        SyncUtil.relaunchSync(SyncHandler.toEvent(folderToRefuse), null, null, true);
    }


    private void showProgressDialog(){
        pd = new ProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setMessage(activity.getString(R.string.Handlers_Execute));
        pd.show();
    }

    private void hideProgressDialog(){
        // The null check lets every exit path call this method safely, even when no dialog is
        // showing.
        if (pd != null){
            pd.dismiss();
            pd = null;
        }
    }
}
