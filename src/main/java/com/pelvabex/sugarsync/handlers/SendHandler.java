/*
 * Turns the archived items into shareable text and delivers it through the clipboard or a share
 * Intent, or hands them to the share screen. The constructor picks a strategy by action id: 10
 * ShareInitiateTask, 30 SendTask, 120 PlainTextSender. For SendTask, start leads to handleResult
 * and startSend. startSend builds links on a background thread, then on the UI thread reports
 * errors, copies the text or launches the Intent. The steps read fields set through setParameter,
 * along with canceled, which the progress dialog sets.
 */
package com.pelvabex.sugarsync.handlers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.PublicLinkInfo;
import app.tables.RecordException;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.net.session.ResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.ShareTabsFragment;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.FragmentCallbackController.FragmentCallback;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.VerifyEmailFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

class SendHandler extends BaseArchiveHandler
{
	/**
	 * When true, ShareInitiateTask reloads every record before sharing.
	 */
	private boolean updateContent = false;
	/**
	 * Result type from the "type" parameter. handleResult sends only for 1, 100 and 101, and 101
	 * selects the ShareBody1/ShareBodyMany templates in getShareBody.
	 */
	private int resultCode;
	/**
	 * Set when the progress dialog is cancelled; checked after link generation and before the
	 * share screen opens.
	 */
	private boolean canceled;
	private String toastMessage;
	private Runnable successCallback;
	private Intent shareIntent;
	private FragmentCallback fragmentCallback;
	private SendAction handler;
	
	/**
	 * Strategy steps used by startSend. generateLinks returns 0 on success or an error code, and
	 * needsProgress decides whether a progress dialog wraps it. The text getters are read only
	 * after a 0 result.
	 */
	private static interface SendAction
	{
		void execute();
		String getProgressText();
		int generateLinks();
		String getCopyText();
		String getShareBody();
		String getShareSubject();
		boolean needsProgress();
		void onSent(Intent shareIntent);
	}
	
	/**
	 * Default strategy: enables a public web link for each item where needed and joins the
	 * download URLs, one per line.
	 */
	private class SendTask implements SendAction
	{
		/**
		 * One entry per item in archives order, so getShareBody can pair links.get(i) with the
		 * i-th item.
		 */
		protected ArrayList<String> links;
		protected boolean hasFiles = false;
		protected boolean hasFolders = false;
		protected StringBuilder shareText;
		/**
		 * Set by the save listener on failure and read after waitForCallback returns.
		 */
		private boolean linkFailed;
		private boolean callbackDone;

		protected SendTask()
		{
		}

		/**
		 * Called from the save listener. The flag is set before notify, so a waiter that has not
		 * yet reached wait still sees the result.
		 */
		private synchronized void wakeWaiter()
		{
			callbackDone = true;
			notify();
		}
		
		/**
		 * Returns the folders plural when no files were found and the files plural when no folders
		 * were found. Otherwise it returns the generic items string. With no items at all, the
		 * folders plural is chosen.
		 */
		private String getItemTypeName()
		{
			if (!hasFiles) return activity.getResources().getQuantityString(R.plurals.folders, archives.size());
			if (!hasFolders) return activity.getResources().getQuantityString(R.plurals.files, archives.size());
			// mixed, generic "items" should be used
			return activity.getString(R.string.SendHandler_Items);
		}
		
		private void classifyItems()
		{
			for (ChangeEvent ce : archives)
			{
				if (ce.isFolder()) hasFolders = true;
				else hasFiles = true;
			}
		}
		
		/**
		 * Waits until a callback has set callbackDone, so a callback that fires before wait()
		 * starts is not missed. On interrupt it logs the exception and returns as if a
		 * callback had arrived.
		 */
		private synchronized void waitForCallback()
		{
			try
			{
				while (!callbackDone)
				{
					wait();
				}
			}
			catch (InterruptedException e)
			{
				Logger.getInstance().error("SendToExternalHandler:exception ",
						e);
			}
			// Reset so the next item waits for its own callback.
			callbackDone = false;
		}
		
		public void execute()
		{
			classifyItems();
			// Sends only if resultCode is 1, 100 or 101, passing the current shareIntent through.
			handleResult(resultCode, shareIntent);
		}

		public String getProgressText()
		{
			return activity.getResources().getQuantityString(R.plurals.SendHandler_GeneratingLinks, archives.size());
		}
		
		public String getCopyText()
		{
			if (hasFolders) Analytics.logEvent("SharFolderCopyLink");
			if (hasFiles) Analytics.logEvent("SendFileCopyLink");
			return shareText.toString();
		}
		
