/*
 * Shows a shared-folder list backed by a SharedFolderListViewHandler for the given record. Upload
 * and new are removed from the bottom menu and sort modes 2 and 3 are dropped. attach pushes
 * share, sync and shortcut as multi-selection actions, and detach restores the previous adapter
 * items before the base detach, so the two calls must stay paired.
 */
package com.pelvabex.sugarsync.list;

import android.database.DataSetObserver;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.handler.SharedFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;
import com.pelvabex.sugarsync.view.ViewStacks;

public class SharedFolderListView extends SugarSyncListView
{
	public SharedFolderListView(BBRecord rec)
	{
		super(rec, false);
		handler=new SharedFolderListViewHandler(rec);
	}
	
	@Override
	protected void setupBottomMenu(BottomMenu menu)
	{
		super.setupBottomMenu(menu);
		menu.removeAction(UPLOAD_BOTTOM_ID);
		menu.removeAction(NEW_BOTTOM_ID);
	}
	
    @Override
    protected String getEmptyListString()
    {
        return AndroidApp.getString( R.string.EmptyState_private_sharing );
    }

    @Override
    protected SortSelector createSortSelector( BBRecord currentRec )
    {
        SortSelector s = super.createSortSelector( currentRec );
        s.setName( "shared_folders" );
        s.removeMode( 2 );
        s.removeMode( 3 );
        return s;
    }
	
	@Override
	public void setPrevious( ViewStacks.ViewEntry prev )
	{
		// An analytics event is logged each time this view is given a previous entry.
		TestBridge.onFlurryEvent( "OpenOwnedByMe" );
		super.setPrevious( prev );
	}
	
	@Override
	public void attach( MainActivity mainActivity, DataSetObserver observer )
	{
		super.attach( mainActivity, observer );
		pushPredefMultiselActions( new int[] { SUGAR_SHARE_ID, SUGAR_SYNC_ID, SUGAR_SHORTCUT_ID } );
	}
	
	@Override
	public void detach( DataSetObserver observer, boolean pushDialog )
	{
		// Undoes the item push made in attach.
		stacksManager.getAdapter().restorePrevious();
		super.detach( observer, pushDialog );
	}

}
