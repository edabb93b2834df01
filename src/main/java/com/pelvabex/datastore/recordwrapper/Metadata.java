/*
 * Holds the shared constants and static helpers for datastore records. Path helpers join SC, a
 * user id and a fixed suffix. getDatastoreWrapper turns a raw Record into the wrapper subclass
 * whose hierarchy string matches the record's type, using a static Hashtable of prototype wrappers
 * that is filled on first use. requestContact builds a query through a Session, and the
 * share-request builders fill in new request records. On a RecordException each of these logs it,
 * and the share-request builders return null.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Hashtable;

public class Metadata {

    public static final long NEW_UNKNOWN_ID     = -1;
    /**
     * As a long, 0xFFFFFFFFL is the positive value 4294967295 (all ones in 32 bits), so it never
     * equals NEW_UNKNOWN_ID, which is -1.
     */
    public static final long UNKNOWN_ID         = 0xFFFFFFFFL;
    
    /**
     * Same number as the segment in MOBILE_PHOTOS_SUFFIX, so getMobilePhotosPath(uid) ends in this
     * id.
     */
    public static final long MOBILE_PHOTOS_SPECIAL_ID = 3;
    
    /**
     * Each suffix is appended after SC and a user id; the numeric ones ("/1", "/2", "/3", "/9")
     * become a single path segment like the named ones.
     */
    public static final String SHORTCUTS_SUFFIX = "/shortcuts";
    public static final String QUOTA_SUFFIX = "/quota";
    public static final String PUBLIC_FILES_SUFFIX = "/publicfiles";
    public static final String DELETED_FILES_SUFFIX = "/9";
    public static final String ACCEPTED_SHARES_SUFFIX = "/accepted_shares";
    public static final String BRANDING_SUFFIX = "/branding";
    public static final String SC = "/sc/";
    public static final String WEB_ARCHIVE_SUFFIX = "/1";
    public static final String MAGIC_BRIEFCASE_SUFFIX = "/2";
    public static final String MOBILE_PHOTOS_SUFFIX = "/3";
    
    /**
     * Each hierarchy string lists the type chain from most specific to ScDatastoreObject, joined
     * by dots. getDatastoreWrapper matches the whole string exactly, so a type missing from the
     * map gets the generic wrapper, not its nearest listed parent.
     */
    public static final String HIERARCHY_MUSIC =                    "ScMusic.ScFileGroup.ScDatastoreObject";
    public static final String HIERARCHY_IMAGE =                    "ScImg.ScFileGroup.ScDatastoreObject";
    public static final String HIERARCHY_FILE =                     "ScFileGroup.ScDatastoreObject";
    public static final String HIERARCHY_PHOTO =                    "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject";
    public static final String HIERARCHY_COLLECTION =               "ScCollection.ScDatastoreObject";
    public static final String HIERARCHY_FOLDER =                   "ScFolder.ScCollection.ScDatastoreObject";
    public static final String HIERARCHY_ROOT_FOLDER =              "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject";
    public static final String HIERARCHY_WORKSPACE =                "ScWorkspace.ScCollection.ScDatastoreObject";
    public static final String HIERARCHY_MOBILE_DEVICE =            "ScMobileDevice.ScCollection.ScDatastoreObject";
    public static final String HIERARCHY_FAILED_OBJECT =            "ScFailedObject.ScDatastoreObject";
    public static final String HIERARCHY_SHARE_REQUEST_BASE =       "ScShareRequestBase.ScDatastoreObject";
    public static final String HIERARCHY_PERM_SET_UPDATE_REQUEST =  "ScPermSetUpdateRequest.ScShareRequestBase.ScDatastoreObject";
    public static final String HIERARCHY_SHARE_LIST_ADD_REQUEST =   "ScShareListAddRequest.ScShareRequestBase.ScDatastoreObject";
    public static final String HIERARCHY_SHARE_LIST_REMOVE_REQUEST = "ScShareListRmvRequest.ScShareRequestBase.ScDatastoreObject";
    public static final String HIERARCHY_WIPE_REQUEST =             "ScWipeRequest.ScDatastoreObject";
    public static final String HIERARCHY_RECEIVED_SHARE_INFO =      "ScReceivedShareInfo.ScDatastoreObject";
    public static final String HIERARCHY_SHARE_LIST_ELEMENT =       "ScShareListElem.ScDatastoreObject";
    public static final String HIERARCHY_RESOURCE_METRICS =         "ScResourceMetrics.ScDatastoreObject";
    public static final String HIERARCHY_SUBSCRIPTION_STATUS =      "ScSubscriptionStatus.ScDatastoreObject";
    public static final String HIERARCHY_SHAREDFOLDER_REF =         "ScSharedFolderRef.ScDatastoreObject";
    public static final String HIERARCHY_MOBILE_TASK_STATUS =       "ScMobileTaskStatus.ScDatastoreObject";
    public static final String HIERARCHY_CONTACT =                  "ScContact.ScDatastoreObject";
    public static final String HIERARCHY_MAIN =                     "ScDatastoreObject";

    public static final String REMOVED = "rm";
    
    public static final String BRANDING_FIELD = "bn";
    
    
    /**
     * Example: getPublicFilesPath(42) returns "/sc/42/publicfiles". Long concatenation keeps the
     * sign, so NEW_UNKNOWN_ID gives "/sc/-1/publicfiles".
     */
    public static final String getPublicFilesPath(long userId)
    {
        return SC+userId+PUBLIC_FILES_SUFFIX;
    }
    
    public static final String getWebArchivePath(long userId)
    {
        return SC+userId+WEB_ARCHIVE_SUFFIX;
    }

    public static final String getMagicBriefcasePath(long userId)
    {
        return SC+userId+MAGIC_BRIEFCASE_SUFFIX;
    }

    public static final String getMobilePhotosPath(long userId)
    {
        return SC+userId+MOBILE_PHOTOS_SUFFIX;
    }
    
    public static final String getDeletedFilesPath(long userId)
    {
        return SC+userId+DELETED_FILES_SUFFIX;
    }
    
    public static final String getQuotaPath(long userId)
    {
        return SC+userId+QUOTA_SUFFIX;
    }
    
    public static String getShortcutPath(long userId)
    {
        return SC+userId+SHORTCUTS_SUFFIX;
    }

    /**
     * DatastoreObjectRecord, RecordWrapper factory. Called to create appropriate 
     * record wrapper object for the type defined by record. If type is not specified
     * or not found in class hierarchy the generic record wrapper is created.
     * @param rec record with data
     * @return record wrapper object 
     */
    public static DatastoreObjectRecord getDatastoreWrapper(Record rec)
    {
        // A null record returns null before the map is built or touched.
        if (rec == null)
            return null;
        
        // The map is built on the first call that gets a non-null record; later calls reuse it.
        if (hierarchyMap == null)
            createHierarchyMap();
        
        // The proxy wraps rec only so its type can be read. It is also the result when no
        // prototype matches, so unknown types still get a usable generic wrapper over the same
        // record.
        DatastoreObjectRecord proxy = new DatastoreObjectRecord(rec);
        DatastoreObjectRecord res = hierarchyMap.get(proxy.getType());
        
        // construct makes a fresh wrapper of the prototype's class around rec. For example,
        // HIERARCHY_IMAGE maps to an ImgRecord whose construct returns new ImgRecord(rec).
        if (res != null)
            return res.construct(rec);
        
        return proxy;
    }
    
    /** Hashtable for storing class hierarchy: Map<type, construct() object> */
    private static Hashtable<String, DatastoreObjectRecord> hierarchyMap = null;
    /**
     * method for initializing class hierarchy which is necessary for 
     * instantiating appropriate class object on basis of type in record 
     */
    private static void createHierarchyMap()
    {
        // Every prototype is built around a null record; getDatastoreWrapper only calls construct
        // on them and never reads their fields. HIERARCHY_MAIN maps to the generic wrapper, which
        // gives the same class as the unmatched fallback.
        hierarchyMap = new Hashtable<String, DatastoreObjectRecord>();
        hierarchyMap.put(HIERARCHY_MAIN, new DatastoreObjectRecord(null));
        hierarchyMap.put(HIERARCHY_SHARE_LIST_ELEMENT, new ShareListElementRecord(null));
        hierarchyMap.put(HIERARCHY_CONTACT, new ContactRecord(null));
        hierarchyMap.put(HIERARCHY_MOBILE_TASK_STATUS, new MobileTaskStatusRecord(null));
        
        //sharing requests
        hierarchyMap.put(HIERARCHY_SHARE_REQUEST_BASE, new ShareRequestBaseRecord(null));
        hierarchyMap.put(HIERARCHY_PERM_SET_UPDATE_REQUEST, new PermSetUpdateRequestRecord(null));
        hierarchyMap.put(HIERARCHY_SHARE_LIST_ADD_REQUEST, new ShareListAddRequestRecord(null));
        hierarchyMap.put(HIERARCHY_SHARE_LIST_REMOVE_REQUEST, new ShareListRemoveRequestRecord(null));
        hierarchyMap.put(HIERARCHY_FAILED_OBJECT, new FailedObjectRecord(null));
        
        //files &co
        hierarchyMap.put(HIERARCHY_FILE, new FileGroupRecord(null));
        
        hierarchyMap.put(HIERARCHY_MUSIC, new MusicRecord(null));
        hierarchyMap.put(HIERARCHY_IMAGE, new ImgRecord(null));
        hierarchyMap.put(HIERARCHY_PHOTO, new PhotoRecord(null));
        
        
        //collections
        hierarchyMap.put(HIERARCHY_COLLECTION, new CollectionRecord(null));
        hierarchyMap.put(HIERARCHY_FOLDER, new FolderRecord(null));
        hierarchyMap.put(HIERARCHY_WORKSPACE, new WorkspaceRecord(null));
        hierarchyMap.put(HIERARCHY_ROOT_FOLDER, new RootFolderRecord(null));
        hierarchyMap.put(HIERARCHY_MOBILE_DEVICE, new MobileDeviceRecord(null));
        
        hierarchyMap.put(HIERARCHY_RECEIVED_SHARE_INFO, new ReceivedShareInfoRecord(null));
        hierarchyMap.put(HIERARCHY_RESOURCE_METRICS, new ResourceMetricsRecord(null));
        hierarchyMap.put(HIERARCHY_SUBSCRIPTION_STATUS, new SubStatusRecord(null));
        hierarchyMap.put(HIERARCHY_SHAREDFOLDER_REF, new SharedFolderRefRecord(null));
        
    }
    
    public static void requestBranding(Session s, VolumeListener l)
    {
        // The path is built from the session's own user id, e.g. "/sc/42/branding". The result
        // goes to the listener, not the caller.
        s.requestObject(SC+s.getUserId()+BRANDING_SUFFIX, l);
    }

    /**
     * get basic info about given user
     * @param s active session
     * @param userId requested user id
     * @param listener for get notification about found info 
     * @return cursore object to performed request
     */
    public static Cursor requestContact(Session s, String userId, CursorResultsListener listener)
    {
        // Stays null if the query cannot be built, so callers get null after the listener has been
        // told of the error.
        Cursor contactCursor = null;
        try
        {
            QueryParser queryParser = new QueryParser();
            // userId is inserted as given, followed by "u": "42" yields
            // "ScContact.ScDatastoreObject [user_id == 42u]".
            String[] specs =
            {
                HIERARCHY_CONTACT+" [user_id == "+userId+"u]",
            };
            // The query is scoped to the session's working directory.
            Record queryRec = queryParser.createQuery(specs, 1, new UnsignedLong(291L), s.getWorkingDirectory());
            
            contactCursor = s.executeQuery("ContactInfo for id:"+userId,queryRec);
            // The listener is attached only after executeQuery has returned the cursor.
            contactCursor.setResultsListener(listener);
        }
        catch (RecordException pe)
        {
            Logger.getInstance().error("Metadata exception:", pe);
            listener.error();
        }
        
        return contactCursor;
    }
    
    public static DatastoreObjectRecord createUnshareRequest(Session s,
            DatastoreObjectRecord objectForUnshare, String userName)
    {
        // Any RecordException while filling the fields discards the partly built request, and null
        // is returned, so callers must check for null.
        ShareListRemoveRequestRecord r = new ShareListRemoveRequestRecord();
        try
        {
            r.buildServiceObject(s);
            r.addCollectionPath(objectForUnshare.getPath());
            r.setStatusCode(new UnsignedLong(1L));
            r.setShareFolderPermset();
            r.setRecipientName(userName);
            // The removal request asks for an e-mail to be sent and starts with status code 1 and
            // empty status text.
            r.setSendEmail(Boolean.TRUE);
            r.setRsch(new UnsignedLong(1L));
            r.setStatusText("");
        }
        catch (RecordException e)
        {
            Logger.getInstance().error("Metadata exception",e);
            r=null;
        }
        return r;
    }
    
    public static DatastoreObjectRecord createChangeShareRequest(Session s,
            DatastoreObjectRecord obj)
    {
        // Built the same way as the unshare request, but it carries obj's shared permission map
        // instead of a recipient; it also returns null on a RecordException.
        PermSetUpdateRequestRecord r = new PermSetUpdateRequestRecord();
        try
        {
            r.buildServiceObject(s);
            r.addCollectionPath(obj.getPath());
            r.setStatusCode(new UnsignedLong(1L));
            r.setRsch(new UnsignedLong(1L));
            r.setStatusText("");
            r.copySharedPermMap(obj);
        }
        catch (RecordException e)
        {
            Logger.getInstance().error("Metadata exception",e);
            r=null;
        }
        return r;
    }

    /**
     * Returns the segment after SC only when the path is exactly SC, one segment and one more
     * segment. "/sc/42/quota" gives "42". "/sc/42/a/b" leaves "/sc/42/a", which has another slash,
     * so it gives null. "/sc/42" leaves "/sc", which lacks the trailing slash of SC, so it gives
     * null. The segment is not checked to be numeric, and "/sc//x" gives "".
     */
    public static String getUserIdFromPath(String path){
        int index= path.lastIndexOf('/');
        if(index!=-1){
            String ret = path.substring(0, index);
            if(ret.startsWith(SC)){
                // The search starts after SC, so only a slash inside the id segment makes this
                // fail.
                if((ret.indexOf('/', SC.length()))==-1){
                    return ret.substring(SC.length());
                }
            }
        }
        return null;
    }
}
