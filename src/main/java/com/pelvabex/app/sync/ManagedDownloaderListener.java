/*
 * Callbacks for transfer start, error, completion and status, and for a change in a
 * ManagedDownloader's work state.
 */
package com.pelvabex.app.sync;

public interface ManagedDownloaderListener {
    public void transferStarted(TransferStatus status);
    public void transferError(TransferStatus status);
    public void transferCompleted(TransferStatus status);
    public void transferManagerWorkStateChanged(ManagedDownloader manager);
	public void currentTransferStatus(TransferStatus status);
}
