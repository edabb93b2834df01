/*
 * Renames a folder given as a ChangeEvent on the server only. It reuses the RenameHandler dialog
 * and remote flow but skips the local path lookup and the local file rename.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.RenameTracker;
import app.storage.uri.ExistenceCheck;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.tables.Record;

public class RenameFolderHandler extends RenameHandler implements HandlerFactory.ActionHandler, ExistenceCheck.ExistenceCheckListener {

	RenameFolderHandler(Activity activity) {
		super(activity);
	}

	@Override
	protected void renameItem() {
		startRemoteRename();
	}

	@Override
	public void addItem(Object item) {
		// The item must be a ChangeEvent, and the current name comes from its toString.
		this.item = (ChangeEvent) item;
        this.name = this.item.toString();
        this.isFolder = this.item.isFolder();
	}

	@Override
	public void onFileNotFound(ExistenceCheck checker) {
		// Uses the record the item already holds instead of loading it from the server.
		super.onObjectLoaded(item.getRecord());
	}

	@Override
	public void onObjectSaved(Record record) {
		try {
			Analytics.logEvent("RenameFileFolder");
			// The offline database is updated only when the folder has a local path and the
			// RenameTracker rename reports success; in both cases the progress dialog is
			// dismissed.
			if (OfflineDatabase.getInstance().getFilePathByDsid(item.getDsid()) != null) {
				RenameTracker request = new RenameTracker(item.getDsid(), newName);
				if (request.renameObject()) {
					OfflineDatabase.RecordEditor rb = OfflineDatabase.getInstance().editByDsid(item.getDsid());
					rb.withRecordBlob(record);
					rb.update();
				}
			}
			dismissProgressDialog();
		} catch (DatabaseException e) {
			Logger.getInstance().error("RemoteRename exception", e);
			showRenameFailure();
		}
	}
}
