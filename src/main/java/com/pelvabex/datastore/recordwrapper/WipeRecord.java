/*
 * Wraps a datastore Record as a wipe request, with typed getters and setters for the requester,
 * status, authentication key, completion time and removal counts under fixed field names.
 * buildObject fills a new record for a request: it runs the inherited service setup, builds a
 * per-user path, sets the status to originated with both counters at zero, and links the record
 * into a single "data_wipe" vector membership that points at the given datastore path. getStatus
 * turns any missing, unreadable or unknown status into INVALID_STATUS, so callers see only one of
 * the four status constants.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.net.Session;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class WipeRecord extends DatastoreObjectRecord {
    public static final String REQUESTER_ID = "requester_id";
    public static final String STATUS = "status";
    public static final String KEY = "authentication_key";
    public static final String TIME_COMPLETED = "time_completed";
    public static final String NUM_FAILURES = "num_failures";
    public static final String NUM_FILES_REMOVED = "num_files_removed";

    /**
     * Status codes are stored as unsigned integers; getStatus returns INVALID_STATUS for any
     * stored value outside 0 to 2.
     */
    public static final int INVALID_STATUS = -1;
    public static final int ORIGINATED_STATUS = 0;
    public static final int RECEIVED_STATUS = 1;
    public static final int COMPLETED_STATUS = 2;

    public WipeRecord(Record record) {
        super(record);
    }

    /**
     * Wraps a new empty Record, which buildObject can then fill.
     */
    public WipeRecord() {
        super(new Record());
    }

    protected String getValidType() {
        return "ScWipeRequest.ScDatastoreObject";
    }

    public Long getRequesterId() throws RecordException {
        return getIntValue(REQUESTER_ID);
    }

    public void setRequesterId(long requesterId) throws RecordException {
        setValue(REQUESTER_ID, new Long(requesterId));
    }

    /**
     * A null field, a RecordException or any value other than 0, 1 or 2 all map to INVALID_STATUS,
     * so a stored 5 yields -1 rather than an exception.
     */
    public int getStatus() {
        try {
            UnsignedLong status = getUIntValue(STATUS);
            if (status == null) {
                return INVALID_STATUS;
            } else {
                int value = status.intValue();
                return (value == ORIGINATED_STATUS || value == RECEIVED_STATUS || value == COMPLETED_STATUS) ? value : INVALID_STATUS;
            }
        } catch (RecordException e) {
            return INVALID_STATUS;
        }
    }

    public void setStatus(int status) throws RecordException {
        setValue(STATUS, new UnsignedLong(status));
    }

    public String getKey() throws RecordException {
        return getStringValue(KEY);
    }

    public void setKey(String key) throws RecordException {
        setValue(KEY, key);
    }

    public Long getTimeCompleted() throws RecordException {
        return getIntValue(TIME_COMPLETED);
    }

    public UnsignedLong getNumFilesRemoved() throws RecordException {
        return getUIntValue(NUM_FILES_REMOVED);
    }

    public void setNumFilesRemoved(int numFilesRemoved) throws RecordException {
        setValue(NUM_FILES_REMOVED, new UnsignedLong(numFilesRemoved));
    }

    public UnsignedLong getNumFailures() throws RecordException {
        return getUIntValue(NUM_FAILURES);
    }

    public void setNumFailures(int numFailures) throws RecordException {
        setValue(NUM_FAILURES, new UnsignedLong(numFailures));
    }

    /**
     * Returns false if any record write throws RecordException, and any fields set before the
     * failure stay in the record.
     */
    public boolean buildObject(Session session, String datastorePath, String key) {
        boolean success = true;
        try {
            buildServiceObject(session);
            StringBuffer path = new StringBuffer("/sc/");
            path.append(Long.toString(session.getUserId())).append("/data_wipe_").append(session.getLocalVolumeId()).
                    append("_").append(session.getFileCounter());
            setPath(new Path(path.toString()));
            
            // A new request starts as originated and is attributed to the session user, with both
            // counters at zero.
            setStatus(ORIGINATED_STATUS);       
            setRequesterId(session.getUserId());
            setNumFailures(0);
            setNumFilesRemoved(0);
            setKey(key);
            
            // The entry and the map key both use the name "data_wipe". The entry has rank zero and
            // the single-entry flag set, and it points at datastorePath.
            RefVectorMembershipRecord ref = new RefVectorMembershipRecord();
    		ref.setRank(UnsignedLong.ZERO);
    		ref.setSingleEntry(Boolean.TRUE);
    		ref.setVMName("data_wipe");
    		ref.setVMPath(new Path(datastorePath));
            VectorMembershipMapRecord vectorMembership = new VectorMembershipMapRecord();
    		vectorMembership.addMembership("data_wipe", ref);
    		setVectorMembership(vectorMembership);            
        } catch (RecordException e) {
            success = false;
        }
        return success;        
    }
}
