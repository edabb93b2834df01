/*
 * Wraps a "ScRefVectorMembership" record that describes one membership in a named vector. It holds
 * the vector path (vp) and name (vn), an unsigned rank, a removed flag, rmch, an added time, and
 * single_entry and orphan flags. Accessors map each constant to the inherited typed getter or
 * setter, and cloneMembership wraps copyFrom of the current record.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class RefVectorMembershipRecord extends ThreadSafeRecord {
    
	public final static String TYPE = "ScRefVectorMembership";

	/** @see #setRank */
	public static final String RANK = "rank";

	/**
	 * A key with no accessor in this class.
	 */
	public static final String SHORTCUT = "shortcut";

	public static final String ORPHAN = "orphan";
	
	public static final String SINGLE_ENTRY = "single_entry";
	
	/** @see #setRmch */
	public static final String RMCH = "rmch";
	
	/** @see #setVMPath */
	public static final String VM_PATH = "vp";
	
	/** @see #setVMName */
	public static final String VM_NAME = "vn";
	
	/**
	 * Name values that no accessor in this class uses, unlike the field keys above.
	 */
	public static final String PUBLIC_READ_VECTOR = "public_ro";
	public static final String PUBLIC_READWRITE_VECTOR = "public_rw";
	
	
	/** @see #setDateCreated */
	public static final String DATE_ADDED_TIME = "addtime";
	
	public static final String FILEFOLDER_REF = "filefolder";

	public static final String WIPE_REF = "data_wipe";
	
	
	public RefVectorMembershipRecord(Record record) {
		super(record);
	}
	
	public RefVectorMembershipRecord() {
		super(new Record());
	}
	public final UnsignedLong getRank() throws RecordException {
		return getUIntValue(RANK);
	}

	public final void setRank(UnsignedLong value) throws RecordException {
		setValue(RANK, value);
	}

	/**
	 * A missing rm field counts as not removed; only a stored true returns true.
	 */
	public final boolean isRemoved() throws RecordException {
		Boolean value = getBoolValue("rm");
		return value != null && value.equals(Boolean.TRUE);
	}

	/**
	 * rm is addressed by a string literal rather than a constant, so isRemoved and setRemoved must
	 * keep the same spelling.
	 */
	public final void setRemoved(Boolean rm) throws RecordException {
		setValue("rm", rm);
	}
	public final Boolean getSingleEntry() throws RecordException {
		return getBoolValue(SINGLE_ENTRY);
	}
	
	public final void setSingleEntry(Boolean value) throws RecordException {
		setValue(SINGLE_ENTRY, value);
	}
	
	/**
	 * orphan can be written here but has no getter in this class.
	 */
	public final void setOrphan(Boolean value) throws RecordException {
		setValue(ORPHAN, value);
	}
	
	public final Long getRmch() throws RecordException {
		return getIntValue(RMCH);
	}
	
	public final void setRmch(Long value) throws RecordException {
		setValue(RMCH, value);
	}
	
	public final Path getVMPath() throws RecordException {
		return getPathValue(VM_PATH);
	}
	
	public final void setVMPath(Path value) throws RecordException {
		setValue(VM_PATH, value);
	}
	
	public final String getVMName() throws RecordException {
		return getStringValue(VM_NAME);
	}
	
	public final void setVMName(String value) throws RecordException {
		setValue(VM_NAME, value);
	}
	
	/**
	 * The field addtime is read as a signed Long under the name getDateCreated.
	 */
	public final Long getDateCreated() throws RecordException {
		return getIntValue(DATE_ADDED_TIME); 
	}
	
	public final void setDateCreated(Long value) throws RecordException {
		setValue(DATE_ADDED_TIME, value);
	}
	
	@Override
	protected String getValidType() {
		return TYPE;
	}

	/**
	 * Returns a new membership wrapper around copyFrom(record).
	 */
	public RefVectorMembershipRecord cloneMembership() throws RecordException {
		return new RefVectorMembershipRecord(copyFrom(record));
	}
	
}
