package app.tables;

/**
 * Represents a typed leaf node in a Record.
 *
 * @see app.tables.Record
 */
public class StringValue {
    /* *********************************************************************************************
     * PRIVATE VARIABLES
     * ********************************************************************************************/

    /** Record value */
    private String value;

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param value Record value
     */
    public StringValue(String value) {
        // The value is not checked here, but equals and hashCode dereference it, so it must be
        // non-null for those calls.
        this.value = value;
    }

    /**
     * Returns true if the passed instance is equal to this one.
     *
     * @exclude
     * @param obj Instance to compare
     * @return True if objects are equal, false otherwise
     */
    public boolean equals(Object obj) {
        // Equality and hash follow the wrapped string, so two instances with equal text act as the
        // same Hashtable key.
        return (obj != null && obj instanceof StringValue) ?
                value.equals(((StringValue) obj).value) : false;
    }

    /**
     * Returns the value hash-code.
     *
     * @exclude
     * @return String hash code
     */
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Returns a printable string.
     *
     * @exclude
     * @return Printable string
     */
    public String toString() {
        return value;
    }
}
