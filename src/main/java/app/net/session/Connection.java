package app.net.session;

import app.tables.Record;
import app.tables.RecordException;
import app.net.io.FileTransfer;
import app.net.io.FileTransferFactory;
import app.net.io.NetSocket;
import app.net.io.SocketFactory;
import app.net.log.Logger;
import app.net.session.file.FileChannel;
import app.net.session.file.TransferProgress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Two threads run per connection: the connector sends queued records and the reader receives
 * fixed-size blocks. Failures go through fail() and then close().
 */
public class Connection implements Transport {
	private static Logger log = Logger.getInstance();
	
	class Connector implements Runnable {
		Connection owner;
		
		final void bind(Connection c) { owner = c; }
		
		private void startReader() {
			Reader reader = new Reader();
			reader.bind(owner);
			owner.readerThread = new Thread(reader);			
			owner.readerThread.start();
		}
		
		@Override
		public void run() {
			try{	
				owner.socket = SocketFactory.create();		
	
				owner.socket.connect(owner.remoteName);
			
				owner.inputStream = owner.socket.getInputStream();
				owner.outputStream = owner.socket.getOutputStream();
			
			} catch(IOException ex) {
				log.error("Failed to connect to \"" + owner.remoteName + "\"", ex);
				
				owner.fail(ex);
				owner.close();
				
				return;
			}			
			
            // The proto channel must exist before any other channel opens, because openChannel
            // announces every other channel through it.
            owner.protoChannel = (ProtoChannel) owner.openChannel("ScProtoChannel", null);
            owner.protoChannel.start();

            // The reader starts only after the streams are set, so it never reads a null input
            // stream.
            startReader();
            
            Object nextResponse = null;
			
           	FileTransfer ft = null;
			InputStream ftContents = null;
			
			while(!owner.closed) {						
				//only lock the record queue long enough to pop a record off.
		        synchronized(owner.outgoing) {
		            while(owner.outgoing.size() == 0 && !owner.isClosed())
		                try {
		                    owner.outgoing.wait();
		                } catch(InterruptedException e) {
		                }
		            if(owner.isClosed())
		                return;
		            
		            nextResponse = owner.outgoing.elementAt(0);
		            owner.outgoing.removeElementAt(0);
		        }
				
				try {
					//encapsulate all IO operations in the try block.
					FileRecord currentFile = (FileRecord)nextResponse;
					
					String filename = currentFile.getName();
					long offset = currentFile.getOffset();
					
					//marshall the message
					int currentFilter = owner.filters.size() - 1;
					while(nextResponse != null && currentFilter >= 0) {
						nextResponse = ((Filter)owner.filters.elementAt(currentFilter)).encode(nextResponse);
						currentFilter--;
					}	
					
					//a record carrying data restarts the idle watchdog.
					if(currentFile.hasData()) {
						lastActivity = new Date().getTime();
						
						Watchdog.instance().register(idleWatchdog);
					}
					
					//send the message
					owner.outputStream.write((byte[])nextResponse);							
					owner.outputStream.flush();							
					owner.hasWritten = true;														
					
					ft = null;
					ftContents = null;
					
					// A named record is followed on the wire by the raw file bytes, starting at
					// the record's offset.
					if(filename != null) {
						ft = FileTransferFactory.create();
						ft.open(filename);
						ftContents = ft.getStream();								
						
						//skip to the record's offset within the file.
						ftContents.skip(offset);	
						
						long fileSize = currentFile.getSize();
						
						// The declared size must equal the bytes left after the offset. For
						// example, a 10000-byte file at offset 4000 must declare 6000, which is
						// sent as blocks of 4096 and 1904.
						if(fileSize == ft.getSize() - offset) {
							int bytesRemaining = (int)fileSize;
							int block = 4096;
							
							byte[] buffer = new byte[block];

							int totalWritten = 0;
							int ti = 0;

							lastActivity = new Date().getTime();
							Watchdog.instance().register(idleWatchdog);
							
							while(totalWritten < fileSize) {
								// The last block shrinks so no more than the declared size is
								// read.
								if(block > bytesRemaining)
									block = bytesRemaining;
								
								ti = ftContents.read(buffer, 0, block);
								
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

								TransferProgress progress = currentFile.getProgress();
								if(progress != null)
									progress.update(totalWritten, fileSize);
							}
							
							log.info("Completed \"" + filename + "\". "
									+ "Bytes written: " + totalWritten + " of " + fileSize);
						} else {
							log.warn("Unexpected file size for \"" + filename + "\". "
									+ "Actual size: " + fileSize + ". Expected: " + ft.getSize());

							owner.fail(null);
							owner.close();
							return;
						}
					}
				} catch(IOException ex) {
					// If nothing was ever written, the error is treated as a failure to establish
					// the connection rather than a broken write.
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
					owner.close();
					return;
				} finally {
					// The file handles are released after every record, whatever the outcome, so
					// none stay open into the next iteration.
					if(ft != null) try { ft.close(); } catch(IOException ex) { }
					if(ftContents != null) try { ftContents.close(); } catch(IOException ex) { }
					ft = null;
					ftContents = null;
				}
			}
		}
	}
	
