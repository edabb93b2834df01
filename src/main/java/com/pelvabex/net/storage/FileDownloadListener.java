/*
 * Callbacks for download progress in bytes, the path of an available file, or a failure code.
 */
package com.pelvabex.net.storage;

public interface FileDownloadListener {

	public void fileDownloadProgress(long length, long totalLength);
	public void fileAvailable(String filePath);
	public void fileDownloadFailed(long errCode);
}
