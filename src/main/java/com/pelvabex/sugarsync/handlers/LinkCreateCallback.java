/*
 * Loads one item by dsid once the session is ready and hands it to a success callback. start shows
 * a progress dialog and subscribes as a session listener. onSessionResumed unsubscribes and
 * queries the account, whose result arrives in onObjectLoaded or onFailure. Both paths dismiss
 * progress on the main thread and call the callback, passing null on failure.
 */
package com.pelvabex.sugarsync.handlers;

import androidx.fragment.app.FragmentActivity;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

class LinkCreateCallback extends NoOpResultListener implements HandlerFactory.ActionHandler, AppSession.SessionListener
{
	private FragmentActivity host;
	private ServiceRegistry services;
	private String dsid;
	private HandlerFactory.SuccessCallback successCallback;
	private ProgressDialogFragment progressDialog;
	
	LinkCreateCallback(FragmentActivity activity, ServiceRegistry services)
	{
		this.host = activity;
		this.services = services;
	}
	
	private void showProgress()
	{
		progressDialog = ProgressDialogFragment.showProgressIfAbsent(host.getSupportFragmentManager(), 
				host.getString(R.string.Handlers_Execute));
	}
	
	/**
	 * Dismisses the dialog this object opened, then any progress dialog still current.
	 */
	private void dismissProgress()
	{
		ProgressDialogFragment dialog = progressDialog;
		if (dialog != null)
		{
			dialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
		ProgressDialogFragment.dismissCurrentProgress();
	}
	
	/**
	 * Posts to the main thread because the result listeners may be called elsewhere. With no
	 * successCallback set, the progress is still dismissed.
	 */
	private void notifyResult(final ChangeEvent result)
	{
		AndroidApp.runOnMainThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				dismissProgress();
				if (successCallback != null)
				{
					successCallback.onSuccess(result);
				}
			}
		});
	}

	@Override
	public void start()
	{
		showProgress();
		// This is the session listener, so onSessionResumed runs when the session is ready, using the dsid
		// set through addItem.
		AppSession.getInstance().addListener(this);
	}
	
	/**
	 * Replaces the activity used to show the progress dialog.
	 */
	@Override
	public void setActivity(FragmentActivity activity)
	{
		host = activity;
	}

	@Override
	public void onObjectLoaded(Record record)
	{
		ChangeEvent item = ChangeEvent.fromRecord(record);
		notifyResult(item);
	}
	
	/**
	 * Only the first String is kept; later items and other types are ignored.
	 */
	@Override
	public void addItem(Object item)
	{
		if (item instanceof String && dsid == null)
		{
			dsid = (String) item;
		}
	}
	
	@Override
	public void onSessionResumed()
	{
		// Removed first, so the query is issued once however often the session resumes.
		AppSession.getInstance().removeListener(this);
		services.account.loadQuery(dsid, this);
	}

	@Override
	public void onFailure(long error)
	{
		Logger.getInstance().warn("The item with dsid = " + dsid + " is not available, the server return errorCode = " + error);
		notifyResult(null);
	}
	
	@Override
	public void setParameter(String name, Object value)
	{
		if ("success_callback".equals(name) && value instanceof HandlerFactory.SuccessCallback)
		{
			successCallback = (HandlerFactory.SuccessCallback) value;
		}
	}
	
}
