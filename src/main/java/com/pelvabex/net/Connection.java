package com.pelvabex.net;

import com.pelvabex.record.Record;

import java.io.InputStream;

/**
 * A connection to the SS server.  Defines the interface for dispatching
 * reading and writing messages through the connection.
 * 
 *
 */
public interface Connection
{
	void addConnectionStatusListener(ConnectionStatusListener statusListener);
	
	void removeConnectionStatusListener(ConnectionStatusListener statusListener);
	
    /**
     * Implementations notify the listeners registered through addConnectionStatusListener.
     */
    void fireAuthSuccess(Connection conn, Record authRec);
    
    void fireAuthFailure(Connection conn, long code);
	/**
	 * Choke the data writing.  A choked connection will simply
	 * stop writing messages to the data outputstream, keeping
	 * them queued until choking is terminated.
	 * 
	 * @param choked Whether to choke or unchoke data writing.
	 */
	void choke(boolean choked);

	/**
	 * Write a message to the connection.
	 * @param msg A message to write.
	 */
	void write(Object msg);
	
	/**
	 * Returns the InputStream
	 */
	public InputStream getInputStream();
	
	/**
	 * Is this connection closed?
	 */
	public boolean isClosed();

	/**
	 * Is this connection closing?
	 */
	public boolean isClosing();

	/**
	 * Close the connection and cease I/O.
	 */
	public abstract void close();
	
	/**
	 * The listener gets the channel's creation and closing events for the given path.
	 */
	MessageChannel createChannel(String path, ChannelStatusListener listener);
	
	/**
	 * The permission is held as a single byte; its meaning is defined by the implementation.
	 */
	byte getPermission();
	
	void setPermission(byte permission);
}
