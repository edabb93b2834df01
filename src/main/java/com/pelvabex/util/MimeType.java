/*
 * Looks up a file extension in MimeTypeResolver and splits the result at the first slash into a
 * type and a subtype, held in a value with no setters.
 */
package com.pelvabex.util;

import com.pelvabex.app.android.media.MimeTypeResolver;

/**
 * A MIME type split into its type and subtype, e.g. "image" and "jpeg".
 */
public class MimeType {
	private String type;
	private String subType;

	private MimeType(String type, String subType) {
		this.type = type;
		this.subType = subType;
	}

	/**
	 * The MIME type of a file extension without the dot, e.g. "jpg"; null when it is unknown.
	 */
	public static MimeType getMimeType(String extension) {
		String mime = MimeTypeResolver.getInstance().getString("." + extension);
		int i = mime == null ? -1 : mime.indexOf('/');
		// A null lookup, or a string without '/', gives null, so callers must check the result.
		// "image/jpeg" splits into "image" and "jpeg".
		return i == -1 ? null : new MimeType(mime.substring(0, i), mime.substring(i + 1));
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}
}
