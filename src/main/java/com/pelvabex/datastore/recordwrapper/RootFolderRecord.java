package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.IOException;

/**
 * Wrapper for a RootFolder record
 *
 */
public class RootFolderRecord extends FolderRecord {
	
	/**
	 * Root folder membership attributes
	 */
	public static final String VEC_SF = "vec_sf";
	public static final String MAP_WS = "map_ws";
	public static final String MAP_AP = "map_ap";
	
    public static final String ROOTFOLDER_VM = "rootfolder";
    

	/**
	 * Wraps an existing record; if it already carries a type, that type is kept.
	 */
	public RootFolderRecord(Record rec) {
		super(rec);
	}
	
	public RootFolderRecord() {
	    super (new Record());
	}
	

	
	public final Record getVecSf() throws RecordException {
		return getRecordValue(VEC_SF);
	}
	
	public final void setVecSf(Record record) throws RecordException {
		setValue(VEC_SF, record);
	}
	
    public final Record getMapWs() throws RecordException {
        return getRecordValue(MAP_WS);
    }
    
    public final void setMapWs(Record record) throws RecordException {
        setValue(MAP_WS, record);
    }
    
    public final Record getMapAp() throws RecordException {
        return getRecordValue(MAP_AP);
    }
    
    public final void setMapAp(Record record) throws RecordException {
        setValue(MAP_AP, record);
    }
    
    
    /**
     * Builds and Initializes RootFolder Object
     * @param name - name of collection
     * @param uid - user id
     * @param volumeID - volume id
     * @param fileCounter - counter of files
     * @throws RecordException
     * @throws IOException 
     */
    public void buildFolderObject (String name, long uid, long volumeID, long fileCounter) 
                      throws RecordException, IOException {
        
        // Base fields are built first; continueCreation then adds the reshare flag and root
        // membership on top of them.
        buildObject (name, uid, volumeID, fileCounter);
        continueCreation (uid);
        
    }
    

    /**
     * Builds and Initializes RootFolder Object
     * @param name - name of collection
     * @param uid - user id
     * @param specialId - special id
     * @throws RecordException
     * @throws IOException 
     */
    public void buildFolderObject (String name, long uid, long specialId) throws RecordException, IOException {
        
        buildObject (name, uid, specialId);
        continueCreation (uid);
        
    }
    
    /*
     * Continues building root folder
     */
    private void continueCreation (long uid) throws RecordException {

        // Initialize special fields
        setReshare (Boolean.FALSE);
        
        // With uid 42 this gives "/sc/42/0", used both as the membership path and as part of the
        // map key.
        String path = "/sc/" + uid + "/0";

        //----- create root folder membership
        RefVectorMembershipRecord rfmVectorRecord = new RefVectorMembershipRecord ();
        
        // set rank
        rfmVectorRecord.setRank(UnsignedLong.ZERO);
        
        // Set single entry
        rfmVectorRecord.setSingleEntry(Boolean.TRUE);
        
        // set membership name and path
        rfmVectorRecord.setVMName (ROOTFOLDER_VM);
        rfmVectorRecord.setVMPath(new Path(path));
        
        //----- Create vector membership record 
        VectorMembershipMapRecord vmmap = new VectorMembershipMapRecord ();
        
        // Add rootfolder$/sc/Uid/0 key
        String key = ROOTFOLDER_VM + VectorMembershipMapRecord.DELIMITER + path;
        vmmap.addMembership(key, rfmVectorRecord);
        
        // The map is stored only after its single entry is added, so the record never holds an
        // empty membership map.
        setVectorMembership (vmmap);
        
    }
    
    

	protected String getValidType() {
		// Dotted type chain, most specific first; ThreadSafeRecord writes it only when the wrapped
		// record has no type yet.
		return "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new RootFolderRecord(rec);
	}
}
