/*
 * Receives per-transfer events. SyncRegistry implements it and passes itself to each SyncState
 * through bindQueue.
 */
package app.mobile.sync;

public interface TransferListener {

	public void onTransferChanged(SyncState transferQueue);
	public void onTransferCancelled(FileTransfer transferItem);
	public void onTransferAdded(FileTransfer transferItem);
	public void onTransferRemoved(FileTransfer transferItem);
	public void onTransferUpdated(FileTransfer transferItem);

}
