/*
 * Computes MD5 digests of a string, or of a salt followed by password bytes, returned as uppercase
 * hex or raw bytes; lookup exposes the string form as a StringLookup. One lazily created instance
 * uses a static MessageDigest, and each hashing method is synchronized and resets the digest first
 * so calls don't mix their input.
 */
package com.pelvabex.app.android.media;

import app.config.StringLookup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHasher implements StringLookup {
    private static MessageDigest digest;
    private static PasswordHasher instance = null;

    public static PasswordHasher getInstance() {
        if (instance == null) {
            instance = new PasswordHasher();
        }
        return instance;
    }

    private PasswordHasher() {
        try {
            // The checked exception is rethrown unchecked so getInstance declares none.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public synchronized String lookup(String password) {
        digest.reset();
        // getBytes() with no argument uses the platform default charset.
        digest.update(password.getBytes());
        return toHex(digest.digest()).toUpperCase();
    }

    public synchronized String hashHex(byte[] salt, byte[] password) {
        digest.reset();
        // The salt is fed before the password, and swapping them gives a different digest.
        digest.update(salt);
        digest.update(password);
        return toHex(digest.digest()).toUpperCase();
    }

    public synchronized byte[] hashBytes(byte[] salt, byte[] password) {
        digest.reset();
        digest.update(salt);
        digest.update(password);
        return digest.digest();
    }

    public String toHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending, and one-digit results
            // are padded, for example byte 0x0A gives "a", written as "0a".
            String s = Integer.toHexString(data[i] & 0xff);
            if (s.length() == 1) {
                buf.append("0");
            }
            buf.append(s);
        }
        return buf.toString();
    }
}
