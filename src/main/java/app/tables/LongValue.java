package app.tables;

/**
 * Represents a typed leaf node in a Record of type long.
 *
 * @see app.tables.Record
 */
public final class LongValue {
    /* *********************************************************************************************
     * PRIVATE VARIABLES
     * ********************************************************************************************/

    /** Record value */
    private long value;

    /* *********************************************************************************************
     * CONSTANTS
     * ********************************************************************************************/

    /** Constant for long zero. */
    public static final LongValue ZERO = new LongValue();

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor.
     */
    public LongValue() {
    }

    /**
     * Returns value of the long record value.
     *
     * @exclude
     * @return Long record value
     */
    public int intValue() {
        // Keeps only the low 32 bits; for example 0x100000001L gives 1.
        return (int) value;
    }

    /**
     * Returns value of the long record value.
     *
     * @exclude
     * @return Long record value
     */
    public long longValue() {
        return value;
    }

    /**
     * Returns true if the passed instance is equal to this one.
     *
     * @exclude
     * @param obj Instance to compare
     * @return True if objects are equal, false otherwise
     */
    public boolean equals(Object obj) {
        // Equal exactly when the longs match, the same field hashCode uses.
        return (obj != null && obj instanceof LongValue) ? value == ((LongValue) obj).longValue() : false;
    }

    /**
     * Returns the value hash-code.
     *
     * @exclude
     * @return String hash code
     */
    public int hashCode() {
        // Folds the upper half into the lower before truncating. For example 1 gives 1, and
        // 0x100000000L also gives 1.
        return (int) (value ^ (value >> 32));
    }

    /**
     * Returns a printable string.
     *
     * @exclude
     * @return Printable string
     */
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Constructor
     *
     * @param value Record value
     */
    public LongValue(long value) {
        // There is no setter, so every instance, including the shared ZERO, keeps its value after
        // construction.
        this.value = value;
    }
}
