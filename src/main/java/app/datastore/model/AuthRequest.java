/*
 * Wraps an authentication request record and fills its hash and two-factor hash byte fields, under
 * kind name "ScAuthenticationRequest".
 */
package app.datastore.model;

import app.tables.Record;

/**
 * Authentication request.
 */
public class AuthRequest extends ObjectBase {

    public AuthRequest(Record record) {
        super(record);
    }

    public final void setTwoFactorHash(byte[] twoFactorHash) {
        setBytes("twofahash", twoFactorHash);
    }

    public final void setHash(byte[] hash) {
        setBytes("hash", hash);
    }

    @Override
    protected String getKindName() {
        return "ScAuthenticationRequest";
    }
}
