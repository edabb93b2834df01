package app.session.cache;

import app.datastore.model.FileGroup;
import app.datastore.model.Music;
import app.datastore.model.Photo;
import app.log.Logger;
import app.net.session.ResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import com.pelvabex.util.FileUtil;

import java.io.IOException;

/**
 * @exclude Class for uploading files to the remote server
 */

public class FileUploader {
    /**
     * Hand-rolled retries count the saveobject only; progress and byte-transfer results reach the
     * caller through UploadCallback.
     */
    private static final Logger log = Logger.getInstance();
    UserAccount connection = null;

    /**
     * Uploads a new version of an existing file to the remote server
     * 
     * @param srcPath the local path to the source file
     * @param fobject the model object representing the file
     * @param callback a callback used to receive file transfer notifications
     */
    public void modifyFile(String srcPath, FileGroup fobject, FilePutListener callback)
            throws IOException {
        log.debug("FileUploader modifyFile filePath=" + srcPath);
        UploadCallback callbackWrapper = new UploadCallback();
        callbackWrapper.filePath = srcPath;
        callbackWrapper.callback = callback;
        // setConnection must have been called first. Each upload takes a fresh file counter from
        // the connection.
        long filecnt = connection.nextFileCounter();
        // The user id comes from the object's own path, and the new version is appended to that same
        // object rather than to a new one.
        long pathhash = FileUtil.getUIDFromDSID(fobject.getPath().toString());
        fobject.appendFile(srcPath, pathhash, connection.getVolumeId(), filecnt);
        callbackWrapper.fileObject = fobject;
        connection.handleMessage(fobject, callbackWrapper);
    }

    /**
     * Sets the connection through which the file is to be uploaded
     * 
     * @param conn the connection through which the file is to be uploaded
     */
    public void setConnection(UserAccount conn) {
        connection = conn;
    }

    /**
     * Uploads a file to the remote server
     * 
     * @param destPath the remote path where the file is to be uploaded
     * @param srcPath the local path to the source file
     * @param callback a callback used to receive file transfer notifications
     */
    public void putFile(String srcPath, String destPath, FilePutListener callback)
            throws IOException {
        log.debug("FileUploader putFile filePath=" + srcPath + ", parentPath=" + destPath);
        UploadCallback callbackWrapper = new UploadCallback();
        callbackWrapper.filePath = srcPath;
        callbackWrapper.callback = callback;
        long filecnt = connection.nextFileCounter();
        long dirhash = FileUtil.getUIDFromDSID(destPath);
        long volumeId = connection.getVolumeId();
        FileGroup f = null;

        // The model type follows the source suffix. endsWith is case-sensitive, so "photo.JPG"
        // goes up as a plain FileGroup.
        if (srcPath.endsWith(".jpg") || srcPath.endsWith("jpeg")) {
            f = new Photo();
        } else if (srcPath.endsWith("mp3")) {
            f = new Music();
        } else {
            f = new FileGroup();
        }
        f.addFile(srcPath, destPath, dirhash, volumeId, filecnt);
        callbackWrapper.fileObject = f;
        connection.handleMessage(f, callbackWrapper);
    }

    /**
     * Sits between the connection and the caller's listener. As a ResultListener it follows the
     * saveobject step; as a FilePutListener it relays the byte transfer, which starts only after
     * the object is saved.
     */
    class UploadCallback implements ResultListener, FilePutListener {
        String filePath;
        FileGroup fileObject;
        FilePutListener callback;
        int retryCount = 0;
        boolean removing = false;

        @Override
        public void onProgress(long size, long requestLength) {
            callback.onProgress(size, requestLength);
        }

        @Override
        public void onFailed(long errCode) {
            log.error("FileUploader - upload failed. Errorcode: " + errCode);
            // Before the failure is reported, this wrapper is registered through listen on the
            // object's path. If getPath throws, that step is skipped but the caller is still told.
            try {
                StringValue path = fileObject.getPath();
                removing = true;
                connection.listen(path.toString(), this);
            } catch (RecordException e) {
            }
            callback.onFailed(errCode);
        }

        @Override
        public void onSaved(FileGroup remoteObject) {
            callback.onSaved(remoteObject);
        }

        @Override
        public void onFailure(long errCode) {
            // The saveobject is resent once: the first failure moves retryCount from 0 to 1, and
            // the second failure goes to the caller. A failed cleanup removal is only logged.
            if (removing) {
                log.error("FileUploader - removeobject failed. Errorcode: " + errCode);
            } else if (retryCount == 0) {
                try {
                    log.debug("Retry saveobject for: " + fileObject.getPath());
                } catch (RecordException e) {
                }
                ++retryCount;
                // Send the saveobject again
                connection.handleMessage(fileObject, this);
            } else {
                try {
                    log.error("saveobject failed for: " + fileObject.getPath() + "with error:"
                            + errCode);
                } catch (RecordException e) {
                }
                callback.onFailed(errCode);
            }
        }

        @Override
        public void onObjectSaved(Record object) {
            try {
                log.debug("FileUploader: Received saveobject response for: " + fileObject.getPath());
            } catch (RecordException e) {
            }
            // When saveobject is successful, send file bytes
            connection.getFileTransfer().putFile(fileObject, filePath, this);
        }

        @Override
        public void onChidReceived(long ocai) {
        }

        @Override
        public void onRemoved() {
        }

        @Override
        public void onObjectLoaded(Record object) {
        }
    }

}
