/*
 * Routes incoming messages to channels by the channel id in their header, keeping the channels in
 * a Vector that is searched linearly. Ids come from reserveChannelId and are then bound with
 * addChannel, which rejects duplicates; channels leave through removeChannel.
 */
package com.pelvabex.net;

import java.util.Enumeration;
import java.util.Vector;

public class MessageDispatcher implements MessageHandler
{
    int nextFreeId = 0; // next available channel ID
    Vector channels = new Vector(); // connected channels

    // dispatches the message to the channel it is addressed to
    public void handleMessage(Object message)
    {
        Message msg = (Message)message;
        // The header id is a long narrowed to int; a message for an unknown id is silently
        // dropped.
        MessageChannel channel = getChannel((int)msg.getHeader().getUiChannelId());
        if (channel != null) {
            channel.handleMessage(msg);
        }
    }

    // Adds new message channel to connection.
    public void addChannel(MessageChannel channel, int id) throws InvalidChannelIdException
    {
        MessageChannel found = getChannel(id);
        if (found != null) {
            throw new InvalidChannelIdException();
        }

        channel.setId(id);
        channels.addElement(channel);
    }

    // find the channel by ID
    private MessageChannel getChannel(int cid)
    {
        MessageChannel c = null;
        for (int i = 0; i < channels.size(); i++) {
            c = (MessageChannel)channels.elementAt(i);
            // On a match the loop breaks with c set; otherwise c is reset, so a search that finds
            // nothing returns null.
            if (c.getId() == cid) {
                break;
            }
            c = null;
        }
        return c;
    }

    // removes the channel from connection
    public void removeChannel(MessageChannel channel)
    {
        channels.removeElement(channel);
    }

    // reserve the channel ID for the connection
    public synchronized int reserveChannelId()
    {
        // Synchronized so concurrent callers never get the same id; ids start at 0 and are never
        // reused, even after removeChannel.
        return nextFreeId++;
    }

    // closes all channels of this connection
    public void close()
    {
        // Channels are closed but left in the list, so getChannel still finds them afterwards.
        for (Enumeration i = channels.elements(); i.hasMoreElements();) {
            MessageChannel c = (MessageChannel)i.nextElement();
            c.close();
        }
    }
}
