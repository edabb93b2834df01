/*
 * Works out the sorted names of the devices a file or folder is synced on, plus a view-only flag,
 * and passes them to observers. It observes the item's own metadata through the factory. When the
 * item is a folder where the walk up stops, it reads devices from the workspace or
 * shared-folder-ref caches and reads them again when those caches broadcast. Otherwise it
 * subscribes to the parent folder's tracker of this same kind and relays that parent's list, so a
 * chain of trackers climbs until it reaches a stopping folder. willStopWork undoes every factory
 * registration it makes.
 */
package com.pelvabex.sugarsync.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBSharedFolderRefRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.record.Path;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each instance observes other trackers and also serves as the case-insensitive comparator for its
 * own device names.
 */
public class SyncedOnDeviceObjectTracker extends GeneralObjectTracker implements IObjectTrackerFactory.MetadataStateObserver, IObjectTrackerFactory.SyncedOnDevicesStateObserver, Comparator<String> {
	private ArrayList<String> syncedDevices;
	private String parentDsid;
	/**
	 * The last file or folder record seen; onMetadataChange sets it before calling
	 * startCacheObserving or obtainAndProvideDevices, which both read it.
	 */
	private BBRecord trackedItem;
	private BroadcastReceiver receiver;
	private boolean viewOnly;
	
	public SyncedOnDeviceObjectTracker(String trackId) {
		super(trackId);
		root.objectTrackerFactory.startMetadataTracking(trackId, this);		
	}

	@Override
	public void onMetadataChange(BBRecord dataItem) {
		// Records of any other kind are ignored and leave the current state unchanged.
		if (dataItem instanceof BBFolderRecord || dataItem instanceof BBFileRecord) {
			trackedItem = dataItem;
			boolean shouldStopTraverse = shouldStopTraverse(dataItem);
			
			if (shouldStopTraverse) {
				// A stopping folder reads its own devices, so any parent subscription from an
				// earlier state is dropped first.
				freeParentTracker();
				startCacheObserving();
				obtainAndProvideDevices();
			}
			else {
				// the device list is inherited from the parent folder
				stopCacheObserving();
				String newParentDis = getParentDsid(dataItem);
				// Subscribes again only when the parent changes; a null parent leaves the current
				// subscription and list as they are.
				if (newParentDis != null && !newParentDis.equals(parentDsid)) {
					freeParentTracker();
					parentDsid = newParentDis; 
					// The parent's list then arrives through onSyncedOnDevicesListUpdate, at once
					// if the parent already has one, because addObserver schedules a delivery.
					root.objectTrackerFactory.startSyncedOnDeviceTracking(parentDsid, this);
				}
			}
		}
	}
	
	@Override
	public void onSyncedOnDevicesListUpdate(ArrayList<String> devices, boolean viewOnly) {
		// Stores the parent's list object as it is and passes it on to this tracker's own
		// observers.
		this.syncedDevices = devices;
		this.viewOnly = viewOnly;
		requestToNotifyAllListeners();
	}

	@Override
	protected void notifyObservers(CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> observers) {
		if (syncedDevices != null) {
			for (IObjectTrackerFactory.ObjectStateObserver o : observers) {
				IObjectTrackerFactory.SyncedOnDevicesStateObserver ob = (IObjectTrackerFactory.SyncedOnDevicesStateObserver)o;
				ob.onSyncedOnDevicesListUpdate(syncedDevices, viewOnly);
			}
		}
	}

	@Override
	protected void willStopWork() {
		root.objectTrackerFactory.stopMetadataTracking(trackId, this);
		freeParentTracker();
		stopCacheObserving();
	}

	@Override
	public int compare(String lhs, String rhs) {
		return lhs.compareToIgnoreCase(rhs);
	}
	
	private void freeParentTracker() {
		if (parentDsid != null) {
			root.objectTrackerFactory.stopSyncedOnDeviceTracking(parentDsid, this);
			parentDsid = null;
		}
	}
	
	private void startCacheObserving() {
		// Registers only once while in the stopping state; stopCacheObserving clears the receiver,
		// so a later return to that state registers again.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					obtainAndProvideDevices();
				}
			};
		
			root.localBroadcastManager.registerReceiver(receiver, new IntentFilter("IWorkspaceCache.update"));
			// Items that are not owned take their devices from shared-folder refs, so updates to
			// that cache also trigger a fresh read.
			if (!trackedItem.isOwned()) {
				root.localBroadcastManager.registerReceiver(receiver, new IntentFilter("ISharedFolderRefCache.update"));
			}
		}
	}
	private void stopCacheObserving() {
		if (receiver != null) {
			root.localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	// traversal stops at an owned root folder or at the root of a shared folder
	private boolean shouldStopTraverse(BBRecord rec) {
		boolean result = false;
		
		if (rec.isFolder()) {
			// Any record whose isFolder is false gives false, and so does an owned folder that is
			// not a root, for example, so the walk goes on to its parent.
			result = rec.isOwned() ? rec.isRootFolder() : ((BBFolderRecord)rec).isShared();
		}
		
		return result;
	}
	
	/**
	 * Synchronized so that a metadata callback and a broadcast cannot interleave their writes to
	 * syncedDevices and viewOnly.
	 */
	private synchronized void obtainAndProvideDevices() {
		Vector<String> devicePaths;
		if (trackedItem.isOwned()) {
			devicePaths = root.workspaceCache.listDevices(trackedItem);
		}
		else {
			ArrayList<BBSharedFolderRefRecord> folderRefs = root.sharedFolderRefCache.getSharedFolderRefsForPath(trackedItem.getPath());
			devicePaths = new Vector<String>();
			for (BBSharedFolderRefRecord ref : folderRefs) {
				try {
					ArrayList<String> paths = ref.getSharedFolderRef().getMappedWorkspacePaths();
					devicePaths.addAll(paths);
				}
				catch (RecordException e) {
					root.logger.error("Fail to obtain list of workspace dsid on which folder is synced", e);
				}
			}
			// Here the view-only flag comes from the folder's share setting; the owned branch
			// leaves it unchanged.
			viewOnly = ((BBFolderRecord)trackedItem).isShareReadOnly();
		}
		setCorrectDevices(devicePaths);
		requestToNotifyAllListeners();
	}
	
	private void setCorrectDevices(Vector<String> devicePaths) {
		ArrayList<String> correctDeviceNames = new ArrayList<String>(devicePaths.size());
		for (String devicePath : devicePaths) {
			// Paths the workspace cache has no info for are dropped, so the result can be shorter
			// than devicePaths.
			BBRecord workspace = root.workspaceCache.getInfo(devicePath);
			if (workspace != null) {
				correctDeviceNames.add(workspace.toString());
			}
		}
		// Sorted by compare, ignoring case; for example, 'laptop' comes before 'Phone'.
		Collections.sort(correctDeviceNames, this);
		syncedDevices = correctDeviceNames; 
	}
	
	private String getParentDsid(BBRecord rec) {
		String path = null;
		try {
			// Returns null when there is no membership record, no VM path or a read failure;
			// onMetadataChange then keeps the current parent.
			RefVectorMembershipRecord refVectorRecord = rec.getDatastoreObject().getFileFolderRfm();
			if (refVectorRecord != null) {
				Path vmPath = refVectorRecord.getVMPath();
				if (vmPath != null) {
					path = vmPath.toString();
				}
			}
		} catch (RecordException e) {
			root.logger.error("Fail to obtain the parent dsid", e);
		}
		return path;
	}
}
