/*
 * Static Vector helper whose addAll forwards to ArrayUtils.addAllElements.
 */
package app.util;

import com.pelvabex.util.ArrayUtils;

import java.util.Vector;

public class VectorUtils {
	/**
	 * Appends every element of src to dest, in order.
	 */
	public static void addAll(Vector dest, Vector src) {
		ArrayUtils.addAllElements(dest, src);
	}
}
