/*
 * Works out which devices (workspaces) a folder is synced to and reports their sorted names with a
 * sync-all flag. It follows the object's metadata. For a synced folder (the sync root's root, a
 * sync-root folder that has workspaces, or a folder outside the sync root with sync enabled), it
 * reads the workspaces directly and listens for cache broadcasts. Otherwise it subscribes to the
 * parent's tracker and takes that tracker's reports through onWorkspacesUpdated. Every result ends
 * in notifyListeners, and dispatch waits until a list exists.
 */
package com.pelvabex.sugarsync.cache2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.config.records.SharedFolderRefRecord;
import app.tables.RecordException;
import app.tables.StringValue;

import com.pelvabex.sugarsync.cache.RemoteCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncedDevicesTracker extends ObjectTracker
		implements RemoteCallbacks.MetadataListener, RemoteCallbacks.SyncedDevicesListener, Comparator<String> {
	private BroadcastReceiver updateReceiver;
	private ArrayList<String> workspaceIds;
	/**
	 * Set here only for folders outside the sync root or from a parent's report; inside the sync
	 * root it keeps its earlier value.
	 */
	private boolean syncAll;

	public SyncedDevicesTracker(String folderDsid) {
		super(folderDsid);
		services.syncClient.addMetadataListener(folderDsid, this);
	}

	private void clearParent() {
		if (parentId != null) {
			services.syncClient.removeSyncedDevicesListener(parentId, this);
			parentId = null;
		}
	}

	private String fetchParentId(ChangeEvent change) {
		return change.getItem().getParentFolderPath();
	}

	private synchronized void refreshSyncedDevices() {
		Vector<String> aWorkspaceIds;
		if (folder.isInSyncRoot()) {
			aWorkspaceIds = services.workspaceCache.getWorkspaceIds(folder);
		} else {
			// Outside the sync root, the ids are gathered from every sync mapping of the folder's
			// path.
			ArrayList<SharedFolderRefRecord> mappings = services.preferences.getSyncMappings(folder.getPath());
			aWorkspaceIds = new Vector<String>();
			for (SharedFolderRefRecord m: mappings) {
				aWorkspaceIds.addAll(
						m.getMappedWorkspaces());
			}

			syncAll = ((FolderItem)folder).isSyncEnabled();
		}

		// sort workspace names
		sortWorkspaces(aWorkspaceIds);
		notifyListeners();
	}

	private void sortWorkspaces(Vector<String> aWorkspaceIds) {
		// Ids whose workspace is not in the cache are dropped, so the list can be shorter than the
		// ids: three ids with one unknown give two names.
		ArrayList<String> names = new ArrayList<String>(aWorkspaceIds.size());
		for (String id: aWorkspaceIds) {
			ChangeEvent w = services.workspaceCache.getWorkspace(id);
			if (w != null) {
				names.add(w.toString());
			}
		}
		// Now sort list of workspaces
		Collections.sort(names, this);
		// The field receives display names (each workspace's toString), not ids.
		workspaceIds = names;
	}

	/**
	 * The walk stops at the user's own root folder or at an own folder mapped to a device: their
	 * memberships name the devices they are on.
	 */
	private boolean isSynced(ChangeEvent change) {
		if (change.isContainer()) {
			if (change.isInSyncRoot()) {
				return change.isRootFolder() || !services.workspaceCache.getWorkspaceIds(change).isEmpty();
			} else {
				return ((FolderItem)change).isSyncEnabled();
			}
		} else {
			return false;
		}
	}

	@Override
	protected void dispatch(CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> list) {
		if (workspaceIds != null) {
			for (RemoteCallbacks.ObjectListener listener: list) {
				((RemoteCallbacks.SyncedDevicesListener)listener).onWorkspacesUpdated(workspaceIds, syncAll);
			}
		}
	}

	@Override
	protected void onReleased() {
		services.syncClient.removeMetadataListener(trackId, this);
		clearParent();
		unregisterListeners();
	}

	private void registerListeners() {
		// The guard keeps a second synced change from registering the receiver again.
		if (updateReceiver == null) {
			updateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					refreshSyncedDevices();
				}
			};
			services.localBroadcast.registerReceiver(updateReceiver, new IntentFilter("IWorkspaceCache.update"));
			// Shared-folder ref updates matter only outside the sync root, where the mappings are
			// read. The filters are chosen once, at registration.
			if (!folder.isInSyncRoot()) {
				services.localBroadcast.registerReceiver(updateReceiver, new IntentFilter("ISharedFolderRefCache.update"));
			}
		}
	}

	private void unregisterListeners() {
		if (updateReceiver != null) {
			services.localBroadcast.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	@Override
	public int compare(String o1, String o2) {
		return o1.compareToIgnoreCase(o2);
	}

	@Override
	public void onChanged(ChangeEvent aChangeEvent) {
		if (aChangeEvent instanceof FolderItem ||
				aChangeEvent instanceof FileItem) {
			folder = aChangeEvent;
			if (isSynced(folder)) {
				// A synced folder answers for itself, so any parent subscription is dropped before
				// the workspaces are read directly.
				clearParent();
				registerListeners();
				refreshSyncedDevices();
			} else {
				// Stops the broadcasts so they no longer recompute a folder that is now answered
				// by its parent.
				unregisterListeners();
				String pid = fetchParentId(folder);
				// The same parent id keeps the existing subscription; a null id leaves it
				// unchanged.
				if (pid != null && !pid.equals(parentId)) {
					clearParent();
					parentId = pid;
					services.syncClient.addSyncedDevicesListener(parentId, this);
				}
			}
		}
	}

	private String parentId;
	private ChangeEvent folder;

	@Override
	public void onWorkspacesUpdated(ArrayList<String> workspaceIds, boolean all) {
		this.workspaceIds = workspaceIds;
		syncAll = all;
		notifyListeners();
	}
}
