/*
 * Leaves a received shared folder. start shows a confirmation dialog, and a positive answer loads
 * the share's permission record; the record is then marked hidden and sent back to the service.
 * Service callbacks only set state and post this object to the UI thread, where run acts on it.
 * The folder must come through addItem before start, and a progress dialog stays up from
 * confirmation until the save or failure arrives.
 */
package com.pelvabex.sugarsync.handlers;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SyncErrorManager;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import app.config.AppSession;
import app.log.Logger;
import app.config.records.ChangeEvent;
import app.datastore.model.ReceivedShareInfo;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;

class LeaveShareHandler extends NoOpResultListener
        implements HandlerFactory.ActionHandler, Runnable, FragmentCallbackController.FragmentCallback {

    private FragmentActivity activity;
    private ChangeEvent folder;
    private ProgressDialogFragment progressView;
    private ReceivedShareInfo request;
    private Runnable onSuccess;
    /**
     * Tells run what to do: -1 before any response (run then does nothing), 0 after the load, 1
     * after the save, 2 after a failure.
     */
    private int state;

    LeaveShareHandler(FragmentActivity activity) {
        this.activity = activity;
        folder = null;
        onSuccess = null;
        state = -1;
    }

    /**
     * Relaunches sync only when the offline database has a local path for the folder's dsid; the
     * path is used just as that check. A database error is logged and skips the relaunch, yet run
     * still calls the success callback afterwards.
     */
    private void leaveShare() {
        String path = null;
        try {
            path = OfflineDatabase.getInstance().getFilePathByDsid(folder.getDsid());
        } catch (DatabaseException e) {
            Logger.getInstance().error("LeaveShareHandler: database error", e);
            return;
        }
        if (path != null) {
            SyncUtil.relaunchSync(folder, SyncErrorManager.getInstance(), null, true);
        }
    }

    private void startLeave() {
        showProgress();
        String path = ReceivedShareInfo.sharefolderPermsPath(folder.getDsid(), AppSession.getBaseUrl());
        // A null path ends here with the progress closed and no request sent, so no service
        // callback follows.
        if (path != null) {
            AppSession.getInstance().getService().loadQuery(path, this);
        } else {
            Logger.getInstance().warn("LeaveShareHandler - could not get ReceiveShareInfoPath from folder:" + folder);
            dismissProgress();
        }
    }

    /**
     * Closes both this handler's dialog and any current progress dialog; allowing state loss lets
     * this run after the activity has saved its state.
     */
    private void dismissProgress() {
        if (progressView != null) {
            progressView.dismissAllowingStateLoss();
            progressView = null;
        }
        ProgressDialogFragment.dismissCurrentProgress();
    }

    private void showProgress() {
        progressView = ProgressDialogFragment.showProgressIfAbsent(activity.getSupportFragmentManager(),
                activity.getString(R.string.Handlers_Execute));
    }

    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController controller) {
        // Only results from the dialog with id 7690, set in start, are taken; the handler then
        // unregisters and takes the activity from the controller, which may be newer than the one
        // it began with.
        if (GeneralDialogFragment.handleResult(controller, tag, 7690)) {
            controller.removeCallback(this);
            activity = controller.getActivity();
            if (tag.equals("GeneralDialogFragment.Positive_action")) {
                startLeave();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void start() {
        GeneralDialogFragment cdf = new GeneralDialogFragment();
        cdf.setTitleRes(R.string.ContactInfo_LeaveSharedTitle);
        cdf.setMessageRes(R.string.ContactInfo_LeaveSharedMessage);
        cdf.setPosButton(R.string.ContactInfo_LeaveSharedButton);
        cdf.setNegButton(R.string.cancel);
        cdf.setDialogId(7690);
        cdf.show(activity.getSupportFragmentManager(), "confirm_dialog");
        FragmentCallbackController.register(this, activity.getSupportFragmentManager());
    }

    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onObjectLoaded(Record result) {
        // Runs on the service's thread, so the work on the record is posted to run on the UI
        // thread.
        request = new ReceivedShareInfo(result);
        state = 0;
        activity.runOnUiThread(this);
    }

    @Override
    public void addItem(Object item) {
        // One folder per handler; a second addItem throws.
        if (folder != null) {
            throw new RuntimeException("LeaveShareHandler - folder alredy has been set");
        }
        folder = (ChangeEvent) item;
    }

    @Override
    public void onFailure(long error) {
        Logger.getInstance().warn("LeaveShareHandler receive error during the request:" + error);
        state = 2;
        activity.runOnUiThread(this);
    }

    @Override
    public void setParameter(String name, Object value) {
        // The only accepted parameter is success_callback holding a Runnable; any other name or
        // value type throws.
        if (name.equals("success_callback") && (value instanceof Runnable)) {
            onSuccess = (Runnable) value;
        } else {
            throw new RuntimeException("LeaveShareHandler - invalid extra parameters");
        }
    }

    @Override
    public void onObjectSaved(Record body) {
        dismissProgress();
        // Without a success callback the save only closes the progress, and the sync relaunch in
        // leaveShare is not done.
        if (onSuccess != null) {
            state = 1;
            activity.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        switch (state) {
            case 0:
                try {
                    // Hiding the share record is the change that gets sent; handleMessage reports
                    // back through onObjectSaved or onFailure.
                    request.setHidden(Boolean.TRUE);
                    AppSession.getInstance().getService().handleMessage(request, this);
                } catch (RecordException e) {
                    Logger.getInstance().error("LeaveHandler exception:", e);
                    // A record error is handled like a request failure, by rerunning at once with
                    // state 2.
                    state = 2;
                    run();
                }
                break;
            case 1:
                leaveShare();
                onSuccess.run();
                break;
            case 2:
                dismissProgress();
                MiscUtil.showMessage(activity, activity.getString(R.string.fatal_query_error));
                break;
        }
    }

}
