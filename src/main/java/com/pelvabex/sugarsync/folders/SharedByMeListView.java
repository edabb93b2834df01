/*
 * Sets up the shared-folders list: a SharedFolderList loads the entries, two sort modes are
 * dropped, and actions 201 and 202 leave the bottom menu. Attaching runs a batch of actions, and
 * detaching restores the host adapter's previous state before the superclass detach.
 */
package com.pelvabex.sugarsync.folders;

import android.database.DataSetObserver;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks.EmptyState;
import com.pelvabex.sugarsync.view.SortModel;

import app.folderlist.SharedFolderList;
import app.config.records.ChangeEvent;

/**
 * Lists the folders the user shares, using the shared_folders sort key without the date modes 2 and 3.
 */
public class SharedByMeListView extends SugarSyncListView
{
	public SharedByMeListView(ChangeEvent root)
	{
		super(root, false);
		titleResId = R.string.Nav_shared_by_me;
		folderLoader = new SharedFolderList(root);
	}

	@Override
	protected void fillEmptyState(EmptyState empty)
	{
		empty.configure(R.drawable.empty_shared_by_me, R.string.EmptyState_titleSharedByMe, R.string.EmptyState_private_sharing);
	}

	@Override
	protected SortModel createSortOptions(ChangeEvent root)
	{
		SortModel model = super.createSortOptions(root);
		model.setSortName("shared_folders");
		model.removeMode(2);
		model.removeMode(3);
		return model;
	}

	@Override
	protected int getHeaderLayout()
	{
		return -1;
	}

	@Override
	protected void populateMenuBar(BottomMenu menu)
	{
		super.populateMenuBar(menu);
		menu.removeAction(201);
		menu.removeAction(202);
	}

	@Override
	public void attach(MainActivity activity, DataSetObserver finisher)
	{
		super.attach(activity, finisher);
		// Runs the batch with actions 105, 110 and 130 only after the superclass has attached.
		runBatchAction(new int[] {105,
								110,
								130 });
	}

	@Override
	public void detach(DataSetObserver finisher, boolean dismissMenu)
	{
		// Restores the host adapter before super.detach, undoing what attach set up.
		host.getAdapter().restorePrevious();
		super.detach(finisher, dismissMenu);
	}
}
