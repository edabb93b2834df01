/*
 * Wraps a "ScRemoteQueryResult" record for one remote query result. It holds a path, a datastore
 * object as raw bytes (DsObjRec), that object's type code, a chid, an unsigned result count, a
 * nested changes record and a moreComing flag. Each accessor passes one field-name constant to the
 * inherited typed getter or setter.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class RemoteQueryResultRecord extends ThreadSafeRecord {
	
	/**
	 * OBJECT_TYPE is the record type name returned by getValidType, while TYPE below is the key of
	 * the type field; the two must not be swapped.
	 */
	public static final String OBJECT_TYPE = "ScRemoteQueryResult";
	
	/** @see #getMoreComing */
	public static final String MORE_COMING = "moreComing";
	
	/** @see #getPath */
	public static final String PATH = "path";
	/** @see #getDSObjRec */
	public static final String DS_OBJECT_RECORD = "DsObjRec";
	/** @see #getChid */
	public static final String CHID = "chid";
	/** @see #getResCount */
	public static final String RES_COUNT = "res_count";
	/** @see #getChanges */
	public static final String CHANGES = "changes";
	
	/** @see #getObType */
	public static final String TYPE = "type";
	

	
	public RemoteQueryResultRecord(Record record) {
		super(record);
	}
	
	public final Boolean getMoreComing() throws RecordException {
		return getBoolValue(MORE_COMING);
	}
	
	public final void setMoreComing(Boolean value) throws RecordException {
		setValue(MORE_COMING, value);
	}
	
	public final Path getPath() throws RecordException {
		return getPathValue(PATH);
	}
	
	public final void setPath(Path value) throws RecordException {
		setValue(PATH, value);
	}
	
	/**
	 * Returns the bytes as getBinaryValue gives them; nothing in this class turns them back into a
	 * record.
	 */
	public final byte[] getDSObjRec() throws RecordException {
		return getBinaryValue(DS_OBJECT_RECORD);
	}
	
	public final void setDSObjRec(byte[] value) throws RecordException {
		setValue(DS_OBJECT_RECORD, value);
	}
	
	/**
	 * The getter is named getObType and the setter setType, but both use the type field.
	 */
	public final Long getObType() throws RecordException {
		return getIntValue(TYPE);
	}
	
	public final void setType(Long value) throws RecordException {
		setValue(TYPE, value);
	}
	
	public final Long getChid() throws RecordException {
		return getIntValue(CHID);
	}
	
	public final void setChid(Long value) throws RecordException {
		setValue(CHID, value);
	}
	
	public final UnsignedLong getResCount() throws RecordException {
		return getUIntValue(RES_COUNT);
	}
	
	public final void setResCount(UnsignedLong value) throws RecordException {
		setValue(RES_COUNT, value);
	}
	
	public final Record getChanges() throws RecordException {
		return getRecordValue(CHANGES);
	}
	
	public final void setChanges(Record value) throws RecordException {
		setValue(CHANGES, value);
	}
	
	@Override
	protected String getValidType() {
		return OBJECT_TYPE;
	}
}
