package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Wraps an "ScAuthenticationRequest" record that carries one binary "hash" field.
 */
public class AuthenticationRequestRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScAuthenticationRequest";
    public static final String HASH = "hash";

    public AuthenticationRequestRecord(Record rec) {
        super(rec);
    }

    /**
     * The field is binary, so it is read with getBinaryValue, not as a string.
     */
    public final byte[] getHash() throws RecordException {
        return getBinaryValue(HASH);
    }

    public final void setHash(byte[] bytes) throws RecordException {
        setValue(HASH, bytes);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
