package com.pelvabex.sugarsync.activity;

/**
 * Listener for connection check results.
 * 
 */
public interface ConnectWorkerListener {
	/**
	 * Exactly one of these methods is called, depending on the result of the connection check.
	 */
	void connected();
	void connectionFailed();
	void authFailed();
}
