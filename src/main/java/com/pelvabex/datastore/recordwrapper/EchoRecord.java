/*
 * Wraps a Record as a ScEcho record whose single field, the "text" string, is read and written
 * through ThreadSafeRecord's getStringValue and setValue. getValidType reports the TYPE constant.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Record wrapper for ScEcho records
 */
public class EchoRecord extends ThreadSafeRecord {
    public static final String TYPE = "ScEcho";

    public static final String TEXT = "text";

    public EchoRecord(Record record) {
        super(record);
    }

    /**
     * Field: "text" of type STRING
     */
    public final String getText() throws RecordException {
        return getStringValue(TEXT);
    }
    public final void setText(String value) throws RecordException {
        setValue(TEXT, value);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
