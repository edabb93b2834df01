package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

/**
 * Record wrapper for object mapped into DataStore
 */
public class DatastoreObjectRecord extends ThreadSafeRecord {
    public static final String F = "f";
    public static final String CA = "ca";
    public static final String CR = "cr";
    public static final String DELETED = "d";
    public static final String VECTOR_MEMBERSHIP = "vm";
    public static final String PERMSET_MAP = "permset_map";

    public static final String TC = "tc";
    public static final String PATH = "p";
    public static final String FS = "fs";
    public static final String DISPLAY_NAME = "dn";
    public static final String RSCH = "rsch";
    public static final String CH = "ch";
    public static final String WEB_LINK = "wl";
    public static final String DATE_DELETED = "date_deleted";

    /**
     * Wraps the given record without copying it, so every setter below writes straight into that
     * record.
     */
    public DatastoreObjectRecord(Record record) {
        super(record);
    }

    /// F: UINT
    public final UnsignedLong getF() throws RecordException {
        return getUIntValue(F);
    }
    public final void setF(UnsignedLong value) throws RecordException {
        setValue(F, value);
    }

    /// VECTOR_MEMBERSHIP : MAP
    public final VectorMembershipMapRecord getVectorMembershipWrapper() throws RecordException {
        Record value = getRecordValue(VECTOR_MEMBERSHIP);
        return value != null ? new VectorMembershipMapRecord(value) : null;
    }
    public final void setVectorMembership(Record value) throws RecordException {
        setValue(VECTOR_MEMBERSHIP, value);
    }
    public final void setVectorMembership(VectorMembershipMapRecord value) throws RecordException {
        setValue(VECTOR_MEMBERSHIP, value.getRecord());
    }

    /// CR: UINT
    public final UnsignedLong getCr() throws RecordException {
        return getUIntValue(CR);
    }
    public final void setCr(UnsignedLong value) throws RecordException {
        setValue(CR, value);
    }

    /// D: BOOL
    public final Boolean getD() throws RecordException {
        return getBoolValue(DELETED);
    }
    public final boolean isDeleted() throws RecordException {
    	Boolean val = getBoolValue(DELETED);
    	// A missing flag is treated the same as false, so only an explicit true counts as deleted.
    	return ((val==null) || (!val)) ? false : true;
    }
    public final void setD(Boolean value) throws RecordException {
        setValue(DELETED, value);
    }

    /**
     * Callers in this class pass seconds, not milliseconds, e.g. System.currentTimeMillis() /
     * 1000.
     */
    public final void setDateDeleted(long unixTimeStamp) throws RecordException {
        setValue(DATE_DELETED, new Long(unixTimeStamp));
    }

    /// CA: STRING
    public final String getCa() throws RecordException {
        return getStringValue(CA);
    }
    public final void setCa(String value) throws RecordException {
        setValue(CA, value);
    }

    /// RSCH: UINT
    public final UnsignedLong getRsch() throws RecordException {
        return getUIntValue(RSCH);
    }
    public final void setRsch(UnsignedLong value) throws RecordException {
        setValue(RSCH, value);
    }

    /// tc
    public final Long getTc() throws RecordException {
        return getIntValue(TC);
    }
    public final void setTc(Long value) throws RecordException {
        setValue(TC, value);
    }

    /// PATH: PATH
    public final Path getPath() throws RecordException {
        return getPathValue(PATH);
    }
    public final void setPath(Path value) throws RecordException {
        setValue(PATH, value);
    }

    /// FS: BOOL
    public final Boolean getFs() throws RecordException {
        return getBoolValue(FS);
    }
    public final void setFs(Boolean value) throws RecordException {
        setValue(FS, value);
    }

    /// CH: INT
    public final Long getCh() throws RecordException {
        return getIntValue(CH);
    }
    public final void setCh(Long value) throws RecordException {
        setValue(CH, value);
    }

    /// DISPLAY_NAME: STRING
    public final String getDisplayName() throws RecordException {
        return getStringValue(DISPLAY_NAME);
    }
    public final void setDisplayName(String value) throws RecordException {
        setValue(DISPLAY_NAME, value);
    }

