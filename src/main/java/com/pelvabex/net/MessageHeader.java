/*
 * Holds the fields of a message frame header and writes them as big-endian binary. getLength
 * computes the byte size in advance so Message can allocate an exact buffer. toByteArray then
 * writes the tag, the version, the header length itself, the fixed-width numeric fields and two
 * length-prefixed strings in a fixed order. The fixed-width helpers keep only the low bytes of
 * their arguments, and writeString picks a prefix width from the string's encoded size.
 */
package com.pelvabex.net;

import com.pelvabex.record.io.DataOutputStream;

public class MessageHeader
{
    private final static byte[] TAG = { 'S', 'C', 0 };

    private byte uiVersionMajor; // required message version: 0-255

    private byte uiVersionMinor; // required message version: 0-255

    private long uiRecordLength; // the length of the record that follows the message header
    // 32 bit unsigned integer

    private long iFileLength; // the length of the file that follows the record
    // 64 bit unsigned integer

    private long uiChannelId; // the id assigned by the sender when the stream is created

    private long uiMessageId; // the id assigned by the sender to this message
    // 32 bit unsigned integer

    private int uiSequenceId; // the record and file attached to message chunk sequence id

    private long uiFlags; // message flags
    // 0x0000001 - Response
    // 0x0000002 - File contents
    // 32 bit unsigned integer

    private String strMessageType; // the receiver's dispatch key

    private long uiStatusCode; // the receiver's result

    private String strStatusDescription; // the receiver's failure description

    private int uiOptionCount; // number of options that follow

    public int getLength()
    {
        // The constant part is the sum of the fixed-width fields in write order: tag 2, versions 1
        // and 1, header length 2, record length 4, file length 8, channel 4, message 4, sequence
        // 2, flags 4, status 4 and option count 2, totalling 38 bytes.
        int size = 2 + 1 + 1 + 2 + 4 + 8 + 4 + 4 + 2 + 4 + 4 + 2;

        // message type len
        int len = strMessageType == null ? 0 : DataOutputStream.sizeOfUTF(strMessageType);
        size += DataOutputStream.sizeOfVarInt(len) + len;

        // message status description len
        len = strStatusDescription == null ? 0 : DataOutputStream.sizeOfUTF(strStatusDescription);
        size += DataOutputStream.sizeOfVarInt(len) + len;

        // Any change to the fields or their order in toByteArray must be mirrored here, because
        // Message allocates exactly this many bytes and a shortfall raises
        // ArrayIndexOutOfBoundsException.
        return size;
    }

    // writes the header into msg starting at offset
    public void toByteArray(byte[] msg, final int offset)
    {
        // Each writer returns the number of bytes it wrote, so adding that to off keeps the
        // position exact without hard-coded offsets.
        int off = offset;

        // write tag
        msg[off++] = TAG[0];
        msg[off++] = TAG[1];
        msg[off++] = uiVersionMajor;
        msg[off++] = uiVersionMinor;
        // write header len
        int len = getLength();
        off += writeUint16(msg, off, len);

        off += writeUint32(msg, off, uiRecordLength);
        off += writeUint64(msg, off, iFileLength);
        off += writeUint32(msg, off, uiChannelId);
        off += writeUint32(msg, off, uiMessageId);
        // Written as 16 bits although the field is an int, so only its low 16 bits reach the wire.
        off += writeUint16(msg, off, uiSequenceId);
        off += writeUint32(msg, off, uiFlags);
        off += writeString(msg, off, strMessageType);
        off += writeUint32(msg, off, uiStatusCode);
        off += writeString(msg, off, strStatusDescription);
        off += writeUint16(msg, off, uiOptionCount);
    }

    // writes a length-prefixed UTF-8 string, returns the number of bytes written
    private int writeString(byte[] msg, final int offset, final String val)
    {
        int ret;
        int len = val == null ? 0 : DataOutputStream.sizeOfUTF(val);
        // Lengths under 253 fit in the single prefix byte; larger ones get a marker byte followed
        // by the length, so a 300-byte string becomes 0xff, 0x01, 0x2C and then its bytes,
        // returning 303.
        if (len < 253) {
            msg[offset] = (byte)len;
            ret = 1;
        }
        else if (len <= 0xffff) { // 2 bytes len
            msg[offset] = (byte)0xff;
            writeUint16(msg, offset + 1, len);
            ret = 3;
        }
        else if (len <= 0xffffffffL) { // 4 bytes len
            msg[offset] = (byte)0xfe;
            writeUint32(msg, offset + 1, len);
            ret = 5;
        }
        else { // 8 bytes len
            msg[offset] = (byte)0xfd;
            writeUint64(msg, offset + 1, len);
            ret = 9;
        }

        // write string value
        if (val != null) {
            // Each char becomes one to three bytes: 'A' stays 0x41, 'é' (0xE9) becomes 0xC3 0xA9,
            // and anything above 0x7FF, including each half of a surrogate pair, takes three
            // bytes.
            for (int i = 0, len2 = val.length(); i < len2; i++) {
                int c = val.charAt(i);
                if (c <= 0x007F) {
                    msg[offset + ret] = ((byte)c);
                    ret++;
                }
                else if (c <= 0x07FF) {
                    msg[offset + ret] = ((byte)(0xC0 | ((c >> 6) & 0x1F)));
                    msg[offset + ret + 1] = ((byte)(0x80 | (c & 0x3F)));
                    ret += 2;
                }
                else {
                    msg[offset + ret] = ((byte)(0xE0 | ((c >> 12) & 0x0F)));
                    msg[offset + ret + 1] = ((byte)(0x80 | ((c >> 6) & 0x3F)));
                    msg[offset + ret + 2] = ((byte)(0x80 | (c & 0x3F)));
                    ret += 3;
                }
            }
        }
        // The result counts prefix plus string bytes, which toByteArray adds to its running
        // offset.
        return ret;
    }

