package com.pelvabex.sugarsync.service;

/**
 * Interface that connection state listeners implement
 * to get the relevant callbacks, such as 'initialized',
 * 'connecting' and 'auth failed'.
 */
public interface ConnectionStateListener {

	void onInitialized();
	
	void onConnectionFailed();
	
	/**
	 * Receives the retry delay given to the last onAuthFailed, or 0 after connect().
	 */
	void onAuthFailed(long parsedRetryInSeconds);
	
	void onConnecting();
}
