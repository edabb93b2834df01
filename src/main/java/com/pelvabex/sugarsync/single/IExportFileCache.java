package com.pelvabex.sugarsync.single;

import androidx.fragment.app.FragmentManager;

import com.pelvabex.net.storage.FileCache;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;

/**
 * Export file cache is a temporary storage from files, which are currently uploading to server.
 *
 */

public interface IExportFileCache extends FileCache {

    /**
     * Base value for export cache error codes.
     */
    final int ERR_EXPORT_CACHE_START = -1000;

    /**
     * Checks file on modification
     *
     * @param filename file name
     * @param fragMan  Fragment Manager for showing dialog
     */
    void checkOnModification(String filename, FragmentManager fragMan);

    /**
     * Takes file under check
     *
     * @param filePath
     */

    void takeFileUnderCheck(String filePath);

    /**
     * Overload that checks by command ID instead of by file name.
     */
    void checkOnModification(long cmdId);

    enum ErrorCode {
        FILE_HAS_NOT_SAME_GROUP_ID, GOT_NOT_FILE_METADATA
    }

    /**
     * register classes, which implement ElementsAcceptor interface
     *
     * @param elementAcceptor element acceptor for handling file events (when file is uploaded, when file was modified)
     * @param isRegister      true for register acceptor and false for unregister some acceptor
     */
    void registerAcceptor(ElementHandlerFactory.ElementsAcceptor elementAcceptor, boolean isRegister);

    /**
     * this method need for register and unregister observer for taking on control file's
     * state changes events
     *
     * @param fileObserver instance, which will be added or removed from observers list
     * @param isAddAction  true for add action and false for remove action
     */
    void registerControlFileChangeObserver(ControlFileChangeObserver fileObserver, boolean isAddAction);

    /**
     * Return state of uploading process for some file
     *
     * @param path path to folder, which contain this file
     * @return convenient state of uploading
     */
    int getUploadState(String path);

    /**
     * Observable interface for control file, such file parameters like start uploading, upload progress and complete uploading
     */
    interface ControlFileChangeObserver {
        /**
         * Called when file has modified
         *
         * @param parentFolderPath path to folder, which contain this file
         * @param fileName         file name
         */
        void onFileHasModified(String parentFolderPath, String fileName);
    }

    /**
     * Set file read only mode
     * @param path  - path to the file, which will be check
     * @param value - set true for set file in a read mode and false for unset
     */

    void setFileReadOnlyMode(String path, boolean value);

}
