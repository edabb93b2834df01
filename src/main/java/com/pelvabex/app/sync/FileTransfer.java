/*
 * Minimal control for a transfer: start it or cancel it.
 */
package com.pelvabex.app.sync;

public interface FileTransfer  {
	void startTransfer();
	void cancelTransfer();
}
