/*
 * Base for share requests, holding the affected collection paths and a numeric status with text.
 * Adding a path appends it to an in-memory vector, rewrites the whole col_paths field, and, when a
 * subclass supplies a membership vector name, registers a membership for that path. Subclasses
 * choose that name by overriding getVMName.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

/**
 * Wrapper for a ShareRequestBase record
 *
 */
public class ShareRequestBaseRecord extends DatastoreObjectRecord {
	
	public static final String COL_PATHS = "col_paths";
	
	public static final String STATUS_CODE = "status_code";
	public static final String STATUS_TEXT = "status_txt";
	
	/**
	 * Expected values for status_code; the setter does not check them.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_FAILED = 3;
	
	/**
	 * Starts null and holds only the paths added through this instance. Each add writes the whole
	 * vector to col_paths.
	 */
	private Vector colPaths = null;
	
	
	public ShareRequestBaseRecord (Record rec) {
		super(rec);
	}

    
    public final void setColPaths(Vector value) throws RecordException {
        setValue(COL_PATHS, value);
    }

    public final UnsignedLong getStatusCode() throws RecordException {
        return getUIntValue(STATUS_CODE);
    }
    
    public final void setStatusCode(UnsignedLong value) throws RecordException {
        setValue(STATUS_CODE, value);
    }

    public final String getStatusText() throws RecordException {
        return getStringValue(STATUS_TEXT);
    }
    
    public final void setStatusText(String value) throws RecordException {
        setValue(STATUS_TEXT, value);
    }
	
    
    
    /**
     * Duplicate paths are appended again to the vector; only the membership step is guarded
     * against repeats.
     */
    public void addCollectionPath (Path colPath) throws RecordException {
        
        
        if (colPaths == null) {
            colPaths = new Vector();
            
        } 
        colPaths.add(colPath);
        setColPaths(colPaths);
               
       
        String vmName = getVMName();
        // With the base getVMName returning "", plain base requests never add memberships.
        if ( vmName != null && vmName.length()!= 0) {
            //----- Add ref membership 
            RefVectorMembershipRecord rfmRecord = getRfmWithPath(colPath);
            // A membership is added only when none exists yet for this path, so repeated adds
            // create one membership.
            if (rfmRecord == null) {
                addMembership(colPath, vmName, false);  
            }
         
        }
    }
    
    protected String getVMName() {
        return "";
    }
	
	
	protected String getValidType() {
		return "ScShareRequestBase.ScDatastoreObject";
	}
	
	public DatastoreObjectRecord construct(Record rec) {
		return new ShareRequestBaseRecord(rec);
	}
}
