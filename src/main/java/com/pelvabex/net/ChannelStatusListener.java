/*
 * Callback pair reporting that a MessageChannel was created and that a channel closed.
 */
package com.pelvabex.net;

public interface ChannelStatusListener {
    void channelCreated(MessageChannel channel);
    void channelClosed();
}