	class Reader implements Runnable {
		Connection owner;
		
		final void bind(Connection c) { owner = c; }
		
		@Override
		public void run() {
			int received = 0;				
			
			while(!owner.closed) {
				// While paused, the reader waits on its own thread's monitor. setPaused(false)
				// wakes it by notifying that same object.
				if(owner.paused) {
					synchronized(owner.readerThread) {
						try {
							Thread.currentThread().wait();
						} catch (InterruptedException e) { }
					}
				} else {				
					Filter root = (Filter)owner.filters.elementAt(0);
					// Each message is exactly the root filter's header size. Reads loop because a
					// stream may return fewer bytes than asked for.
					int blocksize = root.headerSize();
					
					byte[] buffer = new byte[blocksize];
					
					while(received != blocksize) {
						try {
							lastActivity = new Date().getTime();
							int read = owner.inputStream.read(buffer, received, blocksize - received);
							
							if(read == -1) {
								Watchdog.instance().unregister(idleWatchdog);
								
								log.warn("Connection lost. Received EOF: \"" + owner.remoteName + "\"");									
								owner.fail(null);
								owner.close();
								return;
							}
							
							received += read;
						} catch(IOException ex) { 
							Watchdog.instance().unregister(idleWatchdog);
							
							log.error("Connection lost: \"" + owner.remoteName + "\"", ex);
							owner.fail(ex);
							owner.close();
							return;
						}						
					}
					
					// The count resets so the next block fills its buffer from index 0.
					received = 0;
					
					// The watchdog is cleared once a full block arrives. It is registered again
					// the next time a record carrying data is sent.
					Watchdog.instance().unregister(idleWatchdog);
					owner.dispatchMessage(buffer);						
				}
			}
		}
	}
	
	Vector filters = new Vector();
	
	MessageHandler handler = null;
	
	NetSocket socket = null;
	String remoteName = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	ProtoChannel protoChannel = null;
	private final Vector listeners = new Vector();
	byte mode = 0;
	private final Vector outgoing = new Vector();
	private boolean hasWritten = false;
	boolean closed = false;
	boolean closing = false;
	boolean paused = false;
	long lastActivity = new Date().getTime();
	
	Thread connectorThread;
	Thread readerThread;
	
	private Watchdog.IdleTask idleWatchdog = null;
		
	public Connection() {
		// This task closes the connection after 30000 ms without activity. Both threads refresh
		// lastActivity.
		idleWatchdog = new Watchdog.IdleTask() {
			@Override
			public long getLastActivity() { return lastActivity; }
			
			@Override
			public void onTimeout() {
				Watchdog.instance().unregister(idleWatchdog);
				
				log.warn("connection timed out: \"" + Connection.this.remoteName + "\"");
				
				Connection.this.fail(new IOException("connection timed out"));
				Connection.this.close();
			}

			@Override
			public long getTimeoutMillis() {
				return 30000L;
			}
		};		
	}	
	
