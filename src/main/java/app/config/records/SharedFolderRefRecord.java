/*
 * Entry that wraps its record again as a SharedFolderRef, clears name, and caches the shared
 * folder id, which stays null if reading it fails.
 */
package app.config.records;

import app.datastore.model.SharedFolderRef;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.ArrayList;

public class SharedFolderRefRecord extends ChangeEvent {

	private String refId;
	
    public SharedFolderRefRecord(Record rec) {
        super(rec);
        this.item = new SharedFolderRef(this.entity);
        this.name = null;
        try {
            refId = getRefNode().getSharedFolderId();
        } catch (RecordException ex) {
            ServiceRegistry.getInstance().logger.error("Fail to parse shared folder ref metadata", ex);
            refId = null;
        }
    }
    
    /**
     * Returns null, not an empty list, when the keys cannot be read.
     */
    public ArrayList<String> getMappedWorkspaces() {
    	try {
			return getRefNode().listKeys();
		} catch (RecordException ex) {
            ServiceRegistry.getInstance().logger.error("Fail to parse mapped workspaces", ex);
		}
    	return null;
    }
    
    public String getRefId() {
    	return refId;
    }

    public SharedFolderRef getRefNode() {
        return (SharedFolderRef) item;
    }
}
