/*
 * Lists the contents of a backup folder without editing: folders open as further BackupFolderList
 * views that keep the same owner name and start path, and anything else opens through the base
 * list. attach adds two list actions to the host adapter and detach restores the previous set.
 * Every row gets action 145, and only non-folder rows also get 135 and 160.
 */
package com.pelvabex.sugarsync.folders;

import android.database.DataSetObserver;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.records.ChangeEvent;

import java.util.ArrayList;

public class BackupFolderList extends SugarSyncListView
{
	private String ownerName;

	public BackupFolderList(ChangeEvent ce, String title, String owner)
	{
		super(ce);
		canEditContent = false;
		footerView = null;
		this.title = title;
		ownerName = owner;
	}

	@Override
	protected void fillEmptyState(ViewStacks.EmptyState tstate)
	{
		tstate.messageText = AndroidApp.getString(R.string.EmptyState_backup);
	}
	
	@Override
	public void detach(DataSetObserver observer, boolean refresh)
	{
		// Pairs with pushItems in attach; both actions pushed there are dropped by restoring the
		// previous items.
		host.getAdapter().restorePrevious();
		super.detach(observer, refresh);
	}
	
	@Override
	protected void openItem(ChangeEvent ce)
	{
		if (ce.isFolder())
		{
			SugarSyncListView flist =
				new BackupFolderList(ce, ce.toString(), ownerName);
			flist.setStartPath(startPath);
			host.pushView(flist);
			
			Analytics.logEvent("OpenFolder");
		}
		else
			super.openItem(ce);
	}
	
	@Override
	public void attach(MainActivity ctx, DataSetObserver observer)
	{
		super.attach(ctx, observer);
		
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		items.add(new ListAction(135, null, true));
		items.add(new ListAction(145, null, true));
		host.getAdapter().pushItems(items);
	}
	
	@Override
	public void fillTitle(ViewStacks.TitleState tstate)
	{
		tstate.title = title;
		// The owner name fills the archive template, so the subtitle names the owner while the
		// title names the current folder.
		tstate.subtitle = AndroidApp.getFormattedString(R.string.protected_nav_archive_template, ownerName);
	}
	
	@Override
	protected void populateMenuBar(BottomMenu menu)
	{
		super.populateMenuBar(menu);
		menu.removeAction(201);
		menu.removeAction(202);
	}
	
	@Override
	public ArrayList<MenuItem2> loadChildren(String parentId)
	{
		ChangeEvent ce = adapter.findItem(parentId);
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		
		ListAction explore_action = new ListAction(145, ce);
		explore_action.setFlags(3);
		items.add(explore_action);
		// Folder rows get only the 145 action; the other two actions are added for files alone.
		if (!ce.isFolder())
		{
			ListAction return_action = new ListAction(135, ce);
			return_action.setFlags(3);
			items.add(return_action);
			items.add(new ListAction(160, ce));
		}
		return items;
	}
	
	@Override
	public boolean isNotUploadTarget()
	{
		return true;
	}
}
