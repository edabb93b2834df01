/*
 * Appends one Vector's elements to another through the Vector API.
 */
package com.pelvabex.util;

import java.util.Vector;

public class ArrayUtils {
	/**
	 * Appends every element of src to dest, in order.
	 */
	public static void addAllElements(Vector dest, Vector src) {
		for (int i = 0; i < src.size(); i++)
			dest.addElement(src.elementAt(i));
	}
}
