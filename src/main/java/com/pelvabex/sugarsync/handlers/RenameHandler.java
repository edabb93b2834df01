/*
 * Renames a file or folder chosen by the user on disk and, when it has a server record, on the
 * server first. start shows a name dialog, and its positive result sets newName and calls
 * renameItem; a file with no offline record goes straight to a local rename. The remote path first
 * checks whether the new name already exists in the parent folder. It then loads the record, sets
 * its display name on the sync thread and sends it, after which onObjectSaved rewrites the offline
 * database paths for the whole tree and renames the file on disk. Failures at any step end in
 * showRenameFailure, which posts to the UI thread because it is also called from the sync thread.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.InputDialogFragment;
import com.pelvabex.app.android.media.MediaScanner;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.storage.uri.ExistenceCheck;
import app.storage.uri.FileExistenceCheck;
import app.storage.uri.UriFile;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;
import app.datastore.model.DatastoreObject;
import app.datastore.model.VectorMembership;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedList;

class RenameHandler extends NoOpResultListener implements ExistenceCheck.ExistenceCheckListener, HandlerFactory.ActionHandler {
	protected FragmentActivity activity;
	protected File file;
	/**
	 * Non-null only while a remote rename is in progress, because only startRemoteRename creates
	 * it and dismissProgressDialog resets it.
	 */
	protected ProgressDialog progressDialog;
	protected String name;
	/**
	 * Set from the dialog result; for files the original extension is appended, so this holds the
	 * full new file name.
	 */
	protected String newName;
	protected boolean isFolder = false;
	protected UserAccount remoteRenamer;
    /**
     * Set by renameItem for a file that has an offline record, or by a subclass's addItem; the
     * remote steps read its dsid and record.
     */
    protected ChangeEvent item = null;
	
	public RenameHandler(Activity activity) {
		this.activity = (FragmentActivity) activity;
		this.file = null;
		this.remoteRenamer = AppSession.getInstance().getService();
	}
	
	protected void renameItem() {
		try {
			// Files tracked in the offline database are renamed on the server first, while
			// untracked ones are renamed on disk only.
			item = OfflineDatabase.getInstance().getRecordByPath(file.getAbsolutePath());
			if (null != item) {
				startRemoteRename();
			} else {
				renameLocalFile();
			}
		} catch (DatabaseException e) { 
        }
	}

	private void updateEntryAfterRename(File file, String newPath) throws DatabaseException {
		ChangeEvent re = OfflineDatabase.getInstance().getRecordByPath(file.getPath());
		if (re != null) {
			// Only the renamed item itself gets a new name; its descendants keep their names and
			// get only new paths.
			if (file.equals(this.file)) {
				re.setName(newName);
			}
			OfflineDatabase.RecordEditor rb = OfflineDatabase.getInstance().editByDsid(re.getDsid());
			rb.withFilePath(new UriFile(newPath, true).toString());
			rb.update();
		}
	}
	
	private void renameLocalFile() {
		// The trailing slash marks a directory in the path handed to the media scanner.
		String newPath = file.getParent() + "/" + newName + (file.isDirectory() ? "/" : "");
		// Media entries for the old tree are removed before the rename; if the rename fails, the
		// old path is scanned again.
		MediaScanner.getInstance().removeFileTree(file);
		if (!file.renameTo(new File(file.getParent() + "/" + newName))) {
			Logger.getInstance().warn("Fail to rename local file " + file.getAbsolutePath());
			MediaScanner.getInstance().scanTree(file.getAbsolutePath() + (file.isDirectory() ? "/" : ""));
			showRenameFailure();
			return;
		}
		MediaScanner.getInstance().scanTree(newPath);
	}
	
	private void renameTree(File file, String newName) throws DatabaseException {
		String newPath = file.getParent() + "/" + newName;
		LinkedList<File> files = new LinkedList<File>();
		files.addFirst(file);
		updateEntryAfterRename(file, newPath + (file.isDirectory() ? "/" : ""));
		File dir;
		// The list works as a stack, with addFirst pushing and poll taking from the front, which
		// gives a depth-first walk.
		while((dir = files.poll())!= null) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					// For example, renaming /sd/a to b gives newPath /sd/b, and the child
					// /sd/a/x.txt becomes /sd/b/x.txt.
					String childPath = child.getAbsolutePath().replace(file.getAbsolutePath(), newPath);
					if (child.isDirectory()) {
						files.addFirst(child);
						childPath += "/";
					}
					updateEntryAfterRename(child, childPath);
				}
			}
		}
	}
	
    @Override
	public void start() {
		createNameDialog().show(activity.getSupportFragmentManager());
	}
		
	@Override
	public void onFileFound(ExistenceCheck checker) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                dismissProgressDialog();
                MessageHub.showSugarSyncMessage(activity.getString(R.string.RenameFileHandler_AlreadyExists));
			}
		});
	}

	@Override
	public void onCheckFailed(ExistenceCheck checker) {
		Logger.getInstance().warn("Remote rename - fail to check that the new name is not exist on the server.");	
        showRenameFailure();
	}

	@Override
	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * The update runs on the sync thread. The result comes back through onObjectSaved or
	 * onFailure.
	 */
	@Override
	public void onObjectLoaded(final Record record) {
		SyncManager.runOnSyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					DatastoreObject rUpdate = new DatastoreObject(record);
                    rUpdate.setDisplayNameValue(newName);
		            remoteRenamer.handleMessage(rUpdate, RenameHandler.this);		            
				} catch (RecordException e) {
                    Logger.getInstance().error("Failed to update name to " + item.toString() + " for dsid = " + item.getDsid());
                    showRenameFailure();
				}
			}
		});
	}

	@Override
	public void addItem(Object item) {
		this.file = (File) item;
        this.name = file.getName();
        this.isFolder = file.isDirectory();
	}
	
	@Override
    public void onFailure(long status) {
		Logger.getInstance().warn("RemoteRename fail to rename, error = " + status);
        showRenameFailure();
    }

    @Override
    public void onFileNotFound(ExistenceCheck checker) {
		// Reached when the new name is free, and it loads the current record so that
		// onObjectLoaded can change it.
		remoteRenamer.loadQuery(item.getDsid(), this);
    }

	@Override
	public void onObjectSaved(Record record) {
		try {
			// A null join is treated as a path that is too long; in that case only the server copy
			// is renamed and the progress dialog still closes.
			if (MiscUtil.joinPath(file.getParent(), newName, false, false) != null) {
				// renameTree must run before renameLocalFile, because it lists children under the
				// old path on disk.
				renameTree(file, newName);
				renameLocalFile();
			} else {
				Logger.getInstance().warn("Fail to rename local file, result path is too big");
			}
			dismissProgressDialog();
		} catch (DatabaseException e) {
			Logger.getInstance().error("RemoteRename exception", e);
			showRenameFailure();
		}
	} 

	protected void startRemoteRename() {
        showProgressDialog(isFolder ? R.string.RenameFileHandler_FolderTemplate : R.string.RenameFileHandler_FileTemplate);
        try {
        	DatastoreObject rUpdate = new DatastoreObject(item.getRecord());
        	VectorMembership rResult = rUpdate.getFileFolderMembership();
        	// Without a virtual path there is no parent folder to search, so the existence check
        	// is skipped and the record is loaded directly.
        	if (rResult == null || rResult.getVirtualPath() == null) {
        		remoteRenamer.loadQuery(item.getDsid(), RenameHandler.this);
        	} else {
        		FileExistenceCheck checker = new FileExistenceCheck(this);
        		String baseName = rResult.getVirtualPath().toString();
    			checker.setParentPath(baseName);
    			checker.enableFolderSearch();
    			checker.setFileName(newName);
    			// The checker answers through onFileFound, onFileNotFound or onCheckFailed.
    			checker.check();
        	}
		} catch (RecordException e) {
			Logger.getInstance().error("RemoteRename exception", e);
			showRenameFailure();
        	
		}
	}
	
	protected InputDialogFragment createNameDialog() {
		// The callback is registered before the dialog is shown; it removes itself on either
		// button and returns false for any other tag.
		FragmentCallbackController.register(new FragmentCallbackController.FragmentCallback() {
			
			@Override
			public boolean onDialogResult(String tag, FragmentCallbackController cont) {
				if (tag.equals( "InputDialogFragment_Positive" )) {
			    	FragmentActivity result = cont.getActivity();
			    	RenameHandler.this.activity = result;
			    	newName = cont.getResults().getString("text");
        			if (!isFolder) {
        				int extPos = name.lastIndexOf('.');
        				if (extPos > 0 && extPos != name.length()-1) {
        					// For example, for photo.jpg the dialog shows photo, and entering pic
        					// gives newName pic.jpg.
        					newName += name.substring(extPos);
        				}
        			}
			    	RenameHandler.this.renameItem();
			    	cont.removeCallback(this);
					return true;
				} else if (tag.equals( "InputDialogFragment_Negative" )) {
					cont.removeCallback(this);
					return true;
				} 
				return false;
			}
			
			@Override
			public boolean isActive() {
				return true;
			}
		}, activity.getSupportFragmentManager());
		InputDialogFragment dialog = InputDialogFragment.newInstance( 
				isFolder ? R.string.RenameFileHandler_FolderTemplate : R.string.RenameFileHandler_FileTemplate);
		Bundle args = dialog.getArguments();
		args.putBoolean("check_file_name", true);
		String text = name;
		if (!isFolder) {
			int extPos = name.lastIndexOf('.');
			// The test extPos > 0 skips names that start with a dot, such as .profile, and the
			// second test skips a trailing dot; in both cases the whole name is kept.
			if (extPos>0 && extPos != name.length()-1) {
				text = name.substring(0, extPos);
			}
		}
		args.putString( "text", text);
		return dialog;
	}
	
    @Override
	public void setParameter(String key, Object value) {
	}

    protected void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

    protected void showRenameFailure() {
        // Posted to the UI thread because the sync thread also calls this method.
        activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                dismissProgressDialog();
                MessageHub.showSugarSyncMessage(
                        MessageFormat.format(activity.getString(R.string.RenameFileHandler_Fail), name));
			}
		});
    }

	private void showProgressDialog(int message) {
		progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(message));
        progressDialog.setIndeterminate(true);
        // The user can cancel the dialog, but no listener is attached, so the rename already
        // running goes on.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
	}
}
