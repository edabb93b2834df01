/*
 * Read-only view of a reference to a shared folder. It returns the folder's id as a string and the
 * workspace paths recorded in the map_ws sub-record.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.util.Iterator;

import java.util.ArrayList;

/**
 * Wrapper for a SharedFolderRef record
 *
 */
public class SharedFolderRefRecord extends DatastoreObjectRecord {
	
	public static final String SHARED_FOLDER_DSID = "sharedfolderdsid";
	public static final String MAP_WS = "map_ws"; 

	public SharedFolderRefRecord(Record rec) {
		super(rec);
	}
	
	/**
	 * Returns null when the field is absent; otherwise the Path's string form.
	 */
	public String getSharedFolderDsid() throws RecordException {
		Path sfDsidPath = getPathValue(SHARED_FOLDER_DSID);
		String sfDsid = null;
		if (sfDsidPath != null) {
			sfDsid = sfDsidPath.toString();
		}
		return sfDsid; 
	}
	
	public ArrayList<String> getMappedWorkspacePaths() throws RecordException {
		ArrayList<String> paths = new ArrayList<String>();
		//Synchronize with modification of membership map
		synchronized (record) {
			Record mwsRecord = getRecordValue(MAP_WS);
			Iterator wsMapIter = mwsRecord.iterator();
			while (wsMapIter.hasNext()) {
				Record.Field field = (Record.Field) wsMapIter.next();
				// Entries whose value is null are skipped, so only field names with a value are
				// reported as mapped paths.
				if (field.getValue() != null) {
					paths.add(field.getName());
				}
			}
		}
		return paths;
	}
	
	
	protected String getValidType() {
		return "ScSharedFolderRef.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new SharedFolderRefRecord(rec);
	}
}
