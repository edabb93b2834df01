/*
 * Wraps one local file as an upload source. generateContent builds a single ContentElement for the
 * file and hands it to the photos manager through the bound service. Later transfer callbacks come
 * back to this object, and each one is wrapped in a new ContentUploadStatus carrying the path and
 * name before it goes to the optional listener. A listener set before generateContent also
 * receives transferStarted. If removePhotoOnComplete was called, a completed transfer also removes
 * the file from the media library and deletes it.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.io.File;
import java.util.ArrayList;

public class FilePhotoSource implements ContentSource {
    private String fileName;
    private String name;
    private boolean removePhoto;
    private ManagedDownloaderListener listener;

    public FilePhotoSource(String fileName) {
        this.fileName = fileName;
        File f = new File(fileName);
        // name is the last path component; for example, "/sdcard/DCIM/a.jpg" gives "a.jpg".
        this.name = f.getName();
        listener = null;
        removePhoto = false;
    }

    public void removePhotoOnComplete() {
        removePhoto = true;
    }

    @Override
    public void setListener(ManagedDownloaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void generateContent() {
        final ArrayList<ContentElement> list = new ArrayList<ContentElement>();
        File fl = new File(fileName);
        // A missing path or a directory uploads nothing and fires no listener callback.
        if (fl.exists() && fl.isFile()) {
            // type stays 0 unless the MIME type starts with "video"; for example, "video/mp4"
            // gives 2.
            int type = 0;
            if (AndroidApp.getInstance().getExtensionUtil().getMimeType(fileName).startsWith("video")) {
                type = 2;
            }
            ContentElement photo = new ContentElement(fl, fl.lastModified(), type);
            // Making this object the element's source is what sends the transfer callbacks below
            // back here.
            photo.setSource(this);
            list.add(photo);
            // The list is final so the anonymous action can capture it; the service used for the
            // upload is supplied through ServiceAccessor.bindAndRun.
            ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
                @Override
                public void run(ISugarSyncService service) {
                    service.getPhotosManager().uploadContent(list);
                }
            });

            if (listener != null) {
                ContentUploadStatus st = new ContentUploadStatus(fileName, name, this);
                listener.transferStarted(st);
            }
        }
    }

    @Override
    public void transferCompleted(TransferStatus status) {
        // The file is removed from the library and deleted before the listener hears of
        // completion.
        if (removePhoto) {
            File f = new File(fileName);
            MediaRegister.getInstance().removeFileFromLibrary(f.getAbsolutePath(), true);
            Logger.getInstance().warn("Delete file:" + f + " photo transfer completed with removePhoto flag.");
            f.delete();
        }

        if (listener != null) {
            ContentUploadStatus st = new ContentUploadStatus(fileName, name, this);
            listener.transferCompleted(st);
        }
    }

    @Override
    public void currentTransferStatus(TransferStatus status) {
        if (listener != null) {
            ContentUploadStatus st = new ContentUploadStatus(fileName, name, this);
            // The progress is copied from the service's status into the status object the listener
            // sees.
            st.setProgress(status.getProgress());
            listener.currentTransferStatus(st);
        }
    }

    @Override
    public void transferError(TransferStatus status) {
        if (listener != null) {
            ContentUploadStatus st = new ContentUploadStatus(fileName, name, this);
            // Only the error code is carried over from the service status.
            st.setErrorCode(status.getErrorCode());
            listener.transferError(st);
        }
    }
}
