package com.pelvabex.app.util;

import com.pelvabex.app.recordwrapper.BBImageFileRecord;

/**
 * ThumbDownloaderInterface 
 * 
 * Interface for a download queue of thumbnail files.
 */
public interface ThumbDownloaderInterface {
    /**
     * Thumbnail size is read and set as a single int.
     */
    public int getThumbSize();
    public void setThumbSize(int w);
    public void addThumbDownload(BBImageFileRecord imgRec);
    /**
     * Thumbnails are queued with addThumbDownload before startDownload is called.
     */
    public void startDownload();
    public void clearListener();
}
