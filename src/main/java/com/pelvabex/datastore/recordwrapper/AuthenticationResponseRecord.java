/*
 * Gives typed access to an "ScAuthenticationResponse" record, with one getter and setter per
 * field. The user id and authentication result are unsigned values and the display name is a
 * string.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class AuthenticationResponseRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScAuthenticationResponse";
    public static final String USER_ID = "userId";
    public static final String AUTHENTICATION_RESULT = "authenticationResult";
    public static final String DISPLAY_NAME = "displayName";

    public AuthenticationResponseRecord(Record rec) {
        super(rec);
    }

    public final UnsignedLong getUserId() throws RecordException {
        return getUIntValue(USER_ID);
    }

    public final void setUserId(UnsignedLong n) throws RecordException {
        setValue(USER_ID, n);
    }

    /**
     * Returns the raw unsigned result code; this class defines no meaning for its values.
     */
    public final UnsignedLong getAuthenticationResult() throws RecordException {
        return getUIntValue(AUTHENTICATION_RESULT);
    }

    public final void setAuthenticationResult(UnsignedLong n) throws RecordException {
        setValue(AUTHENTICATION_RESULT, n);
    }

    public final String getDisplayName() throws RecordException {
        return getStringValue(DISPLAY_NAME);
    }

    public final void setDisplayName(String str) throws RecordException {
        setValue(DISPLAY_NAME, str);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
