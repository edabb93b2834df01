/*
 * Callbacks from FileChannel: fileReady and fileGetError answer getFile by message id, and
 * filePutComplete or filePutError ends a putFile.
 */
package com.pelvabex.net.storage;

import java.io.InputStream;

public interface FileChannelListener {
	public void fileReady(long msgId, InputStream is, long contentLength);
	public void fileGetError(long messageId, long errCode);
	public void filePutUpdate(long writeLength, long totalLength);
	public void filePutError(long errCode);
	public void filePutComplete();
}
