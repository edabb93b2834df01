/*
 * An upload transfer; the second constructor leaves file and display names null.
 */
package app.mobile.sync;

public class UploadTransfer extends FileTransfer {

	public UploadTransfer(FailureCallback callback, String fileName, String displayName) {
		super(callback, TransferType.UPLOAD);
		this.fileName = fileName;
		this.displayName = displayName;
	}

	public UploadTransfer(FailureCallback callback) {
		super(callback, TransferType.UPLOAD);
		// Default
	}

}
