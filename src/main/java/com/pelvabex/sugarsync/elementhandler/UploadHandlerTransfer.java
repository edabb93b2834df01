/*
 * Upload transfer status for one local file, named after the file and identified by its parent
 * path and absolute path joined with a colon, such as parent:/abs/file; the short constructor
 * passes no transfer.
 */
package com.pelvabex.sugarsync.elementhandler;

import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.sync.UploadTransferStatus;
import com.pelvabex.framework.AndroidFile;

import java.io.File;

class UploadHandlerTransfer extends UploadTransferStatus {
    
    public UploadHandlerTransfer(String parentPath, File f) {
        this(null, parentPath, f);
    }
    
    public UploadHandlerTransfer(HTTPFileTransfer transfer, String parentPath, File f) {
        super(transfer, new AndroidFile(f));
        name = f.getName();
        id = parentPath + ":" + f.getAbsolutePath();
    }
}
