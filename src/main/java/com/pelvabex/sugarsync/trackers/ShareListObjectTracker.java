/*
 * Keeps the current share-list elements for one folder path and delivers them, with display names
 * from the contact cache, to share-list observers. A server query, opened once the session is
 * valid, streams entries into a map keyed by element path: entries of type 1 are added and all
 * others are removed. When a batch ends with the cursor reporting completion, handleFolders builds
 * a new named list and schedules a notification. Contact cache broadcasts and removeElement also
 * rebuild the list. willStopWork unregisters the receiver, withdraws the query request and closes
 * the cursor.
 */
package com.pelvabex.sugarsync.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareListObjectTracker extends GeneralObjectTracker implements CursorResultsListener, SessionManager.Query {
	/**
	 * Keyed by element path, so a later entry for the same path replaces the earlier one; cursor
	 * batches, removeElement and the receiver all read and change it.
	 */
	private ConcurrentHashMap<String, BBShareListElemRecord> elements;
	private Cursor cursor;
	private boolean updatesComplete;
	/**
	 * The list handed to observers is replaced whole on each rebuild, never edited, so a list
	 * already delivered keeps its contents, though its records are shared.
	 */
	private ArrayList<BBShareListElemRecord> contacts;
	
	// contact names may change, so the list is rebuilt when the contact cache updates
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before the first complete load are ignored, because that load
			// builds the list itself.
			if (updatesComplete) {
				handleFolders();
			}
		}
	};
	
	
	public ShareListObjectTracker(String trackId) {
		super(trackId);
		root.localBroadcastManager.registerReceiver(receiver, new IntentFilter("IContactCache.updated"));
		elements = new ConcurrentHashMap<String, BBShareListElemRecord>();
		SessionManager.getInstance().requestQuery(this);
	}
	
	public void removeElement(String path) {
		// Rebuilds and notifies even when the path was not present.
		elements.remove(path);
		handleFolders();
	}

	@Override
	public boolean acceptCursorEntry(Record newRecord) {
		return true;
	}

	@Override
	public void updatesAvailable() {
		while (cursor.hasMoreRecords()) {
			Cursor.CursorEntry entry = cursor.getNextRecord();
			BBShareListElemRecord rec = new BBShareListElemRecord(entry.record);
			rec.freeMetadata();
			
			// Entries without a path cannot be keyed, so they are skipped.
			if (rec.getPath() != null) {
				if (entry.type == 1) {
					elements.put(rec.getPath(), rec);
				}
				else {
					elements.remove(rec.getPath());
				}
			}
		}
		// Only a batch that ends with the cursor reporting completion marks the tracker ready and
		// rebuilds the list.
		if (cursor.updatesComplete()) {
			updatesComplete = true;
			handleFolders();
		}
	}

	@Override
	public void error() {
		root.logger.error("Error in query for track shared folders for " + trackId);
	}

	@Override
	protected void notifyObservers(CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> observers) {
		// Both must hold: a removeElement before the first complete load builds a list, but that
		// list is not delivered.
		if (updatesComplete && contacts != null) {
			for (IObjectTrackerFactory.ObjectStateObserver observer : observers) {
				IObjectTrackerFactory.SharedListElementsStateObserver sharedObserver = (IObjectTrackerFactory.SharedListElementsStateObserver)observer;
				sharedObserver.onSharedListElementsUpdate(contacts);
			}
		}
	}
	
	@Override
	protected void willStopWork() {
		root.localBroadcastManager.unregisterReceiver(receiver);
		SessionManager.getInstance().unrequestQuery(this);
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public void startQueryOnValidSession() {
		QueryParser queryParser = new QueryParser();
		String[] queryString = new String[1];
		// The query scope comes from the user id that Metadata extracts from the tracked path.
		String userSharepointDsid = "/sc/"+Metadata.getUserIdFromPath(trackId);
		queryString[0] = "ScShareListElem.ScDatastoreObject [vm{*}#["+
				"vn == 'share_list_sharefolder_perms']"+
				"[vp == '"+ trackId +"'p]"+
				"[rm == false (true)]]";
		Record rec = null;
		try {
			rec = queryParser.createQuery(queryString, 1, new UnsignedLong(163), userSharepointDsid);
		} catch (RecordException e) {
			root.logger.error("ShareListObjectTracker exception ", e);
		}
		if (rec != null) {
			cursor = root.serverRequestBridge.openQuery("sharelist_object_tracker_observe", rec, false);
			cursor.setResultsListener(this);
		}
	}
	
	private void handleFolders() {
		ArrayList<BBShareListElemRecord> result = new ArrayList<BBShareListElemRecord>();
		for (Enumeration<BBShareListElemRecord> e = elements.elements(); e.hasMoreElements();) {
			BBShareListElemRecord sharedListElement = e.nextElement();
			// Names are read again from the contact cache on every rebuild and written onto the
			// stored element records.
			String name = root.contactCache.getNameForShareElement(sharedListElement);
			sharedListElement.setName(name);
			result.add(sharedListElement);
		}
		contacts = result;
		requestToNotifyAllListeners();
	}

}