		public String getShareBody()
		{
			if (hasFolders) Analytics.logEvent("ShareFolder");
			if (hasFiles) Analytics.logEvent("SendFile");
			// For one item, type 101 formats ShareBody1 with the name, type and link text. For
			// several items it builds one block per item and formats it with the user name, for
			// example "a.txt:\nURL1\n\nb.txt:\nURL2\n\n".
			if (resultCode == 101)
			{
				String user = AppSession.getUserName();
				if (archives.size() == 1)
				{
					// single item
					String itemType = getItemTypeName();
					return MessageFormat.format(activity.getString(R.string.SendHandler_ShareBody1), 
							archives.get(0).toString(), itemType, shareText);
				}
				String template = activity.getString(R.string.SendHandler_ShareBodyMany);
				StringBuilder builder = new StringBuilder();
				int i = 0;
				for (ChangeEvent ce : archives)
				{
					builder.append(ce.toString());
					builder.append(":\n");
					builder.append(links.get(i));
					builder.append("\n\n");
					i++;
				}
				return MessageFormat.format(template, user, builder);
			}
			// Otherwise only the first item's name and folder flag pick the template.
			ChangeEvent ci = archives.get(0);
			String template = ci.isFolder() ? activity.getString(R.string.SendHandler_ShareBodyFolder) :
					activity.getString(R.string.SendHandler_ShareBodyFile);
			return MessageFormat.format(template, ci.toString(), shareText);
		}
		
		public String getShareSubject()
		{
			String user = AppSession.getUserName();
			int resId = archives.size() == 1 ? R.string.SendHandler_ShareSubjectSingle : R.string.SendHandler_ShareSubject;
			String template = activity.getString(resId);
			return MessageFormat.format(template, user, getItemTypeName());
		}
		
		public int generateLinks()
		{
			// Clears earlier results so a repeat run starts from nothing.
			shareText = null;
			links = new ArrayList<String>();
			return createLinks();
		}
		
		/**
		 * Runs on startSend's background thread and may block. Returns 2 as soon as one item
		 * cannot get a link, leaving later items unprocessed. Otherwise it returns 0 after joining
		 * the links with newlines, so URLs u1 and u2 give "u1\nu2".
		 */
		protected int createLinks()
		{
			linkFailed = false;
			final UserAccount aregi = AppSession.getInstance().getService();
			for (ChangeEvent onlineItem : archives)
			{
				Record record = onlineItem.getRecord();
				boolean linkReady = false;
				try
				{
					linkReady = PublicLinkInfo.hasPublicLink(onlineItem.getItem());
				}
				catch (RecordException e)
				{
					// treated as an item without a link
				}
				if (linkReady)
				{
					links.add(onlineItem.buildDownloadUrl());
				}
				else if (!onlineItem.getItem().enableWebLink(AppSession.getUserId()))
				{
					// the link cannot be enabled for this item
					return 2;
				}
				else
				{
					// Saves the item with its web link enabled. The listener wakes this thread
					// through wakeWaiter on success or failure.
					aregi.handleMessage(onlineItem.getItem(), new NoOpResultListener()
					{
						public void onFailure(long errorCode)
						{
							Logger.getInstance().info(
									"Fail to enable save object with enabled web link, error = " +
											errorCode);
							linkFailed = true;
							wakeWaiter();
						}

						public void onObjectSaved(Record record)
						{
							SyncUtil.linkSyncedFolder(ChangeEvent.fromRecord(record));
							wakeWaiter();
						}
					});
					// blocks until one of the callbacks wakes this thread
					waitForCallback();
					if (linkFailed)
					{
						return 2;
					}
					links.add(onlineItem.buildDownloadUrl());
				}
			}
			for (String uri : links)
			{
				StringBuilder builder = shareText;
				if (builder == null)
				{
					shareText = new StringBuilder(uri);
				}
				else
				{
					builder.append("\n").append(uri);
				}
			}
			return 0;
		}
		
		@Override
		public boolean needsProgress()
		{
			return true;
		}

		@Override
		public void onSent(Intent shareIntent)
		{
			
		}
	}
	
	/**
	 * Share-screen strategy: collects the items, optionally reloaded from the server, and opens
	 * ShareTabsFragment unless the account's e-mail must be verified first. It never calls
	 * startSend, so no links are built.
	 */
	private class ShareInitiateTask extends SendTask implements Runnable
	{
		/**
		 * Results by index; a failed reload keeps the original item in its slot.
		 */
		private Vector<ChangeEvent> results;
		private int pendingCount;
		
