/*
 * Moves or copies the selected SugarSync records into a folder chosen through the shared SUGARSYNC
 * CopyController. The handler registers in execute, and the controller calls it back in a fixed
 * order: isValidForCopy to enable pasting, then copyTo when the user pastes. A move handles one
 * record per step. Each step is started again from the reparent callbacks on the UI thread. A copy
 * runs every record in a loop on its own worker thread. For both, a binary search of the adapter's
 * sorted records finds name clashes, which raise a rename dialog through the progress helper. The
 * copy thread blocks on workThread until that dialog's listener sets newCopyName and notifies it.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.app.android.util.http.AlbumCoverUpdater;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;
import java.util.Collections;

class CopierRecordHandler extends RecordHandler implements CopyController.CopyInterface<BBRecord> {

	private BBRecord target;
	private static final int MOVE_RENAME_DIALOG = 1;
	private static final int COPY_RENAME_DIALOG = 2;
	
	// 70 = move, 80 = copy
	private int control;
	
	public CopierRecordHandler(FragmentActivity act, int control) {
		super(act);
		this.control = control;
		// Any other value is rejected here, so later checks of control == 70 treat every other
		// value as a copy.
		if (control != 80 && control != 70)
			throw new RuntimeException("Unsupported element control");

		// The helper calls back here with a dialog id; only the two rename ids build a dialog, and
		// any other id yields null.
		helper = new ProgressInterfaceHelper(array, act) {
			
			@Override
			public Dialog showCustomDialog(Activity act, int type) {
				if (type == MOVE_RENAME_DIALOG)
					return CopierRecordHandler.this.showMoveRenameDialog(act);
				else if (type == COPY_RENAME_DIALOG){
					return CopierRecordHandler.this.showCopyRenameDialog(act);
				}
				return null;
			}
		};
		
		// The adapter stays null until copyTo supplies it, and every clash search and
		// generateUniqueName depend on it.
		this.adapter = null;
	}
	
	public void execute() {
		CopyController.getInstance(CopyController.SUGARSYNC).setCopyInterface(this);
	}
	
	public String getActionDescription() {
		String pattern = (control == 70) ? 
			activity.getResources().getQuantityString(R.plurals.CopyHandler_MoveTemplate, array.size()) :
			activity.getResources().getQuantityString(R.plurals.CopyHandler_CopyTemplate, array.size());
		return MessageFormat.format(pattern, array.size());
	}
	
	public boolean isValidForCopy(BBRecord[] hierarcy) {
		// A move is allowed only when the destination, which is the last hierarchy element, lies
		// in the session's working directory.
		if (control == 70 && !SessionManager.getWorkingDirectory().equals(hierarcy[hierarcy.length - 1].getUserDirectory())) {
			return false;
		}
		
		// Rejects a destination whose path contains any selected record, for example pasting
		// folder A into A itself or into one of its subfolders.
		for (int hI = 0; hI < hierarcy.length; ++hI) {
			for (BBRecord rec: array) {
				if (rec != null && hierarcy[hI] != null && rec.getPath().equals(hierarcy[hI].getPath())) {
					return false;
				}
			}
		}
		return true;
	}
	
	public void copyTo(BBRecord target, Object extObj) {
		if (!(extObj instanceof PagedAdapter))
			throw new RuntimeException("The client should provide PagedAdapter for work");
		// Clears this handler's registration before the work starts, so the paste control no
		// longer refers to it.
		CopyController.getInstance(CopyController.SUGARSYNC).setCopyInterface(null);
		this.target = target;
		adapter = (PagedAdapter)extObj;
		if (control == 70)
			moveRecordOneStep();
		else
			copyRecords();
	}
	
	public boolean canCopyToSameFolder() {
		return (control == 80);
	}
	
	private void moveRecordOneStep() {
		if (helper.isCanceled())
			return;
		// nextStep advances the helper's index; false means the run is over or cannot go on.
		if (helper.nextStep()) {
			// The adapter is both the sorted list and its comparator; a non-negative index means
			// an equal record is already listed, so the user is asked to rename.
			int idx = Collections.binarySearch(adapter.getAllRecords(), array.get(helper.getIndex()), adapter);
			if (idx >= 0)
				helper.setCustomDialogId(MOVE_RENAME_DIALOG);
			else
				moveRecord(null);
		}
	}
	
	private void moveRecordOneStepUi() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				moveRecordOneStep();
			}
		});
	}
	
	private void moveRecord(String newName) {
		BBRecord curRec = array.get(helper.getIndex());
		if (newName != null) {
			curRec.setName(newName);
		}
		DatastoreObjectRecord dR = new DatastoreObjectRecord(curRec.getRec());
		// If reparentRecord returns false, no callback will advance the run, so the next record is
		// started directly below.
		if (!dR.reparentRecord(SessionManager.getInstance().getSession(), 
				new BasicVolumeListener() {
					
					@Override
					public void sendSaveObjectResponse(Record record) {
						BBRecord barR = BBRecord.getWrapperForRecord(record);
						// Image files that carry a JPG poster trigger a cover check for the target
						// folder.
						if (barR instanceof BBImageFileRecord && barR.isHasJpgPoster()) {
							AlbumCoverUpdater.getInstance().checkForCover(target.getPath(), barR.getPath());
						}
						// The next step is posted to the UI thread because it may show a dialog.
						moveRecordOneStepUi();
					}
					
					@Override
					public void sendError(long errorCode) {
						// A failed move is only logged, and the run continues with the next
						// record.
						Logger.getInstance().error("Error " + errorCode + "  while move rec = " 
								+ array.get(helper.getIndex()).getPath() +  " to folder = " + target.getPath());
						moveRecordOneStepUi();
					}
				}, target.getPath())) {
			moveRecordOneStep();
		}
	}
	
	private Dialog showMoveRenameDialog(Activity act) {
		BBRecord curRec = array.get(helper.getIndex());
		String name = curRec.toString();
		final String newName = generateUniqueName(name, curRec.isFolder());
		String msgTemplate = act.getString(R.string.CopyHandler_RenameMove);
		String msg = MessageFormat.format(msgTemplate, name, newName);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int buttonId) {
		    	  dialog.dismiss();
		    	  helper.setCustomDialogId(0);
		    	  // Yes moves the record under the suggested name; any other button skips it and
		    	  // goes on to the next record.
		    	  if (buttonId == DialogInterface.BUTTON_POSITIVE) {
		    		  moveRecord(newName);
		    	  } else {
		    		  moveRecordOneStep();
		    	  }
		      }
		};
		
		AlertDialog dlg = MiscUtil.createYesNoAlertDialog(act, null, msg, listener, listener);
		dlg.show();
		return dlg;
	}

	private Dialog showCopyRenameDialog(Activity act) {
		BBRecord curRec = array.get(helper.getIndex());
		String name = curRec.toString();
		final String newName = generateUniqueName(name, curRec.isFolder());
		String msgTemplate = act.getString(R.string.CopyHandler_RenameCopy);
		String msg = MessageFormat.format(msgTemplate, name, newName);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
				helper.setCustomDialogId(0);
				// newCopyName is set under the workThread monitor, which wakes the worker waiting
				// in copyRecordsInternal; null tells it to skip the record.
				synchronized(workThread) {
					newCopyName  = (buttonId == DialogInterface.BUTTON_POSITIVE) ? newName : null;
					workThread.notify();
				}
			}
		};
		
		AlertDialog dlg = MiscUtil.createYesNoAlertDialog(act, null, msg, listener, listener);
		dlg.show();
		return dlg;
	}
	
	/**
	 * Inserts " (n)" before the extension and raises n from 1 until the adapter has no such name.
	 * For example, "a.jpg" becomes "a (1).jpg", or "a (2).jpg" if that name is taken. Folders and
	 * names ending in "." get the suffix at the end, so "Docs" becomes "Docs (1)".
	 */
	private String generateUniqueName(String name, boolean folder) {
		int idx = name.lastIndexOf('.');
		if (folder || idx == (name.length() -1)) {
			idx = -1;
		}
		
		String ext = (idx == -1) ? null : name.substring(idx);
		int i = 1;
		while (true) {
			String newName = (ext == null) ? (name + " (" + i + ")") : (name.substring(0, idx) + " (" + i + ")" + ext);
			BBCustomNonDSRecord rec = new BBCustomNonDSRecord(newName, folder);
			int idx2 = Collections.binarySearch(adapter.getAllRecords(), rec, adapter);
			if (idx2 < 0) {
				return newName;
			}
			i++;
		}
	}

	private void copyRecords() {
		// The copy runs off the UI thread so it can block for the rename answer while the dialog
		// stays responsive.
		workThread = new Thread(new Runnable() {
			public void run() {copyRecordsInternal();}
		});
		workThread.start();
	}
	
	private void copyRecordsInternal() {
		while (!helper.isCanceled() && helper.nextStep()) {
			BBRecord rec = array.get(helper.getIndex());
			int idx = Collections.binarySearch(adapter.getAllRecords(), rec, adapter);
			// The record's own name is used unless a clash dialog replaces it.
			newCopyName = rec.toString();
			if (idx >= 0) {
				// The dialog id is set while the monitor is held, so the listener cannot notify
				// before wait has released it.
				synchronized (workThread) {
					helper.setCustomDialogId(COPY_RENAME_DIALOG);
					try {
						workThread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// A null name means the user declined the rename, so this record is not copied.
			if (newCopyName != null) {
				String result = PlatformAPIUtil.copyFile(newCopyName, rec.getPath(), target.getPath());
				// A non-null result describes the failure; it is logged and the loop moves on.
				if (result != null) {
					Logger.getInstance().error("CopierRecordHandler.copyRecordsInternal fail to copy file(" + rec.getPath() + "), result = " + result);
				}
			} 
		}
	}

	private Thread workThread;
	private String newCopyName;
	private ProgressInterfaceHelper helper;
	private PagedAdapter adapter;
}
