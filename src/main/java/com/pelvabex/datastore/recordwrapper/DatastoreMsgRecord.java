/*
 * Wraps a Record of type ScDatastoreMsg that carries unsigned flags and status values, an embedded
 * datastore object and an authtok record. The object is stored as binary. One setter takes raw
 * bytes and the other serializes a Record with toByteArray(false), while the getter returns bytes
 * either way, so reading it back gives bytes, not a Record.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class DatastoreMsgRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScDatastoreMsg";
    public static final String FLAGS = "flags";
    public static final String STATUS = "status";

    public static final String DS_OBJECT_RECORD = "DsObjRec";

    /**
     * Key of the authtok record field, read by getAuthtok and written by setAuthtok.
     */
    public static final String AUTH_OK = "authtok";

    public DatastoreMsgRecord(Record rec) {
        super(rec);
    }

    public final UnsignedLong getFlags() throws RecordException {
        return getUIntValue(FLAGS);
    }

    public final void setFlags(UnsignedLong flags) throws RecordException {
        setValue(FLAGS, flags);
    }

    public final UnsignedLong getStatus() throws RecordException {
        return getUIntValue(STATUS);
    }

    public final void setStatus(UnsignedLong status) throws RecordException {
        setValue(STATUS, status);
    }

    /**
     * Returns the serialized object bytes as stored, whichever setter wrote them.
     */
    public final byte[] getDSObjRec() throws RecordException {
        return getBinaryValue(DS_OBJECT_RECORD);
    }

    public final void setDSObjRec(byte[] DsObjRec) throws RecordException {
        setValue(DS_OBJECT_RECORD, DsObjRec);
    }

    /**
     * Overload that serializes the given Record into the same binary field that the byte-array
     * setter writes.
     */
    public final void setDSObjRec(Record rec) throws RecordException {
        // serialize under the record's lock so it isn't modified mid-write
        synchronized(rec)
        {
            setValue(DS_OBJECT_RECORD, rec.toByteArray(false));
        }
    }
    public final Record getAuthtok() throws RecordException {
        return getRecordValue(AUTH_OK);
    }

    public final void setAuthtok(Record authtok) throws RecordException {
        setValue(AUTH_OK, authtok);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
