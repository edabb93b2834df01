/*
 * Wraps a resource metrics datastore object whose resource_map holds three storage entries:
 * default, committed and pending. Each entry is a ResourceRecord with external usage, rusage and
 * quota as signed Longs. Each level returns a new wrapper, or null when its field is absent, so a
 * chain such as getResourceMap().getCommittedFileStorage().getQuota() needs a null check at every
 * step. The nested wrappers have private constructors, so they can only be obtained through these
 * getters.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class ResourceMetricsRecord extends DatastoreObjectRecord {

	/** @see #getResourceMap */
	public static final String RESOURCE_MAP = "resource_map";
	
	public ResourceMetricsRecord(Record record) {
		super(record);
	}
	
	/**
	 * Returns null when resource_map is absent; otherwise it returns a new wrapper on each call.
	 */
	public final ResourceMapRecord getResourceMap() throws RecordException {
		Record rec = getRecordValue(RESOURCE_MAP);
		return rec != null ? new ResourceMapRecord(rec) : null;
	}
	
	@Override
	protected String getValidType() {
		return "ScResourceMetrics.ScDatastoreObject";
	}
	
	@Override
	public DatastoreObjectRecord construct(Record rec) {
		return new ResourceMetricsRecord(rec);
	}
	
	public static class ResourceMapRecord extends ThreadSafeRecord {
		
		/** @see #getDefaultFileStorage */
		public static final String DEFAULT_FILE_STORAGE = "default_file_storage";
	
		/** @see #getCommittedFileStorage */
		public static final String COMMITTED_FILE_STORAGE = "committed_file_storage";

		/** @see #getPendingFileStorage */
		public static final String PENDING_FILE_STORAGE = "pending_file_storage";
	
		private ResourceMapRecord(Record rec) {
			super(rec);
		}
		
		public final ResourceRecord getCommittedFileStorage() throws RecordException {
			Record rec = getRecordValue(COMMITTED_FILE_STORAGE);
			return rec != null ? new ResourceRecord(rec) : null;
		}
		
		public final ResourceRecord getDefaultFileStorage() throws RecordException {
			Record rec = getRecordValue(DEFAULT_FILE_STORAGE);
			return rec != null ? new ResourceRecord(rec) : null;
		}
		
		public final ResourceRecord getPendingFileStorage() throws RecordException {
			Record rec = getRecordValue(PENDING_FILE_STORAGE);
			return rec != null ? new ResourceRecord(rec) : null;
		}

		/**
		 * Returns null instead of a type name, unlike ResourceRecord, which returns
		 * "ScResourceRecord".
		 */
		@Override
		protected String getValidType() {
			return null;
		}
	}
	
	public static class ResourceRecord extends ThreadSafeRecord {
		public static final String TYPE = "ScResourceRecord";
		/** @see #getExternalUsage */
		public static final String EXTERNAL_USAGE = "external_usage";
		/** @see #getRusage */
		public static final String RUSAGE = "rusage";
		/** @see #getQuota */
		public static final String QUOTA = "quota";
		
		private ResourceRecord(Record r) {
			super(r);
		}
		
		public final Long getExternalUsage() throws RecordException {
			return getIntValue(EXTERNAL_USAGE);
		}
		
		public final Long getQuota() throws RecordException {
			return getIntValue(QUOTA);
		}
		
		public final Long getRusage() throws RecordException {
			return getIntValue(RUSAGE);
		}
		
		@Override
		protected String getValidType() {
			return TYPE;
		}
	}
}
