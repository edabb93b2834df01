/*
 * A TransferStatus for a whole backup session. It carries the session's transfer ID and name and
 * refers back to the session that created it, which getSession returns to listeners.
 */
package com.pelvabex.sugarsync.photoupload;

import com.pelvabex.app.sync.TransferStatus;

public class PhotoBackupStatus extends TransferStatus {
    
    private PhotoBackupSession owner;
    
    PhotoBackupStatus(PhotoBackupSession owner, String id, String name) {
        super(null, TransferStatus.Type.UPLOAD);
        this.owner = owner;
        this.id = id;
        this.name = name;
    }
    
    public PhotoBackupSession getSession() {
        return owner;
    }
}
