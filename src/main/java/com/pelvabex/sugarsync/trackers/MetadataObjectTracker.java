/*
 * Tracks one datastore object's metadata record and forwards each new record to metadata
 * observers. The constructor asks SessionManager to call startQueryOnValidSession, which builds a
 * query on getObjectPath and opens a cursor with this tracker as its listener. updatesAvailable
 * then reads the cursor, keeps the first entry of type 1 as the current record and schedules a
 * notification. willStopWork and the query start share this object's lock and the stopped flag, so
 * a cursor is not opened once stopping has begun.
 */
package com.pelvabex.sugarsync.trackers;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;

import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataObjectTracker extends GeneralObjectTracker implements CursorResultsListener, SessionManager.Query {
	protected BBRecord record;
	protected Cursor recordObserver;
	private boolean stopped;
	
	public MetadataObjectTracker(String trackId) {
		super(trackId);
		record = null;
		SessionManager.getInstance().requestQuery(this);
	}

	@Override
	public boolean acceptCursorEntry(Record newRecord) {
		return true;
	}

	@Override
	public void updatesAvailable() {
		// Entries before the first type-1 entry are read and dropped; anything after it stays in
		// the cursor until the next updatesAvailable call.
		while(recordObserver.hasMoreRecords()) {
			Cursor.CursorEntry entry = recordObserver.getNextRecord();
			if (entry.type == 1) {
				record = BBRecord.getWrapperForRecord(entry.record);
				this.requestToNotifyAllListeners();
				break;
			}
		}
	}

	@Override
	public void error() {
		root.logger.error("Error while query metadata for trackId = "+trackId);
	}
	
	@Override
	protected void willStopWork() {
		synchronized (this) {
			stopped = true;
			if (recordObserver != null) {
				recordObserver.close();
			}
		}
	}

	@Override
	protected void notifyObservers(CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> observers) {
		// Nothing is delivered until a record arrives, so observers added earlier get their first
		// callback from the notification that follows it.
		if (record != null) {
			for (IObjectTrackerFactory.ObjectStateObserver o : observers) {
				IObjectTrackerFactory.MetadataStateObserver observer = (IObjectTrackerFactory.MetadataStateObserver)o;
				observer.onMetadataChange(record);
			}
		}
	}

	@Override
	public void startQueryOnValidSession() {
		QueryParser queryParser = new QueryParser();
		String[] queryString = new String[1];
		String objectPath = getObjectPath();
		// The query scope is built from the user id that Metadata extracts from the object path.
		String userSharepointDsid = "/sc/"+Metadata.getUserIdFromPath(objectPath);
		
		queryString[0] = "ScDatastoreObject [p == '"+objectPath+"'p]";
		Record rec = null;
		try {
			rec = queryParser.createQuery(queryString, 1, new UnsignedLong(163), userSharepointDsid);
		} catch (RecordException e) {
			root.logger.error("MetadataObjectTracker exception ", e);
		}
		if (rec != null) {
			synchronized (this) {
				// Checked under the same lock willStopWork takes, so if the stop ran first no
				// cursor is opened that nothing would close.
				if (stopped) {
					return;
				}
				recordObserver = root.serverRequestBridge.openQuery("metadata_object_tracker_observe", rec, false);
				recordObserver.setResultsListener(this);
			}
		}
	}

	/**
	 * Overridable: here the tracked id is used as the path unchanged.
	 */
	protected String getObjectPath() {
		return trackId;
	}

}
