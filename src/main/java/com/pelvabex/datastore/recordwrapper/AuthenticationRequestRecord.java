package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Wraps an "ScAuthenticationRequest" record that carries a binary "hash" field, and a "twofahash"
 * for an account with two-factor login.
 */
public class AuthenticationRequestRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScAuthenticationRequest";
    public static final String HASH = "hash";
    public static final String TWO_FACTOR_HASH = "twofahash";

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

    public final void setTwoFactorHash(byte[] bytes) throws RecordException {
        setValue(TWO_FACTOR_HASH, bytes);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
