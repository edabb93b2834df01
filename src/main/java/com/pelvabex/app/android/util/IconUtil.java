/*
 * Maps a file or record name to the Android drawable id of its file-type icon, or to null when
 * none fits. Both public lookups share one table that is built on first use and holds two key
 * sets: bare extensions such as "pdf" for record icons, and dot-prefixed ones such as ".pdf" for
 * local files. getIconRecord reads the bare keys and falls back to media type flags when none
 * matches. getIconFile reads only the dotted keys and has no fallback.
 */
package com.pelvabex.app.android.util;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;

import java.util.Hashtable;

public class IconUtil {
	/**
	 * Null until the first lookup by either method. createIconsTable then builds it once, and both
	 * lookups share that same instance for the rest of the process.
	 */
	private static Hashtable<String,Integer> iconsTable = null;

	
	/**
	 * Uses the record's toString() as the name whose extension is looked up, so the icon depends
	 * on what that string ends with.
	 */
	public static Integer getIconRecord(BBRecord rec) {
		return IconUtil.getIconRecord(rec.toString());
	}
	
	
	/**
	 * Returns an ic_filetype drawable id for the extension of elementName, or null. Only bare keys
	 * can match here, because the extension is looked up without a leading dot; "report.docx"
	 * gives "docx" and so the doc icon.
	 */
	public static Integer getIconRecord(String elementName) {
		if (iconsTable == null) {
			createIconsTable();
		}
		
		AndroidExtensionUtil extUt = AndroidExtensionUtil.getInstance();
		Integer res = iconsTable.get(extUt.getExtension(elementName));
		// When no bare key matches, the type flags from AndroidExtensionUtil decide. With no
		// flags, or with none of the three bits set, res stays null.
		if (res == null) {
			Integer tParam = extUt.getTypeParams(elementName);
			if (tParam != null) {
				int t = tParam.intValue();
				// type flags: 0x40 image, 2 audio, 1 video
				if ((t & 0x40) != 0) {
					res = R.drawable.ic_filetype_image;
				}
				else if ((t & 2) != 0) {
					res = R.drawable.ic_filetype_music;
				}
				else if ((t & 1) != 0) {
					res = R.drawable.ic_filetype_movie;
				}
			}
		}
		else  {
			// A stored -1 is read as an explicit "no icon" and becomes null. Because a key was
			// found, such an entry also skips the type-flag fallback above.
			res = (res.intValue() == -1) ? null : res;
		}
		return res;
		
	}
	
	/**
	 * Looks up the extension with a dot prepended, so only the localfile_ entries can match;
	 * "song.mp3" becomes ".mp3" and gives the mp3 icon. Unlike getIconRecord, a miss returns null
	 * with no media-type fallback.
	 */
	public static Integer getIconFile(String name) {
		Integer res;
		if (iconsTable == null) {
			createIconsTable();
		}
		AndroidExtensionUtil extUt = AndroidExtensionUtil.getInstance();
		res = iconsTable.get("." + extUt.getExtension(name));
		
		return res;
		 
	}
	
