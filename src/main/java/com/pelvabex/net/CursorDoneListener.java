/*
 * Callbacks a Cursor makes on completion or watchdog timeout, given the message id.
 */
package com.pelvabex.net;

public interface CursorDoneListener {

	void updatesDone(long msgId);

	void timeoutReached(long messageId);
	
}
