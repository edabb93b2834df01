/*
 * Caches the current user's workspace records by path while connected, plus the magic briefcase
 * and mobile photos records. On a connect broadcast with no map, it creates a list view handler
 * that runs a workspace query. The handler feeds results back through the QueryResultListener
 * methods, which fill the map and broadcast "IWorkspaceCache.update" on completion. Two separate
 * object requests fill the briefcase and photos fields asynchronously. Logout closes the handler
 * and drops the map, so the next connect starts over.
 */
package com.pelvabex.sugarsync.single;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Hashtable;
import java.util.Vector;

public class WorkspaceCache extends BroadcastReceiver implements IWorkspaceCache, QueryResultListener {

	/**
	 * Null means not connected; getInfo then returns null and the next connect rebuilds the map.
	 */
	private Hashtable<String, BBRecord> map = null;
	private Single root;
	private SugarSyncListViewHandler handler;
	/**
	 * Null until its asynchronous request answers, and it stays null if that request fails.
	 */
	private BBRecord magicBrefcase;
	private BBRecord mobilePhotos;
	
	public WorkspaceCache(Single singletonDispatcher){
		root = singletonDispatcher;
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
	}
	
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("SugarSyncService.connected")){
			// A map already present means the handler is running, so a repeated connect does not
			// start a second query.
			if (map == null){
				initConnectedState();
			}
		}else if (intent.getAction().equals("SugarSyncService.logout")){
			if (handler != null){
				handler.closeQuery();
				handler = null;
			}
			map = null;
		}
	}
	
	/*
	 * IMPLEMENT DATA LISTENER OF QUERY 
	 */
	public void updateAvailable(Vector updates) {
		// Type 1 entries are stored under the record's path and any other type removes that path,
		// so a later entry for the same path replaces the earlier one.
		for(int i=0;i<updates.size();i++) {
			Cursor.CursorEntry entry = (Cursor.CursorEntry) updates.elementAt(i);
			BBRecord newRec = BBRecord.getWrapperForRecord(entry.record);
			if (entry.type == 1) {
				map.put(newRec.getPath(), newRec);
			} else {
				map.remove(newRec.getPath());
			}
		}
	}

	public void updatesComplete() {
		root.localBroadcastManager.sendBroadcast(new Intent("IWorkspaceCache.update"));		
	}

	public void queryError() {
		// Runs on the UI thread because it shows a Toast, and it closes the handler's query after
		// logging.
		AndroidApp.postOnUi(new Runnable() {
			public void run() {
				root.logger.error("Workspace cache: query error");
				Toast.makeText(AndroidApp.getApplicationContext(), AndroidApp.getString("fatal_query_error"), Toast.LENGTH_LONG).show();
				handler.closeQuery();
				}
			});
	}
	
	public BBRecord getInfo(String path) {
		return (map != null) ? map.get(path) : null;
	}
	
	/**
	 * Keeps only parent paths that are cached workspaces, editing the vector from listParents in
	 * place. Iterating from the end keeps indices valid while removing; for example, parents [a,
	 * b, c] with only b uncached leave [a, c].
	 */
	public Vector<String> listDevices(BBRecord rec) {
		Vector<String> devices = rec.getDatastoreObject().listParents();
		for (int i=devices.size() - 1; i >= 0; i--) {
			if (getInfo(devices.get(i)) == null) {
				devices.remove(i);
			}
		}
		return devices;
	}
	
	public BBRecord getMobilePhotos() {
		return mobilePhotos;
	}
	
	public BBRecord getMagicBriefcase() {
		return magicBrefcase;
	}
	
	private void initConnectedState() {
		// The map is created before startQuery so that updateAvailable always has a map to fill.
		map = new Hashtable<String, BBRecord>();
		magicBrefcase = null;
		mobilePhotos = null;
		handler = new SugarSyncListViewHandler(null) {
			@Override
			protected boolean shouldCacheQuery() {
				return true;
			}
	
			@Override
			protected String getQueryName() {
				// The username in the name keeps one user's cached results apart from another's.
				return "workspaces_cache" + root.serverRequestBridge.getUsername();
			}
	
			/*
			 * Return regular query, cached query this is fine
			 */
			@Override
			protected Record getCachedQueryRecord() throws RecordException {
				// Cached and live queries use the same record.
				return this.getQueryRecord();
			}
	
			protected Record getQueryRecord() throws RecordException{
				QueryParser queryParser = new QueryParser();
	
				long userID = root.serverRequestBridge.getUserId();
				
				// Excludes the two paths ending in /0 and /8 under the user's root; for user id 42
				// these are '/sc/42/0' and '/sc/42/8'.
				String[] specs = {"ScWorkspace.ScCollection.ScDatastoreObject [p != '/sc/" + userID + "/0'p][p != '/sc/" + userID + "/8'p]"};
				
				// Using specs.length keeps the count in step with the array.
				return queryParser.createQuery(specs, specs.length,
						new UnsignedLong(this.getQueryFlags()),
						root.serverRequestBridge.getWorkingDirectory());
	
			}
		};
	
		handler.addQueryListener(this);
		handler.startQuery();
		
		//init magic briefcase and mobile photos
		long userId = root.serverRequestBridge.getUserId();
		
		// Both requests run alongside the query, so getMagicBriefcase and getMobilePhotos can
		// return null right after a connect.
		root.serverRequestBridge.requestObject(Metadata.getMagicBriefcasePath(userId), new BasicVolumeListener() {
			@Override
			public void sendGetObjectResponse(Record record) {
				if (record != null) {
					magicBrefcase = BBRecord.getWrapperForRecord(record);
				} else {
					root.logger.error("WorkspaceCache get null while request magic briefcase");
				}
			}
			
			@Override
			public void sendError(long errorCode) {
				root.logger.error("WorkspaceCache get error = " + errorCode + " while request magic briefcase");
			}
		});
		

		root.serverRequestBridge.requestObject(Metadata.getMobilePhotosPath(userId), new BasicVolumeListener() {
			@Override
			public void sendGetObjectResponse(Record record) {
				if (record != null) {
					mobilePhotos = BBRecord.getWrapperForRecord(record);
				} else {
					root.logger.error("WorkspaceCache get null while request mobile photos");
				}
			}
			
			@Override
			public void sendError(long errorCode) {
				root.logger.error("WorkspaceCache get error = " + errorCode + " while request mobile photos");
			}
		});
		
	}
	
}
