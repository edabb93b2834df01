/*
 * Platform-supplied hashing, with overloads for a string or raw bytes.
 */
package com.pelvabex.app;

/**
 * MD5 hashes of strings and byte arrays.
 */
public interface MD5Util {
    String getHash(String value);

    String getHash(byte[] value);
}
