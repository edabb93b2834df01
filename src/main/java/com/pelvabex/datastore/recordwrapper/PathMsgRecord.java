/*
 * Wraps a "ScPathMsg" record and gives typed access to three of its fields: unsigned flags, a
 * Path, and a nested authtok record. Each accessor passes its field-name constant to the inherited
 * ThreadSafeRecord getter or setter, so these constants must match the keys stored in the record.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class PathMsgRecord extends ThreadSafeRecord {

	public static final String TYPE = "ScPathMsg";

	/** @see #setFlags */
	public static final String FLAGS = "flags";

	/** @see #setPath */
	public static final String PATH = "path";

	/** @see #setAuthtok */
	public static final String AUTH_OK = "authtok";

    public PathMsgRecord(Record record) {
        super(record);
    }

	public final UnsignedLong getFlags() throws RecordException {
		return getUIntValue(FLAGS);
	}

	/** @see #getFlags */
	public final void setFlags(UnsignedLong value) throws RecordException {
		setValue(FLAGS, value);
	}

	public final Path getPath() throws RecordException {
		return getPathValue(PATH);
	}

	public final void setPath(Path value) throws RecordException {
		setValue(PATH, value);
	}

	/**
	 * Returns the nested record stored under "authtok", exactly as getRecordValue hands it back.
	 */
	public final Record getAuthtok() throws RecordException {
		return getRecordValue(AUTH_OK);
	}

	public final void setAuthtok(Record value) throws RecordException {
		setValue(AUTH_OK, value);
	}

	@Override
	protected String getValidType() {
		return TYPE;
	}
}
