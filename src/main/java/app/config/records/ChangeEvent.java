/*
 * Wraps one datastore record as a list entry. The record constructor parses the record through
 * ObjectFactory, caches its display name and path, and packs type and state facts into the flags
 * bitmask that the is* methods test. createRecord picks the concrete subclass for a record, and
 * each subclass adds bits or fields after calling that constructor. The path feeds
 * getResolvedPath, getParentPath, getFileName and buildDownloadUrl, and saveToStore sends the
 * record back through a UserAccount. userData is a free slot that PublicLinkInfo and ShortcutInfo
 * use to attach parsed extras.
 */
package app.config.records;

import app.config.AppSession;
import app.config.EnvironmentRegistry;
import com.pelvabex.app.NetworkConfig;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.datastore.model.ObjectBase;
import app.datastore.model.ObjectFactory;
import app.datastore.model.RootFolder;
import app.datastore.model.Workspace;
import app.log.Logger;
import app.net.session.ResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

import java.text.MessageFormat;

/**
 * ChangeEvent itself is a generic change event for handling
 * all of the more specific ChangeEvents.
 */
public class ChangeEvent {

    /**
     * Bit values OR-ed into flags, each tested by one is* method. The type bits come from the
     * record constructor; the other bits come from subclasses or the setters below.
     */
    public static final int FOLDER_RECORD = 0x01;
    public static final int ROOT_FOLDER_RECORD = 0x02;
    public static final int WORKSPACE_RECORD = 0x04;
    public static final int CONTACT_RECORD = 0x08;
    public static final int WEB_LINK_ENABLED = 0x10;
    public static final int SHARED_SET = 0x20;
    public static final int SYNC_ENABLED = 0x40;
    public static final int VIDEO_RECORD = 0x80;
    public static final int SHARE_REQUEST = 0x200;
    public static final int UPLOAD_BLOCK_SET = 0x400;
    public static final int LOCK_SET = 0x800;
    public static final int PIN_SET = 0x1000;

    /**
     * Backing record; it is null for entries built with the no-argument constructor, for
     * RecordCopy, and after detach.
     */
    protected Record entity;
    protected DatastoreObject item;
    protected String name;
    protected String path;
    /**
     * Lazily filled hash of path; see getResolvedPath.
     */
    protected String resolvedPath;
    protected int flags;

    /**
     * Single attachment slot. attachPublicLink and attachShortcut both store here, so attaching
     * one replaces the other, and the matching find method then returns null for the replaced
     * kind.
     */
    protected Object userData = null;

    /**
     * Leaves every field at its default, so subclasses without a backing record can fill them by
     * hand.
     */
    protected ChangeEvent() {
    }

    protected ChangeEvent(Record aEntry) {
        this.entity = aEntry;
        this.userData = null;
        DatastoreObject rec = ObjectFactory.
            fromRecord(this.entity);
        this.item = rec;
        this.flags = 0;
        try {
            this.name = rec.getDisplayName();
            StringValue val = this.item.getPath();
            // A record without a path gets an empty path, which getResolvedPath answers with null
            // and buildDownloadUrl with an empty string.
            if (val != null) {
                this.path = val.toString();
            } else {
                this.path = "";
            }
            this.resolvedPath = null;
            if (this.item instanceof RootFolder) {
                this.flags |= ROOT_FOLDER_RECORD;
            }
            if (this.item instanceof Workspace) {
                this.flags |= WORKSPACE_RECORD;
            }
            if (this.item instanceof Folder) {
                this.flags |= FOLDER_RECORD;
            }
            // CONTACT_RECORD is set for every item that is neither a RootFolder nor a Workspace,
            // and that includes folders.
            if ((this.flags & (ROOT_FOLDER_RECORD | WORKSPACE_RECORD)) == 0) {
                this.flags |= CONTACT_RECORD;
            }
            if (PublicLinkInfo.hasPublicLink(this.item)) {
                this.flags |= WEB_LINK_ENABLED;
            }
        } catch (RecordException ex) {
            this.path = "";
            this.name = "";
        }
    }

    /**
     * Default base class implementation of compareRecords returns 0
     */
    public int compareRecords(ChangeEvent aEntry) {
        return 0;
    }

    public boolean isContainer() {
        return ((flags & FOLDER_RECORD) == FOLDER_RECORD);
    }

    public boolean isSyncEnabled() {
        return ((flags & SYNC_ENABLED) == SYNC_ENABLED);
    }

    public final boolean isPinned() {
        return ((flags & PIN_SET) == PIN_SET);
    }
    
