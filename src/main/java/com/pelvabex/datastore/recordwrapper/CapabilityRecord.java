/*
 * Gives typed access to an "ScCapability" record: an unsigned update status, string name and key,
 * and a nested version record. The public constructor starts from an empty Record, while the
 * package-private one wraps an existing record.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class CapabilityRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScCapability";

    public static final String UPDATE_STATUS = "update_status";
    public static final String NAME = "name";
    public static final String KEY = "key";
    public static final String VERSION = "version";

    public CapabilityRecord() {
        super(new Record());
    }

    /**
     * Package-private, so only classes in this package can wrap a record they already hold.
     */
    CapabilityRecord(Record rec) {
        super(rec);
    }

    public final UnsignedLong getUpdateStatus() throws RecordException {
        return getUIntValue(UPDATE_STATUS);
    }

    public final void setUpdateStatus(UnsignedLong n) throws RecordException {
        setValue(UPDATE_STATUS, n);
    }

    public final String getName() throws RecordException {
        return getStringValue(NAME);
    }

    public final void setName(String str) throws RecordException {
        setValue(NAME, str);
    }

    public final String getKey() throws RecordException {
        return getStringValue(KEY);
    }

    public final void setKey(String str) throws RecordException {
        setValue(KEY, str);
    }

    /**
     * Returns the nested version as a raw Record, even when it was set from a VersionRecord.
     */
    public final Record getVersion() throws RecordException {
        return getRecordValue(VERSION);
    }

    public final void setVersion(Record rec) throws RecordException {
        setValue(VERSION, rec);
    }

    /**
     * Stores only the wrapper's underlying Record, so the field holds the same kind of value as
     * the Record overload.
     */
    public final void setVersion(VersionRecord verRec) throws RecordException {
        setValue(VERSION, verRec.getRecord());
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
