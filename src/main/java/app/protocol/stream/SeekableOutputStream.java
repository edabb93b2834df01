package app.protocol.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implements seekable output stream.
 */
public class SeekableOutputStream extends ByteArrayOutputStream {
    /* *********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    /**
     * Sets the current position in the output stream that is the next write position.
     *
     * @param pos Seek position
     * @return Old position in the stream.
     */
    public int seek(int pos) {
        int old;

        try {
            // Positions up to the buffer capacity are accepted, so seeking past the written end
            // exposes whatever bytes the buffer already holds.
            if (pos > buf.length || pos < 0) {
                throw new IOException("Invalid seek offset: " + pos);
            }

            old = count;
            // Moving count also changes size(). The returned old count lets a caller seek back to
            // the end after patching.
            this.count = pos;
        } catch(IOException ex) {
            throw rethrowUnchecked(ex);
        }

        return old;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
