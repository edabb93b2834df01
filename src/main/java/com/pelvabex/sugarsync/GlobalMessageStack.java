/*
 * Shows alert messages in the activity the resume watcher last saw, or queues them until an
 * activity resumes. The singleton registers itself with the watcher when constructed. When that
 * action runs, every queued message is shown in the given activity and the queue is cleared.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.single.IResumeWatcher;
import com.pelvabex.sugarsync.single.Single;

import java.util.Vector;

public class GlobalMessageStack implements IResumeWatcher.ResumeAction
{
	private static GlobalMessageStack _instance = null;
	/**
	 * Resolved during construction through the overridable getRoot, before the constructor
	 * registers with the watcher.
	 */
	private Single root = getRoot();
	private Vector<GlobalMessage> messages = new Vector<GlobalMessage>();
	
	public static GlobalMessageStack getInstance()
	{
		if (_instance == null) {
			_instance = new GlobalMessageStack();
		}
		return _instance;
	}
	
	private GlobalMessageStack()
	{
		root.getResumeWatcher().addAction(this);		
	}
	
	public void showMessage(int titleId, String message) {
		SimpleMessage msg = new SimpleMessage();
		msg.setTitle(titleId);
		msg.setMessage(message);
		showOrPutToStack(msg);
	}
	
	public void showMessage(String title, String message) {
		SimpleMessage msg = new SimpleMessage();
		msg.setTitle(title);
		msg.setMessage(message);
		showOrPutToStack(msg);
	}
	
	public void showMessage(GlobalMessage msg)
	{
		showOrPutToStack(msg);
	}
	
	/**
	 * With a known activity, the message is posted to that activity's UI thread; otherwise it is
	 * queued unless an equal message is already waiting.
	 */
	private void showOrPutToStack(final GlobalMessage msg) {
		if (true == root.getResumeWatcher().isInKnownActivity()) {
			final Activity act = root.getResumeWatcher().getLastKnownActivity();
			act.runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					msg.showMessage(act);
				}

			});
		} else {
			if (!messages.contains(msg)) {
				messages.add(msg);
			}
		}
	}
	
	@Override
	public int getActionType()
	{
		return 0;
	}

	/**
	 * Shows the queued messages in order and then empties the queue.
	 */
	@Override
	public boolean runActionAndStopIfNeeded(Activity lastKnownActivity,
			boolean afterInterruptionInUnknowActivity)
	{
		for (GlobalMessage msg : messages) {
			msg.showMessage(lastKnownActivity);
		}
		messages.removeAllElements();
		return false;
	}	
	
	protected Single getRoot()
	{
		return Single.single;
	}
	
	private class SimpleMessage implements GlobalMessage
	{
		protected String titleString = null;
		protected String messageString = null;
		protected int titleId = -1;
		protected int messageId = -1;
		
		public void setTitle(String title)
		{
			titleString = title;
		}
		
		public void setTitle(int title)
		{
			titleId = title;
		}
		
		public void setMessage(String message)
		{
			messageString = message;
		}

		@Override
		public void showMessage(Activity activity)
		{
			MiscUtil.showSimpleOKAlertDialog(activity, getTitle(activity), getMessage(activity));
		}
		
		/**
		 * -1 means no resource id was set, so the plain string is used instead.
		 */
		protected String getTitle(Activity activity)
		{
			return -1 != titleId ? activity.getString(titleId) : titleString;
		}

		protected String getMessage(Activity activity)
		{
			return -1 != messageId ? activity.getString(messageId) : messageString;
		}
	}
	
	public static interface GlobalMessage
	{
		public void showMessage(Activity activity);
	}

}
