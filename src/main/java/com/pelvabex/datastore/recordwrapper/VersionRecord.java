/*
 * Wraps a version record with build date, build, major, minor and revision numbers, each stored as
 * an unsigned field. New or untyped records get the TYPE value as their type when wrapped. Getters
 * and setters go through the locked accessors of ThreadSafeRecord.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class VersionRecord extends ThreadSafeRecord {
	/**
	 * Returned by getValidType, so every untyped record wrapped here is stamped with it.
	 */
	public static final String TYPE = "ScVersion";

	public static final String BUILD_DATE = "buildDate";
	public static final String BUILD = "build";
	public static final String MAJOR = "major";
	public static final String MINOR = "minor";
	public static final String REVISION = "revision";
	

	public VersionRecord() {
		super(new Record());
	}
	
	/**
	 * Package-private, so only classes in this package can wrap an existing Record.
	 */
	VersionRecord(Record rec) {
		super(rec);
	}
	
	/**
	 * Each getter returns the stored UnsignedLong, or whatever Record gives for a missing field.
	 */
	public final UnsignedLong getRevision() throws RecordException {
		return getUIntValue(REVISION);
	}
	
	public final void setRevision(UnsignedLong revision) throws RecordException {
		setValue(REVISION, revision);
	}
	
	public final UnsignedLong getMinor() throws RecordException {
		return getUIntValue(MINOR);
	}
	
	public final void setMinor(UnsignedLong minor) throws RecordException {
		setValue(MINOR, minor);
	}
	
	/**
	 * Held as an unsigned number like the other fields; no date conversion happens here.
	 */
	public final UnsignedLong getBuildDate() throws RecordException {
		return getUIntValue(BUILD_DATE);
	}
	
	public final void setBuildDate(UnsignedLong buildDate) throws RecordException {
		setValue(BUILD_DATE, buildDate);
	}
	
	public final UnsignedLong getBuild() throws RecordException {
		return getUIntValue(BUILD);
	}
	
	public final void setBuild(UnsignedLong build) throws RecordException {
		setValue(BUILD, build);
	}
	
	public final UnsignedLong getMajor() throws RecordException {
		return getUIntValue(MAJOR);
	}
	
	public final void setMajor(UnsignedLong major) throws RecordException {
		setValue(MAJOR, major);
	}
	
	protected String getValidType() {
		return TYPE;
	}
}