    private int writeUint16(byte[] msg, final int offset, final int v)
    {
        // Big-endian: 300 is written as 0x01 then 0x2C, and bits above 16 are dropped.
        msg[offset] = (byte)(v >> 8);
        msg[offset + 1] = (byte)(v & 0x000000ff);
        return 2;
    }

    private int writeUint32(byte[] msg, final int offset, final long v)
    {
        // The byte cast keeps the low eight bits of each shift, so 0x12345678 is written as 0x12,
        // 0x34, 0x56, 0x78.
        msg[offset] = (byte)(v >> 24);
        msg[offset + 1] = (byte)((v >> 16) & 0x00000000000000FFL);
        msg[offset + 2] = (byte)((v >> 8) & 0x00000000000000FFL);
        msg[offset + 3] = (byte)(v & 0x00000000000000FFL);
        return 4;
    }

    private int writeUint64(byte[] msg, final int offset, final long v)
    {
        // Same most-significant-first layout over eight bytes; a negative long is written as its
        // two's-complement bits.
        msg[offset] = (byte)(v >> 56);
        msg[offset + 1] = (byte)((v >> 48) & 0x00000000000000FFL);
        msg[offset + 2] = (byte)((v >> 40) & 0x00000000000000FFL);
        msg[offset + 3] = (byte)((v >> 32) & 0x00000000000000FFL);
        msg[offset + 4] = (byte)((v >> 24) & 0x00000000000000FFL);
        msg[offset + 5] = (byte)((v >> 16) & 0x00000000000000FFL);
        msg[offset + 6] = (byte)((v >> 8) & 0x00000000000000FFL);
        msg[offset + 7] = (byte)(v & 0x00000000000000FFL);
        return 8;
    }

    public final String getStrMessageType()
    {
        return strMessageType;
    }

    public final void setStrMessageType(String strMessageType)
    {
        this.strMessageType = strMessageType;
    }

    public final String getStrStatusDescription()
    {
        return strStatusDescription;
    }

    public final void setStrStatusDescription(String strStatusDescription)
    {
        this.strStatusDescription = strStatusDescription;
    }

    public final byte getUiVersionMajor()
    {
        return uiVersionMajor;
    }

    public final void setUiVersionMajor(byte uiVersionMajor)
    {
        this.uiVersionMajor = uiVersionMajor;
    }

    public final byte getUiVersionMinor()
    {
        return uiVersionMinor;
    }

    public final void setUiVersionMinor(byte uiVersionMinor)
    {
        this.uiVersionMinor = uiVersionMinor;
    }

    public final long getUiRecordLength()
    {
        return uiRecordLength;
    }

    public final void setUiRecordLength(long uiRecordLength)
    {
        this.uiRecordLength = uiRecordLength;
    }

    public final long getIFileLength()
    {
        return iFileLength;
    }

    public final void setIFileLength(long fileLength)
    {
        iFileLength = fileLength;
    }

    public final long getUiChannelId()
    {
        return uiChannelId;
    }

    public final void setUiChannelId(long uiChannelId)
    {
        this.uiChannelId = uiChannelId;
    }

    public final long getUiMessageId()
    {
        return uiMessageId;
    }

    public final void setUiMessageId(long uiMessageId)
    {
        this.uiMessageId = uiMessageId;
    }

    public final int getUiSequenceId()
    {
        return uiSequenceId;
    }

    public final void setUiSequenceId(int uiSequenceId)
    {
        this.uiSequenceId = uiSequenceId;
    }

    public final long getUiFlags()
    {
        return uiFlags;
    }

    public final void setUiFlags(long uiFlags)
    {
        this.uiFlags = uiFlags;
    }

    public final long getUiStatusCode()
    {
        return uiStatusCode;
    }

    public final void setUiStatusCode(long uiStatusCode)
    {
        this.uiStatusCode = uiStatusCode;
    }

    public final int getUiOptionCount()
    {
        return uiOptionCount;
    }

    public final void setUiOptionCount(int uiOptionCount)
    {
        this.uiOptionCount = uiOptionCount;
    }
}
