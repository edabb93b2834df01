/*
 * Asks the user to confirm deleting the handler's selected files, then removes them locally and
 * updates sync state. start() picks one of two prompts: a per-item prompt, whose text warns when
 * the item is a synced folder or sync root, or a generic multi-item prompt. After confirmation the
 * work moves to the sync thread, either for one item through ConfirmDeleteListener and DeleteTask
 * or for all items through deleteAllInBackground. Both routes call deleteFileItem for files and
 * deleteFolderItem for directories. The topDirOnly flag, set through setParameter, decides whether
 * deleting a file also starts a sync of its parent folder.
 */
package com.pelvabex.sugarsync.handlers;

import android.content.DialogInterface;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.R;
import app.log.Logger;
import app.storage.uri.UriFile;
import app.config.records.ChangeEvent;

import java.io.File;
import java.text.MessageFormat;

class DeleteFileHandler extends AbstractUploadHandler
{
	
	DeleteFileHandler(androidx.fragment.app.FragmentActivity activity)
	{
		super(activity);
	}

    /*
    Deletes the file,
    and optionally checks that the file is synced to sugarsync server,
    and if yes, removes it from the sync folder too;
    */
    final void deleteFileItem(File file,boolean topDirOnly)
    {
    	String used = "Delete file:"+file+" in DeleteFileHandler.";
		Logger.getInstance().debug(used);
        // The file is deleted locally whether or not it has a sync record; the record lookup below
        // only decides whether a sync follows.
        MiscUtil.deleteFile(file, false);
        // The sync record is checked only when topDirOnly is set. A record for the path starts a
        // sync scoped to the parent folder, and no record means nothing more happens.
        if (topDirOnly)
            try
            {
                ChangeEvent fileCe = OfflineDatabase.getInstance().getRecordByPath(file.getAbsolutePath());
                if (fileCe != null)
                {
                    SyncUtil.startSync(fileCe, null, new UriFile(file.getParentFile()));
                }
            }
            catch (DatabaseException fileExc)
            {
                // A database failure is logged and swallowed, and the local deletion stays in
                // place.
                Logger.getInstance().error("Could not check that the file is synced", fileExc);
            }
    }
    /*
    Deletes the folder,
    and checks that the folder is synced to sugarsync server,
    and if yes, removes it from the sync folder too;
    */
    final void deleteFolderItem(File folder)
    {
    	String used = "Delete folder:"+ folder +" in DeleteFileHandler.";
		Logger.getInstance().debug(used);
        // The whole tree is deleted locally first. Then the folder's own record, looked up by
        // path, relaunches sync on the folder itself rather than on its parent.
        MiscUtil.deleteFileOrDirectory(folder, false);
        try
        {
            ChangeEvent folderCe = OfflineDatabase.getInstance().getRecordByPath(folder.getPath());
            if (folderCe != null)
            {
            	SyncUtil.relaunchSync(folderCe, null, new UriFile(folder), true);
            }
        }
        catch (DatabaseException folderExc)
        {
            // As with files, a lookup failure is only logged.
            Logger.getInstance().error("Could not check that the folder is synced", folderExc);
        }
    }
    
    
    /**
     * Multi-item confirmation uses a fixed title and message. Only the positive button proceeds;
     * the negative one just closes the dialog.
     */
    private void confirmDeleteFiles() {
    	
    	MiscUtil.showTitledYesNo(
    		activity, 
    		activity.getString(R.string.DeleteHandler_Title),
    		activity.getString(R.string.DeleteHandler_MessageFiles),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
                    deleteAllInBackground();
				}
			},
			
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});
    }
	/**
	 * Single-item confirmation. The positive listener carries this handler and the file so the
	 * deletion can run later on the sync thread.
	 */
	private void confirmDelete(File file)
	{
        MiscUtil.showYesNo(
                activity,
                buildDeleteMessage(file),
                new ConfirmDeleteListener(this, file),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
    }

	/**
	 * Builds the prompt from the localized template and the item name, then appends a blank line
	 * and a warning only for synced directories. For example, a synced detached folder gets the
	 * root-folder warning, any other synced folder gets the folder warning, and a synced plain
	 * file gets nothing extra.
	 */
	private String buildDeleteMessage(File file) {
		String result = MessageFormat.format(activity.getString(R.string.FileBrowser_delete), file.getName());

		try {
			// Directories are looked up with a trailing slash, e.g. /x/Photos becomes /x/Photos/.
			// The same form goes to UriFile here and to isSyncRootFolder.
			String filePath1 = file.getAbsolutePath()+(file.isDirectory()?"/":"");
			if (OfflineDatabase.getInstance().getDsidByFilePath(new UriFile(filePath1, true).toString()) != null) {
				String suffix = isSyncRootFolder(filePath1) ? "\n\n" + activity.getString(R.string.FileBrowser_sync_delete_root_folder) :
						file.isDirectory() ? "\n\n" + activity.getString(R.string.FileBrowser_sync_delete_folder) :
								"";
				result += suffix;
			}
		} catch (DatabaseException e) {
			// On a database error the base message is still returned, just without the warning.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Treats a detached path as a sync root. Any database error yields false, so the caller falls
	 * back to the folder warning, or to no warning for a file.
	 */
	private boolean isSyncRootFolder(String filePath) {
		boolean result = false;
		try {
			result = OfflineDatabase.getInstance().isDetached(new UriFile(filePath, true));
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes every selected item on the sync thread, driven by ArrayProgressSource. advance()
	 * moves to the next index, which getCurrentProgress() returns, and the loop stops early once
	 * the progress source reports cancellation.
	 */
	private void deleteAllInBackground() {
        SyncManager.runOnSyncThread(new Runnable() {
            @Override
            public void run() {
                ArrayProgressSource progress = new ArrayProgressSource(files, activity);
                while (!progress.isCancelled() && progress.advance()) {
                    File currentItem = files.get(progress.getCurrentProgress());
                    if (!currentItem.isDirectory()) {
                        // topDirOnly is read when each item is processed, not when the task is
                        // queued.
                        DeleteFileHandler.this.deleteFileItem(currentItem, topDirOnly);
                    } else {
                        DeleteFileHandler.this.deleteFolderItem(currentItem);
                    }
                }
            }
        });
    }


	//-------------------------------------------------------------
	// ActionHandler interface implementation
	//-------------------------------------------------------------

    boolean topDirOnly;

	/**
	 * Only the "top_dir" key with a Boolean value is honoured. Other keys or value types leave
	 * topDirOnly unchanged, and it is false by default.
	 */
	@Override
	public void setParameter(String key, Object value)
	{
	    if (key.equals("top_dir") && value instanceof Boolean)
	        topDirOnly = ((Boolean)value).booleanValue();
	}
	
	@Override
	public void start()
	{
		// Exactly one item gets the detailed, sync-aware prompt; zero or several items get the
		// generic one.
		if (files.size() == 1) {
			
			File file = files.get(0);
			confirmDelete(file);
		}
		else {
			confirmDeleteFiles();
		}
	}

	@Override
	public void setActivity(androidx.fragment.app.FragmentActivity owningActivity)
	{
		activity = owningActivity;
	}
}
