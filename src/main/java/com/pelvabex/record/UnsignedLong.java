/*
 * Holds the raw 64-bit value, with equality by value and a hash that folds the two halves.
 * intValue keeps the low 32 bits, so 0x100000005 gives 5. toString prints the signed value, so
 * values of 2^63 and above print negative.
 */
package com.pelvabex.record;

/**
 * Unsigned integer value of a record field.
 */
public class UnsignedLong {
	public static final UnsignedLong ZERO = new UnsignedLong(0L);

	private long value;

	public UnsignedLong(long value) {
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public int intValue() {
		return (int)value;
	}

	public boolean equals(Object o) {
		return (o instanceof UnsignedLong) && value == ((UnsignedLong)o).value;
	}

	public int hashCode() {
		return (int)(value ^ (value >>> 32));
	}

	public String toString() {
		return String.valueOf(value);
	}
}
