/*
 * Queues file downloads and uploads against a remote server and stores downloads in a local file
 * cache. getFile completes at once on a cache hit; otherwise the request waits in pendingGets
 * until one of five getSlots is free, then sendGetRequests sends every unsent slot over a shared
 * get channel, and onFileReady streams the reply into the cache and frees the slot. Uploads run
 * one at a time through activePut on a separate put channel, and onFilePutDone or onFilePutError
 * moves on to the next. When a channel closes, its unfinished work is counted as a retry and sent
 * again on a new channel. init must run before getFile, because it creates the cache.
 */
package app.session.cache;

import app.core.FileAccess;
import app.core.FileFactory;
import app.datastore.model.FileGroup;
import app.log.Logger;
import app.net.session.ChannelBase;
import app.net.session.ConnectionListener;
import app.net.session.ConnectionManager;
import app.net.session.TimeoutWatchdog;
import app.tables.RecordException;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * @exclude Handler for sequentially processing a queue of file get and put
 *          requests.
 */

public class SumpStorage implements FileStorage, FileTransferListener {
    private static Logger log = Logger.getInstance();

    /**
     * One download request. requestedOffset is -1 for a whole file. downloadedBytes starts as the
     * rangeLength given to getFile and is replaced by the length of a partial cached file when one
     * exists. messageId stays -1 until the request is sent.
     */
    class GetRequest {
        int priority;
        String host;
        public String remotePath;
        long requestedOffset;
        long downloadedBytes;
        String query;
        String cacheKey;
        FileGetListener callback;
        boolean inProgress;
        long messageId;
    }

    /**
     * One upload request, held in pendingPuts until it becomes activePut.
     */
    class PutRequest {
        FileGroup fileObject;
        String fileName;
        FilePutListener callback;
    }

    /**
     * Requests waiting for a free slot, in arrival order. Only enqueueFront inserts at the head.
     */
    Vector pendingGets = new Vector();
    /**
     * Up to five downloads are in flight at once; a null entry is a free slot. slotRetries runs
     * parallel to getSlots, and swapSlots keeps the two arrays aligned.
     */
    GetRequest[] getSlots = new GetRequest[5];
    int[] slotRetries = new int[5];

    Vector pendingPuts = new Vector();
    /**
     * The single upload in progress; everything else waits in pendingPuts.
     */
    PutRequest activePut = null;

    FileTransferHandler getChannel = null;
    /**
     * Set while a connection request is outstanding, so that a second channel is not requested
     * before the first attaches or closes.
     */
    boolean getChannelOpening = false;

    FileTransferHandler putChannel = null;
    boolean putChannelOpening = false;

    FileCache cache = null;
    /**
     * Set by close so that the channel-closed callbacks return without reopening or retrying.
     */
    boolean closed = false;
    /**
     * Counts processPutQueue calls for the current activePut; nextPut resets it to 0.
     */
    int putAttempts = 0;
    /**
     * Updated on each read in onFileReady; the idle timer measures its 30-second period from this
     * value.
     */
    long lastActivity = new Date().getTime();

    private TimeoutWatchdog.Timeoutable idleTimer = null;

    /**
     * Constructs the SumpStorage object
     */
    public SumpStorage() {
        // Registered only while onFileReady is reading. If no read happens within 30 seconds, the
        // timer unregisters itself and disconnects the get channel, and the close handler then
        // requeues the in-progress slots as retries.
        idleTimer = new TimeoutWatchdog.Timeoutable() {
            public long getLastCheckIn() {
                return lastActivity;
            }

            public void onTimeout() {
                TimeoutWatchdog.getInstance().unregister(idleTimer);
                log.error("SumpStorage - timed out. Closing get file channel.");
                if (getChannel != null) {
                    getChannel.disconnect();
                }
            }

            public long getTimeoutPeriod() {
                return 30000; // 30 sec
            }
        };
    }

