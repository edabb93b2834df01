/*
 * Combines several sync entities into one sync state. Each added entity gets this object as its
 * change listener, and on every add, remove or change, the synced files, failed files and total of
 * each observed entity are copied into a per-entity history map. The file and count getters merge
 * that history, while completion is asked of the live entities.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.SyncEntity;
import com.pelvabex.app.sync.SyncStateChangeListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * A class that delegates sync state information to a list 
 * of members.
 */
public class MultiSyncState extends SyncEntity implements SyncStateChangeListener {
	
	private Vector<SyncEntity> observedEntities;
	/**
	 * Entries are not dropped by removeEntity, so a removed entity's files and totals still count
	 * until reset clears the map.
	 */
	private HashMap<SyncEntity,HistoryItem> historyMap;
	
	/**
	 * Create new multi-sync entity
	 */
	public MultiSyncState() {
		super();
		observedEntities = new Vector<SyncEntity>();
		historyMap = new HashMap<SyncEntity,HistoryItem>();
	}
	
	/**
	 * Add an entity to the multi-sync state
	 */
	public synchronized void addEntity(SyncEntity se) {
		// Removing first keeps each entity listed once and moves a re-added one to the end.
		observedEntities.remove(se);
		observedEntities.add(se);
		se.addChangeListener(this);
		updateHistory();
		notifyChange();
	}
	
	public synchronized void removeEntity(SyncEntity se) {
		if(observedEntities.indexOf(se) != -1) {
			se.removeChangeListener(this);
			observedEntities.remove(se);
			updateHistory();
			notifyChange();
		}
	}
	
	public synchronized Collection<SyncEntity> getEntities() {
		return new Vector<SyncEntity>(observedEntities);
	}

	/**
	 * Get synced files list
	 */
	@Override
	public synchronized Vector getSyncedFiles() {
		Vector<String> ret = new Vector<String>();
		for(HistoryItem hi : historyMap.values())
			ret.addAll(hi.syncedFiles);
		return ret;
	}

	/**
	 * Get failed files list
	 */
	@Override
	public synchronized Vector getFailedFiles() {
		Vector<String> ret = new Vector<String>();
		for(HistoryItem hi : historyMap.values())
			ret.addAll(hi.failedFiles);
		return ret;
	}

	@Override
	public synchronized void reset() {
		for(SyncEntity se : observedEntities)
			se.reset();
		// After clearing, the getters report empty lists and zero until the next change or add
		// refills the history.
		historyMap.clear();
		
		// Entities that report complete right after their own reset stop being observed.
		Vector<SyncEntity> newObservedEntities = new Vector<SyncEntity>(observedEntities.size());
		for(SyncEntity se : observedEntities){
			if(!se.isSyncComplete()){
				// keep only the entities that are still syncing
				newObservedEntities.add(se);
			}
		}
		observedEntities = newObservedEntities;
	}

	/**
	 * Sync state change handler
	 */
	@Override
	public void onSyncStateChanged(SyncEntity se) {
		// Refreshes the snapshot of every observed entity, not just the one that changed.
		updateHistory();
		notifyChange();
	}

	/**
	 * Get synced count
	 */
	@Override
	public synchronized int getSyncedCount() {
		int ret = 0;
		// With two entities that synced 3 and 5 files, this returns 8.
		for(HistoryItem hi : historyMap.values())
			ret += hi.syncedFiles.size();
		return ret;
	}

	/**
	 * Get total sync count 
	 */
	@Override
	public synchronized int getTotalCount() {
		int ret = 0;
		for(HistoryItem hi : historyMap.values())
			ret += hi.total;
		return ret;
	}
	
	private synchronized void updateHistory() {
		for(SyncEntity se : observedEntities) {
			HistoryItem hi = historyMap.get(se);
			if(hi == null) {
				hi = new HistoryItem();
				historyMap.put(se, hi);
			}
			// Each update overwrites the whole snapshot rather than appending, so repeated updates
			// never double the counts.
			hi.syncedFiles = se.getSyncedFiles();
			hi.failedFiles = se.getFailedFiles();
			hi.total = se.getTotalCount();
		}
	}
	
	@Override
	public synchronized boolean isSyncComplete() {
		// An empty set of entities counts as complete.
		for(SyncEntity se : observedEntities) {
			if(!se.isSyncComplete())
				return false;
		}
		return true;
	}

	@Override
	public BBRecord getSyncingRecord() {
		return null;
	}

	private static class HistoryItem {
		Vector<String> syncedFiles;
		Vector<String> failedFiles;
		int total;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(observedEntities.toArray());
	}
}
