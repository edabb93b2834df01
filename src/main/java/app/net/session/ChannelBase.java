/*
 * Common send and receive path for channels that share a Transport. The constructor registers the
 * channel as a transport listener. Each outgoing record is wrapped with a PacketHeader whose
 * createdAt carries this channel's id, so that ChannelTable can route replies back. Incoming
 * messages are split by sequence number between onUnhandled and handleMessage. Error and
 * disconnect both lead to shutdown, which detaches once and notifies the ConnectionListener.
 */
package app.net.session;

import app.log.Logger;
import app.session.cache.FileTransferListener;
import app.tables.Record;

import java.io.IOException;

/**
 * Base class for all high-level connection channels.
 * This class defines the basic data operations that
 * apply to most connections.
 */
public abstract class ChannelBase implements ConnectionEvents { 
	
	private static Logger log = Logger.getInstance();	
	Transport transport;	
	private ConnectionListener listener;
	/**
	 * Stays -1 until ChannelTable.register assigns an id.
	 */
	int channelId = -1;
	/**
	 * The next id handed out by sendTracked; it starts at 0.
	 */
	long nextRequestId = 0;
	private boolean closed = false;
	
	public ChannelBase(Transport transport) {
		this.transport = transport;
		transport.addListener(this);
	} 	
	
	/* Messages with sequence number 0 go to onUnhandled, all others to handleMessage */
	public void dispatch(CacheRecord message) {
		if(message.getEncoder().getSequenceNo() == 0) {
			onUnhandled(message);
		}
		else {
			handleMessage(message);
		}
	}
	
	protected abstract void handleMessage(CacheRecord message);	
	
	public final void setChannelId(int id) { 
		this.channelId = id;
	}	
	
	protected abstract void onUnhandled(CacheRecord message);

	@Override
	public void onMessage(Transport connection, Record message) {
				
	}
	
	/**
	 * The caller's timestamp becomes the header timeout, requestId is always 0, and the caller's
	 * request id or expiry goes into the expiry field instead.
	 */
	private PacketHeader buildHeader(String dest, int sequenceNo, long timeout, long expiry) {
						
		PacketHeader encoder = new PacketHeader();
        encoder.setVersion((byte)5);
        encoder.setFlags((byte) 2);
        encoder.setRequestId(0);
        encoder.setTimeout(timeout);
        encoder.setCreatedAt(channelId);
        encoder.setExpiry(expiry);
        encoder.setPriority(1);
        encoder.setSequenceNo(sequenceNo);
        encoder.setDestination(dest);
        
        return encoder;
	}
	
	private void sendPacket(Record data, String key, long tstamp, long size, String dest, int sequenceNo, long expiry, FileTransferListener listener, boolean dirty) {
		
		PacketHeader encoder = buildHeader(dest, sequenceNo, tstamp, expiry);
		
		CacheRecord message = new CacheRecord();
		message.setEncoder(encoder);
		message.setRecord(data);		
		message.setCache(listener);
		message.setDirty(dirty);
		
		// Key, size and timestamp are attached only for a positive tstamp. Requests and
		// notifications pass 0, so they never carry them.
		if(tstamp > 0) {
			message.setKey(key);
			message.setSize(size);
			message.setTimestamp(tstamp);
		}
		
		transport.write(message);		
	}	
	
	@Override
	public void onError(Transport connection, long reason) {
		shutdown();
	}

	@Override
	public void onDisconnect(Transport connection, IOException cause, boolean backup) {
		shutdown();
	}
	
	public void setListener(ConnectionListener listener) { 
		this.listener = listener;		
	}	
	
	protected final Transport getTransport() { 
		return transport;
	}	
	
	protected void sendReply(Record data, String key, long tstamp, long size, String dest, long requestId, FileTransferListener handler) {
		
		// Replies use sequence number 3 and put the answered request's id into expiry.
		sendPacket(data, key, tstamp, size, dest, 3, requestId, handler, true);
	}	
	
	public final int getChannelId() {
		return channelId;
	}
	
	public long sendRequest(Record data, String destination) {
		return sendTracked(data, destination, null, true);
	}	
	
	public long sendTracked(Record data, String destination, FileTransferListener handler, boolean dirty) {
		// Returns the value before the increment: the first call gets 0, the next gets 1.
		long requestId = nextRequestId++;
		
		sendPacket(data, null, 0, 0, destination, 0, requestId, handler, dirty);
		return requestId;
	}	
	
	public long sendQuery(Record data, String destination, boolean dirty) {
		return sendTracked(data, destination, null, dirty);
	}	
	
	protected void sendNotification(Record data, String destination, long expiry) {
		
		// Notifications use sequence number 1 and carry the caller's expiry unchanged.
		sendPacket(data, null, 0, 0, destination, 1, expiry, null, true);
	}	
	
	public void shutdown() {
		// The closed flag lets shutdown run only once, even when both onError and onDisconnect
		// fire.
		if (closed)
			return;
		closed = true;
		transport.removeListener(this);
		if(listener != null) { 
			listener.onConnectionClosed();
		}
	}	 

	public void disconnect() {
		
		log.info("Closing connection for " + getClass().getName());
		transport.close();
	}	
}
