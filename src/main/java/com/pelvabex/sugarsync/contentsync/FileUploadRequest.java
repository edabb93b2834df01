/*
 * Wraps a content item and its optional uploader as an UploadTransfer named by the file's absolute
 * path and name.
 */
package com.pelvabex.sugarsync.contentsync;

import app.mobile.sync.UploadTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;

public class FileUploadRequest extends UploadTransfer {

	public FileUploadRequest(HttpFileUploader task, ContentItem item) {
		super(task, item.getFile().getAbsolutePath(), item.getFile().getName());
    }

}
