/*
 * Maps file names to drawable resource IDs for file-type icons. A table keyed by extension is
 * built on first use by either lookup method and shared by both. When the extension has no entry,
 * the category flags from MimeTypeResolver pick an image, music or movie icon, tested in that
 * order, and a name matching neither yields null. iconForFileName also turns a stored -1 into
 * null, which iconForExtension does not.
 */
package com.pelvabex.app.android.media;

import app.config.records.ChangeEvent;

import com.pelvabex.sugarsync.R;

import java.util.Hashtable;

public class FileIcons {
	private static Hashtable<String, Integer> iconsByExtension = null;

	/**
	 * Several extensions share one icon, for example docx and rtf reuse the doc icon and eight
	 * spreadsheet extensions share the xls icon.
	 */
	private static void initIcons() {
		iconsByExtension = new Hashtable<String, Integer>();
		iconsByExtension.put("doc", R.drawable.ic_filetype_doc);
		iconsByExtension.put("docx", R.drawable.ic_filetype_doc);
		iconsByExtension.put("rtf", R.drawable.ic_filetype_doc);

		iconsByExtension.put("key", R.drawable.ic_filetype_key);
		iconsByExtension.put("keynote", R.drawable.ic_filetype_key);

		iconsByExtension.put("num", R.drawable.ic_filetype_num);
		iconsByExtension.put("numbers", R.drawable.ic_filetype_num);
		
		iconsByExtension.put("hdd", R.drawable.ic_filetype_hdd);

		iconsByExtension.put("pages", R.drawable.ic_filetype_pages);

		iconsByExtension.put("pdf", R.drawable.ic_filetype_pdf);

		iconsByExtension.put("ppt", R.drawable.ic_filetype_ppt);
		iconsByExtension.put("pptx", R.drawable.ic_filetype_ppt);

		iconsByExtension.put("txt", R.drawable.ic_filetype_txt);

		iconsByExtension.put("xls", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xla", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xlam", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xlsx", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xlsm", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xltx", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xlsb", R.drawable.ic_filetype_xls);
		iconsByExtension.put("xltm", R.drawable.ic_filetype_xls);

		iconsByExtension.put("gz", R.drawable.ic_filetype_zip);
		iconsByExtension.put("zip", R.drawable.ic_filetype_zip);
	}

	
	/**
	 * The argument is a file name, from which the resolver extracts the extension before the table
	 * lookup.
	 */
	public static Integer iconForExtension(String filename) {
		if (iconsByExtension==null) {
			initIcons();
		}
		MimeTypeResolver resolver = MimeTypeResolver.getInstance();
		String extension = resolver.getExtension(filename);
		Integer ret = iconsByExtension.get(extension);
		if (ret==null) {
			Integer categories = resolver.getCategoryFlags(filename);
			if (categories!=null) {
				int current = categories.intValue();
				// Bit 0x40 wins over 2, which wins over 1; for example avi is registered with
				// flags 17, where 17 & 0x40 and 17 & 2 are 0 and 17 & 1 is 1, so it gets the movie
				// icon.
				if ((current & 0x40)!=0) {
					ret = R.drawable.ic_filetype_image;
				} else if ((current & 2)!=0) {
					ret = R.drawable.ic_filetype_music;
				} else if ((current & 1)!=0) {
					ret = R.drawable.ic_filetype_movie;
				}
			}
		}
		return ret;
	}

	public static Integer iconForItem(ChangeEvent item) {
		// The item's toString() serves as the file name.
		return iconForFileName(item.toString());
	}

	public static Integer iconForFileName(String filename) {
		if (iconsByExtension==null) {
			initIcons();
		}
		MimeTypeResolver resolver = MimeTypeResolver.getInstance();
		String extension = resolver.getExtension(filename);
		Integer ret = iconsByExtension.get(extension);
		if (ret==null) {
			Integer categories = resolver.getCategoryFlags(filename);
			if (categories!=null) {
				int current = categories.intValue();
				if ((current & 0x40)!=0) {
					ret = R.drawable.ic_filetype_image;
				} else if ((current & 2)!=0) {
					ret = R.drawable.ic_filetype_music;
				} else if ((current & 1)!=0) {
					ret = R.drawable.ic_filetype_movie;
				} else {
					ret = null;
				}
			} else {
				ret = null;
			}
		} else if (ret.intValue()==-1) {
			ret = null;
		}
		return ret;
	}

}