    /// PERMSET_MAP : MAP
    public final PermissionMapRecord getPermsetMapWrapper() throws RecordException {
        Record value = getRecordValue(PERMSET_MAP);
        return value != null ? new PermissionMapRecord(value) : null;
    }
    public final void setPermsetMap(Record value) throws RecordException {
        setValue(PERMSET_MAP, value);
    }
    public final void setPermsetMap(PermissionMapRecord value) throws RecordException {
        setValue(PERMSET_MAP, value.getRecord());
    }

    /**
     * Internal method to help building Service Side reference of the
     * datastore objects.
     *
     * @param s - Session
     * @throws RecordException
     */
    protected void buildServiceObject(Session s) throws RecordException {
        // Passes an empty display name; the path comes from the session's user, local volume and
        // file counter.
        buildObject("", s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
    }

    /**
     * Sets up the minimum fields of a new object, with the path /sc/{uid}/{volumeId}_{fc}
     * @param dsrfId - display name
     * @param uid
     * @param volumeId
     * @param fc - file counter
     * @throws RecordException
     */
    public void buildObject(String dsrfId, long uid, long volumeId, long fc) throws RecordException {
        // Fields are set before the path, so a RecordException from the path leaves the creation
        // fields already written.
        prepareForCreation(dsrfId, uid);
        StringBuffer path = new StringBuffer("/sc/");
        // For example uid 12, volumeId 3 and fc 40 give the path /sc/12/3_40.
        path.append(uid).append("/").append(volumeId).append("_").append(fc);
        setPath(new Path(path.toString()));
    }

    public void buildObject(String dsrfId, long uid, long specialId) throws RecordException {
        prepareForCreation(dsrfId, uid);
        StringBuffer path = new StringBuffer("/sc/");
        // For example uid 12 and specialId 9 give /sc/12/9 with no volume prefix.
        path.append(uid).append("/").append(specialId);
        setPath(new Path(path.toString()));
    }

    /**
     * Prepare minimum ingredient for Creation
     * @throws RecordException
     */
    private void prepareForCreation(String name, long uid) throws RecordException {
        setCa("pelvabex/apps/dsliteapp");
        setDisplayName(name);
        setCr(new UnsignedLong(uid));
        // A new object starts with ch at 0 and the deleted flag explicitly false rather than
        // absent.
        setCh(new Long(0));
        setD(Boolean.FALSE);
    }

    @Override
    protected String getValidType() {
        // Subclasses build their type by prefixing this string, so changing it changes their types
        // too.
        return "ScDatastoreObject";
    }
    /**
     * Constructor used by all Extending classes
     *
     * @param rec
     * @return
     */
    public DatastoreObjectRecord construct(Record rec) {
        // Subclasses override this so that generic code can build a wrapper of the matching
        // concrete type.
        return new DatastoreObjectRecord(rec);
    }

    /**
     * Serves as an internal API to mark a virtual file/folder as removed
     * This performs internally an update against the DS server
     * @param s
     * @param listener
     */
    public void markAsRemoved(Session s, VolumeListener listener) {
        try {
            RefVectorMembershipRecord rfmWrapper = getFileFolderRfm();
            if (rfmWrapper != null) {
                rfmWrapper.setRemoved(true);
            } else {
                Logger.getInstance().error("Could not find filefolder membership for rec:" + getRecord());
            }

            // The object is saved even when no filefolder membership was found, so the listener
            // always gets a response path.
            s.saveObject(this, listener);

        } catch (RecordException e) {
            Logger.getInstance().error("DatastoreObjectRecord.markAsRemoved exception", e);
        }
    }

    /**
     * Returns true if this is a file within the root of the collection
     * @return
     */
    public boolean isRootFile() {
        boolean rootFile = false;

        /// if this is a folder then defaults to false
        if (!getType().endsWith("ScCollection.ScDatastoreObject")) {
            try {
                if (getFileFolderRfm() == null) {
                    rootFile = true;
                }
            } catch (RecordException e) {
                Logger.getInstance().error("DatastoreObjectRecord.isRootFile exception", e);
            }
        }
        return rootFile;
    }

    /**
     * Internal API used to extract the RefVectMembershipRecord associted with
     * the filefolder reference
     * @return
     * @throws RecordException
     */
    public RefVectorMembershipRecord getFileFolderRfm() throws RecordException {
        VectorMembershipMapRecord vm = getVectorMembershipWrapper();
        // The lookup key is the plain "filefolder" key, which reparentRecord always writes the
        // current parent under.
        return vm != null ? vm.findMemberhsip("filefolder") : null;
    }

    /**
     * Retrieve the first non-removed entry identified by the given path
     * @param path
     * @return
     * @throws RecordException
     */
    public RefVectorMembershipRecord getRfmWithPath( Path path ) throws RecordException {
        RefVectorMembershipRecord ret = null;

        VectorMembershipMapRecord map = getVectorMembershipWrapper();
        if (map != null) {
            RefVectorMembershipRecord refV;
            VectorMembershipMapRecord.Iterator it = map.iterator();

            while( it.hasNext() ) {
                refV = it.next();
                // A null entry is skipped, but an entry whose path is null would throw here.
                if ((refV!=null) && (!refV.isRemoved()) && refV.getVMPath().equals(path)) {
                    ret = refV;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Retrieve the first entry identified by the given name
     * @param name
     * @param deletedAlso - also consider removed entries
     * @return
     * @throws RecordException
     */
    public RefVectorMembershipRecord getRfmWithName( String name, boolean deletedAlso ) throws RecordException {
        RefVectorMembershipRecord ret = null;

        VectorMembershipMapRecord map = getVectorMembershipWrapper();
        if (map != null) {
            RefVectorMembershipRecord refV;
            VectorMembershipMapRecord.Iterator it = map.iterator();

            while( it.hasNext() ) {
                refV = it.next();
                // Removed entries match only when deletedAlso is true; the first match in
                // iteration order wins.
                if ((refV!=null) && (deletedAlso || !refV.isRemoved()) && refV.getVMName().equals(name)) {
                    ret = refV;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Add a record to the internal map
     * ref vector memebership record is created as a new entry or updated
     * if already present
     *
     * @param vmPath
     * @param name
     * @param singleEntry
     * @return
     * @throws RecordException
     */
    public RefVectorMembershipRecord addMembership(Path vmPath, String name, boolean singleEntry ) throws RecordException {

        VectorMembershipMapRecord map = getVectorMembershipWrapper();
        if (map == null) {
            // The membership map is created on demand and attached before entries are added to it.
            map = new VectorMembershipMapRecord();
            setVectorMembership(map);
        }

        String mapKey = VectorMembershipMapRecord.getKey(vmPath, name, singleEntry);
        RefVectorMembershipRecord vm = map.findMemberhsip(mapKey);
        if (vm == null) {
            vm = new RefVectorMembershipRecord();
            // An existing entry under the same key is reused, and all of its fields below are
            // overwritten.
            map.addMembership(mapKey, vm);
        }
        /// now we need to setup the implicit fields
        vm.setVMPath(vmPath);
        vm.setVMName(name);
        vm.setRank(new UnsignedLong(0));
        vm.setRemoved(Boolean.FALSE);
        vm.setSingleEntry(singleEntry);
        // This stores milliseconds; enableWebLink replaces it with seconds right after.
        vm.setDateCreated(new Long(System.currentTimeMillis()));

        return vm;
    }

    public boolean enableWebLink( long userId ) {
        boolean result = false;

        String vmPath = Metadata.getPublicFilesPath(userId);
        try {
            RefVectorMembershipRecord rc = addMembership(new Path(vmPath), "public_ro", false);
            // Overwrites the millisecond creation date set by addMembership with a value in
            // seconds.
            rc.setDateCreated(System.currentTimeMillis()/1000);

            result = true;
        } catch (RecordException e) {
            Logger.getInstance().error("DatastoreObjectRecord.enableWebLink: exception ", e);
        }
        return result;
    }

    /// WEB_LINK : WEB LINK STRUCT
    public WebLinkInfoRecord getWebLinkInfo() throws RecordException {
        Record value = getRecordValue(WEB_LINK);
        return value != null ? new WebLinkInfoRecord(value) : null;
    }

    /**
     * Disable the web link by marking the public ref vector membership
     * record of the given user as removed
     * @param userId - user owning the public files path
     * @return returns true if the membership was found
     */
    public boolean disableWebLink(long userId ) throws RecordException {
        boolean result = true;

        // If the object has no membership map at all, nothing is found and false is returned.
        VectorMembershipMapRecord map = getVectorMembershipWrapper();
        Path path = new Path(Metadata.getPublicFilesPath(userId));
        String key = VectorMembershipMapRecord.getKey(path, "public_ro", false);

        RefVectorMembershipRecord vm = (map != null) ? map.findMemberhsip(key) : null;
        if (vm == null && map != null) {
        	// The read-only public entry is checked first; the read-write one is only a fallback.
        	key = VectorMembershipMapRecord.getKey(path, "public_rw", false);
        	vm = map.findMemberhsip(key);
        }
        
        if (vm != null ) {
        	vm.setRemoved(true);
        } else {
        	Logger.getInstance().error("Disable web link, could not find correct ref vector membership");
        	result = false;
        }

        return result;
    }

    /**
     * Lists the paths of all non-removed memberships, skipping those
     * ending in /0 or /shortcuts
     * @return string of relative paths in the form of /sc/{user_id}/{fold_id}
     */
    public Vector<String> listParents() {
        Vector<String> ret = new Vector<String>();

        try {
            VectorMembershipMapRecord vm = getVectorMembershipWrapper();
            if (vm != null) {
                VectorMembershipMapRecord.Iterator it = vm.iterator();
                RefVectorMembershipRecord relation;
                Path p;
                while( it.hasNext() ) {
                    relation = it.next();
                    if ((relation!=null) && (!relation.isRemoved())) {
                        p = relation.getVMPath();
                        if (p != null) {
                            String value = p.toString();
                            // Paths ending in /0 or /shortcuts are not reported as parents, e.g.
                            // /sc/12/0 is skipped.
                            if (!value.endsWith("/0") && !value.endsWith("/shortcuts")) {
                                ret.add(value);
                            }
                        } else {
                            Logger.getInstance().error("DatastoreObjectRecord.listParents membership record doesn't contain path value!");
                        }
                    }
                }
            } else {
                Logger.getInstance().error("DatastoreObjectRecord.listParent could not find vm value");
            }
        } catch (RecordException e) {
            Logger.getInstance().error("DatastoreObjectRecord.listParents exception", e);
        }

        return ret;
    }

    /**
     * Updates the filefolder path reference in order to move
     * the record under the new parent.
     *
     * If newParentPath is null then reparent to deleted folder
     *
     * @param s
     * @param listener
     * @param newParentPath
     * @return
     */
    public boolean reparentRecord(Session s, VolumeListener listener, String newParentPath) {
        boolean result = false;
        RefVectorMembershipRecord rfmWrapper;
        try {
            Path p = getPath();
            if (p == null)
                throw new RecordException("Could not extract path");

            String path = p.toString();
            // A null parent means a soft delete, e.g. path /sc/12/3_40 gives the parent /sc/12/9.
            if ((newParentPath == null) && (path.startsWith("/sc/"))) {
                int index = path.indexOf('/', 4);
                if (index != -1) {
                    newParentPath = path.substring(0, index) + "/9";
                    // The deletion date is recorded only when a deleted-folder path could be
                    // worked out.
                    setDateDeleted(System.currentTimeMillis() / 1000);
                }
            }

            if (newParentPath == null)
                throw new RecordException("New parent path is null");

            // Compares the object's own path to the target, which blocks moving an object under
            // itself.
            if (path.equals(newParentPath))
                throw new RecordException("Try to re-parent to self");

            VectorMembershipMapRecord rfmMap = getVectorMembershipWrapper();
            if (rfmMap == null) {
                rfmMap = new VectorMembershipMapRecord();
                setVectorMembership(rfmMap);
            }
            rfmWrapper = getFileFolderRfm();
            if (rfmWrapper != null) {
                Path oldPath = rfmWrapper.getVMPath();
                // If the object is already under the target, no save is made and the listener gets
                // the current record as if it had been saved.
                if ((oldPath != null) && (oldPath.toString().equals(newParentPath))) {
                    if (listener != null) listener.sendSaveObjectResponse(record);
                    return true;
                }

                RefVectorMembershipRecord oldRfmWrapper = new RefVectorMembershipRecord(new Record());
                oldRfmWrapper.setVMName("filefolder");
                oldRfmWrapper.setVMPath(oldPath);
                oldRfmWrapper.setRemoved(true);
                oldRfmWrapper.setSingleEntry(false);
                oldRfmWrapper.setRank(new UnsignedLong(0));

                // The old parent is kept as a removed entry under "filefolder$" plus the object's
                // own path, so the current entry can take the plain key.
                rfmMap.addMembership("filefolder$" + path, oldRfmWrapper);

            } else {
                rfmWrapper = new RefVectorMembershipRecord(new Record());
                rfmWrapper.setVMName("filefolder");
            }
            rfmWrapper.setRemoved(false);
            rfmWrapper.setVMPath(new Path(newParentPath));
            rfmWrapper.setSingleEntry(true);
            rfmWrapper.setRank(new UnsignedLong(0));

            // The plain "filefolder" key always holds the live parent; rfmMap was created above if
            // the object had no membership map.
            rfmMap.addMembership("filefolder", rfmWrapper);

            s.saveObject(this, listener);

            result = true;

        } catch (RecordException e) {
            Logger.getInstance().error("Metadata: exception", e);
        }

        return result;
    }

    /**
     * Re-parent the given dsid to the special deleted folder. In order for this to work
     * properly the caller must provide a valid dsid/recordid of the instance of the
     * DataStore object.
     *
     * @param s
     * @param dsid - dsid of the object to be moved to deleted
     * @param listener
     */
    public static void softDelete(final Session s, String dsid, final VolumeListener listener) {
        final VolumeListener internalListener = new BasicVolumeListener() {
            @Override
            public void sendError( long errorCode ) {
                listener.sendError(errorCode);
            }

            @Override
            public void sendGetObjectResponse( Record record ) {
                DatastoreObjectRecord dR = new DatastoreObjectRecord(record);
                // The fetched record is wrapped as a base DatastoreObjectRecord, then soft-deleted
                // with the caller's listener.
                dR.softDelete(s, listener);
            }
        };
        /// retrieve first and forward
        s.requestObject(dsid, internalListener);
    }

    /**
     * Re-parent the current object to the special deleted folder
     *
     * @param s
     * @param listener
     */
    public void softDelete(final Session s, final VolumeListener listener) {
        reparentRecord(s, listener, null);
    }

    /**
     * Permanently delete the record from the DataStore
     * @param s - api session
     * @param dsid - dsid of the object to be hard deleted
     * @param listener
     */
    public static void hardDelete( final Session s, String dsid, final VolumeListener listener ) {
        s.removeObject(dsid, listener);
    }

    public String getParentFolderDsid() {
        String ret = null;
        try {
            RefVectorMembershipRecord refV = getFileFolderRfm();
            if ((refV!=null) && !refV.isRemoved()) {
                // Returns the parent's path string; removed or missing parent links give null.
                ret = refV.getVMPath().toString();
            }
        } catch(RecordException e) {
            Logger.getInstance().error("Failed to extract parent folder");
        }

        return ret;
    }

    public void copySharedInfo( DatastoreObjectRecord from ) throws RecordException {

        VectorMembershipMapRecord newVm = from.getVectorMembershipWrapper();
        VectorMembershipMapRecord oldVm = getVectorMembershipWrapper();

        // Public memberships are copied only when both objects already have a membership map.
        if ((newVm != null) && (oldVm != null)) {
            RefVectorMembershipRecord refVector;
            RefVectorMembershipRecord clone;
            String[] publicNames = { "public_ro", "public_rw" };

            for( int i=0; i<publicNames.length; i++ ) {
                // Removed public entries are copied too, so their removed state carries over.
                refVector = from.getRfmWithName(publicNames[i], true);
                if (refVector != null) {
                    clone = refVector.cloneMembership();
                    // The key is name, '$' and path, so copies sit beside any existing entry under
                    // the plain key.
                    oldVm.addMembership(clone.getVMName() + '$' + clone.getVMPath().toString(), clone);
                }
            }
        }

        // Permission sets are copied only when this object is a folder; for other types they are
        // left unchanged.
        if (getType().endsWith("ScFolder.ScCollection.ScDatastoreObject")) {
            PermissionMapRecord permMap = from.getPermsetMapWrapper();
            if (permMap != null) {
                setPermsetMap(permMap.clonePermissionMap());
            }
        }
    }
}
