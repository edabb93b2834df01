/*
 * A contact list variant whose selection opens a gallery for the chosen contact instead of a
 * folder list, with no extra custom items and no bottom menu actions.
 */
package com.pelvabex.sugarsync.list;

import com.pelvabex.app.android.handler.ContactWithSharedAlbumListViewHandler;
import com.pelvabex.app.android.handler.ContactWithSharedFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.view.BottomMenu;

public class ContactWithSharedAlbumListView extends ContactWithSharedFolderListView 
{
	public ContactWithSharedAlbumListView(BBRecord rec) 
	{
		super(rec);
		// The handler built here replaces the one the superclass constructor assigned, so later
		// calls on this.handler reach this handler.
		ContactWithSharedAlbumListViewHandler h = new ContactWithSharedAlbumListViewHandler(rec);
		h.setCounterListener(this);
		this.handler = h;
	}

	protected BBRecord addCustomItems()
	{
		return null;
	}
	
	@Override
	protected void makeSelection(BBRecord selected)
	{
		BBContactRecord selectedItem = (BBContactRecord)selected;
		GalleryListView glv = 
				new GalleryListView(this.parentActivity, selectedItem, (ContactWithSharedFolderListViewHandler)this.handler);
		// The path is built from the numeric user id only; for example, id 42 gives "/sc/42".
		glv.setUserPath("/sc/" + selectedItem.getUserID().longValue()); //use user id only
		stacksManager.pushView(glv);
	} 
	
	@Override
	protected void setupBottomMenu(BottomMenu menu)
	{
		//no bottom menu actions
	}

}
