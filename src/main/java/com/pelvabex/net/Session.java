/*
 * Holds one login's services: the timeout watchdog, stored app data, the remote volume, file
 * storage and the file uploader, and forwards query, object and file calls to them. open() must
 * run before any other call, since it creates these parts and reads the stored file counter and
 * volume id from AppData. When the stored volume id is 0, a volume id is fetched over a bootstrap
 * channel and saved. logout() closes storage, the volume and the connection manager and can also
 * wipe AppData.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.net.storage.FileDownloadListener;
import com.pelvabex.net.storage.FileUploadListener;
import com.pelvabex.net.storage.FileUploader;
import com.pelvabex.net.storage.Storage;
import com.pelvabex.net.storage.SumpStorage;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.util.AppData;
import com.pelvabex.util.Reactor;

import java.io.IOException;

public class Session implements IServerRequestBridge {

    /**
     * Shared with RemoteVolume, which also uses ConnectionManager.getInstance for its channel and
     * the user id.
     */
    ConnectionManager cm = ConnectionManager.getInstance();

    // Interface to the remote data volume (RemoteVolume class)
    // Sends query and object requests over the volume relay channel
    RemoteVolume remoteVolume;
    
    // File storage (Storage class)
    Storage storage;
    
    /**
     * Opened with this session as its server request bridge.
     */
    FileUploader fileUploader;

    /**
     * 0 means no volume id is known yet; initLocalVolumeId then asks the server for one.
     */
    long localVolumeId = 0;

    /**
     * Last value handed out by getFileCounter, persisted as "session.file_counter".
     */
    long fileCounter = 0;

    VolumeBootstrapChannel volumeBootstrapChannel = null;

    public void open() {
        TimeoutWatchdog.getInstance().startWatchdog();

        AppData.getInstance().init();
        Reactor.getInstance().init();

        String str = AppData.getInstance().getProperty("session.file_counter");
        // Long.parseLong throws NumberFormatException if the stored property is absent or not a
        // number.
        fileCounter = Long.parseLong(str);

        fileUploader = new FileUploader();
        fileUploader.open(this);

        remoteVolume = new RemoteVolume();
        remoteVolume.open();
        
        storage = new SumpStorage();
        storage.open();
        
        String volumeId = AppData.getInstance().getProperty("session.volume_id");
        localVolumeId = Long.parseLong(volumeId);
        // Runs last, after the volume id from AppData has been read, so a stored non-zero id skips
        // the bootstrap.
        initLocalVolumeId();
    }

    /**
     * Does nothing before open, since remoteVolume is still null then.
     */
    public void setConnectionListener(ConnectionStateListener l) {
        if (remoteVolume != null)
            remoteVolume.setConnectionListener(l);
    }

    public void logout(boolean clearAppData) {
        // Watchdog clients are cleared first, so no timeout fires against the services being
        // closed.
        TimeoutWatchdog.getInstance().clearWatchdogClients();

        if (storage != null)
            storage.close();
        
        if (remoteVolume != null)
            remoteVolume.close();
        
        if (cm != null)
            cm.close();

        if (clearAppData) {
            AppData.getInstance().clear();
        }
    }

    /**
     * Asks for a bootstrap channel only while the id is 0. If the channel closes before an id
     * arrives, it asks again; after a response the id is no longer 0, so the close that follows
     * does not restart the cycle.
     */
    private void initLocalVolumeId() {
        if (localVolumeId == 0) {
            cm.getChannel("ScVolumeBootstrapChannel",
                          (byte) 1,
                          new ChannelStatusListener() {
                public void channelClosed() {
                    if (localVolumeId == 0)
                        initLocalVolumeId();
                }
                public void channelCreated(final MessageChannel channel) {
                    volumeBootstrapChannel = (VolumeBootstrapChannel)channel;
                    volumeBootstrapChannel.sendVolumeBootstrapRequest(new VolumeBootstrapListener() {
                        public void volumeBootstrapResponse(long volumeId) {
                            // set local volume id
                            localVolumeId = volumeId;
                            // Saved right away so the next open reads it and skips the bootstrap.
                            AppData.getInstance().setProperty("session.volume_id", new Long(volumeId).toString());
                            AppData.getInstance().save();
                            volumeBootstrapChannel.close();
                            volumeBootstrapChannel = null;
                        }
                    });
                }
            });
        }
    }

    public final long getLocalVolumeId() {
        return localVolumeId;
    }
    
    public void setCredentials(String username, String password) {
        cm.setCredentials(username, password);
    }

    /**
     * The password arrives base64-encoded and is decoded, then turned into a String with the
     * platform's default charset. If decoding fails, the stored credentials stay as they were.
     */
    public void setCredentials(String username, byte[] password) {
        byte[] byteVal = null;
        try {
            byteVal = PlatformUtilFactory.getPlatformUtil().decodeBase64(password);
        } catch (IOException ex) {
        }
        
        if (byteVal != null) {
            cm.setCredentials(username, new String(byteVal));
        }
    }

    public final void setAuthListener(ConnectionStatusListener listener) {
        cm.setAuthListener(listener);
    }

    public Cursor openQuery(String queryName, Record queryRecord, boolean useCache) {
        return remoteVolume.openQuery(queryName, queryRecord, useCache);
    }

    public Cursor executeQuery(String queryName, Record queryRecord) {
        return remoteVolume.executeQuery(queryName, queryRecord);
    }
    
    public boolean isQueryCached(String queryName) {
        return remoteVolume.isQueryCached(queryName);
    }

    public void requestObject(String key, VolumeListener listener) {
        remoteVolume.requestObject(key, listener);
    }

    /**
     * Same as requestObject; both go to RemoteVolume.requestObject.
     */
    public void getObjectRequest(String key, VolumeListener listener) {
        remoteVolume.requestObject(key, listener);
    }

    public void saveObject(ThreadSafeRecord objectKey, VolumeListener listener) {
        remoteVolume.saveObject(objectKey, listener);
    }

    public void removeObject(String key, VolumeListener listener) {
        remoteVolume.removeObject(key, listener);
    }

    public void getFile(int priority, String urlPath, String groupKey, long fileSize, long beginOffset, String transform, String filename, FileDownloadListener listener) {
        storage.getFile(priority, urlPath, groupKey, fileSize, beginOffset, transform, filename, listener);
    }

    public void cancelGetFile(FileDownloadListener fileDownloadListener, boolean allRelatedDownloads) {
        storage.cancelDownload(fileDownloadListener, allRelatedDownloads);
    }

    public void cancelGetFile(String urlPath, boolean allRelatedDownloads) {
        storage.cancelDownload(urlPath, allRelatedDownloads);
    }

    public void cancelUploadFile(FileUploadListener uploadListener, boolean allRelatedUploads) {
        storage.cancelUpload(uploadListener, allRelatedUploads);
    }

    public void cancelUploadFile(String urlPath, boolean allRelatedUploads) {
        storage.cancelUpload(urlPath, allRelatedUploads);
    }

    public void moveUploadFileToTop(String urlPath) {
        storage.moveUploadToTop(urlPath);
    }

    public void putFile(String filename, String parentPath, FileUploadListener listener)
    throws RecordException, IOException {
        fileUploader.putFile(filename, parentPath, listener);
    }

    public void modifyFile(String filename, FileGroupRecord updatedFileGroupRecord,
                           FileUploadListener listener)
    throws RecordException, IOException {
       fileUploader.modifyFile(filename, updatedFileGroupRecord, listener);
    }

    public String getUsername() {
        return cm.getUsername();
    }
    
    public String getPassword() {
        return cm.getPassword();
    }

    public long getUserId() {
        return cm.getUserId();
    }

    /**
     * The user's own root path, for example "/sc/42" for user id 42; RemoteVolume rewrites queued
     * queries for /sc/0 to this form.
     */
    public String getWorkingDirectory() {
        return "/sc/" + cm.getUserId();
    }

    public final Storage getStorage() {
        return storage;
    }

    /**
     * Increments before returning and persists every call, so with a stored counter of 5 the next
     * call saves "6" and returns 6, and a restart never reuses a value.
     */
    public final long getFileCounter() {
        fileCounter++;
        AppData.getInstance().setProperty("session.file_counter", Long.toString(fileCounter));
        AppData.getInstance().save();
        return fileCounter;
    }

    public void removeFileFromCache(String key) throws IOException {
        storage.removeFileFromCache(key);
    }

    /**
     * Clears both the file storage cache and the remote volume's query cache.
     */
    public void clearCaches() {
        // clear Storage cache
        storage.clearCache();

        // clear the query cache
        remoteVolume.clearCache();
    }

    public void clearQueryCache(String queryName) {
        remoteVolume.clearCache(queryName);
    }

}
