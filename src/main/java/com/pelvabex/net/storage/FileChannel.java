/*
 * Message channel for file transfer over a Connection. getFile sends a GetFile request, and
 * handleResponse passes the reply body to the listener as a stream limited to the header's length.
 * putFile sends a PushFile request and remembers the file; the server then pulls data with its own
 * GetFile requests, which handleRequest answers from that file, and a PushFile response ends the
 * upload. One listener field serves all callbacks and is replaced by each getFile or putFile call.
 */
package com.pelvabex.net.storage;

import com.pelvabex.datastore.recordwrapper.FileChanStatusRecord;
import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.FileMsgRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Connection;
import com.pelvabex.net.LimitedInputStream;
import com.pelvabex.net.Message;
import com.pelvabex.net.MessageChannel;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.InputStream;

public class FileChannel extends MessageChannel {

	public final static String NAME = "ScFileChannel";

	private static Logger _logger = Logger.getInstance();
	
	public static final String MSG_TYPE_GET_FILE = "GetFile";
	public static final String MSG_TYPE_PUSH_FILE = "PushFile";
	
	FileChannelListener listener;
	
	/**
	 * Upload state set by putFile and cleared when the PushFile response arrives; handleRequest
	 * serves data only for this record's path.
	 */
	FileGroupRecord currentPutFileRecord = null;
	String currentPutFilePath = null;

	public FileChannel(Connection conn) {
		super(conn);
	}
	
	/**
	 * Answers server-initiated GetFile requests and ignores other types. A matching path gets
	 * status 0 and the requested byte range streamed from currentPutFilePath. A mismatch gets
	 * status 5 with no data. If bytesRequested or offset is missing, no reply is sent at all.
	 */
	protected void handleRequest(Message msg) {
		String mtype = msg.getHeader().getStrMessageType();
		
		if (mtype.equals(MSG_TYPE_GET_FILE)) {
			FileMsgRecord fileMsg = new FileMsgRecord(msg.getRecord());
			FileChanStatusRecord fcsr = new FileChanStatusRecord(new Record());
			UnsignedLong status = null;
			try {
				Path pathLocal = currentPutFileRecord.getPath();
				Path pathRemote = fileMsg.getGroupPath();
				if( pathLocal.equals(pathRemote) ){
					status = UnsignedLong.ZERO;
					fcsr.setStatus(status);
					fcsr.setDescrip(pathRemote.toString());
					
					Long bytesRequested = fileMsg.getBytesRequested();
					Long offset = fileMsg.getOffset();
					
					if ( bytesRequested != null && offset != null ){
						_logger.debug("Server requesting file " + pathRemote.toString() + ", " + bytesRequested + " bytes at offset " + offset);
						sendFileResponse(fcsr.getRecord(), currentPutFilePath, bytesRequested.longValue(), offset.longValue(), 
												MSG_TYPE_GET_FILE, msg.getHeader().getUiMessageId(), listener );
					}
					else {
						_logger.error("Invalid getFile request from server. bytesRequested/offset not specified");
					}
				}
				else {
					status = new UnsignedLong(5L);
					fcsr.setStatus(status);
					fcsr.setDescrip(pathRemote.toString());
					sendResponse(fcsr.getRecord(), MSG_TYPE_GET_FILE, msg.getHeader().getUiMessageId());
				}
			}
			catch (RecordException re){
				_logger.error("Error reading getFile request from server");
			}
		}
	}
	