		private ShareInitiateTask()
		{
			super();
			results = new Vector<ChangeEvent>();
		}
		
		/**
		 * Each listener writes only its own index, so results keep archives order whatever order
		 * the replies arrive in.
		 */
		private ResultListener createLinkCallback(final int index)
		{
			return new NoOpResultListener()
			{
				public void onObjectLoaded(Record record)
				{
					ChangeEvent ce = ChangeEvent.fromRecord(record);
					results.set(index, ce);
					onLinkDone();
				}

				public void onFailure(long error)
				{
					Logger.getInstance().info("ShareInitiateControl fail to update record, error = " + error);
					results.set(index, archives.get(index));
					onLinkDone();
				}
			};
		}
		
		/**
		 * Completes once the count reaches the item count, then runs this task on the main thread.
		 */
		private synchronized void onLinkDone()
		{
			if (++pendingCount >= archives.size())
			{
				// the last time we get callback
				AndroidApp.runOnMainThread(this);
			}
		}
		
		private void checkLoginAndShare()
		{
			if (VerifyEmailFragment.isEmailUnverified(ServiceRegistry.getInstance()))
			{
				// the e-mail has to be verified first
				FragmentActivity activity = SendHandler.this.activity;
				if (activity != null)
				{
					VerifyEmailFragment.show(activity.getSupportFragmentManager());
				}
			}
			else
			{
				SessionState.getInstance().setPendingItems(results);
				ShareTabsFragment.show(activity);
			}
		}
		
		/**
		 * With -1 as the start, n replies plus the final call reach n. Completion therefore cannot
		 * happen while later slots are still being added. For two items the count goes -1, 0, 1 on
		 * the replies and 2 on the final call. With no items the final call alone reaches 0 and
		 * completes.
		 */
		private void startCreatingLinks()
		{
			// reload the records before sharing
			pendingCount = -1;
			showProgress(AndroidApp.getStringResource(R.string.Handlers_Execute));
			for (int i = 0; i < archives.size(); i++)
			{
				// The slot is added before the query, so set(i) in its listener has an index to
				// replace even if the reply comes back at once.
				results.add(null);
				AppSession.getInstance()
						.getService().loadQuery(archives.get(i).getDsid(), 
								createLinkCallback(i));
			}
			// the count starts at -1, so this call completes it
			onLinkDone();
		}

		@Override
		public void execute()
		{
			if (updateContent)
			{
				startCreatingLinks();
			}
			else
			{
				results.addAll(archives);
				checkLoginAndShare();
			}
		}

		@Override
		public void run()
		{
			// Runs on the main thread after the last reply. The progress dialog closes either way,
			// but a cancel keeps the share screen from opening.
			hideProgress();
			if (!canceled)
			{
				checkLoginAndShare();
			}
		}
	}
	
	/**
	 * Uses the item names themselves as the text, one per line, with no server work and no
	 * progress dialog. Its execute skips handleResult and sends directly.
	 */
	private class PlainTextSender extends SendTask
	{

		@Override
		public void execute()
		{
			startSend();
		}
		
		@Override
		protected int createLinks()
		{
			for (ChangeEvent ce : archives)
			{
				String name = ce.toString();
				// The first name starts the text; links also serves as the count of names seen so
				// far.
				if (links.size() == 0)
				{
					shareText = new StringBuilder(name);
				}
				else
				{
					shareText.append("\n").append(name);
				}
				links.add(name);
			}
			return 0;
		}
		
		@Override
		public boolean needsProgress()
		{
			return false;
		}
		
	}
	
	/**
	 * Sets the strategy by action id, then resetState gives archives a fresh empty list.
	 */
	SendHandler(int actionId, FragmentActivity host)
	{
		super(host);
		switch (actionId)
		{
		case 10:
			handler = new ShareInitiateTask();
			break;
		case 30:
			handler = new SendTask();
			break;
		case 120:
			handler = new PlainTextSender();
			break;
		}
		resetState();
	}
	
	/**
	 * Records the type for getShareBody. 100 and 101 keep the given Intent for sharing, 1 sends
	 * with whatever shareIntent holds, and other values send nothing.
	 */
	private void handleResult(int resultCode, Intent result)
	{
		this.resultCode = resultCode;
		switch (resultCode)
		{
		case 100:
		case 101:
			shareIntent = result;
			startSend();
			break;
		case 1:
			startSend();
			break;
		}
	}
	
