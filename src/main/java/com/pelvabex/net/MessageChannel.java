/*
 * Base class for one logical channel carried over a Connection. Outbound requests and responses
 * are built into Message objects whose header names this channel, then handed to connection.write.
 * Inbound messages reach handleMessage and are split by their flags into the subclass's
 * handleRequest or handleResponse. Each channel registers itself as a connection status listener
 * on construction and unregisters in close, which also notifies one optional
 * ChannelStatusListener. Message ids come from a per-channel counter, so a caller can match a
 * response to the id its request returned.
 */
package com.pelvabex.net;

import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileChannelListener;
import com.pelvabex.record.Record;

import java.io.IOException;

public abstract class MessageChannel implements ConnectionStatusListener
{
    private static Logger _logger = Logger.getInstance();
    
    Connection connection; // connection

    /**
     * Stays -1 until a dispatcher assigns an id through setId; headers built before that carry -1
     * as their channel id.
     */
    int id = -1; // channel id

    /**
     * Starts at 0 and grows by one per request; responses reuse the id of the request they answer.
     */
    long nextMessageId = 0; // next message id

    private boolean isClosed = false; // the channel is closed
    
    private ChannelStatusListener statusListener; // status listener
    
    public MessageChannel(Connection connection)
    {
        this.connection = connection;
        this.connection.addConnectionStatusListener(this);
    }

    protected final Connection getConnection()
    {
        return connection;
    }

    public final int getId()
    {
        return id;
    }

    public final void setId(int id)
    {
        this.id = id;
    }

    public void handleMessage(Message msg)
    {
        // Only an exact flags value of 0 counts as a request, so a file response with flags 3 also
        // goes to handleResponse.
        if (msg.getHeader().getUiFlags() == Message.SC_MSG_FLAG_REQUEST) {
            handleRequest(msg);
        }
        else {
            handleResponse(msg);
        }
    }

    protected abstract void handleRequest(Message msg);

    protected abstract void handleResponse(Message msg);

    public long sendRequest(Record rec, String type)
    {
        // Defaults to no file listener and to waiting for a response.
        return sendRequest(rec, type, null, true);
    }

    public long sendRequest(Record rec, String type, boolean wait)
    {
        return sendRequest(rec, type, null, wait);
    }

    public long sendRequest(Record rec, String type, FileChannelListener fileListener, boolean wait)
    {
        int flags = Message.SC_MSG_FLAG_REQUEST;
        // Post-increment returns the current value, so the first request gets id 0 and the next
        // gets 1.
        long msgId = nextMessageId++;
        sendMessage(rec, null, 0, 0, type, flags, msgId, fileListener, wait);
        return msgId;
    }

    protected void sendFileResponse(Record rec, String filePath, long fileLength, long fileOffset,
            String type, long msgId, FileChannelListener fileListener)
    {
        int flags = Message.SC_MSG_FLAG_FILE | Message.SC_MSG_FLAG_RESPONSE;
        sendMessage(rec, filePath, fileLength, fileOffset, type, flags, msgId, fileListener, true);
    }

    private void sendMessage(Record rec, String filePath, long fileLength, long fileOffset,
            String type, int flags, long msgId, FileChannelListener fileListener, boolean wait)
    {
        // create header
        MessageHeader hdr = createMessageHeader(type, flags, fileLength, msgId);

        // create message
        Message msg = new Message();
        msg.setHeader(hdr);
        msg.setRecord(rec);
        msg.setListener(fileListener);
        msg.setWaitResponse(wait);
        // File fields are copied only for a positive length; with length 0 the message carries no
        // path even if one was given, while the header already records the length either way.
        if (fileLength > 0) {
            msg.setFilePath(filePath);
            msg.setFileOffset(fileOffset);
            msg.setFileLength(fileLength);
        }

        // send message
        this.connection.write(msg);
    }

    private MessageHeader createMessageHeader(String type, int flags, long fileLength, long msgId)
    {
        MessageHeader hdr = new MessageHeader();
        // Every outgoing header claims version 5.2 and sequence 1; the record length of 0 is a
        // placeholder that Message.toByteArray overwrites once the record has been serialized.
        hdr.setUiVersionMajor((byte)0x05);
        hdr.setUiVersionMinor((byte)0x2);
        hdr.setUiRecordLength(0);
        hdr.setIFileLength(fileLength);
        hdr.setUiChannelId(id);
        hdr.setUiMessageId(msgId);
        hdr.setUiSequenceId(1);
        hdr.setUiFlags(flags);
        hdr.setStrMessageType(type);
        return hdr;
    }

    protected void sendResponse(Record rec, String type, long msgId)
    {
        sendMessage(rec, null, 0, 0, type, Message.SC_MSG_FLAG_RESPONSE, msgId, null, true);
    }

    public void close()
    {
        // The flag makes close idempotent: a second call, for example after both authFailure and
        // connectFailed, neither unregisters again nor notifies the listener twice.
        if (!isClosed) {
            isClosed = true;
            this.connection.removeConnectionStatusListener(this);
            if (statusListener != null) {
                statusListener.channelClosed();
            }
        }
    }

    // forced closing of underlying connection
    public void kill()
    {
        _logger.info("Closing connection for " + getClass().getName());
        // Unlike close, this does not unregister the channel or notify the status listener itself.
        connection.close();
    }

    public void addStatusListener(ChannelStatusListener listener)
    {
        // Only one listener is held; adding another replaces the first, and removal clears the
        // slot whatever listener is passed.
        this.statusListener = listener;
    }

    public void removeStatusListener(ChannelStatusListener listener)
    {
        this.statusListener = null;
    }

    public void channelCreated()
    {
        this.statusListener.channelCreated(this);
    }
    
    /**
     * Nothing to do on success; the channel stays open.
     */
    public void authSuccess(Connection connection, Record authResponseRecord)
    {
    }

    public void authFailure(Connection connection, long errorCode)
    {
        close();
    }

    public void connectFailed(Connection connection, IOException ex, boolean automaticReconnect)
    {
        close();
    }
}
