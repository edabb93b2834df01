/*
 * Static helpers over arrays: two copy routines that resize an array to a requested length, plus
 * byte-array equality and a byte-array hash. bytesEqual and hashBytes agree, so arrays with equal
 * contents always hash to the same value.
 */
package app.charset;

import app.tables.Record;

/**
 * @exclude
 */
public class ArrayUtils {
    /* *********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    // Adjusts the length of the int array to the required size
    public static int[] copyInts(int[] src, int size) {
        int[] res = new int[size];
        // Only the overlap is copied. For example, a source of length 5 with size 3 copies three
        // elements, while size 8 copies five and leaves the last three as zero. A negative size
        // throws when the array is created.
        int len = (src.length > size) ? size : src.length;

        for (int i = 0; i < len; ++i) {
            res[i] = src[i];
        }

        return res;
    }

    // Adjusts the length of the record fields array to the required size
    public static Record.Field[] copyRecords(Record.Field[] src, int size) {
        Record.Field[] res = new Record.Field[size];
        int len = (src.length > size) ? size : src.length;

        for (int i = 0; i < len; ++i) {
            res[i] = src[i];
        }

        return res;
    }

    /**
     * Arrays of different lengths are unequal at once; otherwise the bytes are compared in order
     * and the first mismatch returns false.
     */
    public static boolean bytesEqual(byte[] a1, byte[] a2) {
        if (a1.length != a2.length) {
            return false;
        } else {
            for (int i = 0; i < a1.length; ++i) {
                if (a1[i] != a2[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    public static int hashBytes(byte[] val) {
        int hash = 1;

        for (int i = 0; i < val.length; ++i) {
            // Overflow wraps silently. For example, bytes {1,2} give (1*31+1)*31+2 = 994.
            hash = hash * 31 + val[i];
        }

        return hash;
    }
}
