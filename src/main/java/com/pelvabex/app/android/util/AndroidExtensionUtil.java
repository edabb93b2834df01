/*
 * Extends GeneralExtensionUtil as a singleton. getTypeParams looks up the inherited types table by
 * extension, and getMimeType falls back to the platform MimeTypeMap when the inherited lookup
 * returns null.
 */
package com.pelvabex.app.android.util;

import android.webkit.MimeTypeMap;

import com.pelvabex.app.util.GeneralExtensionUtil;

/**
 * Extension rules of GeneralExtensionUtil; a mime type they do not know is asked from the
 * platform's MimeTypeMap.
 */
public class AndroidExtensionUtil extends GeneralExtensionUtil {
	private static AndroidExtensionUtil instance = null;

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized AndroidExtensionUtil getInstance() {
		if (instance == null) {
			instance = new AndroidExtensionUtil();
		}
		return instance;
	}

	private AndroidExtensionUtil() {
	}

	/**
	 * The type flags of the file name's extension, or null for an unknown extension.
	 */
	public Integer getTypeParams(String filename) {
		return types.get(getExtension(filename));
	}

	@Override
	public String getMimeType(String filename) {
		String type = super.getMimeType(filename);
		if (type == null) {
			// MimeTypeMap returns null for an extension it does not know, so the result can still
			// be null.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(filename));
		}
		return type;
	}
}
