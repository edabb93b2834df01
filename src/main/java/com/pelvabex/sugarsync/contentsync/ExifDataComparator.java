/*
 * Decides whether two image files hold the same picture. It compares the paths first, then the
 * byte lengths, then seven fixed EXIF tags. imagesEqual does the comparison, and getAttributeSafe
 * turns missing tags into empty strings so every tag can be compared with equals.
 */
package com.pelvabex.sugarsync.contentsync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

@TargetApi(5)
class ExifDataComparator {
	private static final String ATTR_CHECKLIST[] = {
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_IMAGE_WIDTH,
		ExifInterface.TAG_IMAGE_LENGTH,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_FLASH,
		ExifInterface.TAG_ORIENTATION,
		ExifInterface.TAG_WHITE_BALANCE,
	};

	static {
		// Loading ExifInterface up front makes this class fail to initialize, through a
		// RuntimeException, wherever that class is missing.
		try {
			Class.forName("android.media.ExifInterface");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@SuppressLint("NewApi")
	boolean imagesEqual(File one, File two) throws IOException {
		boolean result = false;
		if(one.equals(two)) {
			result = true;
		} else { 
			// Files of different length return false without any EXIF being read. Files of equal
			// length whose seven tags all match return true, even if their pixels differ.
			if (one.length() == two.length()) {
				ExifInterface exifOne = new ExifInterface(one.getAbsolutePath());
				ExifInterface exifTwo = new ExifInterface(two.getAbsolutePath());
				for (String tag : ATTR_CHECKLIST) {
					String valOne = getAttributeSafe(exifOne, tag);
					String valTwo = getAttributeSafe(exifTwo, tag);
					if (!valOne.equals(valTwo)) {
						return false;
					}
				}
				return true;
			}
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private String getAttributeSafe(ExifInterface ei, String tag) {
		String attr = ei.getAttribute(tag);
		// Because a null tag becomes "", a tag missing from both files counts as a match.
		if(attr == null) { attr = ""; } 
		return attr;
	}
}
