/*
 * Extends the shared resolver with Android's MimeTypeMap as a fallback for MIME type lookups and
 * adds category flags for several video extensions. One lazily created instance registers those
 * flags in the inherited flagsByExtension table when it is constructed.
 */
package com.pelvabex.app.android.media;

import android.webkit.MimeTypeMap;

public class MimeTypeResolver extends app.storage.uri.MimeTypeResolver {
	private static MimeTypeResolver instance = null;
	public static MimeTypeResolver getInstance() {
		if (instance==null) {
			instance = new MimeTypeResolver();
		}
		return instance;
	}
	
	private MimeTypeResolver() {
		flagsByExtension.put("3gp", 1);
		flagsByExtension.put("webm", 1);
		flagsByExtension.put("mkv", 1);
		flagsByExtension.put("avi", 17);
		flagsByExtension.put("mov", 17);
	}
	
	@Override
	public String getString(String extension) {
		String ret = super.getString(extension);
		if (ret == null) {
			 // The input is split on dots and the last part is passed to MimeTypeMap, for example
			 // "clip.webm" gives "webm"; input with no dot stays null.
			 String[] p = extension.split("\\.");
			 if (p.length > 1) {
				 String ext = p[p.length - 1];
				 MimeTypeMap mime = MimeTypeMap.getSingleton();
				 String type = mime.getMimeTypeFromExtension(ext);
				 ret = type;
			 }
		}
		return ret;
	}
	
	public boolean isText(String type) {
		if (type == null) {
			return false;
		}
		return type.equals("text/plain") || type.equals("text/html");
	}

	/**
	 * Takes a file name; returns null when its extension has no flags.
	 */
	public Integer getCategoryFlags(String extension) {
		String ext = getExtension(extension);
		return flagsByExtension.get(ext);
	}

}
