/*
 * Gives every QueueListener and TransferListener method an empty body, so a listener can extend
 * this class and override only the events it needs before registering with
 * SyncRegistry.addListener.
 */
package app.mobile.sync;

import java.util.Vector;

public class QueueListenerAdapter implements QueueListener {

	public void onQueueError(int errorCode, String query) { }
	public void onTransferCompleted(SyncState transferQueue) { }
	public void onQueueComplete(Vector dl, Vector ul, Vector fail) { }
	public void onQueueMessage(String message) { }
	public void onTransferQueued(SyncState transferQueue) { }
	public void onTransferChanged(SyncState transferQueue) { }
	public void onTransferCancelled(FileTransfer transfer) { }
	public void onTransferUpdated(FileTransfer transfer) { }
	public void onTransferAdded(FileTransfer transfer) { }
	public void onTransferRemoved(FileTransfer transfer) { }

}
