/*
 * Keeps one client connection to a named remote endpoint, using a socket from ConnectionFactory
 * and two worker threads. connect starts the Connector thread. That thread opens the socket, opens
 * the proto channel, sends its hello and starts the Reader thread. It then drains the outgoing
 * queue that write fills, encoding each record through the filters and sometimes streaming a file
 * after it. The Reader reads fixed-size blocks, decodes them through the filters in the opposite
 * order and hands them to the ChannelTable. Failures go through fail, which notifies listeners
 * once, and close, whose closed flag ends both loops; setHandler must come before connect because
 * opening the proto channel and closing both use the handler.
 */
package app.net.session;

import app.tables.Record;
import app.tables.RecordException;
import app.core.ConnectionFactory;
import app.core.FileAccess;
import app.core.FileFactory;
import app.log.Logger;
import app.session.cache.FileTransferHandler;
import app.session.cache.FileTransferListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Connection implements Transport {
	private static Logger log = Logger.getInstance();
	
	/**
	 * Runs on connectorThread. It sets up the socket and streams, then is the only code that
	 * writes to outputStream for the rest of the connection's life.
	 */
	class Connector implements Runnable {
		Connection owner;
		
		final void bind(Connection c) { owner = c; }
		
		/**
		 * Called only after the proto channel is registered, so incoming messages can already be
		 * routed to it.
		 */
		private void startReader() {
			Reader reader = new Reader();
			reader.bind(owner);
			owner.readerThread = new Thread(reader);			
			owner.readerThread.start();
		}
		
		@Override
		public void run() {
			try{	
				owner.socket = ConnectionFactory.create();		
	
				owner.socket.connect(owner.remoteName);
			
				owner.inputStream = owner.socket.openInputStream();
				owner.outputStream = owner.socket.openOutputStream();
			
			} catch(IOException ex) {
				log.error("Failed to connect to \"" + owner.remoteName + "\"", ex);
				
				// fail reports the cause to listeners, then close shuts down whatever was opened;
				// close null-checks each stream and the socket.
				owner.fail(ex);
				owner.close();
				
				return;
			}			
			
            // The proto channel must exist before any other channel opens, because openSession
            // announces every other channel through it.
            owner.protoChannel = (AuthChannel) owner.openSession("ScProtoChannel", null);
            owner.protoChannel.sendHello();

            startReader();
            
            Object nextResponse = null;
			
           	FileAccess ft = null;
			InputStream ftContents = null;
			
			while(!owner.closed) {						
				//only lock the record queue long enough to pop a record off.
		        synchronized(owner.outgoing) {
		            // Waits until write queues a record or close sets closed. close interrupts
		            // this thread, and the caught InterruptedException just sends control back to
		            // this check.
		            while(owner.outgoing.size() == 0 && !owner.isClosed())
		                try {
		                    owner.outgoing.wait();
		                } catch(InterruptedException e) {
		                }
		            if(owner.isClosed())
		                return;
		            
		            // Records leave in the order write queued them.
		            nextResponse = owner.outgoing.elementAt(0);
		            owner.outgoing.removeElementAt(0);
		        }
				
				try {
					//encapsulate all IO operations in the try block.
					CacheRecord currentFile = (CacheRecord)nextResponse;
					
					// The queued object must be a CacheRecord; anything else throws
					// ClassCastException, which the generic catch below turns into a failure. A
					// non-null key names a file to stream after the record, and getSize gives the
					// byte offset where streaming starts.
					String filename = currentFile.getKey();
					long offset = currentFile.getSize();
					
					//marshall the message
					int currentFilter = owner.filters.size() - 1;
					// Encoding runs the filters from last to first, the reverse of
					// dispatchMessage, so filter 0 is the outermost layer on the wire. A null
					// result stops the chain early.
					while(nextResponse != null && currentFilter >= 0) {
						nextResponse = ((Serializer)owner.filters.elementAt(currentFilter)).encode(nextResponse);
						currentFilter--;
					}	
					
					//a record carrying data restarts the idle watchdog.
					if(currentFile.isDirty()) {
						lastActivity = new Date().getTime();
						
						TimeoutWatchdog.getInstance().register(idleWatchdog);
					}
					
					//send the message
					owner.outputStream.write((byte[])nextResponse);							
					owner.outputStream.flush();							
					owner.hasWritten = true;														
					
					ft = null;
					ftContents = null;
					
					if(filename != null) {
						ft = FileFactory.create();
						ft.setPath(filename);
						ftContents = ft.openInputStream();								
						
						//skip to the record's offset within the file.
						ftContents.skip(offset);	
						
						// getTimestamp gives the number of bytes expected from offset to the end
						// of the file. Streaming goes ahead only when this matches the real
						// remaining length; for example, a 10000-byte file at offset 2000 needs
						// 8000.
						long fileSize = currentFile.getTimestamp();
						
						if(fileSize == ft.length() - offset) {
							int bytesRemaining = (int)fileSize;
							int block = 4096;
							
							byte[] buffer = new byte[block];

							int totalWritten = 0;
							int ti = 0;

							lastActivity = new Date().getTime();
							TimeoutWatchdog.getInstance().register(idleWatchdog);
							
							// Copies in chunks of at most 4096 bytes and clips the last request to
							// what remains, so 10000 bytes go out as 4096, 4096 and 1808. Each
							// chunk refreshes lastActivity so that a long transfer does not trip
							// the 30-second idle timeout.
							while(totalWritten < fileSize) {
								if(block > bytesRemaining)
									block = bytesRemaining;
								
								ti = ftContents.read(buffer, 0, block);
								
								// The file ended before fileSize bytes were read, even though its
								// length check passed. The connection is failed instead of sending
								// a short transfer.
								if(ti == -1) {
									log.warn("Unexpected EOF reading file \"" + filename + "\". "
											+ "Byte read: " + totalWritten + ". Expected size: " + fileSize);

									owner.fail(null);
									owner.close();
									return;
								}
								owner.outputStream.write(buffer, 0, ti);
								owner.outputStream.flush();
								
								lastActivity = new Date().getTime();
								totalWritten += ti;
								bytesRemaining -= ti;

								FileTransferListener progress = currentFile.getCache();
								if(progress != null)
									progress.onFilePutProgress(totalWritten, fileSize);
							}
							
							log.info("Completed \"" + filename + "\". "
									+ "Bytes written: " + totalWritten + " of " + fileSize);
						} else {
							log.warn("Unexpected file size for \"" + filename + "\". "
									+ "Actual size: " + fileSize + ". Expected: " + ft.length());

							owner.fail(null);
							owner.close();
							return;
						}
					}
				} catch(IOException ex) {
					// hasWritten separates a failure before any record went out, logged as a
					// connection failure, from a later write failure. Both paths fail and close
					// the same way.
					if(!owner.hasWritten) {
						log.error("Failed to establish connection to \"" + owner.remoteName + "\"", ex);
						owner.fail(ex);
					} else {
						log.error("Failed to write to socket: \"" + owner.remoteName + "\"", ex);
						owner.fail(ex);
					}
					owner.close();
					return;
				} catch(RecordException ex) {
					log.error("Failed to marshall record.", ex);
					owner.fail(null);
					owner.close();
					return;
				} catch(Exception ex) { 
					log.error("Exception in output thread " + this, ex);
					owner.fail(null);
					owner.close();
					return;
				} finally {
					// Runs on every way out of the iteration, including the early returns, so the
					// file and its stream are always closed.
					if(ft != null) ft.close();
					if(ftContents != null) try { ftContents.close(); } catch(IOException ex) { }
					ft = null;
					ftContents = null;
				}
			}
		}
	}
	
	/**
	 * Runs on readerThread, which the Connector starts once the proto channel is open. It is the
	 * only reader of inputStream.
	 */
	class Reader implements Runnable {
		Connection owner;
		
		final void bind(Connection c) { owner = c; }
		
		@Override
		public void run() {
			int received = 0;				
			
			while(!owner.closed) {
				// While paused, the reader waits on its own thread's monitor. setBlocking(false)
				// wakes it by notifying that same object.
				if(owner.paused) {
					synchronized(owner.readerThread) {
						try {
							// paused is checked again while holding the monitor. A
							// setBlocking(false) that ran between the outer check and here has
							// already cleared it, so its notify is not missed.
							if(owner.paused)
								Thread.currentThread().wait();
						} catch (InterruptedException e) { }
					}
				} else {				
					// Every incoming message has exactly the size given by the first filter's
					// getVersion. If that value is 512, each dispatch gets a full 512-byte buffer.
					Serializer root = (Serializer)owner.filters.elementAt(0);
					int blocksize = root.getVersion();
					
					byte[] buffer = new byte[blocksize];
					
					// read may return fewer bytes than asked, so this loop continues at offset
					// received until the block is full. EOF or an IOException in the middle of a
					// block fails the connection.
					while(received != blocksize) {
						try {
							lastActivity = new Date().getTime();
							int read = owner.inputStream.read(buffer, received, blocksize - received);
							
							if(read == -1) {
								TimeoutWatchdog.getInstance().unregister(idleWatchdog);
								
								log.warn("Connection lost. Received EOF: \"" + owner.remoteName + "\"");									
								owner.fail(null);
								owner.close();
								return;
							}
							
							received += read;
						} catch(IOException ex) { 
							TimeoutWatchdog.getInstance().unregister(idleWatchdog);
							
							log.error("Connection lost: \"" + owner.remoteName + "\"", ex);
							owner.fail(ex);
							owner.close();
							return;
						}						
					}
					
					received = 0;
					
					// After a full block arrives the idle watchdog stops; the Connector registers
					// it again the next time it sends data.
					TimeoutWatchdog.getInstance().unregister(idleWatchdog);
					owner.dispatchMessage(buffer);						
				}
			}
		}
	}
	
	/**
	 * Serializer chain whose order matters: index 0 sets the read block size, is decoded first and
	 * is encoded last.
	 */
	Vector filters = new Vector();
	
	ChannelTable handler = null;
	
	app.core.Connection socket = null;
	String remoteName = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	AuthChannel protoChannel = null;
	private final Vector listeners = new Vector();
	byte mode = 0;
	/**
	 * Queue of records waiting for the Connector. Its own monitor guards it and signals new
	 * entries.
	 */
	private final Vector outgoing = new Vector();
	private boolean hasWritten = false;
	boolean closed = false;
	boolean closing = false;
	/**
	 * Set through setBlocking; while it is true the Reader stops reading and waits.
	 */
	boolean paused = false;
	/**
	 * Time of the last I/O in milliseconds, written by both threads and read by idleWatchdog as
	 * its check-in time.
	 */
	long lastActivity = new Date().getTime();
	
	Thread connectorThread;
	Thread readerThread;
	
	private TimeoutWatchdog.Timeoutable idleWatchdog = null;
		
	/**
	 * Sets up the idle watchdog. It is registered with TimeoutWatchdog when data is sent and
	 * unregistered when a full message arrives or the connection drops. It times out 30000 ms
	 * after the last check-in.
	 */
	public Connection() {
		idleWatchdog = new TimeoutWatchdog.Timeoutable() {
			@Override
			public long getLastCheckIn() { return lastActivity; }
			
			@Override
			public void onTimeout() {
				TimeoutWatchdog.getInstance().unregister(idleWatchdog);
				
				log.warn("connection timed out: \"" + Connection.this.remoteName + "\"");
				
				Connection.this.fail(new IOException("connection timed out"));
				Connection.this.close();
			}

			@Override
			public long getTimeoutPeriod() {
				return 30000L;
			}
		};		
	}	
	
	/**
	 * Runs on the reader thread, and messages are dropped while no handler is set. Filters decode
	 * in index order, and a null result stops the chain so nothing is dispatched. A decoding error
	 * or an exception from the handler fails and closes the connection.
	 */
	private void dispatchMessage(byte[] buffer) {
		Object message = buffer;
		
		if(handler != null) {
			for(int i = 0; message != null && i < filters.size(); i++) {
				try {
					message = ((Serializer)filters.elementAt(i)).decode(message);
				} catch(IOException ex) {
					log.error("Invalid message.", ex);
					fail(null);
					close();
					return;
				} catch (RecordException ex) {
					log.error("Invalid message.", ex);
					fail(null);
					close();
					return;
				}
			}
			
			if(message != null)
				try {
					handler.dispatch(message);
				} catch(Exception ex) {
					log.error("Unhandled Exception dispatching incoming message. Closing connection.", ex);
					
					fail(null);
					close();
				}
		}		
	}
	
	private boolean failed = false;
	/**
	 * Notifies listeners at most once per Connection, however many paths report a failure. cleanly
	 * is passed as true unless the proto channel had authenticated. Listeners are copied under the
	 * lock and called outside it, so a listener may add or remove listeners during onDisconnect.
	 */
	private synchronized void fail(IOException cause) {
		if(failed)
			return;
		
		failed = true;
		
		boolean cleanly = true;
		if(protoChannel != null && protoChannel.isAuthenticated())
			cleanly = false;
		
		ConnectionEvents[] tmp;
		
		synchronized(listeners) {
			tmp = new ConnectionEvents[listeners.size()];
			listeners.copyInto(tmp);
		}
		
		for(int i = 0; i < tmp.length; i++) {
			if(tmp[i] != null)
				tmp[i].onDisconnect(this, cause, cleanly);
		}
	}
	
	@Override
	public void write(Object o) {
		synchronized(outgoing) {
			outgoing.addElement(o);
			outgoing.notify();
		}
	}
	
	@Override
	public InputStream getInputStream() { return inputStream; }
	
	@Override
	public ChannelBase openSession(String name, ConnectionListener cb) {
		ChannelBase ret = null;
		
		if(name.equals("ScProtoChannel")) {
			AuthChannel pch = new AuthChannel(this);
			ret = pch;
			
			try {
				handler.register(pch, handler.allocateId());
			} catch (SyncException ex) {
				log.error("Invalid channel id for: " + name, ex);
				fail(null);
				close();
			}
		} else {
			if(name.equals("ScVolumeRelayServer"))
				ret = new QueryClient(this);
			else if(name.equals("ScFileChannel"))
				ret = new FileTransferHandler(this);
			else if(name.equals("ScVolumeBootstrapChannel"))
				ret = new VolumeBootstrapHandler(this);
				
			if(ret != null) {
				try {
					int channelId = handler.allocateId();
					
					handler.register(ret, channelId);
					
					if(cb != null)
						ret.setListener(cb);
					
					protoChannel.createChannel(name, channelId);
				} catch (SyncException ex) {
					log.error("Invalid channel id for: " + name, ex);
					fail(null);
					close();
				}
			}
		}
		
		// The callback's onConnectionAttached runs only after the channel has been registered and, if it is
		// not the proto channel, announced.
		if(cb != null && ret != null) {
			ret.setListener(cb);
			cb.onConnectionAttached(ret);
		}
			
		return ret;
	}
	
	@Override
	public void close() {
		// closing stays true while the streams and socket shut down. closed is set only after
		// that, which is what the connector and reader loops check.
		closing = true;
		handler.closeAll();
		
		// Each stream and the socket are closed in separate try blocks, so an error closing one
		// does not stop the others from closing.
		try {
			if(inputStream != null)
				inputStream.close();
		} catch(IOException ex) { log.error("Error closing connection input stream.", ex); }
		try {
			if(outputStream != null)
				outputStream.close();
		} catch(IOException ex) { log.error("Error closing connection output stream.", ex); }
		try {
			if(socket != null)
				socket.close();
		} catch(IOException ex) { log.error("Error closing socket.", ex); }
		
		closed = true;
		// The interrupts wake the Connector from outgoing.wait and a paused Reader from its wait,
		// so both threads see closed and exit.
		if(readerThread != null && readerThread.isAlive())
			readerThread.interrupt();
		
		if(connectorThread != null && connectorThread.isAlive())
			connectorThread.interrupt();
		
		closing = false;
	}
	
	@Override
	public final boolean isConnected() { return !closed && !closing; }
	
	@Override
	public void relay(Transport t, long millis) {
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ConnectionEvents cl = (ConnectionEvents)e.nextElement();
			
			cl.onError(t, millis);
		}
	}
	
	@Override
	public void relayMessage(Transport t, Record r) {
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ConnectionEvents cl = (ConnectionEvents)e.nextElement();
			
			cl.onMessage(t, r);
		}
	}
	
	@Override
	public final void writeByte(byte mode) { this.mode = mode; }
	
	@Override
	public final byte readByte() { return mode; }
	
	@Override
	public void removeListener(ConnectionEvents l) {
		listeners.removeElement(l);
	}
	
	@Override
	public final boolean isClosed() { return closed; }

	@Override
	public void addListener(ConnectionEvents l) {
		listeners.addElement(l);
	}

	@Override
	public void setBlocking(boolean paused) {
		this.paused = paused;
		
		if(!paused) {
			synchronized(readerThread) {
				readerThread.notify();
			}
		}
	}
	
	/**
	 * Add filters before connect: the Reader takes its block size from filter 0, and encoding
	 * starts with the last filter added.
	 */
	public void addFilter(Serializer f) {
		filters.addElement(f);
	}
	
	/**
	 * Returns at once, because the socket is opened on connectorThread and any failure is reported
	 * through fail. The listener given here receives onDisconnect like those added with
	 * addListener.
	 */
	public void connect(String remoteName, ConnectionEvents l) {
		this.remoteName = remoteName;
		this.listeners.addElement(l);
		
		Connector connector = new Connector();
		connector.bind(this);
		connectorThread = new Thread(connector);
		connectorThread.start();
	}
	
	public void setHandler(ChannelTable handler) {
		this.handler = handler;
	}
}
