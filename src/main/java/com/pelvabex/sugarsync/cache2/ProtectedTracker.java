/*
 * Finds the nearest folder that has archive info from the transport or is a root folder, starting
 * at one object and walking up through its parents, and reports that folder and its info to
 * protected listeners. Each file or folder change to the object is stored in item and runs
 * refreshParent. If the item resolves itself, the tracker drops any parent subscription and
 * notifies. Otherwise it subscribes as a protected listener for the parent's id and copies that
 * tracker's onFolderChanged reports. Transport archive changes run the check again.
 */
package com.pelvabex.sugarsync.cache2;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.datastore.model.ArchiveInfo;
import app.tables.RecordException;
import app.tables.StringValue;

import com.pelvabex.sugarsync.cache.ProtectedFolderManager;
import com.pelvabex.sugarsync.cache.RemoteCallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

class ProtectedTracker extends ObjectTracker
implements RemoteCallbacks.MetadataListener, ProtectedFolderManager.ProtectedFolderListener, RemoteCallbacks.ProtectedListener {
	private ChangeEvent folder;
	private ArchiveInfo folderInfo;
	private ChangeEvent item;
	private String parentDsid;

	ProtectedTracker(String folderDsid) {
		super(folderDsid);
		services.transport.addListener(this);
		services.syncClient.addMetadataListener(folderDsid, this);
	}

	/**
	 * Synchronized like onFolderChanged, so a parent report cannot interleave with a switch to
	 * another parent.
	 */
	private synchronized void refreshParent() {
		if (resolveFolder()) {
			clearParent();
			notifyListeners();
		} else {
			String pid = fetchParentId();
			// A parent is subscribed again only when its id changes, so repeated changes to the
			// same item keep the existing subscription. A null parent id leaves the current one in
			// place.
			if (pid != null && !pid.equals(parentDsid)) {
				clearParent();
				parentDsid = pid;
				services.syncClient.addProtectedListener(parentDsid, this);
			}
		}
	}

	private void clearParent() {
		if (parentDsid != null) {
			services.syncClient.removeProtectedListener(parentDsid, this);
			parentDsid = null;
		}
	}

	private String fetchParentId() {
		return item.getItem().getParentFolderPath();
	}

	private boolean resolveFolder() {
		// A root folder with no folder info still counts, ending the walk; folderInfo then keeps
		// whatever value it had before.
		if (item.isContainer()) {
			ArchiveInfo aFolderInfo = services.transport.getArchive(item.getPath());
			if (aFolderInfo != null) {
				folder = item;
				folderInfo = aFolderInfo;
				return true;
			} else if (item.isRootFolder()) {
				folder = item;
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void onFolderChanged(ChangeEvent aFolder, ArchiveInfo aFolderInfo) {
		// The parent dispatches on the scheduler thread: a report of it that comes after this
		// tracker found its own folder and left the parent is stale.
		if (parentDsid == null)
			return;
		folder = aFolder;
		folderInfo = aFolderInfo;
		notifyListeners();
	}

	@Override
	protected void dispatch(CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> list) {
		// Nothing is sent until a folder is known, either resolved here or reported by the parent.
		if (folder != null) {
			for (RemoteCallbacks.ObjectListener listener: list) {
				((RemoteCallbacks.ProtectedListener)listener).onFolderChanged(folder, folderInfo);
			}
		}
	}

	@Override
	protected void onReleased() {
		services.syncClient.removeMetadataListener(trackId, this);
		clearParent();
		services.transport.removeListener(this);
	}

	@Override
	public void onChanged(ChangeEvent change) {
		if (change instanceof FolderItem || change instanceof FileItem) {
			item = change;
			refreshParent();
		}
	}

	@Override
	public void onArchiveChanged(String dsid) {
		// item is null until the first metadata change arrives, and refreshParent reads it
		// unguarded.
		if (item != null) {
			refreshParent();
		}
	}
}
