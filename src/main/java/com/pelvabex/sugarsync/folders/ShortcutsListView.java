/*
 * Lists the user's shortcuts loaded by a CollectionList. Entries of type 1 get ShortcutInfo
 * attached, so sort modes 2 and 3 can order them by shortcut id, newest or oldest first. Attaching
 * pushes action items onto the host adapter, and detach pops them with restorePrevious. Each
 * item's action list loses ids 130 and 132 and gains a new 132 bound to that item. Names starting
 * with "~" count as unavailable.
 */
package com.pelvabex.sugarsync.folders;

import android.database.DataSetObserver;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.ShortcutsDatabase;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks.EmptyState;
import com.pelvabex.sugarsync.view.SortModel;

import app.folderlist.CollectionList;
import app.config.records.ChangeEvent;
import app.config.records.ShortcutInfo;
import app.config.records.VersionRecord;
import app.log.Logger;
import app.net.session.QueryCursor.ChangeEntry;
import com.pelvabex.app.android.Analytics;

import java.util.ArrayList;
import java.util.Comparator;

public class ShortcutsListView extends SugarSyncListView
{
	public ShortcutsListView(ChangeEvent account)
	{
		super(account);
		titleResId = R.string.Nav_shortcuts;
		canEditContent = true;
		folderLoader = new CollectionList();
	}

	/**
	 * Clears the shortcuts database listener after the adapter is released.
	 */
	@Override
	public void releaseAdapter()
	{
		super.releaseAdapter();
		ShortcutsDatabase.getInstance().setListener(null);
	}

	@Override
	protected void fillEmptyState(EmptyState empty)
	{
		empty.configure(R.drawable.empty_shortcuts, R.string.EmptyState_titleShortcuts, R.string.EmptyState_shortcuts);
	}

	@Override
	protected SortModel createSortOptions(ChangeEvent root)
	{
		SortModel model = super.createSortOptions(root);
		model.setSortName("shortcuts");
		model.setModeLabel(2, R.string.sortmode_by_creation_time_newest);
		// Orders by shortcut id, largest first. Entries without ShortcutInfo count as 0 and end up
		// last. Example: ids 7, 3 and none sort as 7, 3, none.
		model.setComparator(2, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent left, ChangeEvent right)
			{
				long rightTime;
				long leftTime;
				ShortcutInfo rightInfo = ShortcutInfo.findShortcut(right);
				ShortcutInfo leftInfo = ShortcutInfo.findShortcut(left);
				if (rightInfo != null)
					rightTime = rightInfo.getShortcutId();
				else
					rightTime = 0;
				if (leftInfo != null)
					leftTime = leftInfo.getShortcutId();
				else
					leftTime = 0;
				if (rightTime > leftTime)
					return 1;
				if (leftTime > rightTime)
					return -1;
				return 0;
			}
		});
		model.setModeLabel(3, R.string.sortmode_by_creation_time_oldest);
		// Same ids in ascending order. Entries without ShortcutInfo count as 0 and come first.
		model.setComparator(3, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent left, ChangeEvent right)
			{
				long rightTime;
				long leftTime;
				ShortcutInfo leftInfo = ShortcutInfo.findShortcut(left);
				ShortcutInfo rightInfo = ShortcutInfo.findShortcut(right);
				if (rightInfo != null)
					rightTime = rightInfo.getShortcutId();
				else
					rightTime = 0;
				if (leftInfo != null)
					leftTime = leftInfo.getShortcutId();
				else
					leftTime = 0;
				if (leftTime > rightTime)
					return 1;
				if (rightTime > leftTime)
					return -1;
				return 0;
			}
		});
		return model;
	}

	@Override
	protected ChangeEvent toItem(ChangeEntry entry)
	{
		ChangeEvent file = super.toItem(entry);
		// Only type-1 entries are given shortcut info. If that fails, the item is still returned
		// and only a warning is logged, so it later sorts as 0.
		if (entry.type == 1 && !ShortcutInfo.attachShortcut(file))
			Logger.getInstance().warning("ShortcutsListView could not extend item:" + file + file.getPath());
		return file;
	}

	@Override
	public void detach(DataSetObserver finisher, boolean dismissMenu)
	{
		host.getAdapter().restorePrevious();
		super.detach(finisher, dismissMenu);
	}

	@Override
	protected void openItem(ChangeEvent file)
	{
		Analytics.logEvent("ShortcutGoTo");
		super.openItem(file);
	}

	@Override
	public void attach(MainActivity activity, DataSetObserver finisher)
	{
		super.attach(activity, finisher);
		// Action 132 has no target and gets flags 3. The other three use the three-argument form
		// with true.
		ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
		actions.add(new ListAction(132, null));
		actions.get(0).setFlags(3);
		actions.add(new ListAction(105, null, true));
		actions.add(new ListAction(110, null, true));
		actions.add(new ListAction(135, null, true));
		host.getAdapter().pushItems(actions);
	}

	@Override
	protected void populateMenuBar(BottomMenu menu)
	{
		super.populateMenuBar(menu);
		menu.removeAction(201);
		menu.removeAction(202);
	}

	/**
	 * Null names and names starting with "~" are filtered out.
	 */
	@Override
	protected boolean isAvailable(ChangeEvent item)
	{
		String name = item.toString();
		return name != null && !name.startsWith("~");
	}

	/**
	 * Unknown ids and VersionRecords that are not folders get an empty list. Otherwise 130 and 132
	 * are removed from the superclass's actions and a new 132 bound to the parent is added, so 132
	 * appears exactly once, at the end.
	 */
	@Override
	public ArrayList<MenuItem2> loadChildren(String parentId)
	{
		ChangeEvent parentItem = adapter.findItem(parentId);
		if (parentItem == null || (parentItem instanceof VersionRecord && !parentItem.isFolder()))
			return new ArrayList<MenuItem2>();

		ArrayList<MenuItem2> actions = super.loadChildren(parentId);
		MenuItem2.removeById(actions, 130);
		MenuItem2.removeById(actions, 132);
		MenuItem2 action = new ListAction(132, parentItem);
		action.setFlags(3);
		actions.add(action);
		return actions;
	}

	@Override
	protected boolean allowSelect()
	{
		return true;
	}
}
