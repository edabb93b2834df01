/*
 * Abstract base that listens for sync requests addressed to the local mobile device and hands them
 * to a SyncRequestListener. start obtains the device asynchronously, then opens a server query
 * whose cursor feeds SyncRequestUpdateListener. Arriving records are stored by path and batched
 * until the cursor reports its updates complete, then pushed to the listener. processRequest looks
 * a request up by path and lets the subclass turn it into a SyncEntity whose state changes it
 * follows. When that entity completes, the subclass decides whether the request is pushed again or
 * dropped.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Hashtable;
import java.util.Vector;

public abstract class IncomingSyncRequestHandler implements SyncStateChangeListener {

	private Cursor cursor;
	private SyncRequestListener requestListener;
	/**
	 * Request records keyed by path: written by cursor updates, read by processRequest and pruned
	 * on completion, always under its own lock.
	 */
	private Hashtable syncRequestMap = new Hashtable();
	private boolean started = false;
	/**
	 * Bit flags passed to processSyncRequestImpl; FLAG_ALL is 3, with both bits set.
	 */
	public static final int FLAG_ALLOWED_OVER_3G = 1;
	public static final int FLAG_ALLOWED_OVER_BATTERY = 2;
	public static final int FLAG_ALL = FLAG_ALLOWED_OVER_3G | FLAG_ALLOWED_OVER_BATTERY;
	
	public void start(SyncRequestListener l) {
		// The started flag keeps a repeated call from sending another device request or opening
		// another query until stop() is called.
		if (!started) {
			// Null is rejected only on an effective call; while started, later calls ignore their
			// argument.
			if (l == null) {
				throw new IllegalArgumentException();
			}
			started = true;
			requestListener = l;
			Logger.getInstance().debug("Started listening incoming sync requests");
			// The query opens only when the device arrives. On a device error only a log entry is
			// written and started stays true, so a retry needs stop first.
			MobileDeviceFactory.getInstance().requestLocalMobileDevice(
					new MobileDevice.DeviceListener() {
						@Override
						public void onDeviceAvailable(MobileDevice device) {
							openQueryForRequests(device);
						}
						
						@Override
						public void onError() {
							Logger.getInstance().error("Incoming sync requests cannot be received: device unavailable");
						}
					}
			);
		}
	}
	
	
	public void stop() {
		// Clears started even when no query was opened, so the next start requests the device
		// again.
		started = false;
		if (cursor != null) {
			Logger.getInstance().debug("Stopped listening incoming sync requests");
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Marks this device's pending-notification membership on the record as removed and saves the
	 * record. Does nothing if the membership is absent or already removed; save outcomes are only
	 * logged.
	 */
	public void removePendingNotification(MobileDevice device, final BBRecord bbRecord) {
		try {
			VectorMembershipMapRecord vmMap = bbRecord.getDatastoreObject().getVectorMembershipWrapper();
			RefVectorMembershipRecord refVecMemberRecWrapper = vmMap.findMemberhsip("pending_notification$" + device.getRecord().getPath());
			if(refVecMemberRecWrapper != null && !Boolean.TRUE.equals(refVecMemberRecWrapper.isRemoved())) {
				refVecMemberRecWrapper.setRemoved(Boolean.TRUE);
				SessionManager.getInstance().getSession().saveObject(bbRecord.getDatastoreObject(), new BasicVolumeListener() {
					@Override
					public void sendSaveObjectResponse(Record record) {
						Logger.getInstance().debug("Successfully removed pending_notification from " + bbRecord);
					}
					@Override
					public void sendError(long errorCode) {
						Logger.getInstance().error("Failed to remove pending_notification from " + bbRecord);
					}
				});
			}
		}catch(RecordException re) {
			Logger.getInstance().error("Error when removing pending_notification from " + bbRecord, re);
		}
	}
	
	
	/**
	 * Builds three specs, for file groups, folders and root-level collections carrying a request
	 * membership that points at this device's path. These are combined into one query and opened
	 * as a named cursor. On RecordException the cursor stays unset and no requests arrive.
	 */
	private void openQueryForRequests(MobileDevice device) {
		final String[] specs = new String[3];
		String deviceDsid = device.getRecord().getPath();
		//top level request
		specs[0] = 
        	"ScFileGroup.ScDatastoreObject "
        	+ "[vm{*}#[vn == 'mappedobject_request']"
        	+ "[vp == '" + deviceDsid + "'p]"
        	+ "[rm == false (true)]"
            + "]"
            +  "[global_map{last_key}#[present_on_server : true]"  
            + "]";
		//folder's request
        specs[1] = 
        	"ScFolder.ScCollection.ScDatastoreObject "
        	+ "[vm{*}#[vn == 'mappedobject_request']"
        	+ "[vp == '" + deviceDsid + "'p]"
        	+ "[rm == false (true)]"
            + "]";
        //collection direct's request
        specs[2] =
        	"ScRootFolder.ScFolder.ScCollection.ScDatastoreObject "
        	+ "[vm{*}#[vn == 'mappedobject_request']"
        	+ "[vp == '" + deviceDsid + "'p]"
        	+ "[rm == false (true)]"
            + "]";
        final Session session = SessionManager.getInstance().getSession();
        QueryParser queryParser = new QueryParser();
        try {
        	Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(33L), session.getWorkingDirectory());	
        	// The results listener reads the cursor field, so the field is assigned before the
        	// listener is attached.
        	cursor  = session.openQuery("in_sync_req", queryRec, false);
        	cursor.setResultsListener(new SyncRequestUpdateListener());
        } catch (RecordException e) {
        	Logger.getInstance().error("Failed to start incoming sync request query", e);
        }

	}

	private class SyncRequestUpdateListener implements CursorResultsListener {
		/**
		 * Records received since the last push; kept across callbacks so a batch builds up until
		 * the cursor reports completion.
		 */
		private Vector updates = new Vector();
		
		@Override
		public void updatesAvailable() {
			// Drains every available record into the batch and the map under the map lock, so
			// processRequest sees the map either before or after a drain.
			synchronized (syncRequestMap) {
				// collect all pending updates
				while (cursor.hasMoreRecords()) {
					BBRecord rec = BBRecord.getWrapperForRecord(cursor.getNextRecord().record);
					updates.addElement(rec);
					syncRequestMap.put(rec.getPath(), rec);
				}
			}
			// Pushes only when the pass is complete and no record is left. For example, three
			// records arriving over two callbacks give a single push of three; an empty pass
			// pushes nothing.
			if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
				int updateCount = updates.size();
				if (updateCount > 0) {
					Logger.getInstance().debug(updateCount + " new sync request(s) arrived");
					BBRecord[] reqArray = new BBRecord[updates.size()];
					updates.toArray(reqArray);
					updates.removeAllElements();
					pushNewRequests(reqArray);
				}
			}
		}

		@Override
		public boolean acceptCursorEntry(Record cursorEntry) {
			// Every cursor entry is accepted; the query itself does the filtering.
			return true;
		}

		@Override
		public void error() {
			
		}
	}
	
	public interface SyncRequestListener {
		void onSyncRequest(IncomingSyncRequestHandler handler, BBRecord[] recs);
	}
	
	protected abstract SyncEntity processSyncRequestImpl(BBRecord rec, int flags);

	/**
	 * Returns null after a warning when no request with that path is known, and also when the
	 * subclass returns null. A non-null entity gets this handler as its change listener.
	 */
	public SyncEntity processRequest(String dsid, int flags) {
		BBRecord requestRec;
		synchronized (syncRequestMap) {
			requestRec = (BBRecord) this.syncRequestMap.get(dsid);
		}
		SyncEntity entity = null;
		if (requestRec != null) {
			entity = processSyncRequestImpl(requestRec, flags);
			if (entity != null) {
				entity.addChangeListener(this);
			}
		} else {
			Logger.getInstance().warn("No incoming sync request with dsid = " + dsid);
		}
		return entity;
	}
	
	protected abstract boolean shouldReissueRequest(SyncEntity oldEntity);
	
	
	@Override
	public void onSyncStateChanged(SyncEntity state) {
		synchronized (syncRequestMap) {
			if (state.isSyncComplete()) {
				BBRecord syncRec = state.getSyncingRecord();
				if (shouldReissueRequest(state)) {
					Logger.getInstance().debug("Reissuing sync request for " + syncRec);
					pushNewRequests(new BBRecord[] { syncRec });
				} else {
					syncRequestMap.remove(syncRec.getPath());
				}
			}
		}
	}
	
	/**
	 * Delivers the batch to the listener given to start.
	 */
	private void pushNewRequests(BBRecord[] recs) {
		requestListener.onSyncRequest(this, recs);
	}
	
}
