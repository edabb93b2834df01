/*
 * Map of vector-membership entries held as a Record, where each field name is a membership key and
 * each value is a nested membership record. Keys join the vector name and collection path with
 * DELIMITER. Lookups and the iterator wrap the stored sub-records as RefVectorMembershipRecord,
 * and iteration locks the same record as the map's setters.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.util.NoSuchElementException;

/**
 * Class represents a vector membership map. It provides access to different relations. 
 *
 */
public class VectorMembershipMapRecord extends ThreadSafeRecord {
	
	/**
	 * Separator between vector name and path, as in rootfolder$/sc/5/0.
	 */
	public static final String DELIMITER = "$";
	
	public VectorMembershipMapRecord() {
		super (new Record());
	}
	
	VectorMembershipMapRecord(Record rec) {
		super(rec);
	}
	
	/**
	 * Stores the wrapped Record of the value, not the wrapper; an existing key is replaced.
	 */
	public final void addMembership(String key, RefVectorMembershipRecord value) throws RecordException {
		setValue(key, value.getRecord());
	}
	
	/**
	 * Returns null when the key has no entry.
	 */
	public final RefVectorMembershipRecord findMemberhsip(String key) throws RecordException {
		RefVectorMembershipRecord rel = null;
		Record rec = getRecordValue(key);
		if (rec != null) {
			 rel = new RefVectorMembershipRecord(rec);
		}
		return rel;
	}

	
	public final Iterator iterator() {
		return new VectorMembershipMapRecord.Iterator(record.iterator());
	}
	
	/**
	 * For name "rootfolder" and path /sc/5/0, asSingle false gives "rootfolder$/sc/5/0" and
	 * asSingle true gives just "rootfolder".
	 */
	public static String getKey(Path colPath, String name, boolean asSingle) {
		String key = name;
		if (!asSingle) {
			key += DELIMITER+colPath;
		}
		return key;
	}
	
	
	/**
	 * Null keeps the map record untyped.
	 */
	protected String getValidType() {
		return null;
	}
	
	
    /**
     * Wraps the raw record iterator and locks each step on the map's record, so it matches
     * setValue calls made while iterating.
     */
    public class Iterator 
    {
        private com.pelvabex.record.util.Iterator it;
        
        private Iterator(com.pelvabex.record.util.Iterator it) {
            this.it = it;
        }
        
        public boolean hasNext() {
            synchronized (record) {
                return it.hasNext();
            }
        }
        
        /**
         * Past the end it returns null instead of throwing. Each value is cast to Record, so every
         * map entry must hold a nested record.
         */
        public RefVectorMembershipRecord next() {
            synchronized (record) {
                RefVectorMembershipRecord result = null;
                try {
                    Record.Field field = (Record.Field)it.next();
                    Record rec = (Record)field.getValue();
                    result = new RefVectorMembershipRecord(rec);
                } catch (NoSuchElementException eof) {
                    // no more entries, null is returned
                }
                return result;
            }
        }
        
    }
}
