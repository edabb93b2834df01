/*
 * Tracks a download slot for each image record in a list and starts HTTP downloads for them
 * through HTTPFileDownloader. setContent copies the list, builds one FileLoadingInfo per record
 * with a PreloadListener bound to it, and requests a download for every index; setCurrentIndex and
 * preloadSiblings request the current image and its neighbours. A slot moves from CREATED to
 * LOADING when its download starts and from LOADING to LOADED when its listener gets the file
 * name, while an error, cancel or reset puts it back to CREATED so it can be requested again. The
 * index-based methods read the loaders array, so setContent must run before them.
 */
package com.pelvabex.sugarsync;

import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;

import java.util.Vector;

public class ImageDownloader {
    
    /**
     * Slot states; preloadImageFile starts a download only for a slot in STATUS_CREATED.
     */
    private static final int STATUS_CREATED = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_LOADED = 2;  
    
    /**
     * Sentinel passed to cancelDownload to reset every slot instead of one index.
     */
    private static final int ALL_LOADERS = -1; // signal to cancel all loaders
    private static final int HIGH_RES_MULTIPLIER = 3;
    private static final int MAX_RESOLUTION = 1600;

    // contains records for loading images, downloaded images file names (if any is downloaded) and preload listeners
    private FileLoadingInfo[] loaders = null;
        
    /**
     * The larger of the constructor's width and height, used as the base pixel limit in
     * getTransform.
     */
    private int maxSize; // device screen size
    private boolean highRes; // high/medium quality image loading

    private Vector<BBImageFileRecord> imagesList;

    /**
     * Stays -1 until setCurrentIndex is called.
     */
    private int curImageIndex;
    
    public ImageDownloader(int w, int h) {
        maxSize = Math.max(w, h);
        curImageIndex = -1;
        imagesList = new Vector<BBImageFileRecord>();
    }
    
    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }
    
    public void setContent(Vector<BBImageFileRecord> list) {
        // A new Vector copy of the caller's list, so indices stay aligned with the loaders array
        // built from it.
        imagesList = new Vector<BBImageFileRecord>(list);
        loaders = new FileLoadingInfo[imagesList.size()];
        for(int i=0; i<loaders.length; i++) {
            loaders[i] = new FileLoadingInfo();
            loaders[i].workRecord = imagesList.elementAt(i);
            // create preload listener
            new PreloadListener(loaders[i]);
        }
        // Every slot is requested here, so later preload calls skip these slots until an error,
        // cancel or reset returns them to CREATED.
        for(int i=0; i<imagesList.size(); i++) {
            preloadImageFile(i);
        }
    }
    
    /**
     * No bounds check; the index must lie within the list set by setContent.
     */
    public void setCurrentIndex(int index) {
        curImageIndex = index;
        preloadImageFile(curImageIndex);
    }
    
    public int getCurrentIndex() {
        return curImageIndex;
    }
    
    public int getCount() {
        return imagesList.size();
    }
    
    public int getIndexOf(BBImageFileRecord rec) {
        return imagesList.indexOf(rec);
    }

    /**
     * A neighbour is requested only if it has no file name yet; preloadImageFile also skips it if
     * a download is already under way.
     */
    public void preloadSiblings() {
        if(curImageIndex > 0 && loaders[curImageIndex-1].fileName == null) {
            preloadImageFile(curImageIndex - 1);
        }        
        if(curImageIndex < imagesList.size() - 1 && loaders[curImageIndex+1].fileName == null) {
            preloadImageFile(curImageIndex + 1);
        }                
    }
    
    public String getFileName(int index) {
        return loaders[index].fileName;
    }
    
    public BBImageFileRecord getRecord(int index) {
        return loaders[index].workRecord;
    }
    
    public void cancelDownloads() {
        cancelDownload(ALL_LOADERS);
    }
    
    //cancels image content loading
    private void cancelDownload(int index) {
        if(index == ALL_LOADERS) {
            for(int i=loaders.length-1; i>=0; i--) {
                loaders[i].fileName = null;
                loaders[i].status = STATUS_CREATED;
            }            
        } else {
            loaders[index].fileName = null;
            loaders[index].status = STATUS_CREATED;
        }
    }
    
    public BBImageFileRecord getCurrentRecord() {
        return loaders[curImageIndex].workRecord;
    }
    
    /**
     * Sets the file name without changing the slot's status.
     */
    public void setFileName(int index, String fName) {
        loaders[index].fileName = fName;
    }

    public String getCurrentTransform() {
        return getTransform(getCurrentIndex());
    }
    
    public void reset() {
        for(int i=0; i<loaders.length; i++) {
            loaders[i].fileName = null;
            loaders[i].status = STATUS_CREATED;
        }
    }

    // generates image download transform string
    private String getTransform(int index) {

        String imageTransform = null;

        BBImageFileRecord imageRec = loaders[index].workRecord;
        
        // define it depending on imageRec type
        if(AndroidExtensionUtil.getInstance().isJPEG(imageRec.toString())) {
            int maxPreloadSize = (highRes) ? maxSize * HIGH_RES_MULTIPLIER : maxSize;
            maxPreloadSize = Math.min(maxPreloadSize, MAX_RESOLUTION);
            imageTransform = "image/jpeg; pxmax="+maxPreloadSize+";pymax="+maxPreloadSize+";r=("+imageRec.getImageRotation()+");";
        }
        
        return imageTransform;
    }
    
    /**
     * Returns true only when a new download was started for this slot.
     */
    private boolean preloadImageFile(int index) {
        
        boolean downloadStarted = true;

        // check record exist and download hasn't been started
        if(loaders[index].workRecord != null && loaders[index].status == STATUS_CREATED) {

            BBFileRecord imageRec = loaders[index].workRecord;
            // Marked LOADING before the transfer starts, so repeated requests for this slot are
            // skipped while it downloads.
            loaders[index].status = STATUS_LOADING; 
            HTTPFileDownloader downloader = new HTTPFileDownloader(imageRec, getTransform(index), loaders[index].listener);            
            downloader.startTransfer(1);

        } else {            
            downloadStarted = false;
        }
        
        return downloadStarted;
    }

    // contains information needed for image content downloading
    private class FileLoadingInfo {
        BBImageFileRecord  workRecord;
        String fileName;        
        int status = STATUS_CREATED;   
        // reference to image preloader 
        PreloadListener listener;
    }
    
    private class PreloadListener extends HTTPFileTransfer.AbstractHTTPFileTransferListener {
        
        private FileLoadingInfo info;

        public PreloadListener(FileLoadingInfo info) {
            this.info = info;
            info.listener = this;
        }

        @Override
        public void transferProgress(long total) {}

        @Override
        public void transferCompleted(String filename) {
            // A completion counts only while the slot is LOADING, so results for slots already
            // cancelled or reset are dropped.
            if(info.status == STATUS_LOADING) {
                info.fileName = filename;
                info.status = STATUS_LOADED;
            }
        }

        @Override
        public void transferError(long err) {
            // Back to CREATED, so the next preload request for this slot retries the download.
            info.status = STATUS_CREATED;
        }
    }
}
