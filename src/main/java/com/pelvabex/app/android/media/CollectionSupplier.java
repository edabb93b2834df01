/*
 * Feeds a batch from a copy of a collection taken at construction, handing out one element per
 * call and null once they are used up.
 */
package com.pelvabex.app.android.media;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class CollectionSupplier<T> implements BatchOperation.Provider<T> {
	private Iterator<T> iterator;

	public CollectionSupplier(Collection<T> collection) {
		 this.iterator = new Vector<T>(collection).iterator();
	}

	@Override
	public T next() {
		if (iterator.hasNext()) {
			return iterator.next();
		}
		// Null ends the batch, so a null element in the collection also stops it early.
		return null;
	}
}
