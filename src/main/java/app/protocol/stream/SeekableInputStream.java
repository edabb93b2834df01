package app.protocol.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Implements seekable input stream.
 */
public class SeekableInputStream extends ByteArrayInputStream {
    /* *********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    /**
     * Sets the current position in the input stream. The next read will get data from this position.
     *
     * @param pos Seek position
     * @return New seek position
     * @throws IOException If the position is out of range.
     */
    public int seek(int pos) throws IOException {
        // pos may equal count, which puts the stream at its end so the next read returns -1. The
        // limit is the data length, not the buffer capacity.
        if (pos > count || pos < 0) {
            throw new IOException("Invalid seek offset: " + pos);
        }

        // Sets the inherited read index directly; the mark is left unchanged.
        this.pos = pos;

        return pos;
    }

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param buf Buffer to read from
     */
    public SeekableInputStream(byte[] buf) {
        super(buf);
    }
}
