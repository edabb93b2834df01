/*
 * Holds the state of one upload or download: file and display names, status, error code and failed
 * flag, plus the FailureCallback that owns it. Subclasses fill the name fields, and toString
 * returns the display name.
 */
package app.mobile.sync;

public abstract class FileTransfer {
	
	public static enum TransferType {
		DOWNLOAD, UPLOAD
	}
	
	private TransferType type;
	protected long errorCode = 0l;
	protected String fileName;
	protected String displayName;
	protected int status = 0;
	protected boolean failed = false;
	private long timestamp;
	private FailureCallback owner;

	protected FileTransfer(FailureCallback callback, TransferType type) {
		owner = callback;
		this.type = type;
	}
	
	public boolean isFailed() {
		return failed;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public long getErrorCode() {
		return errorCode;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public int getStatus() {
		return status;
	}
	
	public FailureCallback getOwner() {
		return owner;
	}
	
	public TransferType getType() {
		return type;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	/**
	 * Storing this one particular error code also sets the failed flag; any other code leaves the
	 * flag as it was.
	 */
	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
		if (errorCode == -11692l) this.setFailed(true);
	}

	/**
	 * Only status -1 stamps the current time, so getTimestamp returns 0 until the first such
	 * status.
	 */
	public void setStatus(int status) {
		this.status = status;
		if (status == -1) {
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	@Override
	public String toString() {
		return displayName;
	}

}
