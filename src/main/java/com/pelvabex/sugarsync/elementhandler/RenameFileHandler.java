/*
 * Renames a local file or folder given as a File. execute shows an input dialog prefilled with the
 * name minus its extension. On confirm, start looks up a local record for the path. Without one,
 * only the disk file is renamed. With one, an ExistentFileCondition checks the server parent
 * folder for the new name; the object is then fetched and saved with the new display name. On the
 * save response, the offline paths for the whole subtree are updated and the disk rename follows.
 * Session and condition callbacks post user-facing work with runOnUiThread.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.AsynchronousCondition;
import com.pelvabex.app.util.ExistentFileCondition;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.InputDialogFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedList;

class RenameFileHandler extends BasicVolumeListener implements AsynchronousCondition.Listener, ElementHandlerFactory.ElementHandler {
	
	protected boolean isFolder = false;
	protected FragmentActivity activity;
	protected String oldName;
	protected String newName;
	protected BBRecord rec;
	
	protected File file;
	protected Session session;
	
	protected ProgressDialog pd;
	
	/**
	 * Any Activity that is not a FragmentActivity fails this cast.
	 */
	public RenameFileHandler(Activity act) {
		activity = (FragmentActivity)act;
		rec = null;
		file = null;
		session = SessionManager.getInstance().getSession();
	}

	@Override
	public void execute() {		
		InputDialogFragment d = createInputDialog();
		d.show(activity.getSupportFragmentManager());
	}

	/**
	 * Must precede execute, since createInputDialog reads oldName and isFolder.
	 */
	@Override
	public void addElement(Object elem) {
		file = (File) elem;
		oldName = file.getName();
		isFolder = file.isDirectory();
	}
	
	@Override
	public void addExtra(String key, Object value) {		
	}
	
	protected void start() {
		try {
			// Folder records are looked up with a trailing slash, matching updateRecordInDB.
			rec = DBManager.getInstance().queryForRecordWithPath(file.getAbsolutePath() + (file.isDirectory()? "/" : ""));
			if (rec != null) {
				checkTheName();
			} else {
				localRename();
			}
		} catch (DBException e) {
		}		
	}
	
	protected InputDialogFragment createInputDialog() {
		
		FragmentCallbackController.register( new FragmentCallbackController.FragmentCallback() {
				
				@Override
				public boolean onDialogResult(String action, FragmentCallbackController controller) {
					if (action.equals("InputDialogFragment_Positive")) {
						// The stored activity is replaced by the controller's activity before
						// start runs.
						activity = controller.getActivity(); //update the activity
						newName = controller.getResults().getString("text");
						if (!isFolder) {
							// Keeps the old extension. For example, "report.pdf" renamed to
							// "final" becomes "final.pdf", while ".bashrc" (dot at 0) and "notes."
							// (trailing dot) get no suffix.
							int index = oldName.lastIndexOf('.');
							if (index > 0 && index != oldName.length() - 1) { // not .file, not dir.
								newName += oldName.substring(index); // file suffix										
							}
						}
						start();
						// The callback is removed after a positive or negative result, so it
						// handles one answer.
						controller.removeCallback(this);
						return true;
					}
					if (action.equals("InputDialogFragment_Negative")) {
						controller.removeCallback(this);
						return true;
					}
					return false;
				}
				
				@Override
				public boolean isActive() {
					return true;
				}
			}
		,	activity.getSupportFragmentManager());
		
		InputDialogFragment d = InputDialogFragment.newInstance(isFolder ? R.string.RenameFileHandler_FolderTemplate : R.string.RenameFileHandler_FileTemplate);
		Bundle args = d.getArguments();
		args.putBoolean("check_file_name", true);		
		String name = oldName;
		if (!isFolder) {
			int index = oldName.lastIndexOf('.');
			// For example, "report.pdf" is prefilled as "report".
			if (index > 0 && index != oldName.length() - 1) { // not .file, not dir.
				name = oldName.substring(0, index); // remove suffix
			}
		}
		args.putString("text", name);
		
		return d;
	}
	
	private void showProgressDialog(int id) {
		pd = new ProgressDialog(activity);
		pd.setMessage(activity.getString(id));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
	}
	
	protected void dismissProgressDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	
	protected void showErrorMessage() {
		activity.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				dismissProgressDialog();
				String templated = activity.getString(R.string.RenameFileHandler_Fail);
				MiscUtil.showSimpleOKAlertDialog(activity, MessageFormat.format(templated, oldName));
			}
		});
	}

	protected void checkTheName() {
		showProgressDialog(isFolder ? R.string.RenameFileHandler_FolderTemplate : R.string.RenameFileHandler_FileTemplate);
		
		String parentFolderPath;
		try {
			DatastoreObjectRecord dR = new DatastoreObjectRecord(rec.getRec());
			RefVectorMembershipRecord m = dR.getFileFolderRfm();
			// Without a VM path, the object is fetched and sendGetObjectResponse saves the new
			// name directly, skipping the existence check below.
			if (m != null && m.getVMPath() != null) {
				parentFolderPath = m.getVMPath().toString();				
			} else {
				session.requestObject(rec.getPath(), this); // ask for vm path
				return;
			}
		} catch (RecordException re) {
			Logger.getInstance().error("RemoteRename exception", re);
			showErrorMessage();
			return;
		}
		
		// onConditionPassed means the name is taken and shows an alert; onConditionFailed means it
		// is free and continues with requestObject.
		ExistentFileCondition condition = new ExistentFileCondition(this);
		condition.setTargetDirectory(parentFolderPath);
		condition.enableCheckingFolders();
		condition.setFileName(newName);
		condition.check(); // result is processed in listener
	}

	/**
	 * Walks the subtree using the queue as a stack (addFirst/poll) and rewrites each record's
	 * offline path. For example, for /a/old renamed to new, /a/old/x.txt becomes /a/new/x.txt and
	 * /a/old/sub becomes /a/new/sub/. It runs before the disk rename, so listFiles and lookups
	 * still see the old paths.
	 */
	private void propagateFileRename(File file, String newName) throws DBException {
		String newRootPath = file.getParent() + "/" + newName;
		File f;
		LinkedList<File> renameQueue = new LinkedList<File>();

		renameQueue.addFirst(file);
		updateRecordInDB(file, newRootPath + (file.isDirectory() ? "/" : ""));
		while ((f = renameQueue.poll()) != null) {

			// Rename all folder content
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String oldPath = files[i].getAbsolutePath();
					String newPath = oldPath.replace(file.getAbsolutePath(), newRootPath);
					if (files[i].isDirectory()) {
						renameQueue.addFirst(files[i]);
						newPath += "/";
					}
					updateRecordInDB(files[i], newPath);
				}
			}
		}
	}

	private void updateRecordInDB(File f, String newPath) throws DBException {
		BBRecord localRec = DBManager.getInstance().queryForRecordWithPath(f.getPath() + (f.isDirectory() ? "/" : ""));
		if (localRec != null) {
			// Only the renamed root gets a new name; descendants get only a new path.
			if (f.equals(file)) {
				localRec.setName(newName);
			}
			DBManager.getInstance().setOfflineData(localRec, newPath);
		}
	}

	private void localRename() {
		// Local records and media index are updated around the disk rename; a failed rename is
		// reported to the user.
		String newPath = file.getParent() + "/" + newName + (file.isDirectory()? "/" : "");
		// The media register is notified before the rename and after it. On failure,
		// postRenameFile gets the unchanged old path.
		MediaRegister.getInstance().preRenameFile(file);
		if (!file.renameTo(new File(file.getParent() + "/" + newName))) {
			Logger.getInstance().warn("Fail to rename local file " + file.getAbsolutePath());
			MediaRegister.getInstance().postRenameFile(file.getAbsolutePath() + (file.isDirectory()? "/" : ""));
			showErrorMessage();
			return;
		}
		MediaRegister.getInstance().postRenameFile(newPath);
	}
	
	/*
	 * session.requestObject
	 */
	
	@Override
	public void sendGetObjectResponse(final Record record) {
		// save the new name on the handler thread
		SyncManager.runOnSyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The fetched record gets the new display name, and saveObject answers through
					// sendSaveObjectResponse or sendError.
					DatastoreObjectRecord dor = new DatastoreObjectRecord(record);
					dor.setDisplayName(newName);
					session.saveObject(dor, RenameFileHandler.this);
				} catch (RecordException re) {
					Logger.getInstance().debug("Failed to update name to "
							+ rec.toString() + " for dsid = " + rec.getPath());
					showErrorMessage();
				}
			}
		});
	}
	
	/*
	 * session.saveObject
	 */
	
	@Override
	public void sendSaveObjectResponse(Record data) {
		try {
			// Database paths are updated first, while the files are still at the old location;
			// localRename reports its own failure.
			propagateFileRename(file, newName);
			localRename();
			dismissProgressDialog();
		} catch (DBException e) {
			Logger.getInstance().error("RemoteRename exception", e);
			showErrorMessage();
		}
	}
	
	/*
	 * Both session.requestObject and session.saveObject
	 */
	
	@Override
	public void sendError(long errorCode) {
		// Shared error path for both the fetch and the save requests.
		Logger.getInstance().error("RemoteRename fail to rename, error = " + errorCode);
		showErrorMessage();
	}
	
	/*
	 * AsynchronousCondition.Listener
	 */
	
	@Override
	public void onConditionPassed(AsynchronousCondition condition) {
		// The new name already exists in the parent folder.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissProgressDialog();
				MiscUtil.showSimpleOKAlertDialog(activity, activity.getString(R.string.RenameFileHandler_AlreadyExists));
			}
		});
	}
	
	@Override
	public void onConditionFailed(AsynchronousCondition condition) {
		// The name is free, so fetch the object before saving.
		session.requestObject(rec.getPath(), RenameFileHandler.this);
	}
	
	@Override
	public void onError(AsynchronousCondition condition) {
		Logger.getInstance().error("Remote rename - fail to check that the new name is not exist on the server.");
		showErrorMessage();
	}
}
