package com.pelvabex.sugarsync.list;

import com.pelvabex.app.handler.RecentDocsListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * View with the recently changed documents
 */
public class RecentDocsListView extends SugarSyncListView {
	/**
	 * Constructor
	 * @param rec base record
	 */
	public RecentDocsListView(BBRecord rec) {
		super(rec);
		handler = new RecentDocsListViewHandler(rec);
	}
}
