package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Typed wrapper over a Record of type "ScHelloRequest".
 */
public class HelloRequestRecord extends ThreadSafeRecord {

    /**
     * Key names are case-sensitive wire names ("agentInfo", "username"). They must match the peer
     * exactly.
     */
    public static final String AGENT_INFO = "agentInfo";
    public static final String USER_NAME = "username";
    public static final String DOMAIN = "domain";
    public static final String TYPE = "ScHelloRequest";

    public HelloRequestRecord(Record rec) {
        super(rec);
    }

    /**
     * Gets the agentInfo or null if not set.
     * @return record
     * @throws RecordException Record access exception
     */
    public final Record getAgentInfo() throws RecordException
    {
        return getRecordValue(AGENT_INFO);
    }

    /**
     * Sets the agentInfo.
     * @param value record
     * @throws RecordException record access error
     */
    public final void setAgentInfo(Record value) throws RecordException
    {
        setValue(AGENT_INFO, value);
    }

    /**
     * Sets the agentInfo.
     * @param value value
     * @throws RecordException record access error
     */
    public final void setAgentInfo(CapabilityRecord value) throws RecordException
    {
        // Only the wrapped Record is stored. A null value throws NullPointerException.
        setValue(AGENT_INFO, value.getRecord());
    }

    /**
     * Gets the username or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getUsername() throws RecordException
    {
            return getStringValue(USER_NAME);
    }

    /**
     * Sets the username.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setUsername(String value) throws RecordException
    {
            setValue(USER_NAME, value);
    }

    /**
     * Gets the domain or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getDomain() throws RecordException
    {
            return getStringValue(DOMAIN);
    }

    /**
     * Sets the domain.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setDomain(String value) throws RecordException
    {
            setValue(DOMAIN, value);
    }

    @Override
    protected String getValidType()
    {
        return TYPE;
    }
}
