/*
 * Receivers implement handleMessage; MessageDispatcher, for one, casts each object to Message.
 */
package com.pelvabex.net;

/**
 * The interface to dispatch the network messages received 
 * for specific channel.
 */
public interface MessageHandler
{
    void handleMessage(Object message);
}
