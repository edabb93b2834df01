/*
 * Checks one batch record and moves it to deleted files when it keeps no live membership. run asks
 * the mobile device to stopSync the task record with a FetchCallback, whose onStarted turns the
 * returned record into a ChangeEvent and either completes at once or calls checkIfOrphan.
 * checkIfOrphan completes the task when a live entry exists, and otherwise hands the item to
 * ResponseCodes.moveToDeleted. The DeletedFilesCallback given there completes the task when the
 * object is saved, or fails it with the error code.
 */
package com.pelvabex.app.android.sync;

import app.datastore.model.RecordContainer;
import app.datastore.model.VectorMembership;
import app.log.Logger;
import app.config.records.ChangeEvent;
import app.mobile.sync.MobileDevice;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;
import com.pelvabex.app.android.media.BatchOperation;
import com.pelvabex.app.android.media.ResponseCodes;

class OrphanChecker extends BatchOperation.BatchTask<Record> {
    private MobileDevice mobileDevice;

	protected OrphanChecker(MobileDevice device, BatchOperation<Record> op, Record task) {
		super(op, task);
		mobileDevice = device;
	}
	
	private class FetchCallback extends MobileDevice.NullListener {
		@Override
        public void onStarted(MobileDevice device, Record object) {
            // Containers are not checked; the task completes as soon as the record turns out to be
            // one.
            ChangeEvent item = ChangeEvent.createRecord(object);
            if (!item.isContainer())
            	checkIfOrphan(item);
            else
            	complete();
        }
		
		@Override
        public void onProgress(MobileDevice device, Record object, long byteCount) {
			fail(byteCount);
        }
	}
	
	private class DeletedFilesCallback extends NoOpResultListener {

		@Override
		public void onFailure(long code) {
			fail(code);
		}

		@Override
		public void onObjectSaved(Record object) {
			complete();
		}
	}
	
    
	@Override
	public void run() {
        mobileDevice.stopSync(
        	getItem(),
            new FetchCallback());
	}
    
    private void checkIfOrphan(ChangeEvent item) {
        // Stays true when there is no membership vector, when every entry is null or removed, or
        // when reading the vector throws, so an unreadable record is moved as well.
        boolean orphan = true;
        try {
            RecordContainer mv =
                item.getItem().getMembershipVector();
            if (mv != null) {
                for (RecordContainer.EntryCursor cursor = mv.iterator();
                    cursor.hasNext();)
                {
                    VectorMembership m = cursor.next();
                    if (m == null) {
                        continue;
                    }
                    // Boolean.TRUE.equals makes a null isRemoved count as not removed, so such an
                    // entry keeps the record.
                    if (Boolean.TRUE.equals(m.isRemoved())) {
                        continue;
                    }
                    orphan = false;
                    break;
                }
            }
        } catch (RecordException ex) {
        	Logger.getInstance().error(
            	"Error parsing record: " + item, ex);
        }
        if (orphan) {
        	Logger.getInstance().debug("Object "
                    + item + " is orphan, moving to Deleted files");
        	ResponseCodes.moveToDeleted(item, new DeletedFilesCallback(), false);
        }
        else {
        	complete();
        }
    }
}
