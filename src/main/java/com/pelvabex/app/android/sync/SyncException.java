package com.pelvabex.app.android.sync;

/**
 * Exception wrapping the cause of a synchronization error.
 */
public class SyncException extends Exception 
{
	/**
	 * Wraps the cause. Only this package can construct it.
	 */
	SyncException(Throwable cause)
	{
		super(cause);
	}
}
