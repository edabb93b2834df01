/*
 * File-transfer channel built on ChannelBase. requestFile and pushFile build a FileMsg record and
 * send it. handleMessage turns the server's status replies into calls on the stored listener, and
 * onUnhandled answers the server's own GetFile requests by streaming the file of the active put.
 * All of these share the fields, so a later request redirects replies meant for an earlier one.
 */
package app.session.cache;

import app.datastore.model.FileChanStatus;
import app.datastore.model.FileGroup;
import app.datastore.model.FileMsg;
import app.log.Logger;
import app.net.session.CacheRecord;
import app.net.session.ChannelBase;
import app.net.session.RecordInputStream;
import app.net.session.Transport;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

/**
 * Channel ("ScFileChannel") that transfers files. It holds one pending put at a time, plus the
 * listener of the most recent request. Error codes passed on are -11699 plus the server status.
 */
public class FileTransferHandler extends ChannelBase
{
	private static Logger log = Logger.getInstance();

	/**
	 * Replaced by every requestFile and pushFile; replies of either kind go to whichever listener
	 * was set last.
	 */
	FileTransferListener listener;
	/**
	 * The group being pushed; pushFile sets it, and it is cleared when the PushFile reply arrives.
	 */
	FileGroup currentPut = null;
	/**
	 * The local source path of that group, used to answer the server's GetFile reads.
	 */
	String currentPutPath = null;

	public FileTransferHandler(Transport transport)
	{
		super(transport);
	}

	/**
	 * Serves the server's GetFile requests for the file being put. A matching path gets status 0
	 * and the file bytes; any other path gets status 5.
	 */
	@Override
	protected void onUnhandled(CacheRecord message)
	{
		// Only GetFile is served; other unsolicited messages are ignored.
		if (!"GetFile".equals(message.getEncoder().getDestination()))
			return;

		FileMsg request = new FileMsg(message.getRecord());
		FileChanStatus status = new FileChanStatus(new Record());
		// The value read with getExpiry identifies the message and is echoed back in the reply.
		long messageId = message.getEncoder().getExpiry();

		try
		{
			StringValue remotePath = request.getGroupPath();
			status.setDescription(remotePath.toString());

			// The server may read only the group being pushed, found by comparing paths.
			if (currentPut != null && remotePath.equals(currentPut.getPath()))
			{
				status.setStatus(LongValue.ZERO);
				Long length = request.getBytesRequested();
				Long offset = request.getOffset();

				// Without both fields, no reply is sent, only a log line.
				if (length != null && offset != null)
					sendReply(status.getRecord(), currentPutPath, length.longValue(), offset.longValue(), "GetFile", messageId, listener);
				else
					log.error("Invalid getFile request from server. bytesRequested/offset not specified");
			}
			else
			{
				status.setStatus(new LongValue(5));
				// The refusal carries no path and no listener.
				sendReply(status.getRecord(), null, 0, 0, "GetFile", messageId, null);
			}
		}
		catch (RecordException ex)
		{
			log.error("Error reading getFile request from server", ex);
		}
	}

	/**
	 * Returns the request id, or -1 if the request record could not be built.
	 */
	long requestFile(String groupPath, String groupKey, long size, long offset, String transform, FileTransferListener callback)
	{
		FileMsg request = new FileMsg(new Record());

		try
		{
			request.setGroupPath(new StringValue(groupPath));
			request.setGroupKey(groupKey);
			request.setBytesRequested(new Long(size));
			request.setOffset(new Long(offset));

			// A null or empty transform sends a plain request with no transform fields.
			if (transform != null && transform.length() > 0)
			{
				request.setTransformQuery(transform);
				request.setTransformType(new LongValue(1));
			}
		}
		catch (RecordException ex)
		{
			log.error("Error sending getFile request. path=\"" + groupPath + "\", key=\"" + groupKey + "\"", ex);
			// The listener is not replaced on this path, so it stays with the previous request.
			return -1;
		}

		listener = callback;
		return sendRequest(request.getRecord(), "GetFile");
	}

	/**
	 * Announces the file to the server, which then asks for the bytes it lacks through GetFile.
	 */
	void pushFile(FileGroup group, String srcPath, FileTransferListener callback) throws FileTransferException
	{
		FileMsg request = new FileMsg(new Record());

		try
		{
			request.setGroupPath(group.getPath());
			request.setResumption(Boolean.TRUE);
			String key = group.getLastKey();
			request.setGroupKey(key);

			long fileSize = group.getFileSize(key);

			// Thrown before any field changes, so an earlier put stays current.
			if (fileSize < 0)
				throw new FileTransferException("Error sending putFile request. Invalid file size specified.");

			request.setBytesRequested(new Long(fileSize));
			request.setOffset(new Long(0));
		}
		catch (RecordException ex)
		{
			log.error("Error sending putFile request", ex);
		}

		// Set before sending, so a GetFile request from the server that follows at once finds the
		// put.
		currentPutPath = srcPath;
		currentPut = group;
		listener = callback;
		sendRequest(request.getRecord(), "PushFile");
	}

	@Override
	protected void handleMessage(CacheRecord message)
	{
		String type = message.getEncoder().getDestination();
		long messageId = message.getEncoder().getExpiry();
		long status;

		try
		{
			status = new FileChanStatus(message.getRecord()).getStatus().longValue();
		}
		catch (RecordException ex)
		{
			// A reply without a readable status closes the whole transport, not just this request.
			log.error("Invalid response to " + type + " request. Closing connection");
			getTransport().close();
			return;
		}

		if ("GetFile".equals(type))
		{
			// A non-zero status becomes -11699 plus the status; for example, status 5 gives
			// -11694.
			if (status == 0)
			{
				// The file bytes follow the message on the connection; the listener must read them.
				long fileSize = message.getEncoder().getTimeout();
				// The size comes from the header value read with getTimeout and bounds the stream
				// over the transport.
				listener.onFileReady(messageId, new RecordInputStream(getTransport(), fileSize), fileSize);
			}
			else
				listener.onFileGetError(messageId, -11699L + status);
		}
		else if ("PushFile".equals(type))
		{
			// Cleared before the listener runs, so a new put can start from the callback.
			currentPut = null;
			currentPutPath = null;

			if (status == 0)
				listener.onFilePutDone();
			else
				listener.onFilePutError(-11699L + status);
		}
	}
}
