/*
 * Fills an authentication token record with domain, IP address, roles, user id, agent name and
 * display name. Roles and user id are written as enum values; the other fields are strings.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

/**
 * Authentication token.
 */
public class AuthToken extends ObjectBase {

    public AuthToken(Record record) {
        super(record);
    }

    public final void setDomain(String s) {
        setString("domain", s);
    }

    public final void setIpAddress(String s) {
        // The key is spelled "IPAddress" with this exact casing, unlike the camelCase keys around
        // it.
        setString("IPAddress", s);
    }

    public final void setRoles(LongValue value) {
        setEnum("roles", value);
    }

    public final void setUserId(LongValue value) {
        setEnum("userId", value);
    }

    public final void setAgentName(String s) {
        setString("agentName", s);
    }

    public final void setDisplayName(String s) {
        setString("displayName", s);
    }

    @Override
    protected String getKindName() {
        return "ScAuthToken";
    }
}
