package com.pelvabex.net;

/**
 * Listener interface that provides notification of authentication status
 * to interested parties.
 * 
 *
 */
public interface AuthListener
{
	/**
	 * Authentication was successful.
	 * 
	 * @param conn An instance of the connection that was authenticated.
	 */
	void authSuccess(Connection conn);
	
	/**
	 * Authentication failed.
	 */
	void authFailure();
}
