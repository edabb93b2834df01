package app.charset;

/**
 * Simple iterator.
 */
public interface SimpleIterator {
    /**
     * @return true if the iteration has more elements
     */
    public boolean hasNext();

    /**
     * @return the next element in the iteration.
     */
    public Object next();
}