	/**
	 * Fills both key sets. Keys must equal exactly what getExtension returns, so any variant not
	 * listed here finds nothing. Several extensions share one drawable (docx and doc, jpeg and
	 * jpg, m4b, m4p and qt, tif and tiff). Changing the icon of such a group means updating every
	 * key that points to it.
	 */
	private static void createIconsTable() {
		iconsTable = new Hashtable<String,Integer>();
		iconsTable.put("doc", R.drawable.ic_filetype_doc);
		iconsTable.put("docx", R.drawable.ic_filetype_doc); //doc icon
		iconsTable.put("rtf", R.drawable.ic_filetype_doc); // doc icon
		iconsTable.put("key", R.drawable.ic_filetype_key);
		iconsTable.put("keynote",  R.drawable.ic_filetype_key); // key icon
		iconsTable.put("num", R.drawable.ic_filetype_num);
		iconsTable.put("numbers", R.drawable.ic_filetype_num); // num icon
		iconsTable.put("hdd", R.drawable.ic_filetype_hdd);
		iconsTable.put("pages", R.drawable.ic_filetype_pages);
		iconsTable.put("pdf", R.drawable.ic_filetype_pdf);
		iconsTable.put("ppt", R.drawable.ic_filetype_ppt);
		iconsTable.put("pptx", R.drawable.ic_filetype_ppt); //ppt icon
		iconsTable.put("txt", R.drawable.ic_filetype_txt);
		iconsTable.put("xls", R.drawable.ic_filetype_xls);
		iconsTable.put("xlsx", R.drawable.ic_filetype_xls); // xls icon
		// gz and zip share one archive icon, here and in the dotted set below.
		iconsTable.put("gz", R.drawable.ic_filetype_zip);
		iconsTable.put("zip", R.drawable.ic_filetype_zip);
		
		//dot-prefixed extensions, used for local files
		iconsTable.put(".aac", R.drawable.localfile_aac);
		iconsTable.put(".acr", R.drawable.localfile_acr);
		iconsTable.put(".ai", R.drawable.localfile_ai);
		iconsTable.put(".avi", R.drawable.localfile_avi);
		iconsTable.put(".bmp", R.drawable.localfile_bmp);
		iconsTable.put(".css", R.drawable.localfile_css);
		iconsTable.put(".dll", R.drawable.localfile_dll);
		iconsTable.put(".dw", R.drawable.localfile_dw);
		iconsTable.put(".eps", R.drawable.localfile_eps);
		iconsTable.put(".exe", R.drawable.localfile_exe);
		iconsTable.put(".fl", R.drawable.localfile_fl);
		iconsTable.put(".fla", R.drawable.localfile_fla);
		iconsTable.put(".fw", R.drawable.localfile_fw);
		iconsTable.put(".gif", R.drawable.localfile_gif);
		iconsTable.put(".id", R.drawable.localfile_id);
		iconsTable.put(".iff", R.drawable.localfile_iff);
		iconsTable.put(".img", R.drawable.localfile_img);
		iconsTable.put(".htm", R.drawable.localfile_htm);
		iconsTable.put(".html", R.drawable.localfile_html);
		iconsTable.put(".ico", R.drawable.localfile_img); // img icon
		
		iconsTable.put(".jpeg", R.drawable.localfile_jpg);
		iconsTable.put(".jpg", R.drawable.localfile_jpg);	// jpg icon	
		
		iconsTable.put(".js", R.drawable.localfile_js);
		iconsTable.put(".log", R.drawable.localfile_log);
		iconsTable.put(".mid", R.drawable.localfile_mid);
		iconsTable.put(".m4a", R.drawable.localfile_m4a);
		iconsTable.put(".mp3", R.drawable.localfile_mp3);
		iconsTable.put(".mp4", R.drawable.localfile_mp4);
		iconsTable.put(".mpa", R.drawable.localfile_mpa);
		
		iconsTable.put(".mpeg", R.drawable.localfile_mpg);
		iconsTable.put(".mpg", R.drawable.localfile_mpg); //mpg icon
		
		iconsTable.put(".nef", R.drawable.localfile_nef);
		iconsTable.put(".pdf", R.drawable.localfile_pdf);
		iconsTable.put(".php", R.drawable.localfile_php);
		iconsTable.put(".png", R.drawable.localfile_png);
		iconsTable.put(".psd", R.drawable.localfile_psd);
		iconsTable.put(".mov", R.drawable.localfile_mov);
		iconsTable.put(".m4b", R.drawable.localfile_qt);
		iconsTable.put(".m4p", R.drawable.localfile_qt);
		iconsTable.put(".qt", R.drawable.localfile_qt); //qt icon
		iconsTable.put(".swf", R.drawable.localfile_swf);
		
		iconsTable.put(".tiff", R.drawable.localfile_tif);
		iconsTable.put(".tif", R.drawable.localfile_tif); //tif icon
		
		iconsTable.put(".txt", R.drawable.localfile_txt);
		iconsTable.put(".wav", R.drawable.localfile_wav);
		iconsTable.put(".wma", R.drawable.localfile_wma);
		iconsTable.put(".wmf", R.drawable.localfile_wmf);
		iconsTable.put(".wmv", R.drawable.localfile_wmv);
		iconsTable.put(".xml", R.drawable.localfile_xml);
		
		iconsTable.put(".ra", R.drawable.localfile_ra);
		iconsTable.put(".raw", R.drawable.localfile_raw);
		iconsTable.put(".svg", R.drawable.localfile_svg);
		iconsTable.put(".vid", R.drawable.localfile_vid);
		iconsTable.put(".wm", R.drawable.localfile_wm);
		
		iconsTable.put(".gz", R.drawable.localfile_zip);
		iconsTable.put(".zip", R.drawable.localfile_zip); //zip icon
		
		//microsoft office types
		iconsTable.put(".ppt", R.drawable.localfile_ppt);
		iconsTable.put(".doc", R.drawable.localfile_doc);
		iconsTable.put(".rtf", R.drawable.localfile_rtf);
		iconsTable.put(".xls", R.drawable.localfile_xls);
		
		iconsTable.put(".pptx", R.drawable.localfile_ppt);
		iconsTable.put(".docx", R.drawable.localfile_doc);
		iconsTable.put(".xlsx", R.drawable.localfile_xls);
		
	}
}
