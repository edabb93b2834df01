package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.Session;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * A simple class for downloading a preview version of an image record that the
 * passed folder record points to as its cover image.
 */
public class CoverImageDownloadUtil extends ImageRelationDownloadUtil {
    /**
     * A null listener is allowed. Results are then ignored.
     */
    private CoverImageDownloadListener listener = null;


    /**
     * Creates an instance with a reference to a listener.
     * @param listener Object that implements the CoverImageDownloadListener interface.
     */
    public CoverImageDownloadUtil(CoverImageDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener.
     */
    public void clearListener() {
        listener = null;
        super.clearListener();
    }


    /**
     * Method for initiating a cover image download for the BBFolderRecord parameter.
     * Without a cover image set, the first image found in the folder is used.
     * @param fr BBFolderRecord object whose cover image to download.
     */
    public void addFolder(BBFolderRecord fr) {
        String coverImgID = null;

        try {
            // An explicit cover image is fetched directly. Without one, the first image file in
            // the folder is found by a query.
            Path p = fr.getFolderObject().getCoverImg();
            if (p != null) {
                coverImgID = p.toString();
            } else {
                String parentPath = fr.getPath();
                // The query name is the folder path with a fixed suffix, giving one name per
                // folder.
                String name = parentPath+"#one_image";
                QueryParser queryParser = new QueryParser();
                // Matches files in the folder that are not removed and are present on the server,
                // limited to a single result.
                String[] specs = { "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '" + parentPath + "'p][rm == false (true)]][" +
                    "global_map{last_key}#[present_on_server : true]]&max-results=1"
                };

                Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(3L),  SessionManager.getInstance().getSession().getWorkingDirectory());

                // The constructor runs the query and registers itself, so no reference needs to be
                // kept.
                new CoverCursorResultsListener(name, queryRec, fr);
            }
        } catch (RecordException e) {
            // When a query fails, the error is only printed and the listener gets no callback.
            e.printStackTrace();
        }
        // Set only on the cover image path. The query path reaches requestObject through the
        // cursor listener.
        if (coverImgID != null) {
            SessionManager.getInstance().getSession().requestObject(coverImgID, new CoverVolumeListener(fr));
        }
    }

    /**  
     * Method to change the class CoverImageDownloadListener
     * @param listener Object that implements the CoverImageDownloadListener interface.
     */
    public synchronized void changeListener(CoverImageDownloadListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onThumbAvailable(BBRecord fr, BBImageFileRecord rec) {
        // The cast is valid only because addFolder queues BBFolderRecord parents.
        BBFolderRecord folderRec = (BBFolderRecord)fr;
        // Stores the preview filename on the folder before notifying the listener.
        folderRec.setCoverImgFilename(rec.getPreviewFilename());
        if (listener != null) listener.coverImageAvailable(folderRec);
    }

    @Override
    protected void onThumbError(BBRecord fr) {
        if (listener != null) listener.coverImageError((BBFolderRecord) fr);
    }


    /**
     * Inner class that extends AbstractCursorResultsListener. Gets the first
     * result and requests the image object. The object is then passed to the
     * availableRelationRecord method.
     **/
    class CoverCursorResultsListener extends AbstractCursorResultsListener {
        private Cursor cursor = null;
        private BBFolderRecord parent_record;

        /**
         * Constructor that executes the given query and listens for its results.
         *
         * @param name query name
         * @param query query record
         * @param record folder record the cover image is for
         */
        public CoverCursorResultsListener(String name, Record query,
                                          BBFolderRecord record) {
            this.parent_record = record;

            cursor = SessionManager.getInstance().getSession().executeQuery(name, query);
            cursor.setResultsListener(this);
        }

        /**
         * Query errors are ignored, so no coverImageError is sent.
         */
        public void error() {
        }

        /**
         * Uses only the first result and closes the cursor on the first update, even when it is
         * empty. An empty folder produces no callback.
         */
        public void updatesAvailable() {
            if (cursor.hasMoreRecords()) {
                Cursor.CursorEntry entry = cursor.getNextRecord();
                String id = BBRecord.getWrapperForRecord(entry.record).getPath();
                Session sess = SessionManager.getInstance().getSession();
                sess.requestObject(id, new CoverVolumeListener(parent_record));
            }
            cursor.close();
        }
    }

    /**
     * Inner class that extends BasicVolumeListener and gets the image file
     * object. The object is then passed to the availableRelationRecord method.
     **/
    class CoverVolumeListener extends BasicVolumeListener {
        private BBFolderRecord parent_record;

        public CoverVolumeListener(BBFolderRecord record) {
            this.parent_record = record;
        }

        /**
         * Request errors are ignored, so the listener gets no coverImageError for a failed fetch.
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
