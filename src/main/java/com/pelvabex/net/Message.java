/*
 * Bundles one outbound frame: a header, a record body, and optional file-transfer details (path,
 * offset, length, listener) that MessageChannel fills in before handing the message to the
 * connection. toByteArray serializes the record first, stores its length in the header, then
 * writes header and body into one buffer, so the header's record length always matches the body
 * that follows it.
 */
package com.pelvabex.net;

import com.pelvabex.net.storage.FileChannelListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class Message
{
    /**
     * Flag values are compared with the header's flags; 0 means request, and any nonzero value,
     * such as FILE|RESPONSE = 3, is handled as a response by MessageChannel.
     */
    public static final int SC_MSG_FLAG_REQUEST = 0;

    public static final int SC_MSG_FLAG_RESPONSE = 1;

    public static final int SC_MSG_FLAG_FILE = 2;

    MessageHeader header; // message header

    Record record; // message record

    long fileOffset; // file offset

    long fileLength; // file length

    String filePath; // file path to upload

    boolean waitResponse; // flag to wait response for message

    FileChannelListener listener; // listener for file channel

    public final FileChannelListener getListener()
    {
        return listener;
    }

    public final void setListener(FileChannelListener listener)
    {
        this.listener = listener;
    }

    public final MessageHeader getHeader()
    {
        return header;
    }

    public final void setHeader(MessageHeader header)
    {
        this.header = header;
    }

    public final void setWaitResponse(boolean wait)
    {
        waitResponse = wait;
    }

    public final boolean isWaitResponse()
    {
        return waitResponse;
    }

    public final Record getRecord()
    {
        return record;
    }

    public final void setRecord(Record record)
    {
        this.record = record;
    }

    public final String getFilePath()
    {
        return filePath;
    }

    public final void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public final long getFileOffset()
    {
        return fileOffset;
    }

    public final void setFileOffset(long fileOffset)
    {
        this.fileOffset = fileOffset;
    }

    public final long getFileLength()
    {
        return fileLength;
    }

    public final void setFileLength(long fileLength)
    {
        this.fileLength = fileLength;
    }

    // serializes header followed by record data
    public byte[] toByteArray() throws RecordException
    {
        byte[] data;
        // Locks the record while it is serialized, so another thread holding the same lock cannot
        // change it mid-write.
        synchronized (record) { data = record.toByteArray(); }

        // Must run before the header is written, because the record length is part of the header
        // bytes.
        header.setUiRecordLength(data.length);
        int hdrLength = header.getLength();
        // Example: a 45-byte header and a 100-byte record give a 145-byte buffer, with the record
        // at offsets 45 to 144.
        byte[] msg = new byte[hdrLength + data.length];
        header.toByteArray(msg, 0);
        int i = hdrLength;
        for (int j = 0; j < data.length; j++) {
            msg[i] = data[j];
            i++;
        }
        return msg;
    }
}
