/*
 * Keeps at most one live tracker per kind and id and attaches observers to it, so observers of the
 * same object share one tracker. Each start method calls addTracker, which finds or creates the
 * tracker under a key built from kind and id. Each stop method calls removeTracker, which stops
 * and forgets the tracker once its last observer is gone. Both hold the table's lock for the whole
 * lookup and change, so a start and a stop for the same key cannot interleave.
 */
package com.pelvabex.sugarsync.trackers;

import com.pelvabex.sugarsync.single.IObjectTrackerFactory;

import java.util.Hashtable;

public class ObjectTrackerFactory implements IObjectTrackerFactory {
	
	private enum TrackerType {
		USER_METADATA,
		METADATA,
		SYNCED_ON_DEVICES,
		SHARE_LIST,
	}
	
	/**
	 * Keys have the form 'KIND:id' from getTrackerKey; add and remove also lock on this table.
	 */
	private Hashtable<String,GeneralObjectTracker> trackers;
	
	public ObjectTrackerFactory() {
		trackers = new Hashtable<String, GeneralObjectTracker>();
	}
	
	@Override
	public void startMetadataTracking(String trackIdPath, MetadataStateObserver listener) {
		addTracker(trackIdPath, TrackerType.METADATA, listener);
	}

	@Override
	public void stopMetadataTracking(String trackIdPath, MetadataStateObserver listener) {
		removeTracker(trackIdPath, TrackerType.METADATA, listener);
	}

	@Override
	public void startUserMetadataTracking(String path, MetadataStateObserver listener) {
		addTracker(path, TrackerType.USER_METADATA, listener);
	}

	@Override
	public void stopUserMetadataTracking(String path, MetadataStateObserver listener) {
		removeTracker(path, TrackerType.USER_METADATA, listener);
	}
	
	@Override
	public void startSyncedOnDeviceTracking(String trackId, SyncedOnDevicesStateObserver listener) {
		addTracker(trackId, TrackerType.SYNCED_ON_DEVICES, listener);
	}
	
	@Override
	public void stopSyncedOnDeviceTracking(String trackId, SyncedOnDevicesStateObserver listener) {
		removeTracker(trackId, TrackerType.SYNCED_ON_DEVICES, listener);
	}
	
	@Override
	public void startShareListTracking(String path, SharedListElementsStateObserver listener) {
		addTracker(path, TrackerType.SHARE_LIST, listener);
	}
	
	@Override
	public void stopShareListTracking(String folderDsid, SharedListElementsStateObserver listener) {
		removeTracker(folderDsid, TrackerType.SHARE_LIST, listener);
	}
	
	@Override
	public void removeElementFromShareList(String folderDsid, String elementDsid) {
		// Reads without taking the table lock; if no share-list tracker exists for the folder, the
		// call does nothing.
		String trackerKey = getTrackerKey(folderDsid, TrackerType.SHARE_LIST);
		GeneralObjectTracker tracker = trackers.get(trackerKey);
		if (tracker != null) {
			ShareListObjectTracker sharedTracker = (ShareListObjectTracker) tracker;
			sharedTracker.removeElement(elementDsid);
		}
	}

	private String getTrackerKey(String trackIdPath, TrackerType type) {
		// For example, METADATA with '/a/b' gives 'METADATA:/a/b', so the same id tracked as two
		// kinds gets two separate trackers.
		return type.name()+":"+trackIdPath;
	}
	
	private GeneralObjectTracker createTracker(TrackerType type, String trackIdPath) {
		GeneralObjectTracker tracker = null;
		// Each of the four kinds maps to its own tracker class, and constructing one starts that
		// tracker's work at once.
		switch (type) {
			case METADATA:
				tracker = new MetadataObjectTracker(trackIdPath);
				break;
				
			case SYNCED_ON_DEVICES:
				tracker = new SyncedOnDeviceObjectTracker(trackIdPath);
				break;
				
			case USER_METADATA:
				tracker = new UserMetadataObjectTracker(trackIdPath);
				break;
			case SHARE_LIST:
				tracker = new ShareListObjectTracker(trackIdPath);
				break;
		}
		return tracker;
	}
	
	private void addTracker(String trackIdPath, TrackerType type, ObjectStateObserver listener) {
		String trackerKey = getTrackerKey(trackIdPath, type);
		GeneralObjectTracker tracker = null;
		synchronized (trackers) {
			// The lookup and the creation happen under one lock, so two concurrent starts for the
			// same key cannot build two trackers.
			tracker = trackers.get(trackerKey);
			if (tracker == null) {
				tracker = createTracker(type, trackIdPath);	
				trackers.put(trackerKey, tracker);
			}
			// Added under the lock, so a concurrent last removal cannot stop and drop the tracker
			// before the observer joins it.
			tracker.addObserver(listener);
		}
	}
	
	private void removeTracker(String trackIdPath, TrackerType type, ObjectStateObserver listener) {
		synchronized (trackers) {
			String trackerKey = getTrackerKey(trackIdPath, type);
			GeneralObjectTracker tracker = trackers.get(trackerKey);
			// the tracker is dropped once its last observer is gone
			if (tracker != null && tracker.removeObserver(listener)) {
				// The stop runs before the entry is removed, still under the lock, so a waiting
				// start for this key finds no entry and creates a fresh tracker.
				tracker.willStopWork();
				trackers.remove(trackerKey);
			}
		}	
	}

}
