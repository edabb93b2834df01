/*
 * Splits a batch of reparent requests into one save per record. Each record's "filefolder"
 * membership is rewritten to point at the new parent and saved through the current session. Server
 * responses come back to per-record BasicVolumeListener callbacks. The callbacks report each
 * success or error and count down a shared pending counter; when it reaches zero the
 * batch-complete callback fires. run must be called for any of this to happen, and it resets the
 * counter.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.List;
import java.util.Vector;

/**
 * <p>
 * This wrapper class breaks down an arbitrary number of reparenting requests
 * into individual atomic (single record) reparent operations. This container
 * thing issues an in-layer notification upon every single record's
 * reparenting, regardless of single or consolidated reparent request(s) have
 * been issued, allowing for smoother object-container mapping maintenance.
 * <p>
 */
class BatchReparent 
{
	
	/**
	 * Copied from the caller's list so later changes to that list do not affect the batch; it also
	 * serves as the lock for the counting callbacks.
	 */
	private Vector<BBRecord> records;
	
	/**
	 * recCount is fixed at construction; recsPending is reset by run and decremented once per
	 * response.
	 */
	private int recCount, recsPending;

	private BBRecord parent;

	private Listener listener;
	
	BatchReparent (
		List<BBRecord> records,
		BBRecord parent,
		Listener listener) 
	{
		this.parent = parent;
		this.records = new Vector<BBRecord>(records);
		recCount = this.records.size();
		this.listener = listener;
	}
	
	void run() throws RecordException 
	{
		// The counter is set before any save is issued, so responses arriving while the loop still
		// runs count down correctly. With an empty list no save is issued and no listener callback
		// fires.
		recsPending = recCount;
		for ( BBRecord rec : records )
		{
			// A RecordException from one record ends the loop and propagates; saves already issued
			// for earlier records still report back.
			new SingleRecReparent(rec).run();
		}
	}
	
	private void onSingleReparentComplete(BBRecord rec) 
	{
		// Serializes the callbacks so the decrement and the zero check happen together and batch
		// completion is reported once.
		synchronized ( records )
		{
			listener.onSingleReparentComplete(this, rec);
			recsPending--;
			if ( recsPending == 0 )
			{
				listener.onBatchReparentComplete(this);
			}			
		}
	}
	
	private void onSingleReparentError(BBRecord rec, long code)
	{
		synchronized ( records )
		{
			// Errors count toward completion, so the batch completes even when some records fail;
			// the error code is not passed on.
			listener.onError(this, rec);
			recsPending--;
			if ( recsPending == 0 )
			{
				listener.onBatchReparentComplete(this);
			}
		}
	}
	
	private class SingleRecReparent extends BasicVolumeListener
	{
		
		private BBRecord rec;
		
		SingleRecReparent(BBRecord rec) 
		{
			this.rec = rec;
		}
		
		private void run() throws RecordException
		{
			DatastoreObjectRecord o = rec.getDatastoreObject();
			VectorMembershipMapRecord vmMap = o.getVectorMembershipWrapper();
			// Looks up the record's existing "filefolder" membership, then edits that same object
			// in place before saving.
			RefVectorMembershipRecord recentVml = vmMap.findMemberhsip("filefolder");
			Path oldPath = recentVml.getVMPath();
			recentVml.setRemoved(false);
			recentVml.setVMPath(new Path(parent.getPath()));
			recentVml.setSingleEntry(true);
			recentVml.setRank(new UnsignedLong(0L));
			recentVml.setRecord(new Record());
			recentVml.setVMName("filefolder");
			recentVml.setVMPath(oldPath);
			recentVml.setRemoved(true);
			recentVml.setSingleEntry(false);
			recentVml.setRank(new UnsignedLong(0L)); 			
			// The membership is stored under the parent path; for example, parent path "/a/b"
			// gives the key "filefolder$/a/b".
			vmMap.addMembership("filefolder$" + parent.getPath(), recentVml);
			// Passing this instance as the listener routes the response for this record to
			// sendSaveObjectResponse or sendError below.
			SessionManager.getInstance().getSession().
				saveObject(o, this);
		}

		@Override
		public void sendSaveObjectResponse(Record objectRecord) 
		{
			// The listener receives a wrapper built from the record returned by the save, not the
			// original request record.
			onSingleReparentComplete(
				BBRecord.getWrapperForRecord(objectRecord));
		}
		
		@Override
		public void sendError(long code) 
		{
			onSingleReparentError(rec, code);
		}
	}
	
	
	/**
	 * onSingleReparentComplete and onError are called once per record, and onBatchReparentComplete
	 * once after all records have answered. All three are called while holding the batch's lock.
	 */
	static interface Listener 
	{
		public void onSingleReparentComplete(
			BatchReparent action, 
			BBRecord target );
		
		public void onBatchReparentComplete(BatchReparent action);
		
		public void onError(BatchReparent action, BBRecord target);
		
	}
	
}
