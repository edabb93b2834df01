package com.pelvabex.sugarsync.contentsync;

import core.client.app.transfer.TransferRequest;
import core.client.app.transfer.TransferTask;

/**
 * Transfer request describing a content item, named after its file; the task may be null.
 */
public class FileUploadRequest extends TransferRequest {

	public FileUploadRequest(TransferTask task, ContentItem item) {
		super(task, TransferRequest.Direction.UPLOAD);
		filePath = item.getFile().getAbsolutePath();
		fileName = item.getFile().getName();
    }

}
