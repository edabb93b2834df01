package app.protocol.stream;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Implements protocol data input stream.
 *
 */
public class ProtocolDataInput extends DataInputStream {
    /* *********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    /**
     * Reads string that is stored in UTF-8 representation.
     *
     * @param len String length in bytes
     * @return Unicode string.
     * @throws IOException Error reading from the stream.
     */
    public String readUtf8(int len) throws IOException {
        // len counts bytes, and each decoded char uses at least one, so len is an upper bound on
        // the chars needed.
        StringBuffer sb = new StringBuffer(len);

        while (len > 0) {
            int b1 = readUnsignedByte();
            len--;

            // One byte for 0x00-0x7F, two bytes when bit 0x20 of the lead byte is clear, otherwise
            // three.
            if ((b1 & 0x80) == 0) {
                sb.append((char) b1);
            } else {
                // A multi-byte lead at the end of the range stops decoding with len at zero, so it
                // is dropped without an error.
                if (len == 0) {
                    break;
                }

                int b2 = readUnsignedByte();
                len--;

                if ((b1 & 0x20) == 0) {
                    sb.append((char) (((b1 & 0x1f) << 6) | (b2 & 0x3f)));
                } else {
                    if (len == 0) {
                        break;
                    }

                    int b3 = readUnsignedByte();
                    len--;

                    // A lead byte with bit 0x10 set stops decoding. If bytes remain in len, the
                    // check below throws.
                    if ((b1 & 0x10) != 0) {
                        break;
                    }

                    sb.append((char) (((b1 & 0x1f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f)));
                }
            }
        }

        if (len > 0) {
            throw new IOException("Invalid UTF-8 character");
        }

        return sb.toString();
    }

    /**
     * Returns unsigned integer value.
     *
     * @return Unsigned value
     * @throws IOException Error reading from the stream.
     */
    public long readUnsignedInt() throws IOException {
        long value = readInt();

        // Restores the unsigned meaning of the 32-bit pattern; for example -1 becomes 4294967295.
        return (value < 0) ? value + 0x100000000L : value;
    }

    /**
     * Returns unsigned long value.
     *
     * @return Unsigned value
     * @throws IOException Error reading from the stream.
     */
    public long readUnsignedLong() throws IOException {
        long value = readLong();
        if (value < 0) {
            throw new IOException("Unsigned long value out of range: " + value);
        }

        return value;
    }

    /**
     * Returns packed long value.
     *
     * @return Unsigned value
     * @throws IOException Error reading from the stream.
     */
    public long readPackedLong() {
        try {
            int value = readUnsignedByte();

            // A marker below 253 is the value itself. 255 precedes 2 bytes, 254 precedes 4 and 253
            // precedes 8. For example 300 arrives as 255, 0x01, 0x2C.
            if (value < 253) {
                return value;
            } else if (value == 255) {
                return readUnsignedShort();
            } else if (value == 254) {
                return readUnsignedInt();
            } else {
                return readUnsignedLong();
            }
        } catch(IOException ex) {
            // The IOException escapes unchecked, although the method declares none.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Seek the read position in the stream.
     *
     * @param pos New position
     * @throws IOException Invalid seek position.
     */
    public void seek(int pos) throws IOException {
        ((SeekableInputStream) in).seek(pos);
    }

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param buf Buffer to read from
     */
    public ProtocolDataInput(byte[] buf) {
        // Both constructors wrap a SeekableInputStream, which the cast in seek depends on.
        this(new SeekableInputStream(buf));
    }

    /**
     * Constructor
     *
     * @param in Underlying input stream
     */
    public ProtocolDataInput(SeekableInputStream in) {
        super(in);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
