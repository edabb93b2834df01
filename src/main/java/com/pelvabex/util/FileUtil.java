/*
 * Helpers for local files. copyFile streams one file into another and reports numeric result
 * codes. getUIDFromDSID parses the user id out of a datastore id. The name helpers check for, and
 * percent-style encode, the characters in INVALID_CHARS, with encoding building its escapes
 * through ByteUtil.getHexString.
 */
package com.pelvabex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/** Result codes of copyFile, the same values as ErrorCode.ERR_FILE_NOT_FOUND / ERR_FILE_COPY_FAILED. */
	public static final int ERR_FILE_NOT_FOUND = 1005;
	public static final int ERR_FILE_COPY_FAILED = 1006;

	/** Characters that local file names may not hold. */
	private static final String INVALID_CHARS = "*|/\\:\"<>?";

	/**
	 * Copies the file src to dst; an existing dst is replaced only when overwrite is set.
	 * @return 0, ERR_FILE_NOT_FOUND or ERR_FILE_COPY_FAILED
	 */
	public static int copyFile(String src, String dst, boolean overwrite) {
		File in = new File(src);
		// A missing source, or a source that is a folder, gives ERR_FILE_NOT_FOUND before dst is
		// touched.
		if (!in.isFile())
			return ERR_FILE_NOT_FOUND;
		// Without overwrite, an existing dst (file or folder) is left alone and reported as a copy
		// failure.
		if (!overwrite && new File(dst).exists())
			return ERR_FILE_COPY_FAILED;
		try {
			InputStream is = new FileInputStream(in);
			try {
				// FileOutputStream truncates an existing dst, so a failure partway through leaves
				// it partly written.
				OutputStream os = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) != -1)
						os.write(buf, 0, n);
				} finally {
					// The nested finally blocks close the output before the input, and each stream
					// is closed even when the copy throws.
					os.close();
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_FILE_COPY_FAILED;
		}
		return 0;
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * The user id of a datastore id "/sc/&lt;uid&gt;/&lt;object&gt;", e.g. "/sc/42/7" gives 42.
	 */
	public static long getUIDFromDSID(String dsid) {
		int end = dsid.lastIndexOf('/');
		// The text between the four-character prefix and the last slash must be a number, or
		// Long.parseLong throws NumberFormatException. An id with no slash after the prefix, such
		// as "/sc/42", makes substring throw.
		return Long.parseLong(dsid.substring("/sc/".length(), end));
	}

	public static boolean nameContainsInvalidCharacters(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (INVALID_CHARS.indexOf(name.charAt(i)) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Replaces each invalid character by '%' and its two hex digits, e.g. "a?b" gives "a%3fb".
	 */
	public static String encodeNameWithInvalidCharacters(String name) {
		StringBuffer buf = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (INVALID_CHARS.indexOf(c) != -1)
				buf.append('%').append(ByteUtil.getHexString(new byte[] { (byte)c }));
			else
				buf.append(c);
		}
		return buf.toString();
	}
}
