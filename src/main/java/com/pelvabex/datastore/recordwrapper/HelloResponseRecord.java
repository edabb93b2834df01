package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Typed wrapper over a Record of type "ScHelloResponse", holding the result and the session
 * parameters.
 */
public class HelloResponseRecord extends ThreadSafeRecord {

    public static final String RESULT = "result";
    /**
     * Same wire key "agentInfo" as HelloRequestRecord.AGENT_INFO, under a different constant name.
     */
    public static final String AGENT_INFORMATION = "agentInfo";
    public static final String HEARTBEAT_INTERVAL = "heartbeatInterval";
    /**
     * The algorithm is an unsigned number. Its meaning is not defined in this class.
     */
    public static final String HASH_ALGORITHM = "hashAlgorithm";
    public static final String NONCE = "nonce";
    public static final String SALT = "salt";

    public static final String TYPE = "ScHelloResponse";

    public HelloResponseRecord(Record rec) {
        super(rec);
    }

    /**
     * Gets the agentInfo or null if not set.
     * @return record
     * @throws RecordException Record access exception
     */
    public final Record getAgentInfo() throws RecordException
    {
        return getRecordValue(AGENT_INFORMATION);
    }

    /**
     * Sets the agentInfo.
     * @param value record
     * @throws RecordException record access error
     */
    public final void setAgentInfo(Record value) throws RecordException
    {
        setValue(AGENT_INFORMATION, value);
    }

    /**
     * Gets the result or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final UnsignedLong getResult() throws RecordException
    {
        return getUIntValue(RESULT);
    }

    /**
     * Sets the result.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setResult(UnsignedLong value) throws RecordException
    {
        setValue(RESULT, value);
    }

    /**
     * Gets the heartbeatInterval or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final UnsignedLong getHeartbeatInterval() throws RecordException
    {
            return getUIntValue(HEARTBEAT_INTERVAL);
    }

    /**
     * Sets the heartbeatInterval.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setHeartbeatInterval(UnsignedLong value) throws RecordException
    {
            setValue(HEARTBEAT_INTERVAL,value);
    }

    /**
     * Gets the hashAlgorithm or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final UnsignedLong getHashAlgorithm() throws RecordException
    {
            return getUIntValue(HASH_ALGORITHM);
    }

    /**
     * Sets the hashAlgorithm.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setHashAlgorithm(UnsignedLong value) throws RecordException
    {
            setValue(HASH_ALGORITHM,value);
    }

    /**
     * Gets the nonce or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final byte[] getNonce() throws RecordException
    {
        // Returns the binary field as stored, or null if it is not set.
        return getBinaryValue(NONCE);
    }

    /**
     * Sets the nonce.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setNonce(byte[] value) throws RecordException
    {
            // The array is passed to setValue as is. Changing it afterwards may change the record.
            setValue(NONCE, value);
    }

    /**
     * Gets the salt or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final byte[] getSalt() throws RecordException
    {
        return getBinaryValue(SALT);
    }

    /**
     * Sets the salt.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setSalt(byte[] value) throws RecordException
    {
            setValue(SALT, value);
    }

    @Override
    protected String getValidType()
    {
        return TYPE;
    }
}
