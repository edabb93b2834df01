/*
 * Upload status for one file, keyed by its absolute path and shown by its name.
 */
package com.pelvabex.app.sync;

import com.pelvabex.framework.File;

public class UploadTransferStatus extends TransferStatus {

    public UploadTransferStatus(FileTransfer source, File file) {
        super(source, Type.UPLOAD);
        id = file.getAbsolutePath();
        name = file.getName();
    }

}
