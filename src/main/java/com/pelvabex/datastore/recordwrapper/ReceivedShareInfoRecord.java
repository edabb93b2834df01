/*
 * Wraps a received-share-info datastore object that holds a receive time plus hidden and notified
 * flags. Static helpers convert between folder paths under /sc/ and flat info paths. A folder path
 * has its slashes after /sc turned into underscores and is appended to a work directory plus
 * either the sharefolder prefix or the default prefix. The extract helpers go the other way but
 * restore only the first segment separator. The flag readers return false instead of throwing when
 * a field is missing or can't be read.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class ReceivedShareInfoRecord extends DatastoreObjectRecord {
    public static final String RECEIVED_TIME = "recv_time";
    public static final String HIDDEN = "hidden";
    public static final String NOTIFIED = "notified";
    public static final String PATH_PREFIX = "/ri_sharefolder_perms";
    public static final String DEFAULT_PATH_PREFIX = "/ri_default_perms";

    public ReceivedShareInfoRecord(Record record) {
        super(record);
    }

	public Long getReceivedTime() throws RecordException {
		return getIntValue(RECEIVED_TIME);
	}

	@Override
	protected String getValidType() {
		return "ScReceivedShareInfo.ScDatastoreObject";
	}
	
	@Override
	public DatastoreObjectRecord construct(Record rec) {
		return new ReceivedShareInfoRecord(rec);
	}

    /**
     * Returns false when hidden is absent; a RecordException is logged and also yields false.
     */
    public boolean isHidded() {
        try {
            Boolean hidded = getBoolValue(HIDDEN);
            return hidded != null ? hidded : false;
        } catch (RecordException e) {
            Logger.getInstance().error("ReceivedShareInfoRecord exception:", e);
        }
        return false;
    }

    public void setHidded(Boolean value) throws RecordException {
        setValue(HIDDEN, value);
    }

    public boolean isNotified() {
        try {
            Boolean notified = getBoolValue(NOTIFIED);
            return notified != null ? notified : false;
        } catch (RecordException e) {
            Logger.getInstance().error("ReceivedShareInfoRecord exception:", e);
        }
        return false;

    }

    /**
     * Always stores an explicit Boolean, so after this call the field is present and isNotified no
     * longer falls back to its absent default.
     */
    public void setNotified(boolean notified) throws RecordException {
        setValue(NOTIFIED, notified ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Looks up the membership named "share_recv_info" and returns its vector path as text, or null
     * when no such membership is found.
     */
    public String getFolderPath() throws RecordException {
        RefVectorMembershipRecord rfm = getRfmWithName("share_recv_info", false);
        return rfm != null ? rfm.getVMPath().toString() : null;
    }

    /* --------------------------------------------------- static functions --------------------------------------------------- */
    /**
     * Extract folder path from receive share info name
     * @param shareInfoPath - receive share info path
     * @return path name or null if failed
     */
    public static String extractPathFromInfoSharePath(String shareInfoPath) {
        return extractPathFromInfoShareGeneralPath(ReceivedShareInfoRecord.PATH_PREFIX, shareInfoPath);
    }

    public static String extractPathFromInfoShareDefaultPath(String shareInfoPath) {
        return extractPathFromInfoShareGeneralPath(ReceivedShareInfoRecord.DEFAULT_PATH_PREFIX, shareInfoPath);
    }

    public static String getReceiveSharePathFromFolderPath(String path, String workDirectory) {
        return getSharePathFromFolderPath(ReceivedShareInfoRecord.PATH_PREFIX, path, workDirectory);
    }

    public static String getDefaultSharePathFromFolderPath(String path, String workDirectory) {
        return getSharePathFromFolderPath(ReceivedShareInfoRecord.DEFAULT_PATH_PREFIX, path, workDirectory);
    }

    /**
     * Takes the text after the first occurrence of pr + "_" and turns only its first underscore
     * into a slash behind "/sc/". Example: pr "/ri_sharefolder_perms" and
     * "/w/ri_sharefolder_perms_12_a_b" give "/sc/12/a_b". Returns null if the prefix or a later
     * underscore is missing; shareInfoPath must not be null.
     */
    public static String extractPathFromInfoShareGeneralPath(String pr, String shareInfoPath) {
        String prefix = pr + "_";
        int index = shareInfoPath.indexOf(prefix);
        if(index != -1) {
            String s = shareInfoPath.substring(index + prefix.length());
            index = s.indexOf('_');
            if(index != -1)
                return "/sc/" + s.substring(0, index) + "/" + s.substring(index + 1);
        }
        return null;
    }
    /**
     * Maps only paths starting with "/sc/" and returns null for anything else. Example: "/sc/12/a"
     * with work directory "/w" and the sharefolder prefix gives "/w/ri_sharefolder_perms_12_a".
     * This works because substring(3) keeps the leading slash, which becomes the joining
     * underscore.
     */
    private static String getSharePathFromFolderPath(String prefix, String path, String workDirectory) {
        if(path.startsWith("/sc/"))
            return workDirectory + prefix + path.substring(3).replace('/','_');
        else
            return null;
    }
}
