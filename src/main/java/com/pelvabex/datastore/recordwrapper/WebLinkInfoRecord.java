/*
 * Wraps a record of web-link settings: access count, passcode, expiry time and notification flag.
 * Setters take primitives and convert them to the record's value types; getters return wrapper
 * objects that may be null. The record's type is never set by this wrapper.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class WebLinkInfoRecord extends ThreadSafeRecord {
	public final static String ACCESS_COUNT         = "ac";
	public final static String PASSCODE             = "pw";
	public final static String EXPIRATION_TIME      = "exp";
	public final static String NOTIFICATION_ENABLED = "notifyEnabled";
	
	public WebLinkInfoRecord(Record rec) {
		super (rec);
	}
	
	public final UnsignedLong getAccessCount() throws RecordException {
		return getUIntValue(ACCESS_COUNT);
	}
	
	/**
	 * The long is wrapped in UnsignedLong, so the count is stored as an unsigned field.
	 */
	public final void setAccessCount(long accessCount) throws RecordException {
		setValue(ACCESS_COUNT, (new UnsignedLong(accessCount)));
	}
	
	public final String getPassCode() throws RecordException {
		return getStringValue(PASSCODE);
	}
	
	public final void setPassCode(String passCode) throws RecordException {
		setValue(PASSCODE, passCode);
	}
	
	public final Long getExpirationTimestamp() throws RecordException {
		return getIntValue(EXPIRATION_TIME);
	}
	
	/**
	 * The long is autoboxed to Long, choosing the setValue(String, Long) overload and a signed
	 * field.
	 */
	public final void setExpirationTimestamp (long expireTimProp) throws RecordException {
		setValue (EXPIRATION_TIME, expireTimProp);
	}
	
	/**
	 * Returns Boolean, not boolean, so a missing field can surface as null.
	 */
	public final Boolean isNotificationEnabled() throws RecordException {
		return getBoolValue(NOTIFICATION_ENABLED);
	}
	
	/**
	 * Autoboxing to Boolean selects the setValue(String, Boolean) overload.
	 */
	public final void setNotificationEnabled (boolean isNotificationEnabled) throws RecordException {
		setValue (NOTIFICATION_ENABLED, isNotificationEnabled);
	}
	
	
	/**
	 * Null means setRecord leaves the wrapped record's type unchanged.
	 */
	protected String getValidType() {
		return null;
	}
}
