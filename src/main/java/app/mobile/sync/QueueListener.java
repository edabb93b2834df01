/*
 * Adds queue-level events on top of the per-transfer ones: queued, completed, messages, errors,
 * and the final lists of downloaded, uploaded and failed items.
 */
package app.mobile.sync;

import java.util.Vector;

public interface QueueListener extends TransferListener {

	public void onQueueComplete(Vector dl, Vector ul, Vector fail);
	public void onQueueMessage(String message);
	public void onTransferQueued(SyncState transferQueue);
	public void onTransferCompleted(SyncState transferQueue);
	public void onQueueError(int errorCode, String filter);

}