	private void dispatchMessage(byte[] buffer) {
		Object message = buffer;
		
		if(handler != null) {
			// Decoding runs from the first filter to the last, so the root filter sees the raw
			// bytes. Any decode error closes the connection.
			for(int i = 0; message != null && i < filters.size(); i++) {
				try {
					message = ((Filter)filters.elementAt(i)).decode(message);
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
					handler.handle(message);
				} catch(Exception ex) {
					log.error("Unhandled Exception dispatching incoming message. Closing connection.", ex);
					
					fail(null);
					close();
				}
		}		
	}
	
	private boolean failed = false;
	/**
	 * The failed flag makes sure listeners hear about the end of the connection only once, even
	 * though several threads call fail().
	 */
	private synchronized void fail(IOException cause) {
		if(failed)
			return;
		
		failed = true;
		
		boolean cleanly = true;
		// A close counts as clean only if the proto channel is not busy at that moment.
		if(protoChannel != null && protoChannel.isBusy())
			cleanly = false;
		
		ConnectionListener[] tmp;
		
		// Listeners are copied under the lock, so a callback may add or remove listeners without
		// disturbing the loop.
		synchronized(listeners) {
			tmp = new ConnectionListener[listeners.size()];
			listeners.copyInto(tmp);
		}
		
		for(int i = 0; i < tmp.length; i++) {
			if(tmp[i] != null)
				tmp[i].onClosed(this, cause, cleanly);
		}
	}
	
	@Override
	public void enqueue(Object o) {
		synchronized(outgoing) {
			outgoing.addElement(o);
			outgoing.notify();
		}
	}
	
	@Override
	public InputStream getInputStream() { return inputStream; }
	
	@Override
	public Channel openChannel(String name, ChannelCallback cb) {
		Channel ret = null;
		
		// The proto channel is registered but not announced, since it is the channel that carries
		// announcements.
		if(name.equals("ScProtoChannel")) {
			ProtoChannel pch = new ProtoChannel(this);
			ret = pch;
			
			try {
				handler.registerChannel(pch, handler.nextChannelId());
			} catch (ChannelException ex) {
				log.error("Invalid channel id for: " + name, ex);
				fail(null);
				close();
			}
		} else {
			// An unrecognised name returns null, and nothing is registered or called back.
			if(name.equals("ScVolumeRelayServer"))
				ret = new VolumeRelayChannel(this);
			else if(name.equals("ScFileChannel"))
				ret = new FileChannel(this);
			else if(name.equals("ScVolumeBootstrapChannel"))
				ret = new VolumeBootstrapChannel(this);
				
			if(ret != null) {
				try {
					int channelId = handler.nextChannelId();
					
					handler.registerChannel(ret, channelId);
					
					if(cb != null)
						ret.setCallback(cb);
					
					protoChannel.announce(name, channelId);
				} catch (ChannelException ex) {
					log.error("Invalid channel id for: " + name, ex);
					fail(null);
					close();
				}
			}
		}
		
		// The callback's onChannel runs only after the channel has been registered and, if it is
		// not the proto channel, announced.
		if(cb != null && ret != null) {
			ret.setCallback(cb);
			cb.onChannel(ret);
		}
			
		return ret;
	}
	
	@Override
	public void close() {
		// closing stays true while the streams and socket shut down. closed is set only at the
		// end, which is what the connector and reader loops check.
		closing = true;
		handler.reset();
		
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
		
		// Interrupting the threads wakes any thread blocked in wait() so it can see the closed
		// state.
		if(readerThread != null && readerThread.isAlive())
			readerThread.interrupt();
		
		if(connectorThread != null && connectorThread.isAlive())
			connectorThread.interrupt();
		
		closed = true;
		closing = false;
	}
	
	@Override
	public final boolean isClosing() { return closing; }
	
	@Override
	public void notifyIdle(Transport t, long millis) {
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ConnectionListener cl = (ConnectionListener)e.nextElement();
			
			cl.onIdle(t, millis);
		}
	}
	
	@Override
	public void notifyMessage(Transport t, Record r) {
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			ConnectionListener cl = (ConnectionListener)e.nextElement();
			
			cl.onMessage(t, r);
		}
	}
	
	@Override
	public final void setMode(byte mode) { this.mode = mode; }
	
	@Override
	public final byte getMode() { return mode; }
	
	@Override
	public void removeListener(ConnectionListener l) {
		listeners.removeElement(l);
	}
	
	@Override
	public final boolean isClosed() { return closed; }

	@Override
	public void addListener(ConnectionListener l) {
		listeners.addElement(l);
	}

	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
		
		if(!paused) {
			// readerThread must already have been started by the connector before unpausing, or
			// this synchronizes on null.
			synchronized(readerThread) {
				readerThread.notify();
			}
		}
	}
	
	public void addFilter(Filter f) {
		filters.addElement(f);
	}
	
	public void connect(String remoteName, ConnectionListener l) {
		this.remoteName = remoteName;
		// The listener is added before the connector thread starts, so even an immediate connect
		// failure reaches it.
		this.listeners.addElement(l);
		
		Connector connector = new Connector();
		connector.bind(this);
		connectorThread = new Thread(connector);
		connectorThread.start();
	}
	
	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}
}
