/*
 * Wraps an "ScBootstrapMsg" record whose only field, "id", is read and written as a signed Long.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class BootstrapMsgRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScBootstrapMsg";
    public static final String ID = "id";

    public BootstrapMsgRecord(Record rec) {
        super(rec);
    }

    public final Long getId() throws RecordException {
        return getIntValue(ID);
    }

    public final void setId(Long n) throws RecordException {
        setValue(ID, n);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
