package app.mobile.sync;

import app.config.records.FileItem;

public class DownloadTransfer extends FileTransfer {

	public DownloadTransfer(FailureCallback cb, FileItem item) {
		super(cb, TransferType.DOWNLOAD);
		// The item's path becomes the fileName that SyncRegistry indexes transfers by.
		fileName = item.getPath();
		displayName = item.toString();
	}

	public void execute() { }

}
