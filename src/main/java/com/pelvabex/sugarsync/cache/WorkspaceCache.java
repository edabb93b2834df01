/*
 * Keeps an in-memory map of the user's workspaces, keyed by path, and the two special folder
 * records (briefcase and mobile photos). It is driven by local broadcasts. A connected broadcast
 * builds a fresh map, starts a cached FolderLoader whose change batches add or remove entries, and
 * issues two one-off lookups. A logout broadcast cancels the loader and drops the map. Each
 * completed load is announced with an "IWorkspaceCache.update" broadcast.
 */
package com.pelvabex.sugarsync.cache;

import app.config.AppSession;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import app.folderlist.EventListener;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor.ChangeEntry;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.datastore.model.ObjectFactory;

import java.util.Hashtable;
import java.util.Vector;

public class WorkspaceCache
extends
	BroadcastReceiver
implements
	FolderSource,
	EventListener {

	/**
	 * Null until the first connected broadcast and again after logout; getWorkspace treats null as
	 * "nothing known".
	 */
	private Hashtable<String, ChangeEvent> workspaces = null;
	/**
	 * Filled asynchronously by the lookups in initWorkspaces; a logout leaves both values in place
	 * until the next connect resets them.
	 */
	private ChangeEvent briefcase;
	private ChangeEvent mobilePhotos;
	/**
	 * Non-null only between a connected broadcast and the next logout; onFailed and onReceive
	 * check it before cancelling.
	 */
	private FolderLoader cacheLoader;
	private ServiceRegistry services;

	/**
	 * Listens for both actions on the registry's local broadcast manager; onReceive tells them
	 * apart by action string.
	 */
	public WorkspaceCache(ServiceRegistry services) {
		this.services = services;
		services.localBroadcast.registerReceiver(this, new IntentFilter(
				"SugarSyncService.connected"));
		services.localBroadcast.registerReceiver(this, new IntentFilter(
				"SugarSyncService.logout"));
	}

	/**
	 * Must run before any loader callback, because onLoaded writes into the map created on the
	 * first line.
	 */
	private void initWorkspaces() {
		workspaces = new Hashtable<String, ChangeEvent>();
		briefcase = null;
		mobilePhotos = null;
		cacheLoader = new FolderLoader(null) {

			@Override
			protected Record buildLocalQuery() {
				// The local and remote queries are the same, so cached and fresh results share one
				// shape.
				return buildRemoteQuery();
			}

			@Override
			protected String getKey() {
				// The key ends with the user id, so cached workspace lists of different accounts
				// stay separate.
				return "workspaces_cache"
						+ AppSession.getUserId();
			}

			@Override
			protected Record buildRemoteQuery() {
				ByteTable sh = new ByteTable();
				long acc_id = AppSession.getUserId();
				// The query excludes the two account paths ending in /0 and /8, both built from
				// the current account id. The account's mobile devices are devices too: a folder
				// synced to one is mapped to its record (DeviceRegistration.startSync).
				return sh.buildQuery(
						new String[] { "ScWorkspace.ScCollection.ScDatastoreObject [p != '/sc/"
								+ acc_id
								+ "/0'p][p != '/sc/"
								+ acc_id
								+ "/8'p]", "ScMobileDevice.ScCollection.ScDatastoreObject" }, 2, new LongValue(getCacheDuration()),
						services.account.getBaseUrl());
			}

			@Override
			protected boolean useCache() {
				return true;
			}

		};
		// The listener is attached before any loading can report back to onLoaded, onCompleted or
		// onFailed.
		cacheLoader.addListener(this);
		cacheLoader.unregister();
		long acc_id = AppSession.getUserId();
		// Until this callback runs getBriefcase() returns null; on a null result or error it stays
		// null and is only logged.
		services.account.loadQuery(ObjectFactory.getDataPath(acc_id),
				new NoOpResultListener() {

					@Override
					public void onObjectLoaded(Record result) {
						if (result != null) {
							briefcase = ChangeEvent.createRecord(result);
						} else {
							services.logger.log("WorkspaceCache get null while request magic briefcase");
						}
					}

					@Override
					public void onFailure(long err_code) {
						services.logger.log("WorkspaceCache get error = " + err_code + " while request magic briefcase");
					}

				});
		// Same for getMobilePhotos(): it stays null until the mobile photos result arrives, and stays null
		// on failure.
		services.account.loadQuery(ObjectFactory.getEventsPath(acc_id),
				new NoOpResultListener() {

					@Override
					public void onObjectLoaded(Record result) {
						if (result != null) {
							mobilePhotos = ChangeEvent.createRecord(result);
						} else {
							services.logger.log("WorkspaceCache get null while request mobile photos");
						}
					}

					@Override
					public void onFailure(long err_code) {
						services.logger.log("WorkspaceCache get error = " + err_code + " while request mobile photos");
					}

				});
	}

	@Override
	public void onCompleted() {
		// Tells other components that the workspace map has changed after a load finishes.
		services.localBroadcast.sendBroadcast(new Intent("IWorkspaceCache.update"));
	}

	@Override
	public void onLoaded(Vector changes) {
		for (int i = 0; i < changes.size(); i++) {
			ChangeEntry entry = (ChangeEntry) changes.elementAt(i);
			ChangeEvent change = ChangeEvent.createRecord(entry.record);
			// kind 1 adds or updates the workspace, anything else removes it
			if (entry.type == 1) {
				workspaces.put(change.getPath(), change);
			} else {
				workspaces.remove(change.getPath());
			}
		}
	}

	@Override
	public ChangeEvent getWorkspace(String path) {
		if (workspaces != null) {
			return workspaces.get(path);
		}
		return null;
	}

	@Override
	public Vector<String> getWorkspaceIds(ChangeEvent parent_wave) {
		Vector<String> result = parent_wave.getItem().listParentPaths();
		for (int i = result.size() - 1; i >= 0; i--) {
			if (getWorkspace(result.get(i)) == null) {
				result.remove(i);
			}
		}
		return result;
	}

	@Override
	public ChangeEvent getMobilePhotos() {
		return mobilePhotos;
	}

	@Override
	public ChangeEvent getBriefcase() {
		return briefcase;
	}

	@Override
	public void onFailed() {
		// Toast needs the main thread, hence the post. The loader may already be null if a logout
		// ran first.
		AndroidApp.postOnMainThread(new Runnable() {

			@Override
			public void run() {
				services.logger.log("Workspace cache: query error");
				Toast.makeText(AndroidApp.getContext(),
						AndroidApp.getStringByName("fatal_query_error"),
						Toast.LENGTH_LONG).show();
				if (cacheLoader != null) {
					cacheLoader.cancel();
				}
			}

		});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A repeated connected broadcast does nothing while a map exists, so the loader is not
		// started twice.
		if ("SugarSyncService.connected".equals(intent.getAction())) {
			if (workspaces == null) {
				initWorkspaces();
			}
		} else if ("SugarSyncService.logout".equals(intent.getAction())) {
			// The loader is cancelled before being dropped so that no late batch calls onLoaded
			// after the map is set to null.
			if (cacheLoader != null) {
				cacheLoader.cancel();
				cacheLoader = null;
			}
			workspaces = null;
		}
	}

}
