/*
 * Wraps a "ScQueryMsg" record that carries a query request: a nested query record, a nested
 * authtok record, and the signed integers max and first. Each getter and setter maps one
 * field-name constant to the matching typed accessor inherited from ThreadSafeRecord.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class QueryMsgRecord extends ThreadSafeRecord {
	
	public static final String TYPE = "ScQueryMsg";
	
	/** @see #setMax */
	public static final String MAX = "max";
	
	/** @see #setQuery */
	public static final String QUERY = "query";
	
	/** @see #setAuthtok */
	public static final String AUTH_OK = "authtok";

	/** @see #setFirst */
	public static final String FIRST = "first";
	
	public QueryMsgRecord(Record record) {
		super(record);
	}

	/**
	 * max and first are read and written as signed Long values through getIntValue and setValue,
	 * not as UnsignedLong.
	 */
	public final Long getMax() throws RecordException {
		return getIntValue(MAX);
	}
	
	public final void setMax(Long value) throws RecordException {
		setValue(MAX, value);
	}
	
	public final Record getQuery() throws RecordException {
		return getRecordValue(QUERY);
	}
	
	public final void setQuery(Record value) throws RecordException {
		setValue(QUERY, value);
	}
	
	public final Record getAuthtok() throws RecordException {
		return getRecordValue(AUTH_OK);
	}
	
	public final void setAuthtok(Record value) throws RecordException {
		setValue(AUTH_OK, value);
	}
	
	public final Long getFirst() throws RecordException {
		return getIntValue(FIRST);
	}
	
	public final void setFirst(Long value) throws RecordException {
		setValue(FIRST, value);
	}

	@Override
	protected String getValidType() {
		return TYPE;
	}
}
