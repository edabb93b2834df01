/*
 * Reports a file event to the service with the file's path, key and name; a non-null message
 * replaces the size with -1.
 */
package app.storage.uri;

import app.config.AppSession;
import app.config.records.FileItem;
import app.session.cache.FileGetListener;

public class TransferLogger {

	public static void logEvent(int type, FileItem file, String message, FileGetListener listener) {

		long fileSize = file.getTotalSize();
		if (message != null) fileSize = -1l;
		AppSession.getInstance().getService().sendFileRequest(type, file.getPath(),
			file.getFileKey(), fileSize, 0l, message, file.toString(), listener);

	}
	
	public static void logItemEvent(FileItem file, FileGetListener listener) {
		logItemEventMessage(file, null, listener);
	}

	/**
	 * Item events use Integer.MAX_VALUE as the type and may carry an error message.
	 */
	public static void logItemEventMessage(FileItem file, String errorMessage, FileGetListener listener) {
		logEvent(Integer.MAX_VALUE, file, errorMessage, listener);
	}
	
}
