/*
 * Mirrors the shared folder reference records visible from the working directory into a map keyed
 * by each reference's path. The query opens on a connect broadcast; logout closes it and clears
 * the map. Cursor passes apply type 1 entries as puts and any other type as removals. Once the
 * cursor reports completion, an "ISharedFolderRefCache.update" local broadcast tells readers to
 * call getSharedFolderRefsForPath again.
 */
package com.pelvabex.sugarsync.single;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.recordwrapper.BBSharedFolderRefRecord;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class SharedFolderRefCache extends BroadcastReceiver implements ISharedFolderRefCache, CursorResultsListener {

	/**
	 * ConcurrentHashMap lets readers enumerate while cursor updates run; the enumeration is weakly
	 * consistent and may or may not show changes in progress.
	 */
	private ConcurrentHashMap<String, BBSharedFolderRefRecord> refs;
	private Single root;
	private Cursor refsQuery;
	
	public SharedFolderRefCache(Single single) {
		root = single;
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
		refs = new ConcurrentHashMap<String, BBSharedFolderRefRecord>();
	}

	/**
	 * Linear scan over all refs, returning those whose shared folder dsid equals the argument; an
	 * unmatched value gives an empty list, never null.
	 */
	public ArrayList<BBSharedFolderRefRecord> getSharedFolderRefsForPath(String path) {
		ArrayList<BBSharedFolderRefRecord> res = new ArrayList<BBSharedFolderRefRecord>();

		Enumeration<BBSharedFolderRefRecord> values = refs.elements();
		BBSharedFolderRefRecord r;
		while (values.hasMoreElements()) {
			r = values.nextElement();
			if (r.getSharedFolderDsid().equals(path) ) {
				res.add(r);
			}
		}

		return res;
	}
	
	public boolean acceptCursorEntry(Record record) {
		return true;
	}

	public void updatesAvailable() {
		if (refsQuery != null){
			while(refsQuery.hasMoreRecords()) {
				Cursor.CursorEntry entry = refsQuery.getNextRecord();
				// References without a shared folder dsid are skipped, which also keeps the equals
				// call in getSharedFolderRefsForPath from meeting a null dsid.
				BBSharedFolderRefRecord ref = new BBSharedFolderRefRecord(entry.record);

				/*
				 * Entries other than upserts remove the reference from the cache
				 */
				if (ref.getSharedFolderDsid() != null) {
					if (entry.type == 1) {
						refs.put(ref.getPath(), ref);
					} else {
						refs.remove(ref.getPath());
					}
				}
			}
			/* send broadcast intent only when all updates state has completed */
			if (refsQuery.updatesComplete()) {
				root.localBroadcastManager.sendBroadcast(new Intent("ISharedFolderRefCache.update"));
			}
		}
	}
	
	public void error() {
		// Errors are only logged; the map keeps its last contents and no broadcast is sent.
		root.logger.error("Error while listen shared folder ref cache query");
	}
	
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("SugarSyncService.connected")){
			startQuery();
		}else if (intent.getAction().equals("SugarSyncService.logout")){
			cleanup();
		}
	}
	
	private void startQuery() {
		// Does nothing while a cursor is open; a failed query build leaves refsQuery null, so the
		// next connect retries.
		if (refsQuery == null){
			QueryParser queryParser = new QueryParser();
			String[] specs = {"ScSharedFolderRef.ScDatastoreObject" };
			Record queryRec;
			try {
				queryRec = queryParser.createQuery(specs, 1, new UnsignedLong(295L), root.serverRequestBridge.getWorkingDirectory());
			} catch (RecordException e) {
				root.logger.error("SharedFolderRefCache exception:", e);
				return;
			}
			refsQuery = root.serverRequestBridge.openQuery("sharedfolderref_cache", queryRec, true);
			refsQuery.setResultsListener(this);
		}
	}

	private void cleanup() {
		// The map is cleared only when a cursor was open, right after that cursor is closed.
		if (refsQuery != null){
			refsQuery.close();
			refsQuery = null;
			refs.clear();
		}
	}

}
