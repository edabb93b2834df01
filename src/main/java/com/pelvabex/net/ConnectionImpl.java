package com.pelvabex.net;

import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.framework.SocketFactory;
import com.pelvabex.framework.SocketWrapper;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileChannel;
import com.pelvabex.net.storage.FileChannelListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Owns one socket and runs two threads on it. The output thread connects, authenticates and sends
 * queued messages. The input thread reads framed messages and hands them to the dispatcher. Any
 * failure reports connectFailed to the listeners and then closes the connection.
 */
public class ConnectionImpl implements Connection {

	// Maximum bytes to transmit at a time for file transfers
	static final int FILE_CHUNK = 4096;
	private static Logger _logger = Logger.getInstance();

	Vector filters = new Vector();
	
	// Threads for reading incoming and writing outgoing messages
	Thread			inputThread;
	Thread			outputThread;

	//
	// Thread for decoding incoming messages
	//
	class InputThreadWorker implements Runnable {
	
		ConnectionImpl connection;
		
		final void setConnection(ConnectionImpl connection)
		{
			this.connection = connection;
		}
		
		public void run() {
			while(true) {
				if (isClosed)
					return;
				if (isChoked) {
					synchronized (inputThread) {
						try {
							// Waits on the current thread's monitor while holding the lock on
							// inputThread. This only works because this code runs on inputThread
							// itself, which choke(false) notifies. The wait returns on that notify
							// or on the interrupt sent by close().
							if (isChoked)
								Thread.currentThread().wait();
						} catch (InterruptedException e) {
						}
					}
				}
				else {
					// The first filter decides how many bytes the next read needs, so at least one
					// filter must be added before the connection starts reading.
					Filter firstFilter = (Filter)filters.elementAt(0);
					int bytesRead = 0;
					int bytesToRead = firstFilter.getBytesNeeded();
					byte[] buffer = new byte[bytesToRead];
					// Loops because read() may return fewer bytes than asked for. A message is
					// passed on only when exactly getBytesNeeded() bytes have been read.
					while(bytesRead != bytesToRead) {
						try {
							// Refreshed before each blocking read so a slow but live peer keeps
							// checking in with the watchdog.
							lastUpdateTime = new Date().getTime();
							int numBytes = connection.is.read(buffer, bytesRead, bytesToRead-bytesRead);
							if (numBytes == -1) {
								// EOF
								// It's possible that we were waiting for a response
								// and the socket has been closed due to idle timeout.
								// So remove this socket from timeout checks.
								TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);								
								_logger.error("Connection lost. Received EOF: \""+connection.url+"\"");
								connection.fireConnectFailed(null);
								connection.close();
								return;
							}
							bytesRead += numBytes;
						} catch (IOException e) {
							// We are waiting for a response
							// and the socket has been closed due to idle timeout.
							// So remove this socket from timeout checks.
							TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);
							_logger.error("Connection lost: \""+connection.url+"\"", e);
							connection.fireConnectFailed(e);
							connection.close();
							return;
						}
					}
					// At this point, we have a message.  That means that we either didn't wait for a response 
					// or we got a response.  Either way, this socket should be removed from the timeout checks.
					TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);
					connection.dataReceived(buffer);
				}
			}
		}
	}

	//
	// Thread for writing outgoing messages
	//
	class OutputThreadWorker implements Runnable {
	
		ConnectionImpl connection;
		
		final void setConnection(ConnectionImpl connection)
		{
			this.connection = connection;
		}
		
		public void run() {		
			// Create and connect the socket
			try {			
				connection.socket = SocketFactory.createSocket();
				connection.socket.connect(connection.url);
				connection.is = connection.socket.openInputStream();
				connection.os = connection.socket.openOutputStream();
			} catch (IOException e1) {
				_logger.error("Failed to connect to \""+connection.url+"\"", e1);
				connection.fireConnectFailed(e1);
				connection.close();
				return;
			}
			
			// Create the ProtoChannel for this connection
			connection.protoChannel = (ProtoChannel)connection.createChannel("ScProtoChannel",null);			
			connection.protoChannel.authenticate();
			
			// Start reading incoming messages
			startReading();
			
			// Now that the socket is ready, write outgoing messages
			// Wrap the process in a big try/catch in case anything goes wrong
			while (!connection.isClosed) {
				Object message;
				Vector messages = connection.outgoingMessages;
				synchronized (messages) {
					while(messages.size() == 0 && !connection.isClosed())  {
						try {
							messages.wait();
						} catch (InterruptedException e) {
						}							
					}
					if (connection.isClosed())
						return;
					message = messages.elementAt(0);
					messages.removeElementAt(0);
				}
				File file = null;
				InputStream fileIS = null;
				try {
					Message msg = (Message)message;
					String filePath = msg.getFilePath();
					long offset = msg.getFileOffset();
					// Run the marshalled message through all the filters					
					Object outgoing = message;
					// Outgoing messages pass through the filters in reverse order, last added
					// first. Incoming messages pass through in the order the filters were added,
					// so each filter undoes the one after it. A filter that returns null stops the
					// chain.
					for (int i=filters.size()-1; outgoing != null && i>=0; i--) {
						outgoing = ((Filter)filters.elementAt(i)).write(outgoing);
					}
					
					// If this messages wants a response, start monitoring for timeouts
					if(msg.isWaitResponse()) {
						lastUpdateTime = new Date().getTime();
						TimeoutWatchdog.getInstance().addTimeoutClient(timeoutClient);
					}
					
					// Write the bytes to the connection socket
			   		connection.os.write((byte[])outgoing);
					connection.os.flush();
					// After the first successful write, a later IOException is logged as a write
					// failure rather than a connect failure. Both cases still fire connectFailed.
					connectionEstablished = true;

					// If there is a file, write the file over the socket
					if (filePath != null) {
						file = FileFactory.createFile();
						file.open(filePath);
						fileIS = file.openInputStream();
						// Skip to offset
						fileIS.skip(offset);
						long fileLength = msg.getFileLength();
						// The declared length must equal the bytes from offset to the end of the
						// file. Example: with a size of 10000 and an offset of 4096, the length
						// must be 5904.
						if (fileLength != file.fileSize()-offset) {
							_logger.error("Unexpected file size for \""+filePath+
								"\". Actual size: "+fileLength+
								". Expected: "+file.fileSize());
							connection.fireConnectFailed(null);
							connection.close();
							return;
						}
						
						// Narrowed to int, so the transfer assumes the length fits in an int.
						int bytesRemaining = (int)fileLength;
						int bytesToWrite = FILE_CHUNK;
						int totalBytesWritten = 0;
						byte[] buf = new byte[FILE_CHUNK];

						lastUpdateTime = new Date().getTime();
						// The file transfer is timed as a whole. lastUpdateTime is refreshed after
						// every chunk, so only a stall of more than 30 seconds between chunks
						// times the connection out.
						TimeoutWatchdog.getInstance().addTimeoutClient(timeoutClient);						
						while(totalBytesWritten < fileLength) {
							// The final chunk is shortened to the bytes left. Example: 5904 bytes
							// go out as 4096 and then 1808.
							if (bytesToWrite > bytesRemaining) {
								bytesToWrite = bytesRemaining;
							}
							int bytesRead = fileIS.read(buf, 0, bytesToWrite);
							if (bytesRead == -1) {
								_logger.error("Unexpected EOF reading file \""+filePath+"\". Byte read: "+totalBytesWritten+". Expected size: "+fileLength);
								connection.fireConnectFailed(null);
								connection.close();
								return;
							} else {
								connection.os.write(buf, 0, bytesRead);
								connection.os.flush();
								lastUpdateTime = new Date().getTime();
								totalBytesWritten += bytesRead;
								bytesRemaining -= bytesRead;
								
								// Update listener as file is written
								FileChannelListener l = msg.getListener();
								if (l != null) {
									l.filePutUpdate(totalBytesWritten, fileLength);
								}
							}
						}
						_logger.debug("Completed \""+filePath+"\". Bytes written: "+totalBytesWritten+" of "+fileLength);
					}
				} catch (IOException e1) {
					if (!connectionEstablished) {
						_logger.error("Failed to establish connection to \""+connection.url+"\"", e1);
						connection.fireConnectFailed(e1);
					}
					else {
						_logger.error("Failed to write to socket: \""+connection.url+"\"", e1);
						connection.fireConnectFailed(e1);
					}
					connection.close();
					return;
				} catch (RecordException e) {
					_logger.error("Failed to marshall record.", e);
					connection.fireConnectFailed(null);
					connection.close();
					return;
				} catch (Exception e) {
					_logger.error("Exception in output thread "+this, e);
					connection.fireConnectFailed(null);
					connection.close();
					return;
				}
				finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException e) {
						}
					}
					if (fileIS != null) {
						try {
							fileIS.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		/**
		 * Reading starts only after the socket is open and authenticate() has been called, so the
		 * input thread never sees a null stream.
		 */
		private void startReading()
		{
			// Start the thread that reads incoming messages
			InputThreadWorker inputThreadWorker = new InputThreadWorker();
			inputThreadWorker.setConnection(connection);
			Thread thread = new Thread(inputThreadWorker);
			connection.inputThread = thread;
			thread.start();
		}
	}
	
	MessageDispatcher dispatcher = null;
	SocketWrapper socket = null;
	String url = null;
	InputStream is = null;
	OutputStream os = null;
	ProtoChannel protoChannel = null;
	Vector statusListeners = new Vector();
	
	// The permission determined to have been granted to this connection
	// through a successful handshake mechanism
	byte permission = 0;
	
	// Synchronized vector implementation
	private Vector outgoingMessages = new Vector();

	private boolean connectionEstablished = false;
	
	boolean isClosed = false;
	boolean isClosing = false;
	boolean isChoked = false;
	
	public ConnectionImpl()
	{
	}
	
	/**
	 * Closing the streams and the socket unblocks any pending read or write. The interrupts wake
	 * threads blocked in wait(). isClosed is set before the interrupts, so each thread sees it on its next loop
	 * check. The dispatcher must be set before close() is called.
	 */
	public void close() 
	{
		isClosing = true;
		dispatcher.close();
		
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			_logger.error("Error closing connection input stream.", e);
		}
		try {
			if (os != null) os.close();
		} catch (IOException e) {
			_logger.error("Error closing connection output stream.", e);
		}
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			_logger.error("Error closing socket.", e);
		}
		
		isClosed = true;
		if (inputThread != null && inputThread.isAlive()) {
			inputThread.interrupt();
		}
		if (outputThread != null && outputThread.isAlive()) {
			outputThread.interrupt();
		}
		
		isClosing = false;
	}

	public final boolean isClosing()
	{
		return isClosing;
	}
	
	public final boolean isClosed()
	{
		return isClosed;
	}
	
	public void addFilter(Filter filter) {
		filters.addElement(filter);
	}
	
	public void removeFilter(Filter filter)
	{
		filters.removeElement(filter);
	}
	
	public void setDispatcher(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Connects to the specified URL
	 * @param url
	 * @param authListener
	 */
	public void connect(String url, ConnectionStatusListener authListener) {
	
		// Stash off relevant state
		this.url = url;
		// The first listener is registered here, before the output thread starts, so a failure to
		// connect is always reported to it.
		statusListeners.addElement(authListener);
		
		// Start the thread that writes outgoing messages
		OutputThreadWorker outputThreadWorker = new OutputThreadWorker();
		outputThreadWorker.setConnection(this);
		Thread thread = new Thread(outputThreadWorker);
		this.outputThread = thread;
		thread.start();
	}
	
	/**
	 * Queues the message and wakes the output thread. Messages are sent one at a time in the order
	 * they were queued.
	 */
	public void write(Object message)
	{
		synchronized (outgoingMessages) {
			outgoingMessages.addElement(message);
			outgoingMessages.notify();
		}
	}
	
	/**
	 * Creates the channel of the given type.  If listener is not null,
	 * it is called to indicate success or failure of the operation.
	 */
	public MessageChannel createChannel(String channelType, ChannelStatusListener listener) 
	{
		MessageChannel channel = null;
		// The proto channel is created without telling the other side, since it is the channel
		// that carries create requests.
		if (channelType.equals("ScProtoChannel")) {
			channel = new ProtoChannel(this);
			try {
				dispatcher.addChannel(channel, dispatcher.reserveChannelId());
			} catch (InvalidChannelIdException e) {
				_logger.error("Invalid channel id for: "+channelType, e);
				fireConnectFailed(null);
				close();
			}
		} else {
			if (channelType.equals("ScVolumeRelayServer")) {
				channel = new VolumeRelayChannel(this);			
			} else if (channelType.equals("ScFileChannel")) {
				channel = new FileChannel(this);			
			} else if (channelType.equals("ScVolumeBootstrapChannel")) {
				channel = new VolumeBootstrapChannel(this);
			}

			if (channel != null) {
				try {
					int channelId = dispatcher.reserveChannelId();
					dispatcher.addChannel(channel, channelId);
					if (listener != null) {
						channel.addStatusListener(listener);
					}
					
					// Tell the other side that a channel is being created
					protoChannel.sendCreateChannelRequest(channelType, channelId);
				} catch (InvalidChannelIdException e) {
					_logger.error("Invalid channel id for: "+channelType, e);
					fireConnectFailed(null);
					close();				
				}
			}
		}
		
		// Alert the listener (if any) that the channel has been created
		if ((listener != null) && (channel != null)) {
			channel.addStatusListener(listener);
			listener.channelCreated(channel);
		}
		
		return channel;
	}

	private void dataReceived(byte[] buffer) {
		if (dispatcher != null) {
			// Decode any headers
			Object decodedMsgObj = buffer;
			// Decoding continues with the remaining filters even after an exception has closed the
			// connection.
			for (int i=0; decodedMsgObj != null && i<filters.size(); i++) {
				try {
					decodedMsgObj = ((Filter)filters.elementAt(i)).messageReceived(decodedMsgObj);
				} catch (IOException e) {
					_logger.error("Invalid message.", e);
					fireConnectFailed(null);
					close();
				} catch (RecordException e) {
					_logger.error("Invalid message.", e);
					fireConnectFailed(null);
					close();
				}
			}
			if (decodedMsgObj != null) {
				// Dispatch the marshalled message to the correct channel
				try {
					dispatcher.handleMessage(decodedMsgObj);
				} catch (Exception e) {
					// Unhandled exception.  Close the connection
					_logger.error("Unhandled Exception dispatching incoming message. Closing connection.", e);
					fireConnectFailed(null);
					close();
				}
			}
		}
	}
	
	/**
	 * Returns the permission granted to this connection that was determined
	 * to have been granted through a successful handshake.
	 */
	public final byte getPermission()
	{
		return permission;
	}
	
	/**
	 * Sets the permission granted to this connection
	 */
	public final void setPermission(byte permission)
	{
		this.permission = permission;
	}	
	
	/**
	 * Adds a connection status listener
	 */
	public void addConnectionStatusListener(ConnectionStatusListener listener)
	{
		statusListeners.addElement(listener);
	}
	
	/**
	 * Removes a connection status listener
	 */
	public void removeConnectionStatusListener(ConnectionStatusListener listener)
	{
		statusListeners.removeElement(listener);
	}
	
	/**
	 * Pausing takes effect only at the next loop check in the input thread. A read already in
	 * progress still completes and is dispatched. Call this only after reading has started,
	 * because inputThread is null until then.
	 */
	public void choke(boolean choke)
	{
		isChoked = choke;
		if (!choke) {
			synchronized (inputThread) {
				inputThread.notify();
			}
		}	
	}
	
	private boolean connectFailSignaled = false;
	/**
	 * Fires at most once per connection, however many threads fail at the same time. A retry is
	 * offered only if the proto channel never authenticated.
	 */
	private synchronized void fireConnectFailed(IOException e)
	{
		if (! connectFailSignaled) {
			connectFailSignaled = true;
			boolean doRetry = true;
			if ((protoChannel != null) && protoChannel.getChannelAuthenticated()) {
				doRetry = false;
			}
			
		    // Create a copy of the listeners before iterating.
		    // This is to avoid ConcurrentModificationExceptions if
		    // one of the listeners removes themselves from the list 
		    // during the iteration.
		    Object[] listeners = new Object[statusListeners.size()];
			statusListeners.copyInto(listeners);
			for (int i=0; i<listeners.length;i++) {
				ConnectionStatusListener listener = (ConnectionStatusListener)listeners[i];
				if (listener != null) {
			    	listener.connectFailed(this, e, doRetry);
				}
			}
		}
	}
	
	/**
	 * Notifies the status listeners of successful authentication.
	 */
	public void fireAuthSuccess(Connection connection, Record rec) 
	{
		// Iterates the live vector. A listener that changes statusListeners during this callback
		// can cause elements to be skipped or repeated.
		Enumeration en = statusListeners.elements();
		while (en.hasMoreElements()) {
			ConnectionStatusListener listener = (ConnectionStatusListener)en.nextElement();
			listener.authSuccess(connection, rec);
		}
	}
	
	/**
	 * Notifies the status listeners of failed authentication.
	 */
	public void fireAuthFailure(Connection connection, long errorCode)
	{
		Enumeration en = statusListeners.elements();
		while (en.hasMoreElements()) {
			ConnectionStatusListener listener = (ConnectionStatusListener)en.nextElement();
			listener.authFailure(connection, errorCode);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelvabex.net.Connection#getInputStream()
	 */
	public InputStream getInputStream() 
	{
		return is;
	}
	
	// Connection timer
	long lastUpdateTime = (new Date()).getTime();
	/**
	 * Registered with the watchdog only while a response or a file transfer is pending. The 30
	 * second period is measured from lastUpdateTime.
	 */
	private TimeoutWatchdog.TimeoutClient timeoutClient = new TimeoutWatchdog.TimeoutClient() {
		public long getLastCheckInTime() {
			return lastUpdateTime;
		}

		public long getTimeoutPeriod() {
			return 30000;  // Thirty seconds
		}

		public void timedOut() {
			TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);
			_logger.error("connection timed out: \""+url+"\"");
			fireConnectFailed(new IOException("connection timed out"));
			close();
		}
	};



}
