package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Class for managing data related to finished mobile task at profile's user object.
 * currently included task:
 * <li> take camera picture and send it by mail to one self <li/>
 * <li> send mail with a file related with this user <li/>
 * <li> quota have been increased <li/>
 */
public class MobileTaskStatusRecord extends DatastoreObjectRecord
{
    /**
     * These keys name boolean flags stored on the record. A key that is absent reads as false in
     * the getters below.
     */
    public static final String QUOTA_INCREASED_KEY="android_quotaIncreased";
    public static final String TASKEMAILDOC_KEY="android_taskEmailDocComplete";
    public static final String TASKEMAILPIC_KEY="android_taskEmailPicComplete";
    public static final String TASKTAKEPIC_KEY="android_taskTakePictureComplete";
    
    /**
     * constructor for backed object
     * @param record object for store it's data
     */
    public MobileTaskStatusRecord(Record record)
    {
        super(record);
    }
    
    /**
     * getter for quota updated status
     * @return true if quota have been increased, false otherwise
     * @throws RecordException
     */
    public boolean isQuotaIncreased()throws RecordException
    {
        // getBoolValue can return null when the flag was never set.
        Boolean quotaIncresed=getBoolValue(QUOTA_INCREASED_KEY);
        // A missing flag counts as false, so a new record reports every task as not done.
        return quotaIncresed != null && quotaIncresed.booleanValue();
    }
    
    /**
     * getter for sending email with doc task status
     * @return true if task complete, false otherwise
     * @throws RecordException
     */
    public boolean isSendDocComplete()throws RecordException
    {
        Boolean value=getBoolValue(TASKEMAILDOC_KEY);
        return value != null && value;
    }

    /**
     * getter for sending email with picture task status
     * @return true if task complete, false otherwise
     * @throws RecordException
     */    
    public boolean isSendPictureComplete()throws RecordException
    {
        Boolean value=getBoolValue(TASKEMAILPIC_KEY);
        return value != null && value;
    }

    /**
     * getter for send picture from mobile to profile task status
     * @return true if task complete, false otherwise
     * @throws RecordException
     */    
    public boolean isTakePictureComplete()throws RecordException
    {
        Boolean value=getBoolValue(TASKTAKEPIC_KEY);
        return value != null && value;
    }
    
    /**
     * set quota increased flag
     * @param value current status
     * @throws RecordException
     */
    public void setQuotaIncreased(boolean value)throws RecordException
    {
        // The primitive is boxed because setValue stores an object.
        setValue(QUOTA_INCREASED_KEY,new Boolean(value));    
    }
    
    /**
     * set send doc status 
     * @param value current stqtus
     * @throws RecordException
     */
    public void setSendDocStatus(boolean value)throws RecordException
    {
        setValue(TASKEMAILDOC_KEY,new Boolean(value));  
    }
    
    /**
     * set send picture status
     * @param value current status
     * @throws RecordException
     */
    public void setSendPictureStatus(boolean value)throws RecordException
    {
        setValue(TASKEMAILPIC_KEY,new Boolean(value));          
    }
    
    /**
     * set take picture from mobile and send it to profile status 
     * @param value current status
     * @throws RecordException
     */
    public void setTakePictureStatus(boolean value)throws RecordException
    {
        setValue(TASKTAKEPIC_KEY,new Boolean(value));
    }
    
    /**
     * Uses the shared constant, so the factory key and the valid type cannot drift apart.
     */
    protected String getValidType()
    { 
        return Metadata.HIERARCHY_MOBILE_TASK_STATUS;
    }

    public DatastoreObjectRecord construct(Record rec)
    { 
        return new MobileTaskStatusRecord(rec); 
    }

}
