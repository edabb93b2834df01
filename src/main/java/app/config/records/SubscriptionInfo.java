/*
 * Entry whose item is an account node. The constructor copies the status, trial days left,
 * expired-credentials time and the two dismissed flags into fields. A read failure stops the
 * copying, so the later fields keep their defaults, such as timestamp -1 and false flags.
 */
package app.config.records;

import app.datastore.model.UserAccount;
import app.tables.Record;
import app.tables.RecordException;

public class SubscriptionInfo extends ChangeEvent {

	private int role = 0;
	private long timestamp = -1;
	private long sizeBytes; 
	private boolean enabled = false;
	private boolean hidden = false;
	
    public SubscriptionInfo(Record aEntry){
        super(aEntry);
        
        try {
			role = getMembershipNode().getStatus().intValue();
			timestamp = getMembershipNode().getTrialDaysLeft();
            sizeBytes = getMembershipNode().getExpiredCredentialsTime();
            hidden = getMembershipNode().isTrialEndingDismissed();
            enabled = getMembershipNode().isSubEndingDismissed();

		} catch (RecordException e) {
		}
    }

    public long getTimestamp() {
    	return timestamp;
    }
    
    public long getSizeBytes() 
    {
    	return sizeBytes;
    }
    
    public int getRole() 
    {
    	return role;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public final UserAccount getMembershipNode() {
        return (UserAccount) this.item;
    }
    
    public boolean isHidden() {
    	return hidden;
    }
    
    /**
     * setEnabled and setHidden change the field first. A failed write to the node is ignored, so
     * the field and the record can then differ.
     */
    public void setEnabled(boolean v) {
    	enabled = v;
        try {
			getMembershipNode().setSubEndingDismissed(v);
		} catch (RecordException e) {
		}
    }
    
    public void setHidden(boolean v) 
    {
    	hidden = v;
        try {
			getMembershipNode().setTrialEndingDismissed(v);
		} catch (RecordException e) {
		}
    }
}
