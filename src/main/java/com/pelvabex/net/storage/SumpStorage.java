/*
 * Queues file downloads and uploads and runs them over two separate file channels obtained from
 * the connection manager. A download is first looked up in the file cache; a miss joins a queue,
 * from which up to five requests at a time move into fixed slots, are sent over the get channel,
 * and have their replies matched back by message id and streamed into the cache. Uploads run one
 * at a time: a queue feeds currentUploadRequest, which is sent over the put channel and moved on
 * by the put callbacks. When a channel reports closed outside close(), the channel is cleared and
 * loading restarts, which drives the retry path, bounded per slot or per upload. open() must run
 * before any cache use, since it creates the cache.
 */
package com.pelvabex.net.storage;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.ChannelStatusListener;
import com.pelvabex.net.ConnectionManager;
import com.pelvabex.net.MessageChannel;
import com.pelvabex.net.TimeoutWatchdog;
import com.pelvabex.record.RecordException;
import com.pelvabex.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Passes itself as the listener in every get and put request it sends, so fileReady, fileGetError
 * and the filePut callbacks arrive here.
 */
public class SumpStorage implements Storage, FileChannelListener {
    private static Logger _logger = Logger.getInstance();

    /**
     * fileReady copies the stream in pieces of at most this size; a 10000-byte file is read as
     * 4096, 4096 and then 1808 bytes.
     */
    private static final int READ_CHUNK_SIZE = 4096;

    /**
     * Only the maximum value is tested: getFile hands a request at exactly
     * FILE_DOWNLOAD_MAX_PRIORITY to forceDownload, and every other priority is appended in arrival
     * order, so other values never reorder the queue.
     */
    public static final int FILE_DOWNLOAD_NO_PRIORITY = 0;
    public static final int FILE_DOWNLOAD_MAX_PRIORITY = Integer.MAX_VALUE;

    /**
     * Limit for both directions, tested with '>': a download slot or the current upload fails with
     * -11693L once its count exceeds five, that is, when it reaches six.
     */
    static final long SUMP_STORAGE_MAX_RETRIES = 5;
    /**
     * Number of download slots; it sizes both parallel arrays below and bounds every slot scan.
     * Uploads do not use it.
     */
    static final int SUMP_STORAGE_SIMULTANEOUS_TRANSFERS = 5;
    /**
     * Byte limit handed to the cache in open(): 50 × 1024 × 1024 = 52,428,800.
     */
    static final long FILE_CACHE_MAX_SIZE = 50 * 1024 * 1024; // 50 MB

    class DownloadRequest {
        int priority;
        String urlPath;
        public String groupKey;
        /**
         * A value of -1 makes sendGetRequest discard any partial cached file and send -1 as the
         * size instead of resuming.
         */
        long fileSize;
        /**
         * Replaced in sendGetRequest by the partial file's size when fileSize is not -1.
         */
        long beginOffset;
        String transform;
        String filename;
        FileDownloadListener listener;
        /**
         * True from sendGetRequest until a channel close, a retryable error or forceDownload
         * clears it; requestsNeedSending looks for slotted requests where this is false.
         */
        boolean inflight;
        /**
         * Stays -1 until sendGetRequest stores the id returned by the channel;
         * getIndexForMessageId matches replies against it.
         */
        long messageId;
    }

    class UploadRequest {
        FileGroupRecord fileGroupRecord;
        /**
         * Matched with equals() by cancelUpload and moveUploadToTop, and checked for existence
         * before the current upload is retried.
         */
        String filePath;
        FileUploadListener listener;
    }

    /**
     * Download requests not yet given a slot; the head is taken first, and forceDownload inserts
     * at index 0.
     */
    Vector downloadRequests = new Vector();
    /**
     * A null entry is a free slot. A request stays in its slot until it completes, fails, is
     * cancelled or is displaced by forceDownload.
     */
    DownloadRequest[] inflightDownloadRequests = new DownloadRequest[SUMP_STORAGE_SIMULTANEOUS_TRANSFERS];
    /**
     * Retry count for the request in the same slot index; reset to 0 when a slot is filled and
     * swapped along with it in swapRequests.
     */
    int[] getFileRetryCounts = new int[SUMP_STORAGE_SIMULTANEOUS_TRANSFERS];

