/*
 * Holds the state and listener plumbing shared by HTTP file transfers. Subclasses update
 * transferredBytes, canceled and transferredFilename as they work, then report through the notify
 * methods, each of which calls the listener only when one is set. Listeners receive the 0–9 codes
 * defined here, and subclasses may also pass raw HTTP status codes through transferError.
 */
package com.pelvabex.app.android.util.http;

import com.pelvabex.app.sync.FileTransfer;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.single.Single;

/**
 * Superclass for http-based file transfers.
 */
public abstract class HTTPFileTransfer implements FileTransfer {

	public static final int HTTP_TRANSFER_OK = 0;
	public static final int HTTP_TRANSFER_ERR = 1;
	public static final int HTTP_TRANSFER_REAUTH_ERR = 2;					// 401 from server, reauth required
	public static final int HTTP_TRANSFER_FAILED_FILE_CREATE_ERR = 3;
	public static final int HTTP_TRANSFER_CACHE_FAULT = 4;					// file is not in the cache and download was forbidden
	public static final int HTTP_TRANSFER_FAILED_TO_CREATE_CACHE_FILE = 5;
	public static final int HTTP_TRANSFER_ERR_CONN_FAILED = 6;
	public static final int HTTP_TRANSFER_INVALID_RESPONSE = 7;
	public static final int HTTP_TRANSFER_OVER_STORAGE = 8;
	public static final int HTTP_TRANSFER_NO_CONNECTIVITY = 9;

	/**
	 * Buffer size in bytes, used for both the read buffer and the BufferedInputStream in the
	 * downloader.
	 */
	protected static final int HTTP_TRANSFER_BUF_SIZE = 32768;

	protected HTTPFileTransferListener listener;
	/**
	 * Running total for the current transfer; transferProgress receives this cumulative value, not
	 * the size of each chunk.
	 */
	protected long transferredBytes = 0l;
	/**
	 * Set by cancelTransfer, possibly from another thread, and checked by subclasses between
	 * steps.
	 */
	protected boolean canceled = false;
	/**
	 * Cache path of the transferred file, passed as the result of transferCompleted and included
	 * in failure logs.
	 */
	protected String transferredFilename;
	/**
	 * Looked up once for the current context at construction and used for connectivity checks.
	 */
	protected Single root = Single.getSingleForCurrentContext();

	/**
	 * No-op adapter, so a listener can override only the callbacks it needs.
	 */
	public static abstract class AbstractHTTPFileTransferListener implements HTTPFileTransferListener {
		public void transferCompleted(String result) {}
		public void transferError(long err) {}
		public void transferProgress(long amount) {}
		public void transferCanceled() {}
	}

	public static interface HTTPFileTransferListener {
		public void transferCompleted(String result);
		public void transferError(long err);
		public void transferProgress(long amount);
		public void transferCanceled();
	}

	/**
	 * Marks the transfer as canceled.
	 */
	public void cancelTransfer() {
		canceled = true;
	}

	/**
	 * Adds to the total without notifying, so callers call notifyProgress themselves.
	 */
	protected void addProgress(long amount) {
		transferredBytes += amount;
	}

	protected void notifyProgress() {
		if (listener != null) {
			listener.transferProgress(transferredBytes);
		}
	}

	protected void notifyFailed(long err) {
		// Every failure is logged with its code before the listener hears of it.
		Logger.getInstance().error(HTTPFileTransfer.class.getSimpleName() + ": failed " + transferredFilename + " due to code " + err);
		if (listener != null) {
			listener.transferError(err);
		}
	}

	protected void notifyDone() {
		if (listener != null) {
			listener.transferCompleted(transferredFilename);
		}
	}

	protected void notifyCanceled() {
		if (listener != null) {
			listener.transferCanceled();
		}
	}

	/**
	 * Returns true after notifying HTTP_TRANSFER_NO_CONNECTIVITY, so the caller should stop the
	 * transfer.
	 */
	protected boolean failIfNoConnectivity() {
		boolean failed = false;

		if (!root.getFileTransferUtil().dataNetworkAvailable()) {
	    	this.notifyFailed(HTTP_TRANSFER_NO_CONNECTIVITY);
	    	failed = true;
	    }

		return failed;
	}

	public abstract void startTransfer();
}
