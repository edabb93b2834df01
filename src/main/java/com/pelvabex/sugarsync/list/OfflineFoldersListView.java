package com.pelvabex.sugarsync.list;

import com.pelvabex.app.handler.OfflineFoldersListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * View with offline folders
 */
public class OfflineFoldersListView extends SugarSyncListView {
	/**
	 * Constructor
	 * @param rec base folder record
	 */
	public OfflineFoldersListView(BBRecord rec) {
		// The handler is set after the base constructor runs and replaces whatever the base class
		// set.
		super(rec);
		handler = new OfflineFoldersListViewHandler(rec);
	}
}