	private void resetState()
	{
		successCallback = null;
		toastMessage = null;
		canceled = false;
		shareIntent = null;
		archives = new ArrayList<ChangeEvent>();
	}
	
	/**
	 * The callback registered here turns a cancel from the progress dialog into canceled = true
	 * and removes itself. Without an activity, no dialog or callback is created.
	 */
	private void showProgress(String text)
	{
		FragmentActivity fa = this.activity;
		if (fa != null)
		{
			FragmentManager fm = fa.getSupportFragmentManager();
			fragmentCallback = new FragmentCallback()
			{
				@Override
				public boolean onDialogResult(String result, FragmentCallbackController target)
				{
					if (result.equals("ProgressDialogFragment.Cancel"))
					{
						target.removeCallback(fragmentCallback);
						canceled = true;
					}
					return false;
				}

				@Override
				public boolean isActive()
				{
					return true;
				}
			};
			FragmentCallbackController.register(fragmentCallback, fm);
			ProgressDialogFragment.showProgress(fm, text);
		}
	}
	
	private void hideProgress()
	{
		FragmentActivity fa = this.activity;
		if (fa != null)
		{
			FragmentManager fm = fa.getSupportFragmentManager();
			ProgressDialogFragment.dismissProgress(fm);
			FragmentCallbackController.unregister(fragmentCallback, fm);
		}
	}
	
	private void startSend()
	{
		// The same needsProgress check decides below whether hideProgress runs, so show and hide
		// stay paired.
		if (handler.needsProgress())
		{
			showProgress(handler.getProgressText());
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				final int result = handler.generateLinks();
				// A cancel drops the result: no message, copy or Intent follows.
				if (canceled)
				{
					Logger.getInstance().warn("SendHandler.doRequest - execution has been canceled");
					return;
				}
				// send Intents from UI thread
				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						if (handler.needsProgress())
						{
							hideProgress();
						}
						switch (result)
						{
						case 1:
							Logger.getInstance().info("SendHandler.doRequest, fail to get auto-login part.");
							MessageHub.showSugarSyncMessage(activity.getString(R.string.SendHandler_AutoLoginFail));
							break;
						case 2:
							MessageHub.showSugarSyncMessage(activity.getString(R.string.SendHandler_GetShareLinksFail));
							break;
						case 0:
							// No Intent means copy mode: the text goes to the clipboard and a
							// toast confirms it. The toast uses toast_message when set, or else
							// the singular or plural default by item count.
							if (shareIntent == null)
							{
								ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
								if (cb != null) 
								{
									String text = handler.getCopyText();
									cb.setText(text);
								}
								String toast = toastMessage;
								if (toast == null)
								{
									int resId = archives.size() == 1 ? R.string.SendHandler_CopyLinkSuccess : R.string.SendHandler_CopyLinksSuccess;
									toast = activity.getString(resId);
								}
								Toast.makeText(activity, 
										toast, Toast.LENGTH_LONG).show();
								handler.onSent(null);
							}
							else
							{
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, handler.getShareSubject());
								String text = handler.getShareBody();
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								try
								{
									// If no Activity can handle the Intent, only a toast is shown;
									// successCallback below still runs.
									services.getSession().refresh();
									activity.startActivity(shareIntent);
									handler.onSent(shareIntent);
								}
								catch (ActivityNotFoundException e)
								{
									Toast.makeText(activity,
											activity.getString(R.string.SendHandler_ActivityNotFoundError),
											Toast.LENGTH_LONG).show();
								}
							}
							if (successCallback != null)
							{
								successCallback.run();
							}
							break;
						}
					}
				});
				
			}
		}).start();
	}

	@Override
	public void start()
	{
		handler.execute();
	}

	@Override
	public void setParameter(String name, Object value)
	{
		// Unknown names are ignored. "toast_message" is cast without a type check, so its value
		// must be a String or null. The other keys are taken only with the matching type.
		if (name.equals("toast_message"))
		{
			toastMessage = (String) value;
		}
		else if (name.equals("intent")
				&& value instanceof Intent)
		{
			shareIntent = (Intent) value;
		}
		else if (name.equals("type")
				&& value instanceof Integer)
		{
			resultCode = (Integer) value;
		}
		else if (name.equals("success_callback")
				&& value instanceof Runnable)
		{
			successCallback = (Runnable) value;
		}
		else if ("update_content".equals(name) && value instanceof Boolean)
		{
			updateContent = (Boolean) value;
		}
	}
	
}
