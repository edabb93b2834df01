package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * A utility for downloading contact photos.
 * This work is delegated to the ImageRelationDownloadUtil.
 **/
public class ContactPhotoDownloadUtil extends ImageRelationDownloadUtil {
    private ContactPhotoListener listener = null;

    /**
     * Constructor. A reference to a photo listener is required, if a caller wants
     * notification of photos becoming available or encountering errors.
     * @param listener Object that implements the ContactPhotoListener interface.
     */
    public ContactPhotoDownloadUtil(ContactPhotoListener listener) {
        // A null listener is allowed. Results are then ignored.
        this.listener = listener;
    }

    /**
     * Clears the listener.
     */
    public void clearListener() {
        // Clears this class's listener and the base class's own listener.
        listener = null;
        super.clearListener();
    }

    public void setNewListener(ContactPhotoListener listener) {
        this.listener = listener;
    }

    /**
     * Method to initiate the download of a contact photo.
     * @param cR BBContactRecord object whose photo preview image to download.
     */
    public void addContact(BBContactRecord cR) {
        // A contact with no photo ID, or whose photo could not be read, requests nothing and gets
        // no callback.
        String coverImgID = null;

        ContactRecord contact = cR.getContactObject();
        if (contact != null) {
            try {
                coverImgID = contact.getPhoto();
            } catch (RecordException e) {
                Logger.getInstance().error("ContactPhotoDownloadUtil exception", e);
            }
        }
        if (coverImgID != null) {
            Session sess = SessionManager.getInstance().getSession();
            sess.requestObject(coverImgID, new PhotoVolumeListener(cR));
        }
    }

    @Override
    protected void onThumbAvailable(BBRecord fr, BBImageFileRecord rec) {
        // The cast is valid only because addContact queues BBContactRecord parents.
        BBContactRecord folderRec = (BBContactRecord)fr;
        // Stores the preview filename on the contact before notifying the listener, so the
        // listener can read it.
        folderRec.setPhotoFileName(rec.getPreviewFilename());
        if (listener != null) listener.photoAvailable(folderRec);
    }

    @Override
    protected void onThumbError(BBRecord fr) {
        if (listener != null) listener.photoError((BBContactRecord) fr);
    }

    public interface ContactPhotoListener {
        void photoAvailable(BBContactRecord contact);
        void photoError(BBContactRecord contact);
    }

    /**
     * Inner class that extends BasicVolumeListener and gets the photo file
     * object. The object is then passed to the availableRelationRecord method.
     **/
    class PhotoVolumeListener extends BasicVolumeListener {
        private BBContactRecord parent_record;

        public PhotoVolumeListener(BBContactRecord record) {
            this.parent_record = record;
        }

        /**
         * Request errors are ignored, so the listener gets no photoError for a failed fetch.
         */
        public void sendError(long errorCode) {
        }

        public void sendGetObjectResponse(Record rec) {
            BBRecord bbr = BBRecord.getWrapperForRecord(rec);

            // Objects that are not images are dropped without any callback.
            if (bbr instanceof BBImageFileRecord) { // no point in processing if not an image file
                availableRelationRecord(parent_record, (BBImageFileRecord)bbr);
            }
        }
    }
}
