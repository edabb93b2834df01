/*
 * Asks the server whether an object with a given dsid exists and reports the outcome to a success
 * callback. execute shows a progress dialog and hands this object to SessionManager as a query;
 * startQueryOnValidSession then requests the object with this as the volume listener. A response
 * and an error both go to provideCheckResult. On the UI thread, it hides the dialog and passes on
 * the wrapped record, or null when the server returned an error.
 */
package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

/**
 *	This handler executes the query to the server to determine if a datastore
 * object is available. 
 * 
 */
class CheckDatastoreObjectAvailabilityHandler extends BasicVolumeListener 
									implements ElementHandlerFactory.ElementHandler
											 , SessionManager.Query
{

 	private Single root;
	private FragmentActivity activity;
	
	private String dsid;
	private ElementHandlerFactory.SuccessCallback callback;
	private ProgressDialogFragment progressDialog;

	
	public CheckDatastoreObjectAvailabilityHandler(FragmentActivity activity, Single singletonDispatcher)
	{
		this.activity = activity;
		this.root = singletonDispatcher;
	}

	@Override
	public void addElement(Object element)
	{
		// Only the first String is kept; later elements and non-String ones are ignored.
		if (element instanceof String && dsid == null)
		{
			this.dsid = (String)element;
		}
	}

	@Override
	public void addExtra(String name, Object extra)
	{
		// Any other name or type leaves the callback unchanged. Without a callback the check still
		// runs but reports nothing.
		if ("success_callback".equals(name)	&&
				extra instanceof ElementHandlerFactory.SuccessCallback)
		{
			callback = (ElementHandlerFactory.SuccessCallback)extra;
		}
	}

	@Override
	public void execute()
	{
		createProgressDialog();
				
		SessionManager.getInstance().requestQuery(this);
	}
	
	@Override
	public void startQueryOnValidSession()
	{
		// Uses the dsid set through addElement, with this object receiving the response or error.
		root.serverRequestBridge.requestObject(dsid, this);
	}
	
	@Override
	public void sendGetObjectResponse(Record record)
	{
	    BBRecord result = BBRecord.getWrapperForRecord(record);		
		provideCheckResult(result);
	}
	
	@Override
	public void sendError(long errorCode)
	{
		Logger.getInstance().warn("The item with dsid = " + dsid + " is not available, the server return errorCode = " + errorCode);
		
		// Null tells the callback that the object is not available.
		provideCheckResult(null);
	}

	private void createProgressDialog() {
    	progressDialog = ProgressDialogFragment.showProgressIfAbsent(
    			activity.getSupportFragmentManager(), 
    			activity.getString(R.string.Handlers_Execute));
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null)
		{
			// Clearing the field means a repeated hide only calls dismissCurrentProgress.
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
    	
    	// dismissCurrentProgress is also called after the dialog is dismissed, so a progress dialog left at
    	// the top is closed too.
    	ProgressDialogFragment.dismissCurrentProgress();
	}
	
	private void provideCheckResult(final BBRecord result)
	{
		// Hiding the dialog and calling back both run on the UI thread, dialog first.
		AndroidApp.runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				hideProgressDialog();

				if (callback != null)
				{
					callback.onHandlerSuccess(result);
				}
			}
		});
	}

}
