/*
 * Callbacks for upload progress in bytes, a failure code, or completion with the uploaded file
 * group's record.
 */
package com.pelvabex.net.storage;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;

public interface FileUploadListener {

	public void fileUploadProgress(long length, long totalLength);
	public void fileUploadFailed(long errCode);
	public void fileUploadComplete(FileGroupRecord fileRecord);

}
