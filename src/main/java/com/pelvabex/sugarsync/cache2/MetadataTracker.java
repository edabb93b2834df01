/*
 * Watches one datastore object through a session query cursor and hands its latest record to
 * metadata listeners. The constructor joins the session listeners. Each onSessionResumed builds a
 * query for the object's path and opens an observing cursor, with this tracker as the cursor's
 * listener. onUpdatesAvailable turns the first added entry into a subscription record or a generic
 * change, and notifyListeners schedules dispatch, which casts every listener to MetadataListener.
 * onReleased leaves the session and closes the cursor.
 */
package com.pelvabex.sugarsync.cache2;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.SubscriptionInfo;
import app.datastore.model.ObjectFactory;
import app.net.session.QueryCursor;
import app.net.session.CursorListener;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.sugarsync.cache.RemoteCallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataTracker
		extends ObjectTracker
		implements CursorListener, AppSession.SessionListener {
	protected QueryCursor metadataQuery;
	/**
	 * Stays null until the first added entry arrives, so dispatch sends nothing before then and a
	 * listener that joins early waits for the next notification.
	 */
	protected ChangeEvent currentObject = null;

	public MetadataTracker(String trackId) {
		super(trackId);
		AppSession.getInstance().addListener(this);
	}

	protected void dispatch(CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> list) {
		if (currentObject != null) {
			for (RemoteCallbacks.ObjectListener listener : list) {
				((RemoteCallbacks.MetadataListener)listener).onChanged(currentObject);
			}
		}
	}

	protected void onReleased() {
		AppSession.getInstance().removeListener(this);
		if(metadataQuery != null) {
			metadataQuery.close();
		}
	}

	protected String getTrackId() {
		return trackId;
	}

	@Override
	public void onSessionResumed() {
		String[] recordNames = new String[1];
		ByteTable qb = new ByteTable();
		// getTrackId is called instead of reading the field, so a subclass can change the id used
		// in both the query text and the path.
		recordNames[0] = "ScDatastoreObject [p == '" + getTrackId() + "'p]";

		Record marker = null;
		try {
			// If building fails, marker stays null and no cursor is opened for this resume.
			marker = qb.buildQuery(recordNames, 1, new LongValue(163L), "/sc/" + ObjectFactory.parseObjectId(getTrackId()));
		} catch (RecordException e1) {
			services.logger.logException("MetadataObjectTracker exception ", e1);
		}

		if (marker != null) {
			metadataQuery = services.account.openCursorWithPolicy("metadata_object_tracker_observe", marker, false);
			metadataQuery.setListener(this);
		}
	}

	@Override
	public void onUpdatesAvailable() {
		while(metadataQuery.hasNext()) {
			QueryCursor.ChangeEntry ce = metadataQuery.nextRecord();
			// Only entries of type 1 become the current object; entries of any other type are
			// skipped.
			if(ce.type != 1) {
				continue;
			}
			if ("ScSubscriptionStatus.ScDatastoreObject".equals(ce.record.getName())) {
				currentObject = new SubscriptionInfo(ce.record);
			}
			else {
				currentObject = ChangeEvent.createRecord(ce.record);
			}
			notifyListeners();
			// We only need the first one.
			break;
		}
	}

	@Override
	public void onQueryError() {
		services.logger.error("Error while query metadata for trackId = " + trackId);
	}

	@Override
	public boolean accepts(Record aRecord) {
		return true;
	}
}
