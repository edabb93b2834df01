/*
 * Contract for something that produces content and receives transfer progress, completion and
 * error statuses, plus an attached listener.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;

public interface ContentSource {
	public void generateContent();

	public void currentTransferStatus(TransferStatus status);
	
	public void transferCompleted(TransferStatus status);
	
	public void transferError(TransferStatus status);
	
	public void setListener(ManagedDownloaderListener listener);
	
	
}