    Vector uploadRequests = new Vector();
    /**
     * At most one upload runs at a time; null means none is current, and loadNextPutRequest then
     * pops the queue instead of retrying.
     */
    UploadRequest currentUploadRequest = null;

    FileChannel getFileChannel = null;
    /**
     * Set while a getChannel call is pending so a second channel is not requested; channelCreated
     * and channelClosed clear it.
     */
    boolean getFileChannelCreating = false;
    FileChannel putFileChannel = null;
    boolean putFileChannelCreating = false;

    FileCache fileCache = null;

    /**
     * Set by close(); nothing in this class resets it, so later channelClosed callbacks no longer
     * reset or reload requests.
     */
    boolean isClosing = false;

    /**
     * Counts retries of the current upload; popUploadRequest resets it to 0 for each new upload.
     */
    int putFileRetryCount = 0;

    /**
     * Builds the watchdog client that fileReady registers while reading: it reports lastUpdateTime
     * and a 30000 ms period, and on timeout it unregisters itself and kills the get channel.
     */
    public SumpStorage() {
        timeoutClient = new TimeoutWatchdog.TimeoutClient() {
            public long getLastCheckInTime() {
                return lastUpdateTime;
            }

            public long getTimeoutPeriod() {
                return 30000;
            }

            public void timedOut() {
                TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);
                _logger.error("SumpStorage - timed out. Closing get file channel.");
                if (getFileChannel != null) {
                    getFileChannel.kill();
                }
            }
        };
    }

    /**
     * Must be called before getFile, fileReady, removeFileFromCache or clearCache, all of which
     * use fileCache without a null check.
     */
    public void open() {
        fileCache = FileCacheFactory.createFileCache();
        fileCache.open("filecache", FILE_CACHE_MAX_SIZE);
    }

    /**
     * isClosing is set before the channels are closed so their channelClosed callbacks skip
     * resetting and reloading; queued requests and their listeners are left as they are.
     */
    public void close() {
        _logger.debug("SumpStorage closing");

        isClosing = true;

        if (getFileChannel != null) {
            getFileChannel.close();
        }
        getFileChannel = null;

        if (putFileChannel != null) {
            putFileChannel.close();
        }
        putFileChannel = null;
    }

    /**
     * getFile and fileReady use this to decide whether loadNextGetRequest is worth calling.
     */
    private synchronized boolean isGetRequestSlotAvailable() {
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            if (inflightDownloadRequests[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a slotted request has not yet been sent on the current get channel.
     */
    private synchronized boolean requestsNeedSending() {
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            if (inflightDownloadRequests[i] != null && !inflightDownloadRequests[i].inflight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when no slot holds the id, for example when the request was cancelled or
     * displaced before its reply arrived.
     */
    private synchronized int getIndexForMessageId(long messageId) {
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (downloadRequest != null && downloadRequest.messageId == messageId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Runs after the get channel closes: each sent request will get no reply, so it is marked
     * unsent and its slot's retry count goes up by one. The first such request is then swapped
     * into the last slot. Example: slots 1 and 3 were sent, so both counts rise and slot 1 trades
     * places with slot 4; because sendGetRequest sends in slot order, that request is now sent
     * last.
     */
    private synchronized void resetInflightRequests() {
        int firstInflightIndex = -1;

        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (downloadRequest != null && downloadRequest.inflight) {
                downloadRequest.inflight = false;
                getFileRetryCounts[i]++;
                if (-1 == firstInflightIndex) {
                    firstInflightIndex = i;
                }
            }
        }

        if (-1 != firstInflightIndex) {
            // Swap the first inflight with the last one.
            swapRequests(firstInflightIndex, SUMP_STORAGE_SIMULTANEOUS_TRANSFERS - 1);
        }
    }

    /**
     * The retry count moves with its request so the count still describes the same request; equal
     * indices do nothing.
     */
    private void swapRequests(int firstIndex, int secondIndex) {
        if (firstIndex != secondIndex) {
            DownloadRequest downloadRequest = inflightDownloadRequests[firstIndex];
            inflightDownloadRequests[firstIndex] = inflightDownloadRequests[secondIndex];
            inflightDownloadRequests[secondIndex] = downloadRequest;

            int retryCount = getFileRetryCounts[firstIndex];
            getFileRetryCounts[firstIndex] = getFileRetryCounts[secondIndex];
            getFileRetryCounts[secondIndex] = retryCount;
        }
    }

    /**
     * The cache key is urlPath + groupKey + "?" + transform, e.g. "a/" + "g" + "?" + "t" gives
     * "a/g?t". On a hit, fileAvailable is called on the caller's thread and nothing is queued.
     */
    public void getFile(int priority, String urlPath, String groupKey, long fileSize, long beginOffset, String transform, String filename, FileDownloadListener listener) {
        /*
            Steps for getting prioritized files.

            1. Add the file to the front of the queue.
            2. If we have an active transfer, kill it without notifying the listener.
            3. Push the aborted transfer to the front of the queue
            4. Continue as normal and popDownloadRequest the next item from the queue.
         */

        String url = urlPath + groupKey + "?" + transform;
        // A non-null path means the file is fully cached; sendGetRequest and fileReady rebuild the
        // same key so the partial and final files line up with this lookup.
        String filePath = fileCache.getCachedFilePath(url, filename);
        if (filePath != null) {
            // File exists in cache.  Send back a fileAvailable
            listener.fileAvailable(filePath);

        } else {
            DownloadRequest request = new DownloadRequest();
            request.priority = priority;
            request.urlPath = urlPath;
            request.groupKey = groupKey;
            request.fileSize = fileSize;
            request.beginOffset = beginOffset;
            request.transform = transform;
            request.filename = filename;
            request.listener = listener;
            request.inflight = false;
            request.messageId = -1;

            if (request.priority == FILE_DOWNLOAD_MAX_PRIORITY) {
                // forceDownload leaves the request at the head of the queue, and the slot check
                // below then moves it into a slot.
                forceDownload(request);
            }
            else {
                downloadRequests.addElement(request);
            }

            // Check to see if we need to start a new request immediately
            if (isGetRequestSlotAvailable()) {
                // loadNextGetRequest fills every empty slot in index order from the head of the
                // queue and then sends.
                loadNextGetRequest();
            }
        }
    }

    /**
     * The scan leaves availableIndex at the last slot that is empty or holds a non-maximum
     * request, unless it meets a sent non-maximum request first; it then stops there and kills the
     * get channel. Example: slots [A sent p1, B unsent p1, null, null, null] stop at slot 0, A
     * goes back to the queue unsent, and the queue reads [new, A, ...]. If all five slots hold
     * maximum-priority requests, only the new request is inserted at the head.
     */
    private synchronized void forceDownload(DownloadRequest request) {
        int availableIndex = -1;

        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (downloadRequest == null) {
                availableIndex = i;
            }
            else {
                if (downloadRequest.priority < FILE_DOWNLOAD_MAX_PRIORITY) {
                    availableIndex = i;
                }
                if (downloadRequest.inflight && downloadRequest.priority < FILE_DOWNLOAD_MAX_PRIORITY) {
                    // Kill the connection (which will stop the inflight request)
                    availableIndex = i;
                    getFileChannel.kill();
                    break;
                }
            }
        }

        // Move the displaced download request back to the queue, put our request in front and let
        // the normal process take back over to load the queue again.
        if (availableIndex != -1 && inflightDownloadRequests[availableIndex] != null)
        {
            inflightDownloadRequests[availableIndex].inflight = false;
            downloadRequests.insertElementAt(inflightDownloadRequests[availableIndex], 0);
            inflightDownloadRequests[availableIndex] = null;
        }

        downloadRequests.insertElementAt(request, 0);
    }

    /**
     * -11692L is the status this class reports for every cancellation, for uploads and downloads
     * alike.
     */
    private void cancelQueuedUpload(UploadRequest uploadRequest){
        uploadRequests.removeElement(uploadRequest);
        uploadRequest.listener.fileUploadFailed(-11692L);
    }
    
    /**
     * currentUploadRequest is cleared before the put channel is killed, so channelClosed calls
     * loadNextPutRequest, which starts the next queued upload instead of retrying this one.
     */
    private void cancelCurrentUpload() {
        currentUploadRequest.listener.fileUploadFailed(-11692L);
        currentUploadRequest = null;
        // The put channel can still be null while its creation is pending; then channelCreated
        // finds no current upload and sends nothing.
        if (putFileChannel != null) {
            putFileChannel.kill();
        }
    }

    /**
     * Moves only the first exact filePath match to the head of the queue; does nothing when no
     * queued upload matches, and never affects the current upload.
     */
    public synchronized void moveUploadToTop(String filePath) {
        UploadRequest theUpload = null;
        for (Enumeration e = uploadRequests.elements(); e.hasMoreElements();) {
            UploadRequest uploadRequest = (UploadRequest) e.nextElement();
            if (uploadRequest.filePath.equals(filePath)){
                theUpload = uploadRequest;
                break;
            }
        }
        
        if (null != theUpload) {
            uploadRequests.removeElement(theUpload);
            uploadRequests.insertElementAt(theUpload, 0);
        }
    }

    /**
     * The queue is searched first and only the first match is cancelled; returning at once keeps
     * the enumeration from being used after its vector changes. A matching current upload is
     * stopped only when abortInTransfer is true and otherwise runs to its end.
     */
    public synchronized void cancelUpload(String filePath,boolean abortInTransfer) {
        for (Enumeration e = uploadRequests.elements(); e.hasMoreElements();) {
            UploadRequest uploadRequest = (UploadRequest) e.nextElement();
            if (uploadRequest.filePath.equals(filePath)) {
                cancelQueuedUpload(uploadRequest);
                return;
            }
        }
        
        if (currentUploadRequest != null && currentUploadRequest.filePath.equals(filePath) && abortInTransfer) {
            cancelCurrentUpload();
        }
    }

    /**
     * Same as the path overload, but matches listeners by identity.
     */
    public synchronized void cancelUpload(FileUploadListener listener, boolean abortInTransfer) {
        for (Enumeration e = uploadRequests.elements(); e.hasMoreElements();) {
            UploadRequest uploadRequest = (UploadRequest) e.nextElement();
            if (uploadRequest.listener == listener) {
                cancelQueuedUpload(uploadRequest);
                return;
            }
        }
        
        if (currentUploadRequest != null && listener == currentUploadRequest.listener && abortInTransfer) {
            cancelCurrentUpload();
        }
    }
    
    /**
     * Reports -11692L to the listener after removing the request from the queue.
     */
    private void cancelQueuedDownload(DownloadRequest downloadRequest) {
        downloadRequests.removeElement(downloadRequest);
        downloadRequest.listener.fileDownloadFailed(-11692L);
    }

    /**
     * Cancels the queued or inflight download request whose urlPath matches
     * (ignoring case).
     */
    public void cancelDownload(String urlPath,boolean abortInTransfer) {
        // Only urlPath is compared, not groupKey or transform, and only the first match is
        // cancelled; queued requests are checked before slotted ones.
        for (Enumeration e = downloadRequests.elements(); e.hasMoreElements();) {
            DownloadRequest downloadRequest = (DownloadRequest) e.nextElement();
            if (downloadRequest.urlPath.equalsIgnoreCase(urlPath)){
                cancelQueuedDownload(downloadRequest);
                return;
            }
        }
        
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (null != downloadRequest && downloadRequest.urlPath.equalsIgnoreCase(urlPath)) {
                cancelInflightDownload(downloadRequest,i,abortInTransfer);
                return;
            }
        }
    }            

    /**
     * Same as the path overload, but matches listeners by identity.
     */
    public synchronized void cancelDownload(FileDownloadListener listener,boolean abortInTransfer) {
        for (Enumeration e = downloadRequests.elements(); e.hasMoreElements();) {
            DownloadRequest downloadRequest = (DownloadRequest) e.nextElement();
            if (downloadRequest.listener == listener) {
                cancelQueuedDownload(downloadRequest);
                return;
            }
        }
        
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (null != downloadRequest && downloadRequest.listener == listener) {
                cancelInflightDownload(downloadRequest,i, abortInTransfer);
                return;
            }
        }
    }
    
    /**
     * The listener is told and the slot freed in every case. If the request was sent and
     * abortInTransfer is false, the channel stays up and the later reply finds no slot for its id,
     * so fileReady does not write it.
     */
    private synchronized void cancelInflightDownload(DownloadRequest downloadRequest,int i,boolean abortInTransfer){
        downloadRequest.listener.fileDownloadFailed(-11692L);
        inflightDownloadRequests[i] = null;
        if (downloadRequest.inflight && abortInTransfer) {
            // Kill the current connection
            getFileChannel.kill();
        }
        
        // Check to see if we need to start another get request
        if (downloadRequests.size() > 0) {
            // Refills only when something is queued; the freed slot otherwise waits for the next
            // getFile.
            loadNextGetRequest();
        }
    }

    /**
     * For each slot: an occupied slot whose count exceeds the limit fails with -11693L and is
     * refilled from the queue, and an empty slot is simply refilled. Example: slot 2 with count 6
     * fails and takes the queue head with count 0. A channel is then used only if some slotted
     * request is still unsent.
     */
    private synchronized void loadNextGetRequest() {
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            if (inflightDownloadRequests[i] != null) {
                // Give up on requests that exceeded the retry limit
                if (getFileRetryCounts[i] > SUMP_STORAGE_MAX_RETRIES) {
                    inflightDownloadRequests[i].listener.fileDownloadFailed(-11693L);
                    inflightDownloadRequests[i] = null;
                    popDownloadRequest(i);
                }
            }
            else {
                popDownloadRequest(i);
            }
        }

        if (requestsNeedSending()) {
            getDownloadFileChannel();
        }
    }

    /**
     * Does nothing on an empty queue, leaving the slot as it was; otherwise the new occupant
     * starts with a retry count of 0.
     */
    private synchronized void popDownloadRequest(int index) {
        synchronized (downloadRequests) {
            if (!downloadRequests.isEmpty()) {
                getFileRetryCounts[index] = 0;
                inflightDownloadRequests[index] = (DownloadRequest) downloadRequests.elementAt(0);
                downloadRequests.removeElementAt(0);
            }
        }
    }

    /**
     * Handles three cases: with no channel and none pending, one is requested; with a request
     * pending, nothing happens and channelCreated sends later; with a channel present, it sends
     * now.
     */
    private synchronized void getDownloadFileChannel() {
        if (getFileChannel == null && !getFileChannelCreating) {
            getFileChannelCreating = true;

            getFileChannel = (FileChannel) ConnectionManager.getInstance().getChannel("ScFileChannel", (byte) 2,
                new ChannelStatusListener() {
                // Clears the channel and resets sent requests before reloading; the reset leaves
                // unsent requests, so loadNextGetRequest asks for a new channel.
                public void channelClosed() {
                    _logger.debug("Get File Channel closed");
                    getFileChannelCreating = false;

                    if (!isClosing) {
                        clearGetFileChannel();

                        // Reset the inflight requests so they'll be sent again
                        resetInflightRequests();

                        loadNextGetRequest();
                    }
                }

                public void channelCreated(MessageChannel channel) {
                    getFileChannelCreating = false;
                    // The channel delivered here replaces whatever getChannel returned.
                    getFileChannel = (FileChannel) channel;

                    if (requestsNeedSending()) {
                        sendGetRequest();
                    }
                }
            });
        }

        else if (getFileChannel != null) {
            sendGetRequest();
        }
    }

    private synchronized void clearGetFileChannel() {
        getFileChannel = null;
    }

    /**
     * Sends every slotted unsent request in slot order, marking it inflight and storing the
     * returned message id. With a partial cached file and a size cap, the request resumes: for
     * fileSize 10000 and a 4096-byte partial file, beginOffset becomes 4096 and 5904 bytes are
     * requested.
     */
    private synchronized void sendGetRequest() {
        for (int i = 0; i < SUMP_STORAGE_SIMULTANEOUS_TRANSFERS; i++) {
            DownloadRequest downloadRequest = inflightDownloadRequests[i];
            if (downloadRequest != null && !downloadRequest.inflight) {
                long requestSize = downloadRequest.fileSize;
                String url = downloadRequest.urlPath + downloadRequest.groupKey + "?" + downloadRequest.transform;
                String path = fileCache.getCachedPartialFilePath(url, downloadRequest.filename);
                if (path != null) {
                    File f = FileFactory.createFile();
                    try {
                        f.open(path);

                        if (requestSize != -1) {
                            // If we're going after a size cap (transform), the beginning
                            // offset starts with the current size of the downloaded image
                            downloadRequest.beginOffset = f.fileSize();
                            requestSize = requestSize - downloadRequest.beginOffset;

                        } else {
                            // Otherwise, just delete the file because we need to start at 0
                            String fileName = f.getName();
                            // The partial file is removed from the cache, and the request keeps
                            // its own beginOffset and a size of -1.
                            fileCache.removeFileFromCache( fileName );
                        }
                    }
                    catch (IOException e) {
                        // After an open or size failure the request is still sent, with its
                        // original offset and size.
                        _logger.error("SumpStorage sendGetRequest get partial file size exception", e);
                    }
                    finally {
                        try {
                            f.close();
                        }
                        catch (IOException e) {
                            _logger.error("SumpStorage error while closing the file", e);
                        }
                    }
                }

                // Marked before sending so requestsNeedSending and a later reset see it as sent.
                downloadRequest.inflight = true;
                downloadRequest.messageId = getFileChannel.getFile(downloadRequest.urlPath, downloadRequest.groupKey,
                        requestSize, downloadRequest.beginOffset, downloadRequest.transform, this);
            }
        }
    }

    /**
     * Statuses -11695L and -11696L keep the slot, add one to its count and mark it unsent for
     * another try; any other status fails the request with that status and frees the slot. The get
     * channel is then closed whatever the status, even for an unknown id, before loading resumes.
     */
    public void fileGetError(long messageId, long status) {
        _logger.error("SumpStorage file get error="+status+", messageid="+messageId);

        int index = getIndexForMessageId(messageId);
        if (index >= 0) {
            synchronized (this) 
            {
                if (status == -11695L || status == -11696L) {
                    getFileRetryCounts[index]++;
                    inflightDownloadRequests[index].inflight = false;
                }
                else {
                    inflightDownloadRequests[index].listener.fileDownloadFailed(status);
                    inflightDownloadRequests[index] = null;
                }
            }
        }        
        getFileChannel.close();
        loadNextGetRequest();
    }

    private TimeoutWatchdog.TimeoutClient timeoutClient = null;
    /**
     * Refreshed before every read in fileReady; the watchdog client reports it as the last
     * check-in time.
     */
    long lastUpdateTime = new Date().getTime();

    /**
     * Finds the slot by message id; an unknown id skips the copy and only refills slots. The
     * stream is copied into the cache's write stream while the watchdog watches for a stalled
     * read; only a complete copy frees the slot and calls fileAvailable.
     */
    public void fileReady(long messageId, InputStream is, long fileSize) {
        _logger.debug("SumpStorage FILE READY. fileSize="+fileSize+", messageid="+messageId);

        // Write the data to disk
        int index = getIndexForMessageId(messageId);
        if (index >= 0)
        {
            DownloadRequest downloadRequest;
            synchronized (this) {
                downloadRequest = inflightDownloadRequests[index];
            }

            String url = downloadRequest.urlPath + downloadRequest.groupKey + "?" + downloadRequest.transform;
            OutputStream os = fileCache.getWriteIOS(url, downloadRequest.filename);

            // Setup a timeout client for this read operation
            lastUpdateTime = new Date().getTime();
            TimeoutWatchdog.getInstance().addTimeoutClient(timeoutClient);

            int totalBytesRead = 0;
            int bytesRead = 0;
            byte[] buf = new byte[READ_CHUNK_SIZE];
            do {
                int bytesToRead = READ_CHUNK_SIZE;
                // Caps the last read at the bytes remaining: with fileSize 10000 and 8192 already
                // read, bytesToRead becomes 1808.
                if (bytesToRead > fileSize - totalBytesRead) {
                    bytesToRead = (int)fileSize - totalBytesRead;
                }

                try {
                    lastUpdateTime = new Date().getTime();

                    bytesRead = is.read(buf, 0, bytesToRead);
                    if (bytesRead != -1) {
                        os.write(buf, 0, bytesRead);
                        downloadRequest.listener.fileDownloadProgress(totalBytesRead, fileSize);
                    }
                }
                catch (IOException e) {
                    // On a read error the slot stays occupied and the listener is not told here;
                    // only the channel is killed.
                    TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);
                    _logger.error("SumpStorage fileReady - error downloading file. Closing connection.", e);
                    if (getFileChannel != null) {
                        getFileChannel.kill();
                    }
                    return;
                }

                totalBytesRead += bytesRead;

            } while (bytesRead != -1 && totalBytesRead != fileSize);


            // Remove the timeout client
            TimeoutWatchdog.getInstance().removeTimeoutClient(timeoutClient);

            if (totalBytesRead != fileSize) {
                // The transmission stopped before the whole file arrived.
                // Close the channel so the inflight requests are reset and sent again.
                _logger.error("SumpStorage error downloading file. expected size="+fileSize+", actual size="+totalBytesRead);
                // The slot is kept, so the request is still in place to be sent again.
                getFileChannel.close();
                return;
            }

            synchronized (this)
            {
                // Remove this request as an inflight request
                inflightDownloadRequests[index] = null;
            }

            // closeWriteIOS returns the cached file's path, which is handed to the listener.
            downloadRequest.listener.fileAvailable(fileCache.closeWriteIOS(os));
        }

        // Whether or not the id matched, the free slots are refilled from the queue.
        if (isGetRequestSlotAvailable()) {
            loadNextGetRequest();
        }
    }

    /**
     * The upload is always queued first, then started only if nothing is current; getPath is used
     * only for logging, so its RecordException is ignored.
     */
    public void putFile(FileGroupRecord fileGroupRecord, String filePath, FileUploadListener listener){
        // Add the upload to the queue.
        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.fileGroupRecord = fileGroupRecord;
        uploadRequest.filePath = filePath;
        uploadRequest.listener = listener;

        uploadRequests.addElement(uploadRequest);

        if (currentUploadRequest == null) {
            try {
                _logger.debug("SumpStorage: putFile: " + fileGroupRecord.getPath());
            } catch(RecordException re) {
                // Path is only needed for logging
            }
            // loadNextPutRequest pops the queue head, which may be an earlier upload moved there
            // by moveUploadToTop rather than this one.
            loadNextPutRequest();
        } else {
            try {
                _logger.debug("SumpStorage: putFile for: " + fileGroupRecord.getPath()
                              + " in queue behind: " + currentUploadRequest.fileGroupRecord.getPath());
            } catch(RecordException re) {
                // Path is only needed for logging
            }
        }
    }

    /**
     * Serves both to retry and to start: a current upload means a retry, so its count goes up and
     * it fails with -11693L past the limit, or with 1005L if its file no longer exists; otherwise
     * it is kept and sent again. With no current upload, the queue head is taken.
     */
    private void loadNextPutRequest() {
        if (currentUploadRequest != null) {
            if (++putFileRetryCount > SUMP_STORAGE_MAX_RETRIES) {
                currentUploadRequest.listener.fileUploadFailed(-11693L);
                currentUploadRequest = null;
                popUploadRequest();
            } else if(!FileUtil.exists(currentUploadRequest.filePath)) {
				// cancel the upload because the file no longer exists
				currentUploadRequest.listener.fileUploadFailed(1005L);
				currentUploadRequest = null;
				popUploadRequest();
			}
        } else {
            popUploadRequest();
        }

        // With an empty queue nothing becomes current, so no put channel is requested.
        if (currentUploadRequest != null) {
            getUploadFileChannel();
        }
    }

    /**
     * Each newly popped upload starts with a retry count of 0.
     */
    private void popUploadRequest() {
        synchronized (uploadRequests) {
            if (!uploadRequests.isEmpty()) {
                putFileRetryCount = 0;
                currentUploadRequest = (UploadRequest) uploadRequests.elementAt(0);
                uploadRequests.removeElementAt(0);
            }
        }
    }

    /**
     * Mirrors the get path: it requests a channel, waits for a pending one, or sends on an
     * existing one.
     */
    private void getUploadFileChannel() {
        if (putFileChannel == null && !putFileChannelCreating) {
            putFileChannelCreating = true;

            putFileChannel = (FileChannel) ConnectionManager.getInstance().getChannel("ScFileChannel", (byte) 2,
                new ChannelStatusListener() {
                public void channelClosed() {
                    _logger.debug("Put File Channel closed");
                    putFileChannelCreating = false;

                    if (!isClosing) {
                        clearPutFileChannel();
                        // An upload still current when the channel closes counts as one retry in
                        // loadNextPutRequest.
                        loadNextPutRequest();
                    }
                }

                public void channelCreated(MessageChannel channel) {
                    _logger.debug("Put File Channel created");
                    putFileChannelCreating = false;
                    putFileChannel = (FileChannel) channel;

                    // The upload may have been cancelled while the channel was being created.
                    if (currentUploadRequest != null) {
                        sendPutRequest();
                    }
                }
            });
        }

        else if (putFileChannel != null) {
            sendPutRequest();
        }
    }

    private synchronized void clearPutFileChannel() {
        putFileChannel = null;
    }

    /**
     * A FileChannelException counts as a retry of the same upload through loadNextPutRequest.
     */
    private void sendPutRequest() {
        if (currentUploadRequest != null) {
            try {
                try {
                    // Log where the file upload is getting started:
                    _logger.debug("SumpStorage: sendPutRequest: " + currentUploadRequest.fileGroupRecord.getPath());
                } catch(RecordException re) {
                    // Path is only needed for logging
                }

                putFileChannel.putFile(currentUploadRequest.fileGroupRecord, currentUploadRequest.filePath, this);
            } catch (FileChannelException e) {
                _logger.error("Error sending file \""+currentUploadRequest.filePath+"\"", e);
                loadNextPutRequest();
            }
        }
    }

    /**
     * Every status except -11698L is retried; -11698L fails the upload with that status and moves
     * on to the queue.
     */
    public void filePutError(long status) {
        // Retry if applicable
        _logger.debug("SumpStorage - File upload failed with status: " + status);
        
        if (shouldRetryPut(status)) {
            loadNextPutRequest();
        } else {
            // A failure that is not retried fails this upload and starts the next queued one.
            currentUploadRequest.listener.fileUploadFailed(status);
            currentUploadRequest = null;
            loadNextPutRequest();
        }
    }

    private boolean shouldRetryPut(long nStatus) {
        return ( nStatus == -11698L ? false : true );
    }

    /**
     * Forwards channel progress to the current upload's listener.
     */
    public void filePutUpdate(long bytesRead, long totalSize) {
        currentUploadRequest.listener.fileUploadProgress(bytesRead, totalSize);
    }

    public void filePutComplete() {
        currentUploadRequest.listener.fileUploadComplete(currentUploadRequest.fileGroupRecord);
        // Cleared first so loadNextPutRequest starts the next queued upload instead of counting a
        // retry.
        currentUploadRequest = null;

        loadNextPutRequest();
    }

    /**
     * Delegates to the cache, so open() must have run first.
     */
    public void removeFileFromCache(String filename) throws IOException {
        fileCache.removeFileFromCache(filename);
    }

    /**
     * Delegates to the cache; open() must have run first.
     */
    public void clearCache() {
        fileCache.clear();
    }
}
