/*
 * Decodes a byte stream into Message objects in three fixed-size steps: a 6-byte preamble giving
 * the header length, the header giving the record length, and the record body. The caller reads
 * getBytesNeeded bytes and hands exactly that many to messageReceived, which returns null until a
 * body completes a message and then resets for the next one. write encodes an outgoing Message
 * into its byte array.
 */
package com.pelvabex.net;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.io.DataInputStream;

import java.io.IOException;

public class SumpCodecFilter implements Filter {
    
    private static final byte HEADER_PREAMBLE_STATE = 1;
    private static final byte HEADER_STATE = 2;
    private static final byte MESSAGE_BODY_STATE = 3;
    
    private static final int HEADER_PREAMBLE_SIZE = 6; // 6 Bytes
    
    /**
     * Size of the next chunk the caller must pass in; starts at the preamble size and changes with
     * each step.
     */
    int bytesNeeded = HEADER_PREAMBLE_SIZE;

    byte state = HEADER_PREAMBLE_STATE;
    
    /**
     * Message being built across calls; created by the preamble step and released once the body is
     * read.
     */
    Message currentMessage = null;

    public int getBytesNeeded() {
        return bytesNeeded;
    }

    public Object messageReceived(Object buf) throws IOException, RecordException {
        Message ret = null;

        byte[] readBuf = (byte[])buf;

        // A chunk of any other length is an error, since each step parses a fixed layout.
        if (readBuf.length != bytesNeeded) {
            throw new IOException("Invalid message. Expected" + bytesNeeded + " bytes, got " + readBuf.length + " bytes.");
        }
        
        switch(state) {
            case HEADER_PREAMBLE_STATE:
                readHeaderPreamble(readBuf);
                break;
            case HEADER_STATE:
                readHeader(readBuf);
                break;
            case MESSAGE_BODY_STATE:
                // The whole body chunk becomes the record's bytes; the message is then returned
                // and the state goes back to expecting a preamble.
                Record record = new Record();

                currentMessage.setRecord(record);
                record.setByteArray(readBuf);
                
                ret = currentMessage;
                
                // reset for next decode
                currentMessage = null;
                bytesNeeded = HEADER_PREAMBLE_SIZE;
                state = HEADER_PREAMBLE_STATE;
                
                break;
        }
        
        return ret;
    }
    
    /**
     * Reads the fields in fixed order, with the two strings each preceded by a variable-length
     * size. The record length must fit in an int because it becomes the next chunk size.
     */
    private void readHeader(byte[] buf) throws IOException {
        DataInputStream dis = new DataInputStream(buf);
        
        MessageHeader header = currentMessage.getHeader();
        header.setUiRecordLength(dis.readUnsignedInt());
        header.setIFileLength(dis.readLong());
        header.setUiChannelId(dis.readUnsignedInt());
        header.setUiMessageId(dis.readUnsignedInt());
        header.setUiSequenceId(dis.readUnsignedShort());
        header.setUiFlags(dis.readUnsignedInt());
        int strlen = (int)dis.readVarInt();
        header.setStrMessageType(dis.readUTFBytes(strlen));
        header.setUiStatusCode(dis.readUnsignedInt());
        strlen = (int)dis.readVarInt();
        header.setStrStatusDescription(dis.readUTFBytes(strlen));
        header.setUiOptionCount(dis.readUnsignedShort());
        
        long recordLength = header.getUiRecordLength();
        if (recordLength < 0 || recordLength > Integer.MAX_VALUE) {
            throw new IOException("Invalid message. Record length " + recordLength + " out of range.");
        }
        
        bytesNeeded = (int)recordLength;
        state = MESSAGE_BODY_STATE;    
    }

    /**
     * The preamble's length field counts the whole header including its own 6 bytes, so a value of
     * 40 leaves 34 bytes to read in the header step; a value under 6 is rejected.
     */
    private void readHeaderPreamble(byte[] buf) throws IOException {
        if (currentMessage == null) {
            currentMessage = new Message();
            currentMessage.setHeader(new MessageHeader());
        }
        
        DataInputStream dis = new DataInputStream(buf);
        
        MessageHeader header = currentMessage.getHeader();
        // leading two bytes are read and ignored
        short val = (short)dis.readUnsignedShort();

        header.setUiVersionMajor(dis.readByte());
        header.setUiVersionMinor(dis.readByte());
        int headerLength = dis.readUnsignedShort() - HEADER_PREAMBLE_SIZE;
        if (headerLength < 0) {
            throw new IOException("Invalid message. Header length " + (headerLength + HEADER_PREAMBLE_SIZE) + " out of range.");
        }
        bytesNeeded = headerLength;
        
        state = HEADER_STATE;
    }

    public Object write(Object obj) throws RecordException {
        return ((Message)obj).toByteArray();
    }
    
}
