/*
 * Deletes local files and folders after a confirmation dialog, then updates sync for what was
 * removed. execute uses a dialog for one named file when exactly one file is selected, and a
 * generic dialog otherwise. Once the user confirms, all deletion runs on the sync thread through
 * SyncManager.runOnSyncThread. A deleted file starts a sync of its parent folder only when the
 * top_dir extra is true and the database has a record for the file. A deleted folder relaunches
 * its own sync whenever the database has a record for it, whatever topDir holds.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;

import app.storage.uri.UriFile;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.text.MessageFormat;

class DeleteFileHandler extends FilesHandler {
	/**
	 * Set only through addExtra("top_dir", Boolean) and false otherwise, in which case deleting a
	 * file starts no parent sync.
	 */
	private boolean topDir;
	
	public DeleteFileHandler(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public void addExtra(String name, Object value) {
		// Any other name, or a value that is not a Boolean, is silently ignored.
		if(name.equals("top_dir") && value instanceof Boolean) {
			this.topDir = (Boolean) value;
		}
	}

	@Override
	public void execute() {
		// Any count other than one, including zero, takes the multi-file dialog.
		if(array.size() == 1) {
			deleteOneFile(array.get(0));
		} else {
			deleteMultipleFiles();
		}
	}
	
	private void deleteOneFile(final File f) {
		MiscUtil.showYesNoAlertDialog(activity, getDeleteConfirmMsg(f),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					SyncManager.runOnSyncThread(new Runnable() {
						@Override
						public void run() {
							// Whether f is a directory is checked when the job runs on the sync
							// thread, not when the dialog was shown.
							if(!f.isDirectory()){
								deleteFile(f, topDir);
							} else {
								deleteFolder(f, topDir);
							}
						}
					});
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	}
	
	private String getDeleteConfirmMsg(File f) {
		String template = activity.getString(R.string.FileBrowser_delete);
		String msg = MessageFormat.format(template, f.getName());;
		try {
			// Folder paths are stored with a trailing slash, so the directory /sdcard/Docs is
			// looked up as /sdcard/Docs/, while a file keeps its path unchanged.
			String dbNormPath = f.getAbsolutePath() +(f.isDirectory() ? "/" : "");
			String dsid = DBManager.getInstance().queryForDSID(dbNormPath);
			// Only paths with a DSID get extra text: a root folder gets the root warning, any
			// other folder gets the folder warning, and a file gets an empty string appended. A
			// DBException leaves just the message with the name.
			if(dsid != null) {
				if(isRootSyncFolder(dbNormPath)) { 
					template = "\n\n" + activity.getString(R.string.FileBrowser_sync_delete_root_folder);
				} else {
					template = f.isDirectory() ? "\n\n"+ activity.getString(R.string.FileBrowser_sync_delete_folder):"";
				}
				msg += template;
			}
		} catch (DBException dbe) {
			dbe.printStackTrace();
		}
		return msg;
	}
	
	private boolean isRootSyncFolder(String path) {
		boolean ret = false;
		try {
			// A DatabaseException is logged and gives false, so the ordinary folder warning is
			// shown instead.
			if (SyncUtil.canSync(new UriFile(path, true))) {
				ret = true;
			}
		} catch (DatabaseException dbe) {
			dbe.printStackTrace();
		}
		return ret;
	}
	
	private void deleteFile(File f, boolean topDir) {
		Logger.getInstance().warn("Delete file:" +f+ " in DeleteFileHandler.");
		// The record lookup runs after the file is removed and uses only the path string.
		MiscUtil.deleteFile(f, false);
		if (topDir) {
			try {
				BBRecord syncRec = DBManager.getInstance().queryForRecordWithPath(f.getPath());
				if (syncRec != null) {
					// The sync targets the parent folder, passed with a trailing separator as a
					// folder URI.
					SyncUtil.startSync(SyncHandler.toEvent(syncRec), null, new UriFile(f.getParent() + File.separator, true));
				}
			} catch (DBException e) {
				Logger.getInstance().error("Could not check that the file is synced", e);
			}
		}
	}
	
	private void deleteFolder(File f, boolean topDir) {
		Logger.getInstance().warn("Delete folder:" +f+ " in DeleteFileHandler.");
		MiscUtil.deleteFolder(f, false);
		try {
			// The trailing slash matches the folder form used by getDeleteConfirmMsg.
			BBRecord syncRec = DBManager.getInstance().queryForRecordWithPath(f.getPath() + "/");
			if (syncRec != null) {
				SyncUtil.relaunchSync(SyncHandler.toEvent(syncRec), null, new UriFile(f), true);
			}
		} catch (DBException e) {
			Logger.getInstance().error("Could not check that the folder is synced", e);
		}
	}
	
	private void deleteMultipleFiles() {
		MiscUtil.showYesNoAlertDialog(activity,
			activity.getString(R.string.DeleteHandler_Title),
			activity.getString(R.string.DeleteHandler_MessageFiles),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					makeMultipleDeletion();
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	}

	private void makeMultipleDeletion() {
		SyncManager.runOnSyncThread(new Runnable() {
			@Override
			public void run() {
				
				ProgressInterfaceHelper helper = new ProgressInterfaceHelper(array,activity);
				// The loop ends when the helper reports cancellation or has no further step; each
				// step deletes the element at the helper's current index.
				while(!helper.isCanceled() && helper.nextStep()) {
					File f = array.get(helper.getIndex());
					if(!f.isDirectory()){
						DeleteFileHandler.this.deleteFile(f, topDir);
					} else {
						DeleteFileHandler.this.deleteFolder(f, topDir);
					}
				}
			}
		});
	}

}
