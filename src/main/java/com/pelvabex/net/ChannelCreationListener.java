/*
 * Callback that receives a MessageChannel once it has been created.
 */
package com.pelvabex.net;

public interface ChannelCreationListener {
	void channelCreated(MessageChannel channel);
}
