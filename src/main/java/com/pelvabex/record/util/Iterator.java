/*
 * A minimal cursor interface whose next may throw NoSuchElementException.
 */
package com.pelvabex.record.util;

import java.util.NoSuchElementException;

public interface Iterator {
	boolean hasNext();

	Object next() throws NoSuchElementException;

	void remove();
}
