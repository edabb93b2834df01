/*
 * Shows an archive list that cannot be edited, and opens each chosen item as a nested
 * BackupFolderList on the host's view stack. attach pushes an extra list action into the host
 * adapter and detach restores the previous set, so the two run as a pair. Each row offers two
 * per-item actions, and action 143 becomes a handler bound to the folder being listed.
 */
package com.pelvabex.sugarsync.folders;

import android.database.DataSetObserver;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.records.ChangeEvent;

import java.util.ArrayList;

public class ArchiveFolderList extends SugarSyncListView
{
	public ArchiveFolderList(ChangeEvent ce)
	{
		super(ce);
		canEditContent = false;
		footerView = null;
	}

	@Override
	protected void fillEmptyState(ViewStacks.EmptyState tstate)
	{
		tstate.configure(R.drawable.empty_protected_folders,
			0,
			R.string.EmptyState_archive);
	}
	
	@Override
	public void detach(DataSetObserver observer, boolean refresh)
	{
		// Undoes the pushItems done in attach before the base detach runs, so the host adapter is
		// left as it was before this list was shown.
		host.getAdapter().restorePrevious();
		super.detach(observer, refresh);
	}
	
	@Override
	protected void openItem(ChangeEvent ce)
	{
		// The new list takes this list's folder name as its title and the opened item's name as
		// its owner name, which fills its subtitle template.
		String user = folderLoader.getFolder().toString();
		SugarSyncListView flist =
			new BackupFolderList(ce, user, ce.toString());
		flist.setStartPath(startPath);

		host.pushView(flist);
		
		Analytics.logEvent("OpenFolder");
	}

	@Override
	public void attach(MainActivity ctx, DataSetObserver observer)
	{
		super.attach(ctx, observer);
		
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		items.add(new ListAction(145, null, true));
		host.getAdapter().pushItems(items);
	}

	@Override
	protected HandlerFactory.ActionHandler createActionFor(int actionId,
		ChangeEvent ce)
	{
		switch (actionId)
		{
		case 143:
			HandlerFactory.ActionHandler ac =
				HandlerFactory.createHandler(activity,
				510);
			// The handler's parent is the folder being listed, not the row item ce.
			ac.setParameter("parent", folderLoader.getFolder());
			return ac;
		}
		return super.createActionFor(actionId, ce);
	}

	@Override
	public void fillTitle(ViewStacks.TitleState tstate)
	{
		tstate.title = title;
		tstate.subtitle = AndroidApp.getString(R.string.protected_nav_archives);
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
		
		ListAction import_action = new ListAction(143, ce);
		// addFlags keeps the action's existing flags and adds 16 only when the grace-period check
		// passes; setFlags below replaces the flags with 3 instead.
		if (serviceRegistry.sessionService.checkGracePeriod(false))
			import_action.addFlags(16);
		items.add(import_action);
		
		ListAction explore_action = new ListAction(145, ce);
		explore_action.setFlags(3);
		items.add(explore_action);
		return items;
	}
	
	@Override
	protected int getHeaderLayout()
	{
		// Returns -1 where the other lists return a layout resource id.
		return -1;
	}
	
	@Override
	public boolean isNotUploadTarget()
	{
		return true;
	}
}
