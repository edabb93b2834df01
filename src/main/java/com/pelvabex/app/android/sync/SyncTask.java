package com.pelvabex.app.android.sync;

import app.config.AppSession;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;

class SyncTask extends FolderLoader
{
	public SyncTask(ChangeEvent elem)
	{
		super(elem);
		// Active only when the element's parent path equals the current base URL.
		setActive(AppSession.getBaseUrl().equals(elem.getParentPath()));
	}
	@Override
	protected String getKey()
	{
		// One key per user id.
		return account.getPath() + ":Sync";
	}
}