    /**
     * A slot whose retry count has passed 5, that is on its sixth retry, fails with -11693 and is
     * refilled; empty slots are refilled from the head of pendingGets. The channel is opened only
     * when some slot holds an unsent request.
     */
    private synchronized void processGetQueue() {
        int i;
        for (i = 0; i < 5; i++) {
            if (getSlots[i] != null) {
                if (slotRetries[i] > 5) {
                    getSlots[i].callback.onFileSize(-11693);
                    getSlots[i] = null;
                    fillSlot(i);
                }
            } else {
                fillSlot(i);
            }
        }

        if (hasActiveGet()) {
            openGetChannel();
        }
    }

    /**
     * Every call counts as one attempt for the active put. On the sixth call it is failed with
     * -11693, and a local file that does not exist fails it with 1005.
     */
    private void processPutQueue() {
        if (activePut != null) {
            if (++putAttempts > 5) {
                activePut.callback.onFailed(-11693);
                activePut = null;
                nextPut();
            } else if (!FileUtil.exists(activePut.fileName)) {
                activePut.callback.onFailed(1005);
                activePut = null;
                nextPut();
            }
        } else {
            nextPut();
        }

        // Either opens the put channel or, if it is already open, sends the upload at once.
        if (activePut != null) {
            openPutChannel();
        }
    }

    /**
     * Each newly filled slot starts with zero retries. When pendingGets is empty, the slot stays
     * null.
     */
    private synchronized void fillSlot(int index) {
        synchronized (pendingGets) {
            if (!pendingGets.isEmpty()) {
                slotRetries[index] = 0;
                getSlots[index] = (GetRequest) pendingGets.elementAt(0);
                pendingGets.removeElementAt(0);
            }
        }
    }

    /**
     * Leaves activePut unchanged when the queue is empty, so callers clear it first.
     */
    private void nextPut() {
        synchronized (pendingPuts) {
            if (!pendingPuts.isEmpty()) {
                putAttempts = 0;
                activePut = (PutRequest) pendingPuts.elementAt(0);
                pendingPuts.removeElementAt(0);
            }
        }
    }

