/*
 * Array helpers that behave like those in java.util.Arrays, plus a copyOf for Record.Field arrays.
 * A null array argument throws NullPointerException when its length is read.
 */
package com.pelvabex.record.util;

import com.pelvabex.record.Record;

public class Arrays {
	/**
	 * Computes a 31-based rolling hash, so {1,2} gives 31*(31*1+1)+2 = 994.
	 */
	public static int hashCode(byte[] a) {
		int hashCode = 1;
		for (int i = 0; i < a.length; i++)
			hashCode = (31 * hashCode) + a[i];
		return hashCode;
	}

	public static boolean equals(byte[] a1, byte[] a2) {
		boolean ret = false;
		if (a1.length == a2.length) {
			for (int i = 0; i < a1.length; i++) {
				if (a1[i] != a2[i])
					return ret;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Copies min(original length, newLength) elements and leaves the rest at zero.
	 */
	public static int[] copyOf(int[] original, int newLength) {
		int[] ret = new int[newLength];
		int limit;
		if (original.length > newLength)
			limit = newLength;
		else
			limit = original.length;

		for (int i = 0; i < limit; i++)
			ret[i] = original[i];

		return ret;
	}

	public static Record.Field[] copyOf(Record.Field[] original, int newLength) {
		Record.Field[] ret = new Record.Field[newLength];
		int limit;
		if (original.length > newLength)
			limit = newLength;
		else
			limit = original.length;

		for (int i = 0; i < limit; i++)
			ret[i] = original[i];

		return ret;
	}

}
