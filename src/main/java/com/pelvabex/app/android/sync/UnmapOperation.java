/*
 * Runs one batch step that unmaps a record from a mobile device and soft-deletes a file left in no
 * active vector, so it moves to deleted files. Control passes through callbacks: UnmappingListener
 * handles the unmap result, softDeleteIfNecessary decides on deletion, and DeletionListener
 * reports the save outcome. Each path ends in notifyComplete or notifyError to the batch.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.util.BatchOperation;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

class UnmapOperation extends BatchOperation.Operation<Record>
{
    private MobileDevice device;
    
    protected UnmapOperation(MobileDevice device, BatchOperation<Record> batch, Record data)
    {
        super(batch, data);
        this.device = device;
    }

    @Override
    public void execute()
    {
        // The step finishes asynchronously, so the batch learns the result only through the
        // listener callbacks and not when this method returns.
        device.unmapObject(getData(), new UnmappingListener());
    }
    
    /**
     * A membership whose removed flag is null or false counts as active; an absent or empty
     * membership map leaves the object treated as orphan.
     */
    private void softDeleteIfNecessary(BBRecord bbRec)
    {
        boolean needDeletion = true;
        try {
            // the object stays if any vector membership is still active
            VectorMembershipMapRecord vmMap = bbRec.getDatastoreObject().getVectorMembershipWrapper();
            if (vmMap != null) {
                for (VectorMembershipMapRecord.Iterator vmIterator = vmMap.iterator(); vmIterator.hasNext(); ) {
                    RefVectorMembershipRecord rfmr = vmIterator.next();
                    if (rfmr != null && !Boolean.TRUE.equals(rfmr.isRemoved())) {
                        needDeletion = false;
                        break;
                    }
                }
            }
        } catch (RecordException e) {
            Logger.getInstance().error("Error parsing record: " + bbRec, e);
        }
        if (needDeletion) {
            Logger.getInstance().debug("Object " + bbRec + " is orphan, moving to Deleted files");
            DatastoreObjectRecord dR = new DatastoreObjectRecord(bbRec.getRec());
            // The batch step stays open until this asynchronous save answers through
            // DeletionListener.
            dR.softDelete(SessionManager.getInstance().getSession(), new DeletionListener());
        } else {
            notifyComplete();
        }
    }
    
    private class DeletionListener extends BasicVolumeListener
    {

        @Override
        public void sendSaveObjectResponse(Record record)
        {
            notifyComplete();
        }

        @Override
        public void sendError(long errnum)
        {
            notifyError(errnum);
        }
        
    }
    
    private class UnmappingListener extends MobileDevice.BasicMappingListener
    {

        @Override
        public void onError(MobileDevice device, Record record, long errorCode)
        {
            notifyError(errorCode);
        }

        @Override
        public void onObjectUnmapped(MobileDevice device, Record record)
        {
            BBRecord bbr = BBRecord.getWrapperForRecord(record);
            // Folders are only unmapped, never soft-deleted.
            if (!bbr.isFolder()) {
                softDeleteIfNecessary(bbr);
            } else {
                notifyComplete();
            }
        }
        
    }

}
