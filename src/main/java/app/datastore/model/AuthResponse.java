/*
 * Reads the stime, user id, result and display name fields from an authentication response record;
 * this class has no setters.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

/**
 * Authentication response.
 */
public class AuthResponse extends ObjectBase {

    public AuthResponse(Record record) {
        super(record);
    }

    public final Long getStime() {
        return getLong("stime");
    }

    public final LongValue getUserId() {
        // userId and authenticationResult are read as enum values rather than as plain longs.
        return getEnum("userId");
    }

    public final LongValue getAuthenticationResult() {
        return getEnum("authenticationResult");
    }

    public final String getDisplayName() {
        return getString("displayName");
    }

    @Override
    protected String getKindName() {
        return "ScAuthenticationResponse";
    }
}
