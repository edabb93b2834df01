/*
 * Shares one tracker per object id and kind among all listeners of that pair. Keys join the kind's
 * name and the id with a colon, so id "abc" for metadata becomes "kMetadata:abc". addListener
 * creates the tracker on first use under the table's lock and adds the listener after the lock is
 * released. removeListener releases the tracker and drops it once its last listener leaves. Each
 * public add or remove method maps one listener type to its kind.
 */
package com.pelvabex.sugarsync.cache2;

import com.pelvabex.sugarsync.cache.RemoteCallbacks;

import java.util.Hashtable;

public class TrackerRegistry implements RemoteCallbacks {

	private enum CacheType {
		kUserMetadata, kMetadata, kSyncedOnDevices, kShareList, kProtected,
	}

	/**
	 * Add and remove synchronize on this table, so a tracker is created at most once for each key.
	 */
	private final Hashtable<String, ObjectTracker> entries = new Hashtable<String, ObjectTracker>();


	private ObjectTracker createEntry(CacheType cacheType, String id) {
		switch (cacheType) {
		case kMetadata:
			return new MetadataTracker(id);
		case kUserMetadata:
			return new UserMetadataTracker(id);
		case kSyncedOnDevices:
			return new SyncedDevicesTracker(id);
		case kShareList:
			return new ShareListTracker(id);
		case kProtected:
			return new ProtectedTracker(id);
		}
		// Every current kind has a case, so null is not returned for any of the five.
		return null;
	}

	private String entryKey(String id, CacheType cacheType) {
		return cacheType.name() + ":" + id;
	}

	private void addListener(String id, CacheType cacheType, RemoteCallbacks.ObjectListener listener) {
		ObjectTracker existing = null;
		String key  = entryKey(id, cacheType);
		synchronized (entries) {
			existing = entries.get(key);
			if (existing == null) {
				existing = createEntry(cacheType,id);
				entries.put(key, existing);
			}
		}
		if (existing != null) {
			// The tracker also schedules a replay of its last result to this listener.
			existing.addListener(listener);
		}
	}

	private void removeListener(String id, CacheType cacheType, RemoteCallbacks.ObjectListener listener) {
		synchronized (entries) {
			String key = entryKey(id, cacheType);
			ObjectTracker existing = entries.get(key);
			if (existing != null) {
				// Returns true only when this listener was registered and the list is now empty.
				// Removing an unknown listener keeps the tracker.
				if (existing.removeListener(listener)) {
					existing.onReleased();
					entries.remove(key);
				}
			}
		}
	}

	@Override
	public void addMetadataListener(String objectId, RemoteCallbacks.MetadataListener listener) {
		addListener(objectId, CacheType.kMetadata, listener);
	}

	@Override
	public void addUserMetadataListener(String userId, RemoteCallbacks.MetadataListener listener) {
		addListener(userId, CacheType.kUserMetadata, listener);
	}

	@Override
	public void removeMetadataListener(String objectId, RemoteCallbacks.MetadataListener listener) {
		removeListener(objectId, CacheType.kMetadata, listener);
	}

	@Override
	public void removeUserMetadataListener(String userId, RemoteCallbacks.MetadataListener listener) {
		removeListener(userId, CacheType.kUserMetadata, listener);
	}

	@Override
	public void addSyncedDevicesListener(String objectId, RemoteCallbacks.SyncedDevicesListener listener) {
		addListener(objectId, CacheType.kSyncedOnDevices, listener);
	}

	@Override
	public void removeSyncedDevicesListener(String objectId, RemoteCallbacks.SyncedDevicesListener listener) {
		removeListener(objectId, CacheType.kSyncedOnDevices, listener);
	}

	@Override
	public void addShareListListener(String objectId, RemoteCallbacks.ShareListListener listener) {
		addListener(objectId, CacheType.kShareList, listener);
	}

	@Override
	public void removeShareListListener(String objectId, RemoteCallbacks.ShareListListener listener) {
		removeListener(objectId, CacheType.kShareList, listener);
	}

	@Override
	public void removeShare(String folderRef, String dsid) {
		String key = entryKey(folderRef, CacheType.kShareList);
		// The cast holds because createEntry builds only ShareListTracker for the kShareList kind.
		// No share is removed if no listener has created the tracker.
		ShareListTracker tracker= (ShareListTracker) entries.get(key);
		if (tracker != null) {
			tracker.removeShare(dsid);		
		}
	}
	@Override
	public void addProtectedListener(String folderRef,
			ProtectedListener listener) {
		addListener(folderRef, CacheType.kProtected, listener);		
	}

	@Override
	public void removeProtectedListener(String folderRef,
			ProtectedListener listener) {
		removeListener(folderRef, CacheType.kProtected, listener);		
	}
}
