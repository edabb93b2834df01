/*
 * Shows every root folder, sync exclusion skipped, and lets the user narrow the list to the
 * folders of one device. deviceCounts maps each device id, or CLOUND_ONLY for folders without one,
 * to the number of listed folders; the adapter's insert and remove hooks adjust it and broadcast
 * updates rebuild it. The device dialog lists those keys with counts, and picking one stores it in
 * currentFilter and installs this object as the adapter's item filter. Receivers registered in
 * createLoaderCallback are removed in cancelLoad.
 */
package com.pelvabex.sugarsync.folders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.OptionsDialog;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.SortModel;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.folderlist.EventListener;
import app.folderlist.AllRootFolderList;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.config.records.FolderItem;
import app.config.records.SharedFolderRefRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FilteredFolderList extends SugarSyncListView implements ListAdapter2.ItemFilter
{
	/**
	 * Orders workspaces first, then folders, then other items, and groups non-workspace items with
	 * different parents by owner; asc reverses only the name comparison, while the owner grouping
	 * and the path tie-break keep their order.
	 */
	public static class FolderComparator implements Comparator<ChangeEvent>
	{
		private ServiceRegistry services;
		private boolean asc;
		
		public FolderComparator(ServiceRegistry source, boolean asc)
		{
			services = source;
			this.asc = asc;
		}
		
		@Override
		public int compare(ChangeEvent fi1, ChangeEvent fi2)
		{
			// show workspaces before all other items
			if (fi1.isWorkspace() && !fi2.isWorkspace())
				return -1;
			if (!fi1.isWorkspace() && fi2.isWorkspace())
				return 1;

			// then folders before other items
			if (fi1.isFolder() && !fi2.isFolder())
				return -1;
			if (!fi1.isFolder() && fi2.isFolder())
				return 1;

			String uid1 = fi1.getParentPath();
			String uid2 = fi2.getParentPath();
			int rc;
			// Only non-workspace pairs with different parent paths are grouped: a known contact
			// comes before an unknown one, then contact names compare ignoring case, then the raw
			// parent paths. Parents u1 (Bob) and u2 (alice) put the u2 item first whatever asc is.
			if (!fi1.isWorkspace() && !fi2.isWorkspace() && !uid1.equals(uid2))
			{
				Contact contact1 = services.dataStore.findContact(uid1);
				Contact contact2 = services.dataStore.findContact(uid2);
				if (contact1 != null && contact2 == null)
					return -1;
				if (contact1 == null && contact2 != null)
					return 1;

				// sort shared by users
				if (contact1 != null)
				{
					rc = contact1.toString().compareToIgnoreCase(
						contact2.toString());
					if (rc != 0)
						return rc;
				}
				return uid1.compareTo(uid2);
			}
			rc = fi1.toString().compareToIgnoreCase(fi2.toString());
			if (!asc)
				rc = -rc;
			// Equal names are split by FolderItem path, with a null path first.
			if (rc == 0 && fi1 instanceof FolderItem &&
				fi2 instanceof FolderItem)
			{
				String path1 = ((FolderItem)fi1).getPath();
				String path2 = ((FolderItem)fi2).getPath();
				if (path1 == null && path2 != null)
					return -1;
				else if (path1 != null && path2 == null)
					return 1;
				else if (path1 != null)
					return path1.compareToIgnoreCase(path2);
			}
			return rc;
		}
	}

	/**
	 * Supplies the device dialog's rows and handles its clicks, reading the outer deviceCounts and
	 * currentFilter each time a row is drawn.
	 */
	private class DeviceFilterAdapter extends BaseAdapter
		implements Runnable,
		DialogInterface.OnClickListener
	{
		/**
		 * Set while a rebuild is queued on the main thread, so repeated scheduleRefresh calls post
		 * only one run.
		 */
		private boolean refreshPending;
		private ArrayList<String> visibleKeys;
		
		DeviceFilterAdapter()
		{
			rebuildItems(false);
			refreshPending = false;
		}
		
		private String formatCount(String key)
		{
			if (key.equals("ALL_FOLDERS"))
				return "";

			// A device whose folders were all removed keeps its entry at 0 and shows as (0).
			return " (" + deviceCounts.get(key).intValue() + ")";
		}
		
		/**
		 * Rows are ALL_FOLDERS, then counted device ids the workspace cache still resolves, sorted
		 * by workspace name ignoring case, then CLOUND_ONLY if counted. For counts {w1: 2, w2: 3,
		 * CLOUND_ONLY: 1} with w1 named Phone and w2 named Laptop, the rows are ALL_FOLDERS, w2,
		 * w1, CLOUND_ONLY. The constructor passes inUI false, so no change notice is sent then.
		 */
		private void rebuildItems(boolean inUI)
		{
			visibleKeys = new ArrayList<String>();
			Enumeration<String> keys = deviceCounts.keys();
			while (keys.hasMoreElements()) {
				String id = keys.nextElement();
				if (!id.equals("CLOUND_ONLY") &&
					serviceRegistry.workspaceCache.getWorkspace(id) != null)
					visibleKeys.add(id);
			}
			Collections.sort(visibleKeys, new Comparator<String>() {
				@Override
				public int compare(String id1, String id2)
				{
					ChangeEvent w1 = serviceRegistry.workspaceCache.getWorkspace(id1);
					ChangeEvent w2 = serviceRegistry.workspaceCache.getWorkspace(id2);
					return w1.toString().compareToIgnoreCase(w2.toString());
				}});

			if (deviceCounts.containsKey("CLOUND_ONLY"))
				visibleKeys.add("CLOUND_ONLY");
			visibleKeys.add(0, "ALL_FOLDERS");
			if (inUI)
				notifyDataSetChanged();
		}
		
		/**
		 * Called when the dialog is dismissed; clearing the outer devicePicker stops later
		 * refreshes from reaching this adapter.
		 */
		void detach()
		{
			devicePicker = null;
		}
		
		void scheduleRefresh()
		{
			if (!refreshPending)
			{
				refreshPending = true;
				AndroidApp.runOnMainThread(this);
			}
		}
		
		@Override
		public int getCount()
		{
			return visibleKeys.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return visibleKeys.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return 0;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int pos, View conv, ViewGroup parent)
		{
			ViewGroup root = (ViewGroup)(conv != null ? conv :
				activity.getLayoutInflater().inflate(
				R.layout.simple_list_element, parent, false));
			String id = visibleKeys.get(pos);
			TextView text = root.findViewById(R.id.text_main);
			text.setText(describeFilter(id) + formatCount(id));
			ImageView radio = root.findViewById(R.id.icon_check);
			radio.setImageResource(id.equals(currentFilter) ?
				R.drawable.ic_radio_on :
				R.drawable.ic_radio_off);
			return root;
		}

		@Override
		public void onClick(DialogInterface dialog, int pos)
		{
			// Choosing a row applies its key as the filter at once and refreshes the title.
			setFilter(visibleKeys.get(pos), true);
		}

		@Override
		public void run()
		{
			// Once the picker is detached the rebuild is skipped and refreshPending stays set, so
			// this adapter takes no more refreshes; showing the dialog again builds a new adapter.
			if (devicePicker != null)
			{
				refreshPending = false;
				rebuildItems(true);
			}
		}
	}
	
	/* keeps its adapter in a static field while the dialog is re-created */
	public static class DeviceFilterDialog extends androidx.fragment.app.DialogFragment
	{
		/**
		 * The adapter cannot go into the saved Bundle, so it is parked here between onSaveInstanceState and onCreate.
		 * Only one dialog can be restored at a time.
		 */
		private static DeviceFilterAdapter savedAdapter;
		
		private DeviceFilterAdapter adapter;
		
		public void setDeviceAdapter(DeviceFilterAdapter adapter2)
		{
			adapter = adapter2;
		}
		
		@Override
		public void onCreate(Bundle sis)
		{
			super.onCreate(sis);
			if (sis != null)
			{
				// On re-creation the adapter comes from the static field, which is then cleared so
				// only one dialog receives it; with no adapter at all the dialog closes itself.
				adapter = savedAdapter;
				savedAdapter = null;
			}
			if (adapter == null)
				dismiss();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			// Detaching clears the outer devicePicker, so count changes stop refreshing a dialog
			// that is gone.
			if (adapter != null)
				adapter.detach();
		}
		
		@Override
		public void onSaveInstanceState(Bundle sis)
		{
			super.onSaveInstanceState(sis);
			savedAdapter = adapter;
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			OptionsDialog.tintTitleDivider(getDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle sis)
		{
			// Without an adapter the base dialog is returned; onCreate has already asked for it to be
			// closed.
			if (adapter == null)
				return super.onCreateDialog(sis);
			
			AlertDialog.Builder builder = OptionsDialog.createBuilder(getActivity());
			builder.setTitle(R.string.DeviceFilter_DialogTitle);
			// The same adapter gives both the rows and the click handling.
			builder.setAdapter(adapter, adapter);
			builder.setCancelable(true);
			AlertDialog dlg = builder.create();
			dlg.getListView().setDividerHeight(0);
			return dlg;
		}
	}

	/**
	 * Number of listed folders per device id, with CLOUND_ONLY for folders that have none; single
	 * entries are never removed, only cleared all at once by the change receiver.
	 */
	private Hashtable<String, Integer> deviceCounts =
		new Hashtable<String, Integer>();
	/**
	 * Adapter of the open device dialog, or null when none is shown; refreshes are sent only while
	 * it is set.
	 */
	private DeviceFilterAdapter devicePicker;
	private EventListener folderCache;
	/**
	 * Key of the active filter: ALL_FOLDERS, CLOUND_ONLY or a device id.
	 */
	private String currentFilter = "ALL_FOLDERS";
	
	private BroadcastReceiver changeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action == null)
				return;
			
			// contact changes affect owner labels
			if (action.equals("IContactCache.updated"))
			{
				// Only a redraw is needed, since owner labels are looked up in the contact store
				// each time a row is bound.
				adapter.notifyDataSetChanged();
				return;
			}
			
			// a change to shared folders or workspaces rebuilds the counters
			if (action.equals("ISharedFolderRefCache.update") ||
				action.equals("IWorkspaceCache.update"))
			{
				// re-apply the current filter
				setFilter(currentFilter, false);

				// rebuild folder counters
				deviceCounts.clear();
				final boolean workspaces =
					action.equals("IWorkspaceCache.update");
				// The predicate always returns true, so every adapter item is recounted; on
				// workspace updates, FolderItems that already have a label get it reset to their
				// device when they now have exactly one.
				adapter.forEachUntil(new ListAdapter2.ItemPredicate() {
					@Override
					public boolean test(ChangeEvent ce)
					{
						adjustFolderCount(ce, 1);
						if (workspaces && ce instanceof FolderItem)
						{
							FolderItem share = (FolderItem)ce;
							if (share.getLabel() != null)
								assignDeviceIfSingle(
									share, true);
						}
						return true;
					}
				});
				
				// refresh the device picker if it is on screen
				if (devicePicker != null)
					devicePicker.scheduleRefresh();
				
				// refresh the list after workspace changes
				if (workspaces)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	public FilteredFolderList()
	{
		// Starts with no change event; the title comes from titleResId until a title is set.
		super(null);
		
		AllRootFolderList loader = new AllRootFolderList();
		loader.skipSyncExclusion();
		folderLoader = loader;
		
		canEditContent = true;
		
		titleResId = R.string.Nav_content;
		devicePicker = null;
	}
	
	/**
	 * Any id other than the two fixed keys is looked up in the workspace cache; an id it no longer
	 * resolves gives an empty label.
	 */
	private String describeFilter(String id)
	{
		String lbl;
		switch (id)
		{
		case "ALL_FOLDERS":
			lbl = AndroidApp.getString(R.string.DeviceFilter_AllFolders);
			break;
			
		case "CLOUND_ONLY":
			lbl = AndroidApp.getString(R.string.DeviceFilter_CloudOnly);
			break;
			
		default:
			ChangeEvent ws = serviceRegistry.workspaceCache.getWorkspace(id);
			lbl = (ws != null ? ws.toString() : "");
			break;
		}
		return lbl;
	}

	/**
	 * Looks up the owner by the item's parent path, falling back to the unknown-contact string;
	 * with nameOnly false the name is wrapped in the owned-by template, which createView uses
	 * outside menu mode.
	 */
	public static String ownerLabel(ServiceRegistry services, ChangeEvent ce,
		boolean nameOnly)
	{
		Contact contact = services.dataStore.findContact(ce.getParentPath());
		String owner = (contact == null ?
			AndroidApp.getString(R.string.FolderList_UnknownContact) :
			contact.toString());
		if (!nameOnly)
			owner = AndroidApp.getFormattedString(
				R.string.FolderList_OwnedByTemplate,
				owner);
		return owner;
	}

	/**
	 * Adds delta to every device key of ce: insertion passes 1 and removal -1. A folder outside
	 * the sync root mapped to w1 and w2 raises both by one, while a folder with no device raises
	 * CLOUND_ONLY; a count that falls to zero stays in the table.
	 */
	private void adjustFolderCount(ChangeEvent ce, int delta)
	{	
		Vector<String> ids;
		// the user's own folders name their devices in their memberships
		if (ce.isInSyncRoot())
			ids = serviceRegistry.workspaceCache.getWorkspaceIds(ce);
		else
			ids = getFolderKeys(ce);
		
		// folders without any device are counted as cloud-only
		if (ids.size() == 0)
			ids.add("CLOUND_ONLY");
		
		for (String key: ids)
		{
			Integer count = deviceCounts.get(key);
			if (count == null)
				count = delta;
			else
				count = count + delta;
			deviceCounts.put(key, count);
		}
	}
	
	/**
	 * Requires ce to be a FolderItem; gathers the mapped workspace ids of every sync mapping of
	 * its folder id, skipping mappings that have none.
	 */
	private Vector<String> getFolderKeys(ChangeEvent ce)
	{
		Vector<String> keys = new Vector<String>();
		for (SharedFolderRefRecord pref: serviceRegistry.preferences.getSyncMappings(((FolderItem) ce).getFolderId()))
		{
			ArrayList<String> show = pref.getMappedWorkspaces();
			if (show != null)
				keys.addAll(show);
		}
		return keys;
	}
	
	private void updateNeighbors(FolderItem fi, int pos)
	{
		// Only workspace items are compared with the rows at pos - 1 and pos + 1; out-of-range
		// positions are skipped and each neighbour is cast to FolderItem.
		if (!fi.isWorkspace())
			return;
		
		/* if a neighbouring workspace item has the same name, let both
		   take their only device where none is set yet */
		int[] nearbyPositions = { pos - 1, pos + 1 };
		Vector<? extends ChangeEvent> lst = adapter.getDisplayItems();
		for (int ii = 0; ii < nearbyPositions.length; ii++)
			if (nearbyPositions[ii] >= 0 &&
				nearbyPositions[ii] < lst.size())
			{
				FolderItem prev = (FolderItem)lst.elementAt(
					nearbyPositions[ii]);
				// When two adjacent workspaces share a name, each one still without a label is
				// labeled with its device id if it has exactly one.
				if (prev.isWorkspace() && prev.toString().equals(fi.toString()))
				{
					assignDeviceIfSingle(fi, false);
					assignDeviceIfSingle(prev, false);
				}
			}
	}

	/**
	 * ALL_FOLDERS removes the adapter filter; any other key lets accept decide each item. The
	 * title is refreshed only when host is set.
	 */
	private void setFilter(String filter, boolean inUI)
	{
		currentFilter = filter;
		if (filter.equals("ALL_FOLDERS"))
			adapter.setFilter(null);
		else
		{
			if (!inUI)
				Analytics.logEvent("FilterByDevice");

			adapter.setFilter(this);
		}
		if (host != null)
			host.updateTitleFor(this);
	}
	
	private void showDeviceFilterDialog()
	{
		DeviceFilterDialog dlg = new DeviceFilterDialog();
		// Each show builds a fresh adapter from the current counts and keeps it in devicePicker,
		// so later count changes refresh the open dialog.
		dlg.setDeviceAdapter(devicePicker = new DeviceFilterAdapter());
		dlg.show(activity.getSupportFragmentManager(), "devices selector");
	}
	
	/**
	 * Sets the label to the item's device id when it belongs to exactly one workspace, leaving it
	 * as is for zero or several; without force, an item that already has a label is skipped.
	 */
	private void assignDeviceIfSingle(FolderItem share, boolean force)
	{
		if (!force && share.getLabel() != null)
			return;

		Vector<String> devices =
			serviceRegistry.workspaceCache.getWorkspaceIds(share);
		if (devices.size() == 1)
			share.setLabel(devices.elementAt(0));
	}
	
	@Override
	public boolean accept(ChangeEvent ce)
	{
		// Uses the same device lookup as adjustFolderCount, so each filter shows the folders
		// counted under its key: CLOUND_ONLY accepts items with no device, and a device id accepts
		// items that list it.
		Vector<String> pointers;
		if (ce.isInSyncRoot())
			pointers = serviceRegistry.workspaceCache.getWorkspaceIds(ce);
		else
			pointers = getFolderKeys(ce);
		if (currentFilter.equals("CLOUND_ONLY"))
			return (pointers.size() == 0);
		return pointers.contains(currentFilter);
	}
	
	@Override
	protected EventListener createLoaderCallback()
	{
		// cancelLoad removes the network listener and the receiver registered here, so each call
		// needs a matching cancelLoad.
		folderCache = super.createLoaderCallback();
		serviceRegistry.networkMonitor.addListener(folderCache);
		
		/* monitor all classes of events that may affect appearance of a
		 * view
		 */
		serviceRegistry.localBroadcast.registerReceiver(changeReceiver,
			new IntentFilter("IContactCache.updated"));
		serviceRegistry.localBroadcast.registerReceiver(changeReceiver,
			new IntentFilter("ISharedFolderRefCache.update"));
		serviceRegistry.localBroadcast.registerReceiver(changeReceiver,
			new IntentFilter("IWorkspaceCache.update"));

		return folderCache;
	}
	
	@Override
	public void onBottomAction(int id)
	{
		switch (id)
		{
		case 202:
			HandlerFactory.ActionHandler assigner =
				HandlerFactory.createHandler(activity, 153);
			// Both handlers get this list's adapter through the adapter parameter and start at
			// once.
			assigner.setParameter("adapter", adapter);
			assigner.start();
			break;
		case 201:
			HandlerFactory.ActionHandler creator =
				HandlerFactory.createHandler(activity, 156);
			creator.setParameter("adapter", adapter);
			creator.start();
			break;
		case 301:
			showDeviceFilterDialog();
			break;
		default:
			super.onBottomAction(id);
			break;
		}		
	}
	
	@Override
	public void cancelLoad()
	{
		// Undoes the registrations made in createLoaderCallback before the base class cancels
		// loading.
		serviceRegistry.localBroadcast.unregisterReceiver(changeReceiver);
		serviceRegistry.networkMonitor.removeListener(folderCache);
		super.cancelLoad();
	}

	@Override
	protected ListAdapter2 createAdapter()
	{
		// The insert and remove hooks keep deviceCounts in step with the listed items; inserted
		// items are cast to FolderItem for the neighbour check.
		return new ListAdapter2(this)
		{
			@Override
			protected void onItemInserted(ChangeEvent ce, boolean added, int pos)
			{
				super.onItemInserted(ce, added, pos);
				adjustFolderCount(ce, 1);
				updateNeighbors((FolderItem)ce, pos);
			}
			
			@Override
			protected void onItemRemoved(ChangeEvent ce)
			{
				super.onItemRemoved(ce);
				adjustFolderCount(ce, -1);
			}
		};	
	}

	@Override
	protected SortModel createSortOptions(ChangeEvent ce)
	{
		// Mode 0 groups by owner in ascending order, mode 1 sorts only by name ignoring case, and
		// mode 2 uses the records' own compareRecords order.
		SortModel sorts = new SortModel("root_folders");
		sorts.addMode(0);
		sorts.setModeLabel(0,
			R.string.sortmode_by_owner);
		sorts.setComparator(0,
			new FolderComparator(serviceRegistry, true));
		
		sorts.addMode(1);
		sorts.setModeLabel(1,
			R.string.sortmode_by_folder_name);
		sorts.setComparator(1,
			new Comparator<ChangeEvent>() {
				public int compare(ChangeEvent ce1, ChangeEvent ce2)
				{
					return ce1.toString().compareToIgnoreCase(
						ce2.toString());
				}});
		
		sorts.addMode(2);
		sorts.setModeLabel(2,
			R.string.sortmode_by_date_added);
		sorts.setComparator(2,
			new Comparator<ChangeEvent>() {
			public int compare(ChangeEvent e1, ChangeEvent e2)
			{
				return e1.compareRecords(e2);
			}});
		return sorts;
	}
	
	@Override
	protected int getHeaderLayout()
	{
		return R.layout.list_header_content;
	}

	@Override
	protected boolean isAvailable(ChangeEvent ce)
	{
		return (ce instanceof FolderItem);
	}

	@Override
	protected void onDataLoaded()
	{
		super.onDataLoaded();
		
		// keep the displayed device list up-to-date
		if (devicePicker != null)
			devicePicker.scheduleRefresh();
	}
	
	@Override
	public View createView(int position, View conv, ViewGroup parent)
	{
		ViewGroup group = (ViewGroup)super.createView(position, conv, parent);
		ChangeEvent ce = adapter.getItem(position);
		// Workspace rows keep the base view; other rows show their name with the owner, as a bare
		// name in menu mode and as owned-by text otherwise.
		if (ce.isWorkspace())
			return group;

		ImageUtil.bindWithStatus(group,
			ce.toString(),
			null,
			ownerLabel(serviceRegistry, ce, host.isMenuMode()));
		return group;
	}
	
	@Override
	public void detach(DataSetObserver observer, boolean refresh)
	{
		host.getAdapter().restorePrevious();
		super.detach(observer, refresh);
	}

	@Override
	protected void openItem(ChangeEvent ce)
	{
		// open workspace with contents as usual
		if (ce.isWorkspace())
		{
			super.openItem(ce);
			return;
		}

		// Non-workspace items open as a plain list view rooted at the owner id, and inherit the
		// editable state.
		SugarSyncListView sfl = new SugarSyncListView(ce, true);
		sfl.setStartPath(ce.getParentPath());
		setupCanEditContent(sfl, ce);

		host.pushView(sfl);

		Analytics.logEvent("OpenFolder");
	}

	@Override
	public void attach(MainActivity ctx, DataSetObserver observer)
	{
		super.attach(ctx, observer);
		
		runBatchAction(new int[] {
			105,
			110,
			130 });
	}

	@Override
	public void fillTitle(ViewStacks.TitleState tstate)
	{
		tstate.title = (title != null ? title :
			AndroidApp.getString(titleResId));
		// The subtitle names the active device filter and is empty for ALL_FOLDERS.
		tstate.subtitle = currentFilter.equals("ALL_FOLDERS") ? null :
			describeFilter(currentFilter);
	}

	@Override
	protected void populateMenuBar(BottomMenu menu)
	{
		super.populateMenuBar(menu);
		// Adds the filter action 301, which onBottomAction answers with the device dialog, and
		// gives action 201 the add label and folder icon.
		menu.addAction(301, R.string.option_filter,
			R.drawable.option_bt_filter);
		menu.setActionLabel(201, R.string.option_add);
		menu.setActionIcon(201,
			R.drawable.option_bt_add_folder);
	}
}
