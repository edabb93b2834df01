/*
 * Holds the changing state of one upload or download that belongs to a FileTransfer: progress,
 * error code, cancel flag and completion time. Subclasses set id and name in their constructors,
 * and toString returns the name.
 */
package com.pelvabex.app.sync;

public abstract class TransferStatus {

    protected int progress = 0;
    protected long errorCode = 0;
    private long completeTime;
    protected boolean canceled = false;

    // This transfer's unique ID
    protected String id;
    protected String name;

    // A link to the parent transfer
    private FileTransfer source;
    private Type type;

    public static enum Type {
        DOWNLOAD, UPLOAD
    };

    protected TransferStatus(FileTransfer source, Type type) {
        this.source = source;
        this.type = type;
    }

    public  boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getID() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /**
     * A progress of -1 marks completion and stamps completeTime, so getCompleteTime returns 0
     * until then.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progress == -1) {
            completeTime = System.currentTimeMillis();
        }
    }

    /**
     * This one error code also sets the cancel flag, which stays set if the code changes later.
     */
    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
        if (errorCode == -11692) {
            setCanceled(true);
        }
    }

    public String toString() {
        return name;
    }

    public FileTransfer getTransfer() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public long getCompleteTime() {
        return completeTime;
    }
}