    /**
     * Plain prefix test of the raw path against the session base URL.
     */
    public boolean isInSyncRoot() {
        return getPath().startsWith(AppSession.getBaseUrl());
    }

    /**
     * True unless FileItem found the current frame missing on the server and set UPLOAD_BLOCK_SET.
     */
    public boolean isDownloadable() {
        return (flags & UPLOAD_BLOCK_SET) != UPLOAD_BLOCK_SET;
    }

    /**
     * Tests ROOT_FOLDER_RECORD, the RootFolder bit. isShared tests SHARED_SET, which only setShared and
     * LocalRecord change.
     */
    public boolean isRootFolder() {
        return ((flags & ROOT_FOLDER_RECORD) == ROOT_FOLDER_RECORD);
    }

    public boolean isShared() {
        return ((flags & SHARED_SET) == SHARED_SET);
    }

    public boolean isVideo() {
        return ((flags & VIDEO_RECORD) == VIDEO_RECORD);
    }

    public boolean isLocked() {
        return ((flags & LOCK_SET) == LOCK_SET);
    }

    public boolean isWebLinked() {
        return ((flags & WEB_LINK_ENABLED) == WEB_LINK_ENABLED);
    }

    /**
     * Tests WORKSPACE_RECORD, which is set for Workspace items.
     */
    public boolean isWorkspace() {
        return ((flags & WORKSPACE_RECORD) == WORKSPACE_RECORD);
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns null for an empty path and caches nothing in that case. Otherwise the environment's
     * MD5 utility hashes the path on the first call, and the result is reused, so a later
     * VersionRecord.setPath does not refresh it.
     */
    public String getResolvedPath() {
        if (path.length() == 0) {
            return null;
        }
        if (resolvedPath == null) {
            resolvedPath = EnvironmentRegistry.getEnvironment()
                    .getMD5Util().getHash(path);
        }
        return resolvedPath;
    }
    
    public Record getEntity() {
        return entity;
    }

    public final DatastoreObject getItem() {
        return item;
    }

    /**
     * Null unless the directory part of the path sits exactly one level below "/sc/"; see
     * getTopLevelFolder.
     */
    public String getParentPath() {
        return getTopLevelFolder(path);
    }

    public String getFileName() {
        return ObjectFactory.parseObjectId(path);
    }

    // Names other callers use for the members above.

    public String getDsid() { return getPath(); }

    public boolean isFolder() { return isContainer(); }

    public boolean isFile() { return !isContainer(); }

    public Record getRecord() { return getEntity(); }

    public String getOwnerId() { return getFileName(); }

    /**
     * Same subclass choice as createRecord.
     */
    public static ChangeEvent fromRecord(Record record) { return createRecord(record); }

    /**
     * Returns the cached display name. compareByName and the image test in createRecord both use
     * it, and Contact appends a suffix.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Saves through the service account of the current session.
     */
    public void saveToDefault() {
        saveToStore(AppSession.getInstance().getService());
    }

    public void saveToStore(UserAccount acc) {
        saveRecord(acc, new DatastoreObject(entity));
    }

    /**
     * Sends obj and ignores every callback except onFailure, which only logs the error code, so
     * the caller gets no result or confirmation.
     */
    public static void saveRecord(UserAccount acc, ObjectBase obj) {
        acc.handleMessage(obj, new ResultListener() {

            @Override
            public void onRemoved() {
            }

            @Override
            public void onChidReceived(long tag) {
            }

            @Override
            public void onObjectSaved(Record rec) {
            }

            @Override
            public void onObjectLoaded(Record record) {

            }

            @Override
            public void onFailure(long errorCode) {
                Logger.getInstance().error("BBRecord.saveToDS error = " + errorCode); //$NON-NLS-1$
            }
        });
    }

    /**
     * Cuts off the last segment, then returns the rest only if it starts with "/sc/" and has no
     * further slash after that prefix; otherwise it returns null. Example: "/sc/abc/f" gives
     * "/sc/abc", "/sc/a/b/f" gives null, and a path with no slash gives null.
     */
    public static String getTopLevelFolder(String path) {
        String res = null;
        int pos = path.lastIndexOf('/');
        if (pos != -1) {
            path = path.substring(0, pos);
            if (path.startsWith("/sc/")) { //$NON-NLS-1$
                pos = path.indexOf('/', 4);
                if (pos == -1) {
                    res = path;
                }
            }
        }
        return res;
    }

    /**
     * Picks the subclass. The datastore kind below gets DatastoreRecord, containers get
     * FolderItem, and files get FileVersionRecord when the extension utility calls the name an
     * image, else FileItem.
     */
    public static ChangeEvent createRecord(Record record) {
        DatastoreObject item = new DatastoreObject(record);
        ChangeEvent ret;
        if ("ScMobileDevice.ScCollection.ScDatastoreObject".equals(item.getKind())) {
            ret = new DatastoreRecord(record);
        } else {
            // This base entry is built only to read isContainer and the name and is then replaced,
            // so the record is parsed twice.
            ret = new ChangeEvent(record);
            if (!ret.isContainer()) {
                ret = EnvironmentRegistry.getEnvironment().getExtensionUtil().isImage(ret.toString())
                    ? new FileVersionRecord(record) : new FileItem(record);
            } else {
                ret = new FolderItem(record);
            }
        }
        return ret;
    }

    /**
     * The record is written first, and the cached name changes only when that write succeeds; a
     * failure is printed, not thrown.
     */
    public void setName(String name) {
        try {
            new DatastoreObject(entity)
                .setDisplayNameValue(name);
            this.name = name;
        } catch (RecordException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared entries come first, then containers before files. The result is 0 when both tests
     * match, since names are not compared here.
     */
    public int compareByKind(ChangeEvent rec) {
        if (isShared() && ! rec.isShared())
            return -1;
        if (rec.isShared() && ! isShared()) {
            return 1;
        }
        if (isContainer() && !rec.isContainer()) {
            return -1;
        }
        if (!isContainer() && rec.isContainer()) {
            return 1;
        }
        return 0;
    }

    /**
     * Containers come before files, then entries are ordered by case-insensitive name against
     * rec.toString(), so a subclass toString such as the suffix in Contact takes part. Example: a
     * folder named "zeta" sorts before a file named "alpha".
     */
    public int compareByName(ChangeEvent rec) {
        if (isContainer() && !rec.isContainer()) {
            return -1;
        }
        if (!isContainer() && rec.isContainer()) {
            return 1;
        }
        return name.toLowerCase().compareTo(rec.toString().toLowerCase());
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * Drops the record and the parsed item. Name, path and flags stay, so toString and the is*
     * tests keep working, while getEntity and getItem return null.
     */
    public void detach() {
        entity = null;
        item = null;
    }
    
    /**
     * setShared, setLocked and setPinned each set or clear one bit and leave the rest of flags
     * untouched.
     */
    public void setShared(boolean v) {
        if (v) {
            flags |= SHARED_SET;
        } else {
            flags &= ~SHARED_SET;
        }
    }

    public void setLocked(boolean v) {
        if (v) {
            flags |= LOCK_SET;
        } else {
            flags &= ~LOCK_SET;
        }
    }

    public void setPinned(boolean v) {
        if (v) {
            flags |= PIN_SET;
        } else {
            flags &= ~PIN_SET;
        }
    }

    /**
     * Needs at least two slashes in the path, and everything after the second one is encoded into
     * the {0} slot. Containers use the public-link host with /wf/, files use the web server with
     * /pf/. Example: "/sc/12/4" has its second slash at index 3, so "12/4" is encoded into "67_9".
     */
    public String buildDownloadUrl() {
        String webLinkServ;
        String serv = path;
        int pos1 = serv.indexOf('/');
        int pos2 = serv.indexOf('/', pos1 + 1);
        if (pos2 < 0) {
            return "";
        }
        if (isContainer()) {
            webLinkServ = "https://" + NetworkConfig.getPublicLinkPart() + "/wf/D{0}"; //$NON-NLS-1$
        } else {
            webLinkServ = "https://" + NetworkConfig.getWebServer() + "/pf/D{0}"; //$NON-NLS-1$
        }
        return MessageFormat.format(webLinkServ, encDwnRef(serv, pos2 + 1));
    }

    // Swaps digits 0-4 with 5-9 and turns '/' into '_'
    private String encDwnRef(String tree, int start) {
        StringBuffer ret = new StringBuffer();
        for (int pos = start; pos < tree.length(); pos++) {
            char ch = tree.charAt(pos);
            if ((ch >= '0') && (ch <= '4')) {
                ret.append((char) (ch + 5));
            } else if ((ch >= '5') && (ch <= '9')) {
                ret.append((char) (ch - 5));
            } else if (ch == '/') {
                ret.append('_');
            } else {
                ret.append(ch);
            }
        }
        return ret.toString();
    }
}