	/**
	 * Returns what sendRequest returns, or -1 if the request record cannot be built; the transform
	 * is attached only when non-empty.
	 */
	long getFile(String urlPath, String groupKey, long fileSize, long beginOffset, String transform, FileChannelListener fileChannelListener) {
		_logger.debug("getFile request. urlPath=\"" + urlPath + "\", groupKey=\"" + groupKey + "\", transform=\"" + transform + "\" fileSize=" + fileSize + ", offset=" + beginOffset);

		FileMsgRecord fmsg = new FileMsgRecord(new Record());
		try {
			fmsg.setGroupPath(new Path(urlPath));
			fmsg.setGroupKey(groupKey);
			fmsg.setBytesRequested(new Long(fileSize));
			fmsg.setOffset(new Long(beginOffset));
			if (transform != null && transform.length() > 0)
			{
				fmsg.setTransformQuery(transform);
				fmsg.setTransformType(new UnsignedLong(1L));	// TODO hard-coded
			}
		}
		catch (RecordException e) {
			_logger.error("Error sending getFile request. urlPath=\"" + urlPath + "\", groupKey=\"" + groupKey + "\", transform=\"" + transform + "\" fileSize=" + fileSize + ", offset=" + beginOffset);
			return -1;
		}
		listener = fileChannelListener;
		return sendRequest(fmsg.getRecord(), MSG_TYPE_GET_FILE);
	}

	/**
	 * Puts file to the server. Will attempt to resume upload if server already has parts of the file.
	 * @param fileRecord
	 * @param filePath
	 * @param fileChannelListener
	 * throws FileChannelException. 
	 */
	void putFile(FileGroupRecord fileRecord, String filePath, FileChannelListener fileChannelListener) throws FileChannelException { 
		FileMsgRecord fmsg = new FileMsgRecord(new Record());
		try {
			fmsg.setGroupPath(fileRecord.getPath());
			fmsg.setResumption(Boolean.TRUE);
			String key = fileRecord.getLastKey();
			fmsg.setGroupKey(key);

			// The size comes from the file group entry under its last key; a negative value aborts
			// with FileChannelException before anything is sent.
			long fileSize = fileRecord.getFileSizeFromFileGroup(key);
			if (fileSize < 0 ) {
				_logger.error("Error sending putFile request. Invalid file size specified.");
				throw new FileChannelException("Error sending putFile request. Invalid file size specified.");
			}
			fmsg.setBytesRequested(new Long(fileSize));
			fmsg.setOffset(new Long(0));
		} catch (RecordException e) {
			_logger.error("Error sending putFile request", e);
		}
		// Stored before sending so the server's follow-up GetFile requests can be served from this
		// file.
		currentPutFilePath = filePath;
		currentPutFileRecord = fileRecord;
		listener = fileChannelListener;
		sendRequest(fmsg.getRecord(), MSG_TYPE_PUSH_FILE);
	}

	protected void handleResponse(Message msg) {
		String mtype = msg.getHeader().getStrMessageType();
		if (mtype.equals(MSG_TYPE_GET_FILE)) {
			long status;
			try {
				status = getFileChannelStatus(msg);
			} catch (RecordException re) {
				_logger.error("Invalid response to getFile request. Closing connection");
				// An unreadable status closes the whole connection, and no listener callback runs.
				getConnection().close();
				return;
			}
			if (status == 0) {
				long fileSize =  msg.getHeader().getIFileLength();
				// The header's file length bounds the stream, so the listener reads at most that
				// many bytes from the connection.
				InputStream is = new LimitedInputStream(getConnection(), fileSize);
				listener.fileReady(msg.getHeader().getUiMessageId(), is, fileSize);
			} else {
				// Nonzero statuses map to error codes -11699 + status, e.g. status 5 gives -11694.
				listener.fileGetError(msg.getHeader().getUiMessageId(), -11699L + status);
			}
		} else if (mtype.equals(MSG_TYPE_PUSH_FILE)) {
			long status;
			try {
				status = getFileChannelStatus(msg);
			} catch (RecordException re) {
				_logger.error("Invalid response to putFile request. Closing connection");
				getConnection().close();
				return;
			}
			// Upload state is cleared before the listener runs on both success and failure, so a
			// putFile started from within the callback is not overwritten.
			currentPutFilePath = null;
			currentPutFileRecord = null;
			if (status == 0) {
				listener.filePutComplete();
			} else {
				listener.filePutError(-11699L + status);
			}
		}
	}

	private long getFileChannelStatus(Message msg) throws RecordException{
		FileChanStatusRecord chanStatusRec = new FileChanStatusRecord(msg.getRecord());
		return chanStatusRec.getStatus().longValue();
	}

}
