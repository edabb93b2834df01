/*
 * Follows a live server query for received share requests and accepts each valid one silently.
 * onUpdatesAvailable walks the cursor: additions that are neither hidden nor deleted go to
 * handleNewRequest, which records a ShareRecord under its path once and starts two loads for it.
 * Other changes remove the path. Each load ends in notifyPendingRequest, which acts only once the
 * record reports ready. It lists the record and starts a silent action handler whose success
 * callback shows the new shared folder on the main thread. reset closes the query and empties both
 * collections.
 */
package com.pelvabex.sugarsync.service;

import app.net.session.QueryCursor;
import app.net.session.CursorListener;
import app.net.session.NoOpResultListener;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.config.records.ChangeEvent;
import app.config.records.ShareRecord;
import app.log.Logger;
import app.datastore.model.ReceivedShareInfo;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

import java.util.ArrayList;
import java.util.Hashtable;

public class IncomingShareRequestController
implements CursorListener {
	
	/**
	 * Given by getServiceLocator() so subclasses can supply another registry.
	 */
	private ServiceRegistry services = getServiceLocator();
	/**
	 * The open cursor. It is null before startIfNeeded and after reset or a query error, and null
	 * makes onUpdatesAvailable a no-op.
	 */
	private QueryCursor pendingQuery;
	
	/**
	 * Every path seen as a new request, including those whose loads are still running. A path
	 * present here but absent from pendingRequests has not yet been answered.
	 */
	private Hashtable<String, ShareRecord> requestsByPath;
	/**
	 * Requests already answered. This list is also the lock for changes to both collections.
	 */
	private final ArrayList<ShareRecord> pendingRequests;
	
	IncomingShareRequestController() {
		this.requestsByPath = new Hashtable<String, ShareRecord>();
		this.pendingRequests = new ArrayList<ShareRecord>();
	}
	
	private void handleNewRequest(Record content) {
		ReceivedShareInfo rv = new ReceivedShareInfo(content);
		String requestPath;
		try {
			requestPath = rv.getPath().toString();
		} catch (RecordException re) {
			Logger.getInstance().exception("IncomingShareRequestController exception:", re);
			return;
		}
		// A path seen before is ignored, so repeated additions of the same request start its loads
		// only once.
		synchronized (pendingRequests) {
			ShareRecord sr = requestsByPath.get(requestPath);
			if (sr == null) {
				sr = new ShareRecord(content);
				requestsByPath.put(requestPath, sr);
				
				resolvePendingRequest(sr);
			}
		}
	}
	
	/**
	 * Whatever thread runs the returned callback, the shared folder is shown on the main thread.
	 */
	private Runnable makeSilentCallback(final ShareRecord sr) {
		
		return new Runnable() {
			@Override
			public void run() {
				AndroidApp.runOnMainThread(new Runnable() {
					public void run() {
						services.getSession().showNewSharedFolder(sr);
					}
				});
			}
		};
	}
	
	/**
	 * Builds a one-query table limited to share-folder permission records, then opens it as cursor
	 * "pending_share_requests" with this controller as its listener. A build error only logs,
	 * leaving pendingQuery null.
	 */
	private void startQuery() {
		ByteTable table = new ByteTable();
		String[] queries = new String[] {
				"ScReceivedShareInfo.ScDatastoreObject [permset{*}#[share_list_sharefolder_perms == 1u]]"
		};
		Record query = null;
		try {
			query = table.buildQuery(
					queries, 1, new LongValue(295L),
					services.account.getBaseUrl()
			);
		} catch (RecordException re) {
			Logger.getInstance().exception("IncomingShareRequestController exception:", re);
			return;
		}
		pendingQuery = services.account.openCursorWithPolicy("pending_share_requests", query, true);
		pendingQuery.setListener(this);
	}
	
	private void notifyPendingRequest(ShareRecord sr) {
		
		if (!sr.isReady()) return;
		
		// Either load may finish first, and both call this method. A later call for a path already
		// listed replaces the stored record instead of answering again, so the handler starts once
		// per path while it stays listed.
		synchronized (pendingRequests) {
			boolean hasCopy = false;
			for (int i=0; i < pendingRequests.size(); ++i) {
				ShareRecord existingSr = pendingRequests.get(i);
				// find request with identical path and replace
				if (existingSr.getPath().equals(sr.getPath())) {
					pendingRequests.set(i, sr);
					hasCopy = true;
				}
			}
			if (!hasCopy) {
				// check if the request is not yet deleted
				if (requestsByPath.get(sr.getPath()) != null) {
					pendingRequests.add(sr);
					
					// respond to the request silently
					HandlerFactory.ActionHandler handler =
						HandlerFactory.createHandler(null, 410);
					handler.addItem(sr);
					handler.setParameter("silent", null);
					handler.setParameter("success_callback", makeSilentCallback(sr));
					handler.start();
				}
			}
		}
	}
	
	private void handleRemovedRequest(Record content) {
		ReceivedShareInfo rv = new ReceivedShareInfo(content);
		String requestPath;
		try {
			requestPath = rv.getPath().toString();
		} catch (RecordException re) {
			Logger.getInstance().exception("IncomingShareRequestController exception:", re);
			return;
		}
		removeRequest(requestPath);
	}
	
	/**
	 * Drops the path from both collections. An unknown path changes nothing.
	 */
	private void removeRequest(String requestPath) {
		synchronized (pendingRequests) {
			ShareRecord sr = requestsByPath.get(requestPath);
			requestsByPath.remove(requestPath);
			if (sr != null) {
				pendingRequests.remove(sr);
			}
		}
	}
	
	/**
	 * Two loads run: one rechecks the share info, removing the request if it is hidden or deleted
	 * and otherwise accepting it; the other fetches the request object and attaches it. A failure
	 * of either load removes the path. A record with no request id is removed right after the
	 * first load starts.
	 */
	private void resolvePendingRequest(final ShareRecord sr) {
		
		// get the request and evaluate its validity
		services.account.loadQuery(sr.getPath(), new NoOpResultListener() {
			
			@Override
			public void onObjectLoaded(Record record) {
				ReceivedShareInfo rr = new ReceivedShareInfo(record);
				if (rr.isHidden() || rr.isDeleted()) {
					// invalid request, it will not be included
					// into the list of pending
					Logger.getInstance().error("The received pending share request is not valid, path = " + sr.getPath());
					removeRequest(sr.getPath());
					return;
				}
				
				sr.accept();
				notifyPendingRequest(sr);
			}
			
			@Override
			public void onFailure(long errorCode) {
				Logger.getInstance().error("Fail to update info for pending share request, path = " + sr.getPath() + ", error = " + errorCode);
				removeRequest(sr.getPath());
			}
		});
		
		if (sr.getRequestId() != null) {
			services.account.loadQuery(sr.getRequestId(), new NoOpResultListener() {
				
				@Override
				public void onObjectLoaded(Record folderRec) {
					ChangeEvent change = ChangeEvent.createRecord(folderRec);
					
					sr.setRequest(change);
					
					notifyPendingRequest(sr);
				}
				
				@Override
				public void onFailure(long errorCode) {
					Logger.getInstance().error("Fail to get folder object for pending share request, path = " + sr.getPath() + ", error = " + errorCode);
					removeRequest(sr.getPath());
				}
			});
		} else {
			removeRequest(sr.getPath());
		}
	}
	
	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}
	
	@Override
	public boolean accepts(Record record) {
		// Every record is accepted here, and the filtering happens in onUpdatesAvailable.
		return true;
	}
	
	public void startIfNeeded() {
		if (pendingQuery == null) {
			startQuery();
		}
	}
	
	@Override
	public void onUpdatesAvailable() {
		
		if (pendingQuery == null) {
			return;
		}
		
		while (pendingQuery.hasNext()) {
			QueryCursor.ChangeEntry change = pendingQuery.nextRecord();
			ReceivedShareInfo rv = new ReceivedShareInfo(change.record);
			// Only change type 1 with a visible, undeleted record counts as a new request. Any
			// other type, or a hidden or deleted record, removes its path.
			if (change.type != 1 || rv.isHidden() || rv.isDeleted()) {
				// removed, rejected or expired requests are dropped from the internal data structures
				handleRemovedRequest(change.record);
				continue;
			}
			
			handleNewRequest(change.record);
		}
	}
	
	/**
	 * Closing the cursor stops further updates. startIfNeeded will then open a new query.
	 */
	public void reset() {
		if (pendingQuery != null) {
			pendingQuery.close();
			pendingQuery = null;
		}
		requestsByPath.clear();
		synchronized (pendingRequests) {
			pendingRequests.clear();
		}
	}
	
	@Override
	public void onQueryError() {
		Logger.getInstance().error("IncomingShareRequestController error in the query.");
		// Dropping the cursor lets the next startIfNeeded open a new query. Requests already
		// collected are kept.
		if (pendingQuery != null) {
			pendingQuery.close();
			pendingQuery = null;
		}
	}
}
