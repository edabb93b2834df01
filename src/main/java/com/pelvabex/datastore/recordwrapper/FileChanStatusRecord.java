/*
 * Wraps a Record as a ScFileChanStatus record with two fields: an unsigned numeric status and a
 * description string. The accessors delegate to ThreadSafeRecord's getUIntValue, getStringValue
 * and setValue, and getValidType reports the TYPE constant.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Pelvabex File change status record
 */
public class FileChanStatusRecord extends ThreadSafeRecord {
    public static final String TYPE = "ScFileChanStatus";

    public static final String STATUS = "status";
    /**
     * The stored key is the short "descrip", even though the constant and the accessor names
     * differ from it.
     */
    public static final String DESCRIPTION = "descrip";

    public FileChanStatusRecord(Record record) {
        super(record);
    }

    /**
     * Field: "status" of type UINT
     */
    public final UnsignedLong getStatus() throws RecordException {
        return getUIntValue(STATUS);
    }
    public final void setStatus(UnsignedLong value) throws RecordException {
        setValue(STATUS, value);
    }

    /**
     * Field: "descrip" of type STRING
     */
    public final String getDescrip() throws RecordException {
        return getStringValue(DESCRIPTION);
    }
    public final void setDescrip(String value) throws RecordException {
        setValue(DESCRIPTION, value);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }

}
