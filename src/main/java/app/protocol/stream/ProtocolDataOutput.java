package app.protocol.stream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implements protocol data output stream.
 *
 */
public class ProtocolDataOutput extends DataOutputStream {
    /* *********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    /**
     * Returns the length of a string that will written as a UTF-8 buffer.
     *
     * @param value String to compute UTF-8 length
     * @return UTF-8 encoded string length
     */
    public static int utf8Length(String value) {
        // Must agree byte for byte with writeUtf8; for example "é" (0xE9) counts 2. Each UTF-16
        // surrogate counts 3, as writeUtf8 writes it.
        int len = value.length();
        int utflen = 0;

        for (int i = 0; i < len; ++i) {
            char ch = value.charAt(i);
            if (ch <= 0x7F){
                utflen++;
            } else if (ch <= 0x7FF) {
                utflen += 2;
            } else {
                utflen += 3;
            }
        }

        return utflen;
    }

    /**
     * Sets the current position in the output stream that is the next write position.
     *
     * @param pos Seek position
     * @return Old position in the stream.
     */
    public int seek(int pos) {
        // The cast relies on the constructor accepting only a SeekableOutputStream.
        return ((SeekableOutputStream) out).seek(pos);
    }

    /**
     * Writes string that is stored in UTF-8 representation.
     *
     * @param str String to write
     * @throws IOException Error writing to the stream.
     */
    public void writeUtf8(String str) throws IOException {
        // No length prefix is written; utf8Length gives the byte count this will produce.
        int len = str.length();

        for (int i = 0; i < len; ++i) {
            char ch = str.charAt(i);
            if (ch <= 0x7F) {
                // ONE BYTE
                writeByte(ch);
            } else if (ch <= 0x7FF) {
                // TWO BYTE
                writeByte(0xC0 | (ch >> 6));  // byte 1 - start with 110
                // For example 0xE9 is written as 0xC3 0xA9.
                writeByte(0x80 | (ch & 0x3F));  // byte 2 - continue with 10
            } else {
                // THREE BYTE
                writeByte(0xE0 | (ch >> 12));  //  byte 1 - start with 1110
                writeByte(0x80 | ((ch >> 6) & 0x3F));  //  byte 2
                writeByte(0x80 | (ch & 0x3F));  //  byte 3
            }
        }
    }

    /**
     * Writes unsigned integer value.
     *
     * @param value Unsigned value
     * @throws IOException Error writing to the stream.
     */
    public void writeUnsignedInt(long value) {
        try {
            if (value > 4294967295L) {
                throw new IOException("Unsigned int value out of range: " + value);
            }

            // Values above 0x7fffffff are stored as the negative int with the same bit pattern;
            // for example 4294967295 is written as -1.
            writeInt((int) ((value > 0x7fffffffL) ? value - 0x100000000L : value));
        } catch(IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Writes unsigned long value.
     *
     * @param value Unsigned value
     * @throws IOException Error writing to the stream.
     */
    public void writeUnsignedLong(long value) throws IOException {
        if (value < 0) {
            throw new IOException("Unsigned long value out of range: " + value);
        }

        writeLong(value);
    }

    /**
     * Returns current position in the stream.
     *
     * @return Output stream write position
     */
    public int getPosition() {
        // size() returns the inner count, which seek moves, so this reflects the last seek rather
        // than the farthest write.
        return ((SeekableOutputStream) out).size();
    }

    /**
     * Write packed long value.
     *
     * @param val Unsigned value
     * @throws IOException Error writing to the stream.
     */
    public void writePackedLong(long val) throws IOException {
        // Markers must match readPackedLong: 255 plus 2 bytes, 254 plus 4, 253 plus 8. For example
        // 70000 is written as 254 followed by 4 bytes.
        if (val < 253) {
            writeByte((int) val);
            return;
        }

        if (val <= 65535) {
            writeByte(255);
            writeShort((int) val);
        } else if (val <= 4294967295L) {
            writeByte(254);
            writeUnsignedInt(val);
        } else {
            writeByte(253);
            writeUnsignedLong(val);
        }
    }

    /**
     * Returns length of the packet long (in bytes).
     *
     * @param val Value to compute the length for.
     * @return Packed long length in bytes
     */
    public static int packedLength(long val) {
        // Mirrors writePackedLong's branches: one marker byte plus 2, 4 or 8 payload bytes.
        if (val < 253) {
            return 1;
        }

        if (val <= 65535) {
            return 3;
        } else if (val <= 4294967295L) {
            return 5;
        } else {
            return 9;
        }
    }

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param out Output stream
     */
    public ProtocolDataOutput(SeekableOutputStream out) {
        super(out);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
