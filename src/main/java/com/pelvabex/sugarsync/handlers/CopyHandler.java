/*
 * Copies or moves the archived items into a destination folder on a background thread, and stops
 * to ask the user whenever a name is already taken. start registers the handler as the action of
 * share controller 1. execute then receives the destination item and its list adapter and starts
 * workerThread, whose pasteItems walks the items through progressSource. Name checks run on the
 * main thread and rename prompts run in a dialog. Both hand their results back by wait/notify on
 * the workerThread monitor, through the shared fields newName and conflictResolved.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.net.session.UserAccount;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.AlbumCoverCache;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;

class CopyHandler extends BaseArchiveHandler implements ShareButtonController.ShareAction<ChangeEvent>
{
	/**
	 * Set through the "parent" parameter. After a successful move it is refreshed when its owner
	 * id differs from the signed-in user's id.
	 */
	private ChangeEvent parentFolder;
	/**
	 * Only 70 or 80 get past the constructor; 70 takes the move path and 80 the copy path.
	 */
	private int operation;
	/**
	 * Null until execute supplies the destination listing; every name lookup goes through it.
	 */
	private ListAdapter2 pagedAdapter;
	private ArrayProgressSource progressSource;
	/**
	 * Destination item passed to execute; its dsid is the target of each copy or move.
	 */
	private ChangeEvent sourceItem;
	/**
	 * Name to paste under: set from the item, then replaced by the rename dialog with a unique
	 * name, or with null to skip the item.
	 */
	private String newName;
	/**
	 * Holds whether the adapter already contains newName, as found by the main-thread check.
	 */
	private boolean conflictResolved;
	
	/**
	 * Started once by execute, and also the monitor for every wait/notify hand-off in this class.
	 */
	private final Thread workerThread = new Thread(new Runnable()
	{
		
		@Override
		public void run()
		{
			pasteItems();
		}
	});
	
	/**
	 * Returns true when pagedAdapter already has newName. The worker holds the monitor while
	 * posting the check. The posted runnable therefore cannot enter its synchronized block and
	 * notify until wait has released the monitor, so the notify cannot be lost. An interrupt ends
	 * the wait silently and returns the current flag.
	 */
	private boolean checkNameAvailable()
	{
		// this method is blocking call, the check itself runs on the UI thread
		synchronized (workerThread)
		{
			AndroidApp.runOnMainThread(new Runnable()
			{
				
				public void run()
				{
					conflictResolved = pagedAdapter.containsName(newName);
					synchronized (workerThread)
					{
						// notify worker thread
						workerThread.notify();
					}
				}
			});
			
			try
			{
				workerThread.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		return conflictResolved;
	}
	
	/**
	 * Returns the first name of the form base (i)ext, counting from 1, that pagedAdapter does not
	 * contain. The number goes before the last dot, so "report.pdf" tries "report (1).pdf", then
	 * "report (2).pdf". With tail set (folders), with no dot, or with a trailing dot, the number
	 * goes at the end, so "notes." yields "notes. (1)". The loop has no other exit.
	 */
	private String makeUniqueName(String name, boolean tail)
	{
		final int numStart = 1;
		int ext = name.lastIndexOf('.');
		if (tail || ext == name.length() - 1) ext = -1;
		String ending = ext == -1 ? null : name.substring(ext);
		for (int i = numStart; ; i++)
		{
			StringBuilder b = new StringBuilder();
			if (ending == null)
			{
				b.append(name).append(" (").append(i).append(")");
			}
			else
			{
				b.append(name.substring(0, ext))
					.append(" (").append(i).append(")").append(ending);
			}
			String candidate = b.toString();
			if (!pagedAdapter.containsName(candidate)) return candidate;
		}
	}
	
	// runs on the worker thread
	private void pasteItems()
	{
		// Loops until the user cancels or progressSource has no further item; getCurrentProgress
		// then indexes archives.
		while (!progressSource.isCancelled() && progressSource.advance())
		{
			int currentIndex = progressSource.getCurrentProgress();
			ChangeEvent item = archives.get(currentIndex);
			newName = item.toString();
			// A taken name makes progressSource create dialog type 1, the rename dialog. The
			// worker then waits under the monitor until the click listener stores a new name or
			// null and notifies.
			if (checkNameAvailable())
			{
				synchronized (workerThread)
				{
					progressSource.notifyDialogType(1);
					// new name is assigned inside dialog implementation.
					try
					{
						workerThread.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// Null means the user declined the rename, so the item is skipped.
			if (newName == null)
			{
				continue;
			}
			String error;
			if (operation == 70)
			{
				error = ResponseCodes.moveItem(newName, item.getDsid(), item.isFolder(), sourceItem.getDsid());
			}
			else 
			{
				error = ResponseCodes.copyFile(newName, item.getDsid(), sourceItem.getDsid());
			}
			
			if (error == null)
			{
				// On success, a media name triggers a cover fetch for the destination folder. A
				// move whose parent folder belongs to another owner also refreshes that folder.
				if (AndroidApp.getInstance().isMediaFile(newName))
				{
					AlbumCoverCache.getInstance().fetchCover(sourceItem.getDsid());
				}
				UserAccount aregi = AppSession.getInstance().getService();
				if (operation == 70
						&& parentFolder != null
						&& !Long.toString(AppSession.getUserId()).equals(parentFolder.getOwnerId()))
				{
					aregi.refresh(parentFolder.getDsid());
				}
			}
			else
			{
				// Failures are only logged, and the loop goes on with the next item.
				Logger.getInstance().info(
						"CopierRecordHandler paste item(" + item.getDsid() + "), result = " + error);
			}
		}
	}

	/**
	 * Throws for any operation other than 70 or 80. The progress source's dialog factory answers
	 * type 1 with the rename dialog and any other type with null.
	 */
	public CopyHandler(FragmentActivity host, int operation)
	{
		super(host);
		this.operation = operation;
		if (operation != 80 && operation != 70)
		{
			throw new RuntimeException("Unsupported element control");
		}
		progressSource = new ArrayProgressSource(archives, host)
		{
			
			@Override
			public Dialog createDialog(Activity context, int type)
			{
				if (type == 1)
				{
					return showRenameDialog(context);
				}
				return null;
			}
		};
		pagedAdapter = null;
	}

	/**
	 * Builds a yes/no dialog for the current item that offers a unique name from makeUniqueName.
	 * Either button dismisses it and resets the dialog type to 0. Then, under the monitor, it sets
	 * newName to the unique name on yes or to null otherwise, and wakes the waiting worker.
	 */
	private Dialog showRenameDialog(Activity context)
	{
		ChangeEvent item = archives.get(progressSource.getCurrentProgress());
		String name = item.toString();
		final String uniqueName = makeUniqueName(name, item.isFolder());
		String message = MessageFormat.format(context.getString(R.string.CopyHandler_RenameCopy), name, uniqueName);
		DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				progressSource.notifyDialogType(0);
				synchronized (workerThread)
				{
					newName = which == DialogInterface.BUTTON_POSITIVE ? uniqueName : null;
					workerThread.notify();
				}
			}
		};
		AlertDialog confirmSyncDisable = MiscUtil.createYesNoDialog(context, null, message,
				yesNoListener, yesNoListener);
		confirmSyncDisable.show();
		return confirmSyncDisable;
	}
	
	@Override
	public void start()
	{
		// When the quota check fails, a copy stops here, so no controller action is registered.
		if (operation != 70 && !services.sessionService.checkQuota())
		{
			return;
		}
		ShareButtonController controller = ShareButtonController.forIndex(1);
		if (controller != null)
		{
			controller.setAction(this);
		}
	}

	@Override
	public boolean isImmediate()
	{
		return operation == 80;
	}

	@Override
	public String getLabel()
	{
		// Picks the move or copy plural by item count, then formats that count into it.
		int resId = operation == 70 ? R.plurals.CopyHandler_MoveTemplate : R.plurals.CopyHandler_CopyTemplate;
		String template = activity.getResources().getQuantityString(resId, archives.size());
		return MessageFormat.format(template, archives.size());
	}

	@Override
	public void setParameter(String name, Object value)
	{
		if ("parent".equals(name) && value instanceof ChangeEvent)
		{
			parentFolder = (ChangeEvent) value;
		}
	}

	@Override
	public void execute(ChangeEvent item, Object target)
	{
		// Requires a ListAdapter2 target. It clears the controller action so it is not offered
		// again, then starts the worker. A Thread can be started only once, so a second call
		// throws IllegalThreadStateException.
		if (!(target instanceof ListAdapter2))
		{
			throw new RuntimeException("The client should provide PagedAdapter for work");
		}
		ShareButtonController controller = ShareButtonController.forIndex(1);
		if (controller != null)
		{
			controller.setAction(null);
		}
		sourceItem = item;
		pagedAdapter = (ListAdapter2) target;
		workerThread.start();
	}

	@Override
	public boolean accepts(ChangeEvent[] items)
	{
		// Refuses any set in which a non-null item shares a dsid with an archived item; an empty
		// array is accepted.
		for (ChangeEvent item : items)
		{
			for (ChangeEvent arch : archives)
			{
				if (arch != null && item != null && arch.getDsid().equals(item.getDsid()))
				{
					// two DSIDs are equal
					return false;
				}
			}
		}
		return true;
	}
	
}
