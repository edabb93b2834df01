package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Static helpers that delete datastore objects, either by moving them to the recycle bin or by
 * removing them.
 */
public class DatastoreOps {
	/** 
	 * Moves the datastore object to the recycle bin folder.
	 * The object is fetched first and then handed to
	 * {@link #softDelete(BBRecord, VolumeListener)}.
	 * 
	 * @param dsid
	 * @param listener
	 */
	public static void softDelete(String dsid, VolumeListener listener) {
		// The object has to be fetched before it can be changed, so the listener is only called
		// from within this callback.
		SessionManager.getInstance().getSession().getObjectRequest(dsid, new BasicVolumeListener() {
			@Override
			public void sendError(final long errorCode) {
				listener.sendError(errorCode);
			}

			@Override
			public void sendGetObjectResponse(Record rec) {
				softDelete(BBRecord.getWrapperForRecord(rec), listener);
			}			
		});
	}

	/**
	 * Moves the object into the recycle bin by pointing its "filefolder"
	 * membership at the recycler and saves it.
	 * 
	 * @param bbRecord
	 * @param listener
	 */
	public static void softDelete(BBRecord bbRecord, VolumeListener listener) {
		try {
			Record fileRecord = bbRecord.getRec();
			// The "vm" map holds the object's memberships. "filefolder" is the entry for its
			// current folder.
			Record rfmMap = fileRecord.getRecordValue("vm");
			Record rfm = rfmMap.getRecordValue("filefolder");
			RefVectorMembershipRecord rfmWrapper = new RefVectorMembershipRecord(rfm);
			// If the object already sits in a folder, that membership is kept under its own key
			// and marked removed, so the old location remains on record.
			if (rfm != null) {				
				// keep the old folder membership as a removed entry
				Path oldPath = rfmWrapper.getVMPath();
				RefVectorMembershipRecord oldRfmWrapper = new RefVectorMembershipRecord(new Record());			
				oldRfmWrapper.setVMName("filefolder");
				oldRfmWrapper.setVMPath(oldPath);
				oldRfmWrapper.setRemoved(true);
				oldRfmWrapper.setSingleEntry(false);
				oldRfmWrapper.setRank(new UnsignedLong(0));				
				// The key includes the object's own path, so each moved object gets its own
				// removed-folder entry.
				rfmMap.setValue("filefolder$" + bbRecord.getPath(), oldRfmWrapper.getRecord());
			}
			else {
				// No folder entry exists yet, so a new one is created with the membership name
				// set.
				rfmWrapper.setRecord(new Record());				
				rfmWrapper.setVMName("filefolder");
			}
			// The recycle bin path is built from the user id followed by the fixed element "9".
			String recyclerDsid = "/sc/" + SessionManager.getInstance().getSession().getUserId() + "/9";
			rfmWrapper.setRemoved(false);
			rfmWrapper.setVMPath(new Path(recyclerDsid));
			rfmWrapper.setSingleEntry(true);
			rfmWrapper.setRank(new UnsignedLong(0));
			rfmMap.setValue("filefolder", rfmWrapper.getRecord());				
			// Only RecordException is caught, and it is printed. In that case the listener is
			// never called.
			SessionManager.getInstance().getSession().saveObject(bbRecord.getDatastoreObject(), listener);
		} catch (RecordException e) {
			e.printStackTrace();
		}				
	}
	
	public static void hardDelete(BBRecord record, VolumeListener listener) {
		hardDelete(record.getPath(), listener);
	}

	/**
	 * Removes the object on the server.
	 * 
	 * @param dsid
	 * @param listener
	 */
	public static void hardDelete(String dsid, VolumeListener listener) {
		// Removes the object for good. There is no recycle bin step.
		SessionManager.getInstance().getSession().removeObject(dsid, listener);
	}
	
}
