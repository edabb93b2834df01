package com.pelvabex.sugarsync.list;

import com.pelvabex.app.handler.RootFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * View with the root folders of a workspace
 */
public class RootFolderListView extends SugarSyncListView {
	/**
	 * Constructor
	 * @param rec workspace record
	 */
	public RootFolderListView(BBRecord rec) {
		super(rec);
		handler = new RootFolderListViewHandler(rec);
	}
}
