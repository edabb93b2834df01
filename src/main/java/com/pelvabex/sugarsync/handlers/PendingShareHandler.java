/*
 * Sends the user's answer to a pending share request to the server and reports back. The
 * constructor flag picks accept or reject; addItem supplies the ShareRecord, and setParameter
 * supplies the silent flag and a success callback, all needed before start(). start() marks the
 * request node, shows a progress dialog unless silent, and passes the node to the service with
 * this object as listener. onObjectSaved then logs the analytics event, dismisses progress and
 * runs the callback, while onFailure only logs and dismisses progress.
 */
package com.pelvabex.sugarsync.handlers;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

import app.config.AppSession;
import app.config.records.ShareRecord;
import app.log.Logger;
import app.datastore.model.ReceivedShareInfo;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;

/**
 * Handler to accept or reject a pending share request
 */
class PendingShareHandler extends NoOpResultListener implements HandlerFactory.ActionHandler
{
    private FragmentActivity  host;
    private ShareRecord     shareRequest;
    private boolean         accepted;
    private boolean         silent;
    private Runnable        successCallback;
    
    /**
     * true accepts the request and false rejects it; the analytics event name follows the same
     * flag.
     */
    PendingShareHandler(FragmentActivity host, boolean create)
    {
        accepted = create;
        this.host = host;
        silent = false;
        successCallback = null;
    }

    /**
     * Marks the request as responded, and as declined when rejecting; returns null if the record
     * cannot be updated, and start() then does nothing.
     */
    private ReceivedShareInfo createShareUpdate()
    {
        ReceivedShareInfo request = shareRequest.getRequestNode();
        try
        {
            request.setNotified(true);
            if ( !accepted )
                request.setHidden(Boolean.TRUE);
            return request;
        }
        catch(RecordException rE)
        {
            Logger.getInstance().logException("PendingShareHandler exception:", rE);
        }
        return null;
    }
    
    @Override
    public void start()
    {
        ReceivedShareInfo rec = createShareUpdate();
        if ( rec != null )
        {
            if ( !silent)
                ProgressDialogFragment.showProgress(host.getSupportFragmentManager(), host.getString(R.string.Handlers_Execute));
            // The answer comes back through onObjectSaved or onFailure, which this class overrides
            // from NoOpResultListener.
            AppSession.getInstance().getService().handleMessage(rec, this);
        }
    }
    
    @Override
    public void onObjectSaved(Record rec)
    {
        Analytics.logEvent(accepted? "SharedFolderAccepted": "SharedFolderRejected");
        if ( !silent )
            ProgressDialogFragment.dismissProgress(host.getSupportFragmentManager());
        if ( successCallback != null )
            successCallback.run();
    }

    @Override
    public void onFailure(long err)
    {
        // The callback is not run here, so callers learn of success only.
        Logger.getInstance().logError("PendingShareHandler fail to update share request = "+shareRequest.getPath()+", with error = "+err);        
        if ( !silent )
            ProgressDialogFragment.dismissProgress(host.getSupportFragmentManager());
    }

    @Override
    public void setActivity(FragmentActivity activity)
    {
        this.host = activity;
    }

    @Override
    public void setParameter(String name, Object value)
    {
        // The name alone turns silent mode on; the value is not read.
        if ( "silent".equals(name) )
            silent = true;
        else if ( "success_callback".equals(name) && value instanceof Runnable)
            successCallback = (Runnable)value;
    }

    @Override
    public void addItem(Object item)
    {
        if ( item instanceof ShareRecord )
            shareRequest = (ShareRecord)item;
    }
}
