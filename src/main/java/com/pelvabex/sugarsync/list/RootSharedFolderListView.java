/*
 * Shows a fixed two-entry root list for shared folders instead of running a query. startQuery
 * inserts two local records, and getIconResID and makeSelection tell them apart by comparing each
 * record's toString with the two label constants. Choosing the owned entry pushes a
 * SharedFolderListView with sharing turned off; any other entry pushes a
 * ContactWithSharedFolderListView.
 */
package com.pelvabex.sugarsync.list;

import android.content.Context;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;

public class RootSharedFolderListView extends SugarSyncListView {
	/**
	 * Both labels are resolved once, when the class loads, from the application context. Record
	 * labels must match them exactly or the icon and navigation choices fall through to the
	 * shared-with-me branch.
	 */
	public static final String SHARED_WITH_ME_ITEM = AndroidApp.getApplicationContext().getString(R.string.shared_with_me); 
	public static final String OWNED_BY_ME_ITEM = AndroidApp.getApplicationContext().getString(R.string.owned_by_me); 

	public RootSharedFolderListView(Context parent, BBRecord rec) {
		super(parent, rec);
		handler = null;
	}

	public RootSharedFolderListView(Context parent, SugarSyncListView oldView) {
		super(parent, oldView);
	}

	@Override
	protected void setup(Context parent, BBRecord rec) {
		super.setup(parent, rec);
		title = WorkspaceListView.SHARED_FOLDER_ITEM_NAME;
		parentActivity.setTitleString(title);
		allowsSharing = false;
	}

	@Override
	protected int getIconResID(BBRecord rec) {
		return (rec.toString().equals(SHARED_WITH_ME_ITEM)) ? R.drawable.shared_folder : R.drawable.owned_folder;
	}

	public void makeSelection(int position) {
		// A position of -1 means nothing is selected, so the call does nothing.
		if (position != -1) {
			BBRecord selected = filesAdapter.getItem(position);
			if (selected.toString().equals(OWNED_BY_ME_ITEM)) {
				SharedFolderListView sflv = new SharedFolderListView(parentActivity, selected);
				sflv.setAllowsSharing(false);
				parentActivity.pushNewFolderList(sflv, true);
			} else
				parentActivity.pushNewFolderList(new ContactWithSharedFolderListView(parentActivity, selected), true);
		}
	}
	
	@Override
	public void startQuery() {
		BBCustomNonDSRecord sharedItem = new BBCustomNonDSRecord(SHARED_WITH_ME_ITEM, true);
		// Both records are inserted at index 0, so the one inserted second, owned by me, ends up
		// first in the list.
		filesAdapter.insert(sharedItem, 0);
		
		BBCustomNonDSRecord myItem = new BBCustomNonDSRecord(OWNED_BY_ME_ITEM, true);
		filesAdapter.insert(myItem, 0);
		
		// No background work was started, so the progress indicator is hidden at once.
		parentActivity.setProgressVisible(false);
	}
	
	@Override
	public void closeQuery() {
		
	}

}
