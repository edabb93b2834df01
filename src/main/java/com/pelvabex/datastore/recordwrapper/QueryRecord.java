/*
 * Wraps a "ScQuery" record that describes a query: an unsigned id, a name, a Path, a nested
 * test_specs record, a signed chid_min with an ignore_chid_min flag, and an unsigned notify_mask.
 * Each getter and setter maps one constant to the matching typed accessor of ThreadSafeRecord. The
 * Java type used here (UnsignedLong, Long, Boolean, String, Path, Record) must therefore agree
 * with how each field is stored.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class QueryRecord extends ThreadSafeRecord {
	
	public static final String TYPE = "ScQuery";
	
	/** @see #setId */
	public static final String ID = "id";
	
	/** @see #setTestSpecs */
	public static final String TEST_SPECS = "test_specs";
	
	/** @see #setName */
	public static final String NAME = "name";
	
	/**
	 * A Boolean stored beside chid_min. This class does not link the two fields; it only reads and
	 * writes each one on its own.
	 */
	public static final String IGNORE_CHID_MIN = "ignore_chid_min";
	
	/** @see #setPath */
	public static final String PATH = "path";
	
	/** @see #setChidMin */
	public static final String CHID_MIN = "chid_min";
	
	/** @see #setNotifyMask */
	public static final String NOTIFY_MASK = "notify_mask";
	
	
	public QueryRecord(Record record) {
		super(record);
	}

	public final UnsignedLong getId() throws RecordException {
		return getUIntValue(ID);
	}
	
	public final void setId(UnsignedLong value) throws RecordException {
		setValue(ID, value);
	}
	
	public final Record getTestSpecs() throws RecordException {
		return getRecordValue(TEST_SPECS);
	}
	
	public final void setTestSpecs(Record value) throws RecordException {
		setValue(TEST_SPECS, value);
	}
	
	public final String getName() throws RecordException {
		return getStringValue(NAME);
	}
	
	public final void setName(String value) throws RecordException {
		setValue(NAME, value);
	}
	
	public final Boolean getIgnoreChidMin() throws RecordException {
		return getBoolValue(IGNORE_CHID_MIN);
	}
	
	public final void setIgnoreChidMin(Boolean value) throws RecordException {
		setValue(IGNORE_CHID_MIN, value);
	}
	
	public final Path getPath() throws RecordException {
		return getPathValue(PATH);
	}
	
	public final void setPath(Path value) throws RecordException {
		setValue(PATH, value);
	}
	
	/**
	 * chid_min is read as a signed Long, while id and notify_mask use UnsignedLong.
	 */
	public final Long getChidMin() throws RecordException {
		return getIntValue(CHID_MIN);
	}
	
	public final void setChidMin(Long value) throws RecordException {
		setValue(CHID_MIN, value);
	}
	
	public final UnsignedLong getNotifyMask() throws RecordException {
		return getUIntValue(NOTIFY_MASK);
	}
	
	public final void setNotifyMask(UnsignedLong value) throws RecordException {
		setValue(NOTIFY_MASK, value);
	}

	@Override
	protected String getValidType() {
		return TYPE;
	}
}
