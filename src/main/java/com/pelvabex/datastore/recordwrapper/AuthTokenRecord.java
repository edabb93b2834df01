/*
 * Gives typed access to the fields of an "ScAuthToken" record. Each getter and setter reads or
 * writes one field, named by a constant below, through ThreadSafeRecord's helpers; userId and
 * roles use unsigned values and the rest are strings.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Accessors are final, so subclasses cannot change how a field is mapped to its key.
 */
public class AuthTokenRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScAuthToken";
    public static final String AGENT_NAME = "agentName";
    public static final String IP_ADDRESS = "IPAddress";
    public static final String USER_ID = "userId";
    public static final String ROLES = "roles";
    public static final String DOMAIN = "domain";
    public static final String DISPLAY_NAME = "displayName";

    public AuthTokenRecord(Record rec) {
        super(rec);
    }

    public final String getAgentName() throws RecordException {
        return getStringValue(AGENT_NAME);
    }

    public final void setAgentName(String str) throws RecordException {
        setValue(AGENT_NAME, str);
    }

    /**
     * Reads the "IPAddress" field as a string.
     */
    public final String getIPADdress() throws RecordException {
        return getStringValue(IP_ADDRESS);
    }

    public final void setIPADdress(String str) throws RecordException {
        setValue(IP_ADDRESS, str);
    }

    public final UnsignedLong getUserId() throws RecordException {
        return getUIntValue(USER_ID);
    }

    public final void setUserId(UnsignedLong n) throws RecordException {
        setValue(USER_ID, n);
    }

    public final UnsignedLong getRoles() throws RecordException {
        return getUIntValue(ROLES);
    }

    public final void setRoles(UnsignedLong n) throws RecordException {
        setValue(ROLES, n);
    }

    public final String getDomain() throws RecordException {
        return getStringValue(DOMAIN);
    }

    public final void setDomain(String str) throws RecordException {
        setValue(DOMAIN, str);
    }

    public final String getDisplayName() throws RecordException {
        return getStringValue(DISPLAY_NAME);
    }

    public final void setDisplayName(String str) throws RecordException {
        setValue(DISPLAY_NAME, str);
    }

    /**
     * Returns TYPE, the type name this wrapper reports to its base class.
     */
    @Override
    protected String getValidType() {
        return TYPE;
    }
}
