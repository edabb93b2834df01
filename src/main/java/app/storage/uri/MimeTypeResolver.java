/*
 * Maps file names to MIME type strings and to category flags keyed by lower-cased extension.
 * flagsByExtension holds a bit set per extension and each is* method tests one bit through
 * hasFlag, while getString works from the name's ending and covers more extensions than the table.
 */
package app.storage.uri;

import app.config.Preferences;

import java.util.Hashtable;

public class MimeTypeResolver implements Preferences {

	/**
	 * Bits as the methods below read them: 1 video, 2 audio, 4 compressed audio, 8 protected
	 * audio, 16 container, 32 document, 64 hasKey, 128 syncable. Example: mp4 is 17 = 16 + 1, so
	 * video and container; m4p is 10 = 8 + 2, so audio and protected audio.
	 */
	protected Hashtable<String, Integer> flagsByExtension;

	public MimeTypeResolver() {
		// Bit flags per file extension
		flagsByExtension = new Hashtable<>();
		flagsByExtension.put("mp4", 17);
		flagsByExtension.put("m4a", 6);
		flagsByExtension.put("mp3", 6);
		flagsByExtension.put("wav", 2);
		flagsByExtension.put("m4p", 10);
		flagsByExtension.put("doc", 32);
		flagsByExtension.put("docx", 32);
		flagsByExtension.put("xls", 32);
		flagsByExtension.put("xlsx", 32);
		flagsByExtension.put("ppt", 32);
		flagsByExtension.put("pptx", 32);
		flagsByExtension.put("htm", 32);
		flagsByExtension.put("html", 32);
		flagsByExtension.put("txt", 32);
		flagsByExtension.put("pdf", 32);
		flagsByExtension.put("pages", 32);
		flagsByExtension.put("numbers", 32);
		flagsByExtension.put("key", 32);
		// 320 is 256 + 64, so png passes hasKey but not isSyncable; no method here tests the 256
		// bit.
		flagsByExtension.put("png", 320);
		flagsByExtension.put("gif", 64);
		// 192 is 128 + 64, so jpg and jpeg are both syncable and pass hasKey.
		flagsByExtension.put("jpg", 192);
		flagsByExtension.put("jpeg", 192);
	}
	
	/**
	 * An extension missing from the table, including the empty one returned for a name without a
	 * dot, yields false for every flag.
	 */
	private boolean hasFlag(String fileName, int flag) {
		String extension = getExtension(fileName);
		Integer flags = flagsByExtension.get(extension);
		return flags != null && (flags.intValue() & flag) != 0;
	}


	@Override
	public String getString(String fileName) {
		fileName = fileName.toLowerCase();
		if (fileName.endsWith(".doc")) {
			return "application/msword";
		}
		else if (fileName.endsWith(".docx")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
		else if (fileName.endsWith(".xls") || fileName.endsWith(".xla")) {
			return "application/vnd.ms-excel";
		}
		else if (fileName.endsWith(".xlsx")) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if (fileName.endsWith(".xlsm") || fileName.endsWith(".xltm") || fileName.endsWith(".xlam")) {
			return "application/vnd.ms-excel.sheet.macroEnabled.12";
		}
		else if (fileName.endsWith(".ppt")) {
			return "application/vnd.ms-powerpoint";
		}
		else if (fileName.endsWith(".pptx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		}
		else if (fileName.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		else if (fileName.endsWith(".m4a")) {
			return "audio/m4a";
		}
		else if (fileName.endsWith(".wav")) {
			return "audio/wav";
		}
		else if (fileName.endsWith(".m4p")) {
			return "audio/mp4a-latm";
		}
		else if (fileName.endsWith(".mp4")) {
			return "video/mp4";
		}
		else if (fileName.endsWith(".3gp")) {
			return "video/3gpp";
		}
		else if (fileName.endsWith(".webm")) {
			return "video/webm";
		}
		else if (fileName.endsWith(".mkv")) {
			return "video/x-matroska";
		}
		else if (fileName.endsWith(".avi")) {
			return "video/avi";
		}
		else if (fileName.endsWith(".mov")) {
			return "video/quicktime";
		}
		else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		else if (hasKey(fileName)) {
			return "image/*";
		}
		else if (fileName.endsWith(".txt") || fileName.endsWith(".log")) {
			return "text/plain";
		}
		else if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
			return "text/html";
		}
		else if (fileName.endsWith(".pdf")) {
			return "application/pdf";
		}
		return null;
	}
	
	@Override
	public boolean hasKey(String fileName) {
		return hasFlag(fileName, 64);
	}
	
	
	/**
	 * Lower-cases and returns the text after the last dot: Archive.TAR.GZ gives gz, and a trailing
	 * dot gives an empty string.
	 */
	public String getExtension(String fileName) {
		fileName = fileName.toLowerCase();
		int index = fileName.lastIndexOf('.');
		if (index == -1) return "";
		return fileName.substring(index + 1);
	}
	
	public boolean isAudio(String fileName) {
		return hasFlag(fileName, 2);
	}

	public boolean isDocument(String fileName) {
		return hasFlag(fileName, 32);
	}
	
	public boolean isVideo(String fileName) {
		return hasFlag(fileName, 1);
	}
	
	public boolean isProtectedAudio(String fileName) {
		return hasFlag(fileName, 8);
	}
	
	public boolean isCompressedAudio(String fileName) {
		return hasFlag(fileName, 4);
	}
	
	public boolean isContainer(String fileName) {
		return hasFlag(fileName, 16);
	}

	/**
	 * JPEG photos (flag 128) are syncable.
	 */
	public boolean isSyncable(String fileName) {
		return hasFlag(fileName, 128);
	}
	
}
