/*
 * Base wrapper that guards a shared Record by locking on the Record object itself for every read,
 * write and serialization. Subclasses expose named fields through the protected typed getValue and
 * setValue methods, so all wrappers around one Record use the same lock. When a record is first
 * wrapped and has no type, the subclass's getValidType fills it in. Static helpers provide the
 * same locking for bare Records, and copyFrom builds a deep copy of nested records.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.log.Logger;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.record.util.Iterator;

import java.util.Vector;

/**
 * ThreadSafeRecord synchronizes all access on get/set operations for set of parameters to Record
 *
 */
public abstract class ThreadSafeRecord {
	
	/**
	 * Also the lock object; two wrappers around the same Record serialize against each other.
	 */
	protected Record record;

	protected ThreadSafeRecord(Record rec) {
		setRecord(rec);
	}

	/**
	 * getValidType runs during construction, so overrides must not depend on subclass fields.
	 */
	public final void setRecord(Record rec) {
		this.record = rec;
		if (rec != null) {
			synchronized (record) {
				// An existing type is kept; a null from getValidType leaves the record untyped.
				if (getType() == null) {
					String type = getValidType();
					if (type != null) {
						setType(type);
					}
				}
			}
		}
	}

	public final Record getRecord() {
		return record;
	}
	
	/**
	 * Throws NullPointerException if the wrapper holds a null record, since it locks on it.
	 */
	public String getType() {
		synchronized (record) {
			return record.getType();
		}
	}

	public final byte[] toByteArray() throws RecordException {
		synchronized (record) {
			return record.toByteArray();
		}
	}

	public final void setByteArray(byte[] buf) throws RecordException {
		synchronized (record) {
			record.setByteArray(buf);
		}
	}
	
	public final void setByteArray(byte[] buf, boolean saveRef) throws RecordException {
		synchronized (record) {
			record.setByteArray(buf, saveRef);
		}
	}
	

	public final byte[] toByteArray(boolean saveRef) throws RecordException {
		synchronized (record) {
			return record.toByteArray(saveRef);
		}
	}

	protected void setType(String type) {
		synchronized (record) {
			record.setType(type);
		}
	}
	
    /**
     * A null argument copies this wrapper's own record. The recursion locks the same record again,
     * which Java allows because the lock is reentrant.
     */
    protected Record copyFrom(Record rec) throws RecordException {
        synchronized (record) {
            Record newRec = new Record();
            if (rec == null) {
                rec = record;
            }
            // The type is copied only when set, so an untyped source gives an untyped copy.
            if (rec.getType() != null) {
                newRec.setType(rec.getType());
            }
            Iterator it = rec.iterator();
            while (it.hasNext()) {
                Record.Field f = (Record.Field)it.next();                
                // type 1 is a nested record, copied deeply
                if (f.getType() == Record.VALUE_TYPE_RECORD) {
                    newRec.setValue(f.getName(), copyFrom(f.getRecordValue()));                
                } else {
                    // Non-record values are passed to setValue unchanged.
                    newRec.setValue(f.getName(), f.getValue());
                }
            }
            return newRec;
        }
    }
	
	protected byte[] getBinaryValue(String name) throws RecordException {
		synchronized (record) {
			return record.getBinaryValue(name);
		}
	}

	protected Boolean getBoolValue(String name) throws RecordException {
		synchronized (record) {
			return record.getBoolValue(name);
		}
	}

	protected Long getIntValue(String name) throws RecordException {
		synchronized (record) {
			return record.getIntValue(name);
		}
	}

	protected Path getPathValue(String name) throws RecordException {
		synchronized (record) {
			return record.getPathValue(name);
		}
	}


	protected Record getRecordValue(String name) throws RecordException {
		synchronized (record) {
			return record.getRecordValue(name);
		}
	}

	protected String getStringValue(String name) throws RecordException {
		synchronized (record) {
			return record.getStringValue(name);
		}
	}

	protected UnsignedLong getUIntValue(String name) throws RecordException {
		synchronized (record) {
			return record.getUIntValue(name);
		}
	}

	protected void setValue(String name, byte[] value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}

	protected void setValue(String name, Boolean b) throws RecordException {
		synchronized (record) {
			record.setValue(name, b);
		}
	}

	protected void setValue(String name, Long value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}

	protected void setValue(String name, Path value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}

	protected void setValue(String name, Record value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}
	
	protected void setValue(String name, String value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}

	protected void setValue(String name, UnsignedLong value) throws RecordException {
		synchronized (record) {
			record.setValue(name, value);
		}
	}
	
	protected void setValue(String name, Vector value) throws RecordException {
		synchronized (record) {
			// Vectors go straight into the Field obtained with getField(name, true), since Record
			// has no Vector setValue here.
			Record.Field fld = record.getField(name, true);
			fld.setValue(value);
		}
	}
	
	
	/**
	 * Static helpers lock on the Record passed in, matching the lock used by wrapper instances.
	 */
	public static String getType(Record rec) {
		synchronized (rec) {
			return rec.getType();
		}
	}

	/**
	 * Reads the path stored under the field named "p".
	 */
	public static Path getPath(Record rec) throws RecordException {
		synchronized (rec) {
			return rec.getPathValue("p");
		}
	}
	
	/**
	 * Follows path names one level at a time, for example {"a","b"} yields rec.a.b. A missing
	 * level returns null. A RecordException is logged and the last record reached is returned.
	 * Only the outer record is locked.
	 */
	public static Record getDeepRecord(Record rec, String path[]) {
		synchronized (rec) {
			Record deepRec = rec;
			try {
				for (int i=0; i<path.length; i++) {
					deepRec = deepRec.getRecordValue(path[i]);
					if (deepRec == null) {
						break;
					}
				}
			} catch (RecordException e) {
				Logger.getInstance().error("ThreadSafeRecord.getDeepRecord exception", e);
			}
			return deepRec;
		}
	}

	/**
	 * Without a record it falls back to Object.toString instead of locking on null.
	 */
	public String toString() {
		if (record != null) {
			synchronized (record) {
				return record.toString();
			}
		} else {
			return super.toString();
		}
	}
	
	/**
	 * Type chain to stamp on untyped records; null means none.
	 */
	protected abstract String getValidType();
}
