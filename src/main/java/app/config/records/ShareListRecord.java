/*
 * Entry for a share-list element. The constructor reads the recipient email into shareName, the
 * recipient id into shareSize, and the virtual path of the "share_list_sharefolder_perms"
 * membership into sharePermissions. A read failure is logged and leaves the fields after it unset.
 */
package app.config.records;

import app.datastore.model.ShareListElem;
import app.datastore.model.VectorMembership;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

import com.pelvabex.sugarsync.cache.ServiceRegistry;

public class ShareListRecord extends ChangeEvent {
        
    private String shareName;
    private long shareSize;
    private String sharePermissions;
    
    public ShareListRecord(Record rec) {
        super(rec);
        try {
            shareName = getShareNode().getRecipEmail();
            LongValue tmpVal = getShareNode().getRecipId();
            shareSize = (tmpVal == null) ? 0 : tmpVal.longValue();
            getShareNode().getSharerEmail();
            tmpVal = getShareNode().getSharerId();
            if (tmpVal != null) {
                tmpVal.longValue();
            }
            String mbrName = "share_list_sharefolder_perms";
            VectorMembership mbr = getShareNode().findMembershipByName(mbrName, false);
            if (mbr!=null) {
                StringValue tmpVal2 = mbr.getVirtualPath();
                sharePermissions = (tmpVal2==null)?null:tmpVal2.toString();
            }
        } catch (RecordException ex) {
            ServiceRegistry.getInstance().logger.error("Fail to parse additional fields for share list element record", ex);
        }
    }

    /**
     * Overrides the base setName to change only the cached name, with no write to the record.
     */
    @Override
    public void setName(String value) {
        name = value;
    }
    
    public String getSharePermissions() {
        return sharePermissions;
    }
    
    public String getShareName() {
        return shareName;
    }
    
    public long getShareSize() {
        return shareSize;
    }
    
    /**
     * Casts item, so it fails if the parsed item is not a ShareListElem.
     */
    public ShareListElem getShareNode() {
        return (ShareListElem) item;
    }
}