    /**
     * True when any slot holds a request that has not yet been sent, meaning there is work for
     * sendGetRequests.
     */
    private synchronized boolean hasActiveGet() {
        int i;
        for (i = 0; i < 5; i++) {
            if ((getSlots[i] != null) && (!getSlots[i].inProgress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs after the get channel is lost. Every in-progress slot is marked unsent and its retry
     * count is raised by one. The first such slot is swapped into slot 4, so sendGetRequests,
     * which scans from index 0, sends it last. For example, if slots 1 and 3 were in progress,
     * both counts rise and slot 1 trades places with slot 4.
     */
    private synchronized void resetRetryFlags() {
        int i;
        int first = -1;
        for (i = 0; i < 5; i++) {
            GetRequest slot = getSlots[i];

            if (slot != null) {
                if (slot.inProgress) {
                    slot.inProgress = false;
                    ++slotRetries[i];
                    if (-1 == first) {
                        first = i;
                    }
                }
            }
        }

        if (-1 != first) {
            swapSlots(first, 4);
        }
    }

    /**
     * Requires an open getChannel; it is reached only after the channel exists. A partial cached
     * file is reused by shortening the request. For example, a requestedOffset of 1000 with a
     * 400-byte partial file sends offset 600 with 400 as the length argument. When the offset is
     * -1, the partial file is removed instead, so the whole file is fetched from the start.
     */
    private synchronized void sendGetRequests() {
        GetRequest slot;
        String fullPath;
        String cachePath;
        long offset;
        FileAccess fileObj;
        int i;
        for (i = 0; i < 5; i++) {
            slot = getSlots[i];
            if (slot != null && !slot.inProgress) {
                offset = slot.requestedOffset;
                fullPath = slot.host + slot.remotePath + "?" + slot.query;
                cachePath = cache.getCachedPartialFilePath(fullPath, slot.cacheKey);

                if (cachePath != null) {
                    fileObj = FileFactory.create();
                    try {
                        fileObj.setPath(cachePath);

                        if (offset != -1) {
                            slot.downloadedBytes = fileObj.length();
                            offset -= slot.downloadedBytes;
                        } else {
                            String fileName = fileObj.getName();
                            cache.removeFileFromCache(fileName); // existing file is
                            // stale
                        }
                    } catch (IOException ioe) {
                        log.error("SumpStorage sendGetRequest get partial file size exception", ioe);
                    } finally {
                        fileObj.close();
                    }
                }

                slot.inProgress = true;
                // The returned id is how findSlot later matches onFileReady and onFileGetError
                // back to this slot.
                slot.messageId = getChannel.requestFile(slot.host, slot.remotePath, offset,
                        slot.downloadedBytes, slot.query, this);
            }
        }
    }

    /**
     * A FileTransferException counts as an attempt through processPutQueue, which resends the same
     * upload until the sixth attempt fails it.
     */
    private void sendPutRequest() {
        if (activePut != null) {
            try {
                try {
                    log.debug("SumpStorage: sendPutRequest: " + activePut.fileObject.getPath());
                } catch (RecordException e) {
                }
                putChannel.pushFile(activePut.fileObject, activePut.fileName, this);
            } catch (FileTransferException fte) {
                log.error("Error sending file \"" + activePut.fileName + "\"", fte);
                processPutQueue();
            }
        }
    }

    /**
     * Moves the retry count together with its request, so a count never follows a different
     * download.
     */
    private void swapSlots(int slot1, int slot2) {
        if (slot1 != slot2) {
            GetRequest request = getSlots[slot1];
            getSlots[slot1] = getSlots[slot2];
            getSlots[slot2] = request;

            int retries = slotRetries[slot1];
            slotRetries[slot1] = slotRetries[slot2];
            slotRetries[slot2] = retries;
        }
    }

    private synchronized void clearGetChannel() {
        getChannel = null;
    }

    private synchronized void clearPutChannel() {
        putChannel = null;
    }

    /**
     * Frees a slot for a request with priority Integer.MAX_VALUE. replaceIndex ends on the last
     * slot that is empty or holds a lower priority. An in-progress lower-priority slot stops the
     * scan and disconnects the channel, which also requeues the other in-progress slots. The
     * displaced request goes back to the head of pendingGets, and the new request is inserted
     * ahead of it. For example, with five full, unsent, priority-1 slots, slot 4 is displaced.
     */
    private synchronized void enqueueFront(GetRequest getReq) {
        int replaceIndex = -1;
        int i;
        GetRequest slot;
        for (i = 0; i < 5; ++i) {
            slot = getSlots[i];

            if (slot == null) {
                replaceIndex = i;
                continue;
            } else {
                if (slot.priority < Integer.MAX_VALUE) {
                    replaceIndex = i;
                }

                if (slot.inProgress && slot.priority < Integer.MAX_VALUE) {
                    // Disconnect so the high priority download can take this
                    // slot.
                    getChannel.disconnect();
                    break;
                }
            }
        }

        if (i >= 5) {
            i = replaceIndex;
        }

        if (-1 != i && getSlots[i] != null) {
            getSlots[i].inProgress = false;
            pendingGets.insertElementAt(getSlots[i], 0);
            getSlots[i] = null;
        }

        pendingGets.insertElementAt(getReq, 0);
    }

    /**
     * The handler returned by send is stored right away; onConnectionAttached stores the attached
     * channel and sends any unsent slots.
     */
    private synchronized void openGetChannel() {
        if (getChannel == null && !getChannelOpening) {
            getChannelOpening = true;
            getChannel = (FileTransferHandler) ConnectionManager.getInstance().send("ScFileChannel",
                    (byte) 2, new ConnectionListener() {
                        public void onConnectionAttached(ChannelBase channel) {
                            getChannelOpening = false;
                            getChannel = (FileTransferHandler) channel;

                            if (hasActiveGet()) {
                                sendGetRequests();
                            }
                        }

                        // Unless close has run, this drops the channel, counts a retry for each
                        // in-progress slot, and lets processGetQueue fail over-retried slots and
                        // reopen a channel.
                        public void onConnectionClosed() {
                            log.debug("Get File Channel closed");
                            getChannelOpening = false;
                            if (closed) {
                                return;
                            }

                            clearGetChannel();
                            resetRetryFlags();
                            processGetQueue();
                        }
                    });
        } else if (getChannel != null) {
            sendGetRequests();
        }
    }

    /**
     * Returns -1 when no slot carries the id, for example after the slot was freed or its request
     * was requeued with a new id pending.
     */
    private synchronized int findSlot(long messageId) {
        GetRequest slot;
        for (int i = 0; i < 5; ++i) {
            slot = getSlots[i];
            if (slot != null && slot.messageId == messageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same open-once pattern as openGetChannel, guarded by putChannelOpening.
     */
    private void openPutChannel() {
        if (putChannel == null && !putChannelOpening) {
            putChannelOpening = true;
            putChannel = (FileTransferHandler) ConnectionManager.getInstance().send("ScFileChannel",
                    (byte) 2, new ConnectionListener() {
                        public void onConnectionAttached(ChannelBase channel) {
                            log.debug("Put File Channel created");
                            putChannelOpening = false;
                            putChannel = (FileTransferHandler) channel;

                            if (activePut != null) {
                                sendPutRequest();
                            }
                        }

                        // A closed put channel counts as one attempt for the active upload through
                        // processPutQueue.
                        public void onConnectionClosed() {
                            log.debug("Put File Channel closed");
                            putChannelOpening = false;
                            if (closed) {
                                return;
                            }

                            clearPutChannel();
                            processPutQueue();
                        }
                    });
        } else if (putChannel != null) {
            sendPutRequest();
        }
    }

    private synchronized boolean hasEmptySlot() {
        for (int i = 0; i < 5; ++i) {
            if (getSlots[i] == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init() {
        // Must precede getFile and sendGetRequests, which use cache; the second argument is 1024 *
        // 1024 * 50 = 52,428,800.
        cache = FileCacheFactory.createFileCache();
        cache.open("filecache", 1024 * 1024 * 50);
    }

    @Override
    public void putFile(FileGroup obj, String srcPath, FilePutListener callback) {
        PutRequest putReq = new PutRequest();
        putReq.fileObject = obj;
        putReq.fileName = srcPath;
        putReq.callback = callback;
        pendingPuts.addElement(putReq);

        // Processing starts only when nothing is uploading. Otherwise the request waits until
        // onFilePutDone or onFilePutError advances the queue.
        if (activePut == null) {
            try {
                log.debug("SumpStorage: putFile: " + obj.getPath());
            } catch (RecordException e) {
            }
            processPutQueue();
        } else {
            try {
                log.debug("SumpStorage: putFile for: " + obj.getPath() + " in queue behind: "
                        + activePut.fileObject.getPath());
            } catch (RecordException e) {
            }
        }
    }

    @Override
    public void onFileReady(long messageId, InputStream content, long fileSize) {
        log.debug("SumpStorage FILE READY. fileSize=" + fileSize + ", messageid=" + messageId);
        GetRequest slot;
        int slotNum = findSlot(messageId);
        if (slotNum >= 0) {
            int nread;
            String filePath;
            String cachePath;
            OutputStream out;
            synchronized (this) {
                slot = getSlots[slotNum];
            }

            filePath = slot.host + slot.remotePath + "?" + slot.query;
            out = cache.getWriteIOS(filePath, slot.cacheKey);
            lastActivity = new Date().getTime();
            TimeoutWatchdog.getInstance().register(idleTimer);
            byte b[] = new byte[4096];
            nread = 0;
            int num = 0;
            int rlen = 0;
            do {
                // Each read stops at fileSize. For fileSize 10000, the reads ask for 4096, 4096,
                // then 1808 bytes.
                rlen = (4096 > fileSize - nread) ? (int) fileSize - nread : 4096;

                try {
                    lastActivity = new Date().getTime();
                    num = content.read(b, 0, rlen);

                    if (num != -1) {
                        out.write(b, 0, num);
                        // Reports the bytes received before this chunk, since nread is increased
                        // only after the callback.
                        slot.callback.onGetProgress(nread, fileSize);
                    }
                } catch (IOException ioe) {
                    TimeoutWatchdog.getInstance().unregister(idleTimer);
                    log.error("SumpStorage fileReady - error downloading file. Closing connection.",
                            ioe);
                    // The slot is kept, so the close handler retries it with one more retry
                    // counted.
                    if (getChannel != null) {
                        getChannel.disconnect();
                    }
                    return;
                }

                nread += num;
            } while (num != -1 && nread != fileSize);

            TimeoutWatchdog.getInstance().unregister(idleTimer);
            // A short stream shuts the channel down and keeps the slot, so the download is
            // retried.
            if (nread != fileSize) {
                log.error("SumpStorage error downloading file. expected size=" + fileSize
                        + ", actual size=" + nread);
                getChannel.shutdown();
                return;
            }

            // The slot is freed before the stream is closed; the callback then gets the final
            // cache path.
            synchronized (this) {
                getSlots[slotNum] = null;
            }
            cachePath = cache.closeWriteIOS(out);
            slot.callback.onGetComplete(cachePath);
        }

        // Runs even when the message id matched no slot, so free slots are still refilled.
        if (hasEmptySlot()) {
            processGetQueue();
        }
    }

    @Override
    public void close() {
        log.debug("SumpStorage closing");
        // Set before shutting the channels down, so their close callbacks return early instead of
        // reopening.
        closed = true;
        if (getChannel != null) {
            getChannel.shutdown();
        }
        getChannel = null;
        if (putChannel != null) {
            putChannel.shutdown();
        }
        putChannel = null;
    }

    @Override
    public void onFileGetError(long messageId, long errCode) {
        log.error("SumpStorage file get error=" + errCode + ", messageid=" + messageId);
        int slotNum = findSlot(messageId);

        if (slotNum >= 0) {
            synchronized (this) {
                // -11695 and -11696 keep the request in its slot and count a retry. Any other code
                // is reported through onFileSize and frees the slot. The channel is shut down in
                // every case.
                if (errCode == -11695 || errCode == -11696) {
                    ++slotRetries[slotNum];
                    getSlots[slotNum].inProgress = false;
                } else {
                    getSlots[slotNum].callback.onFileSize(errCode);
                    getSlots[slotNum] = null;
                }
            }
        }

        getChannel.shutdown();
        processGetQueue();
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public void getFile(int priority, String host, String path, long rangeStart, long rangeLength,
            String query, String cacheKey, FileGetListener callback) {
        String fileName = host + path + "?" + query;
        // A cache hit calls onGetComplete immediately and queues nothing.
        String cachePath = cache.getCachedFilePath(fileName, cacheKey);

        if (cachePath != null) {
            callback.onGetComplete(cachePath);
        } else {
            GetRequest getReq = new GetRequest();
            getReq.priority = priority;
            getReq.host = host;
            getReq.remotePath = path;
            getReq.requestedOffset = rangeStart;
            // rangeLength is kept in downloadedBytes, which sendGetRequests may overwrite with the
            // length of a partial file.
            getReq.downloadedBytes = rangeLength;
            getReq.query = query;
            getReq.cacheKey = cacheKey;
            getReq.callback = callback;
            getReq.inProgress = false;
            getReq.messageId = -1;

            // Only Integer.MAX_VALUE jumps the queue; every other priority goes to the tail, with
            // no ordering among them.
            if (priority == Integer.MAX_VALUE) {
                enqueueFront(getReq);
            } else {
                pendingGets.addElement(getReq);
            }

            if (hasEmptySlot()) {
                processGetQueue();
            }
        }
    }

    @Override
    public void onFilePutError(long errCode) {
        log.debug("SumpStorage - File upload failed with status: " + errCode);

        // Every code except -11698 keeps activePut and retries it through processPutQueue, within
        // the five-attempt limit. -11698 fails the upload at once and moves to the next one.
        if (shouldRetryUpload(errCode)) {
            processPutQueue();
        } else {
            activePut.callback.onFailed(errCode);
            activePut = null;
            processPutQueue();
        }
    }

    @Override
    public void onFilePutProgress(long size, long requestLength) {
        activePut.callback.onProgress(size, requestLength);
    }

    @Override
    public void onFilePutDone() {
        // Hands back the same FileGroup that was passed to putFile.
        activePut.callback.onSaved(activePut.fileObject);
        activePut = null;
        processPutQueue();
    }

    private boolean shouldRetryUpload(long errCode) {
        return errCode != -11698L;
    }

}
