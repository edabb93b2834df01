/*
 * A minimal contract for objects that hand out an Iterator over their elements.
 */
package com.pelvabex.record.util;

public interface Iterable {
	Iterator iterator();
}
