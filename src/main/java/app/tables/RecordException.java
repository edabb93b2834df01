package app.tables;

/**
 * Exception thrown by various methods in Record. It is unchecked: Record and ByteTable throw it
 * without a throws clause, and callers catch it around those calls.
 *
 * @see app.tables.Record
 */
public class RecordException extends RuntimeException {
    /* *********************************************************************************************
     * PRIVATE VARIABLES
     * ********************************************************************************************/

    /** Cause of the exception */
    private Throwable cause;

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param message Exception message.
     */
    public RecordException(String message) {
        // Leaves the cause null; the two-argument constructor keeps one.
        super(message);
    }

    /**
     * Returns the cause of the exception.
     *
     * @exclude
     * @return Root cause of the exception.
     */
    public Throwable getCause() {

        // Only this field is returned, so a cause attached through Throwable.initCause is not
        // reported here.
        return (cause);
    }

    /**
     * Constructor
     *
     * @param message Exception message.
     * @param cause Root cause of the exception.
     */
    public RecordException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
}
