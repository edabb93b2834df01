/*
 * Entry for an incoming share request. The constructor wraps the record again as
 * ReceivedShareInfo, clears name and adds SHARE_REQUEST. isReady turns true only after setRequest
 * has supplied a name and accept has been called, in either order. These three methods are
 * synchronized, so the two steps can come from different threads.
 */
package app.config.records;

import app.datastore.model.DatastoreObject;
import app.datastore.model.ReceivedShareInfo;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;

public class ShareRecord extends ChangeEvent {
	
    private boolean accepted;
    
    private DatastoreObject requestItem;

    public ShareRecord(Record rec) {
        super(rec);
        this.item = new ReceivedShareInfo(this.entity);
        this.name = null;
        this.flags |= ChangeEvent.SHARE_REQUEST;
    }
    
    public String getRequestName() {
        return name;
    }

    public String getRequestId() {
        String res = null;
        try {
            res = getRequestNode().getShareRecvInfo();
        } catch (RecordException ex) {
            Logger.getInstance().error("BBShareRequest exception:", ex);
        }
        return res;
    }
    
    public DatastoreObject getRequestItem() {
        return requestItem;
    }

    public ReceivedShareInfo getRequestNode() {
        return (ReceivedShareInfo) item;
    }

    public synchronized boolean isReady() {
        return ((name != null) && accepted);
    }
    
    public synchronized void setRequest(ChangeEvent req) {
        name = req.toString();
        requestItem = req.getItem();
    }
        
    public synchronized void accept() {
        accepted = true;
    }
}
