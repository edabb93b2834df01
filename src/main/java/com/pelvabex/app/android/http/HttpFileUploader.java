/*
 * Uploads a local file to a server by first creating a file entry under a parent folder, or
 * reusing a known entry id, then requesting a new version whose Location header gives the upload
 * URL, then sending the body with a PUT whose Range header starts at bytesDone. startTransfer
 * drives this with up to two outer attempts. uploadWithRetries repeats the PUT and, after each
 * failure, asks retrieveServerOffset how many bytes the server stored, so the next PUT resumes
 * from there. The steps share fileUrl, fileId, uploadUrl and bytesDone, plus uploadRequest, which
 * is guarded by the instance lock so cancel and InactivityTimer can abort it mid-transfer.
 * UploadEntity streams the body and reports progress, while InactivityTimer aborts a PUT that
 * writes nothing for over 60 seconds.
 */
package com.pelvabex.app.android.http;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.PendingTransferRegistry;
import app.log.Logger;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.client.methods.HttpPut;

import java.io.File;

import java.io.FileInputStream;

import java.io.IOException;

import java.io.InputStream;

import java.io.OutputStream;

/**
 * Inherits cancelled, bytesDone, path, listener and the notify and fail calls from FileTransfer,
 * since none of them is declared here.
 */
public class HttpFileUploader extends FileTransfer {

    /**
     * The PUT currently in flight, assigned under the instance lock in sendRequest and read by
     * cancel and InactivityTimer.cancelRequest; it stays null until the first upload starts and is
     * cleared by cancel.
     */
    private HttpPut uploadRequest;

    protected String fileName;
    /**
     * Null until ensureEntry creates an entry or setExistingFileId supplies one; once set,
     * ensureEntry only rebuilds fileUrl from it.
     */
    private String fileId = null;
    /**
     * True only for an entry supplied by the caller, so the failure path in startTransfer never
     * deletes it.
     */
    private boolean existingFile = false;
    private String parentFolder;
    /**
     * Taken from the Location header in requestNewVersion; the PUT goes to this URL plus "/data",
     * and the offset query is a GET on it.
     */
    private String uploadUrl;
    /**
     * Holds either the entry URL or an error string from ResponseCodes, so every use checks it
     * with isErrorStatus first.
     */
    private String fileUrl;

    /**
     * @param path - file path
     * @param parent - id of parent in albums tree
     * @param listener - transfer listener
     */
    public HttpFileUploader(String path, String parent, TransferListener listener) {
        super();
        parentFolder = parent;
        this.listener = listener;
        this.path = path;
        fileUrl = null;
        fileName = null;
        System.currentTimeMillis();
    }

    @Override
    public synchronized void cancel() {
        // Repeated calls do nothing after the first. The abort runs on a new thread so cancel does
        // not block while holding the lock, and the request is copied to a local because the field
        // is nulled right afterwards. With no request yet, the listener is notified directly.
        if (!cancelled) {
            super.cancel();
            Logger.getInstance().debug("HTTPFileUploader: canceling transfer");
            if (uploadRequest != null) {
                final HttpPut request = uploadRequest;
                new Thread() {
                    @Override
                    public void run() {
                        request.abort();
                    }
                }.start();
                uploadRequest = null;
            } else {
                // in the case when upload was not started yet
                notifyFinished();
            }
        }
    }

    @Override
    public void startTransfer() {
        // When checkNetwork returns true, the call ends here without calling fail or
        // notifySuccess.
        if (checkNetwork()) {
            return;
        }

        if (isSourceEmpty()) {
            // An empty source fails with code 1 before any network request is made.
            fail(1L);
            return;
        }

        // Starts at 1 so that a transfer cancelled before the loop body runs still takes the
        // failure path: the loop is skipped, error stays 1, and notifyFinished is called.
        int error = 1;
        for (int i=0; i< 2 && !cancelled; i++) {
            // try to deduce work location, eventually do login
            if (fileUrl == null || ResponseCodes.isErrorStatus(fileUrl)) {
                // at first try to find out about the file id/url, maybe it already exists
                if (!ensureEntry()) {
                    // An "error_io" result maps to 6 and any other failed creation maps to 3;
                    // continue moves to the next outer attempt, so two creation failures end with
                    // that code.
                    if ("error_io".equals(fileUrl)) {
                        error = 6;
                    } else {
                        error = 3;
                    }
                    Logger.getInstance().debug("Failed to create file entry: " + error + " in the parent:" + parentFolder);
                    continue;
                }
            }

            // If requestNewVersion fails, error keeps its previous value; for example, two failed
            // version requests on a fresh transfer leave error at 1.
            if (requestNewVersion() == 0) {
                error = uploadWithRetries();
                if (error == 0) {
                    Logger.getInstance().debug("Upload OK: " + getDisplayName());
                    // Releases the registry entry that ensureEntry added and locked for a new file
                    // id.
                    PendingTransferRegistry.getInstance().removeTransfer(fileId);
                    break;
                }
                if (cancelled) {   // avoid unnecessary session renewal
                    break;
                }
                // Only a 401 during the PUT (code 2) renews the session before the second outer
                // attempt; other codes retry with the same authorization.
                if (error == 2) {   // session renewal is required
                    Logger.getInstance().debug("HTTPFileUploader: reauth#2");
                    ResponseCodes.clearAuthToken();
                    ResponseCodes.authorize();
                }
            }
        }

        if (error != 0) {
            if (cancelled) {
                notifyFinished();
            } else {
                if (fileId != null) {
                    Logger.getInstance().warn("Failed to modify file:" + fileId + " with content:" + getDisplayName() + ", error = " + error);
                } else {
                    Logger.getInstance().warn("Failed to upload file to folder:" + parentFolder + " with content:" + getDisplayName() + ", error = " + error);
                }
                fail(error);
            }
            // Runs on both the cancelled and the failed paths, but only for an entry this uploader
            // created and obtained an id for.
            if (!existingFile && fileId != null) {
                deleteFile();
            }

        } else {
            // JPEG uploads are also stored as the album cover of the parent folder.
            if (AndroidApp.getInstance().getExtensionUtil().isJPEG(getDisplayName())) {
                AlbumCoverCache.getInstance().storeCover(parentFolder, fileId);
            }
            notifySuccess();
        }
    }

    protected boolean isSourceEmpty() {
        return path == null || path.length() == 0;
    }
    /**
     * Hook for the body source; size is the number of bytes still to send, not the whole file
     * length.
     */
    protected UploadEntity createBody(long size, InactivityTimer timer) throws IOException {
        return new UploadEntity(path, size, timer);
    }

    public String getId() {
        return fileId;
    }

    /**
     * For a new entry, the id is decoded from the URL that createEntry returned and then added and
     * locked in the registry. The lock is released in deleteFile's finally block, and successful
     * uploads release the entry through removeTransfer.
     */
    private boolean ensureEntry() {
        if (fileId != null) {  // id exists build the url
            fileUrl = ResponseCodes.fileUrl(fileId);
            return true;
        }
        boolean res = createEntry();
        if (res) {
            fileId = ResponseCodes.decodeId(fileUrl);
            PendingTransferRegistry.getInstance().addAndLockTransfer(fileId);
        }
        return res;
    }

    /**
     * File.length returns 0 for a missing file, so a vanished source gives size 0 rather than an
     * exception here.
     */
    protected long getSourceLength() {
        return new File(path).length();
    }

    /**
     * Sends the upload request for the new version.
     * @return the response, or null when the transfer is cancelled
     */
    private HttpResponse sendRequest(CloseableHttpClient httpClient, long size, final InactivityTimer timer) throws IOException {
        // Taking the instance lock orders this with cancel: if cancel ran first, null is returned
        // and tryUpload maps it to 6; otherwise the new request is visible to cancel and to the
        // timer. With bytesDone at 5000, the header reads "bytes=5000-" and createBody skips the
        // first 5000 bytes.
        synchronized(HttpFileUploader.this) {
            if (cancelled) {
                return null;
            }
            uploadRequest = new HttpPut(uploadUrl + "/data");
            HttpUtil.setTimeouts(uploadRequest);
            uploadRequest.setHeader("Authorization", AndroidApp.getInstance().getUserKey());
            uploadRequest.setHeader("Range", "bytes=" + bytesDone + "-");
            uploadRequest.setEntity(createBody(size, timer));
        }

        // execute runs outside the lock, so cancel and the timer can take the lock and abort while
        // the body is still being sent.
        timer.start();
        CloseableHttpResponse response = httpClient.execute(uploadRequest);
        httpClient.close();
        timer.stop();
        return response;
    }

    private String getFileName() {
        // Takes the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a name set
        // through setFileName takes precedence.
        return (fileName == null)? path.substring(path.lastIndexOf('/') + 1) : fileName;
    }
    private String getEncodedName() {
        // Returns the MIME type derived from the file name's extension; createEntry passes it to
        // createFile.
        return AndroidApp.getInstance().getExtensionUtil().getMimeType(getFileName());
    }
    private String getDisplayName() {
        return path == null? fileName: path;
    }

    /**
     * Maps the outcome to a code: an exception or a null (cancelled) response gives 6, 401 gives
     * 2, 413 gives 8, any other non-success status gives 7, and success gives 0. The client is
     * closed in finally in every case.
     */
    private int tryUpload(long size) {
        final InactivityTimer timer = new InactivityTimer();
        CloseableHttpClient client = HttpUtil.createHttpClient();
        HttpResponse res = null;

        try {
            // With size 10000 and bytesDone 4000, the body length is 6000.
            long can = size - bytesDone;
            res = sendRequest(client, can, timer);
        } catch (Exception e) {
            // sendRequest's own stop is skipped when execute throws; without this, the posted
            // timer check would stay armed and could later abort a request.
            timer.stop();
            Logger.getInstance().logException("HTTPFileUploader: exception during upload of " + getDisplayName(), e);
            return 6;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
        if (res != null) {
            int status = res.getStatusLine().getStatusCode();
            if (status == 401) {
                return 2;
            }
            // we have size limitation
            if (status == 413) {
                return 8;
            }
            if (!ResponseCodes.isSuccessStatus(status)) {
                Logger.getInstance().warn("HTTPFileUploader.tryUpload invalid http response = " + status);
                return 7;
            }
            return 0;
        } else
            return 6;
    }

    private boolean createEntry() {
        String fname = getFileName();

        fileUrl = ResponseCodes.createFile(fname, getEncodedName(), parentFolder);
        // A reauth marker triggers one token reset and one retry of createFile; any other result
        // is scheme-matched before the error check.
        if (fileUrl.equals("apiStatusReauth")) {
            Logger.getInstance().debug("HTTPFileUploader: reauth#1");
            ResponseCodes.clearAuthToken();
            ResponseCodes.authorize();
            fileUrl = ResponseCodes.createFile(fname, getEncodedName(), parentFolder);
        } else {
            fileUrl = ResponseCodes.matchCurrentScheme(fileUrl);
        }
        return !ResponseCodes.isErrorStatus(fileUrl);
    }

    /**
     * Removes the file entry created for a failed upload.
     */
    private void deleteFile() {
        // Nothing was created when fileUrl holds an error status, and the registry lock is left as
        // it is.
        if (ResponseCodes.isErrorStatus(fileUrl)) {
            return;
        }
        try {
            HttpResponse response = ResponseCodes.getAuthorized(fileUrl);
            int status = response.getStatusLine().getStatusCode();
            Logger.getInstance().debug("DELETE status: " + status);
            // The registry entry is removed only on 204, but the unlock in finally runs after any
            // response or I/O error.
            if (status == 204) {
                PendingTransferRegistry.getInstance().removeTransfer(fileId);
            }
        } catch (IOException x) {
            // ... log it and fail gracefully
            Logger.getInstance().error("I/O error when deleting file", x);
        } finally {
            PendingTransferRegistry.getInstance().unlockTransfer(fileId);
        }
    }

    /**
     * Requests a new version of the file and stores its upload url
     * @return 0 if uploading url was got from server
     */
    private int requestNewVersion() {
        // Cleared first so that a failed request never leaves an upload URL from an earlier
        // attempt.
        uploadUrl = null;
        if (cancelled) {
            return 1;
        }

        // Two attempts: a 401 renews the session and retries, while a null response, a non-success
        // status or a missing Location header also falls through to the next pass. The result is 1
        // once both passes fail.
        for (int i=0; i< 2; i++) {
            String url = fileUrl + "/version";
            int status;
            HttpResponse response = HttpUtil.sendGet(url, new BasicHeader("Authorization", AndroidApp.getInstance().getUserKey()));

            if (response != null) {
                status = response.getStatusLine().getStatusCode();
                if (status == 401) {
                    // session renewal is required
                    Logger.getInstance().debug("HTTPFileUploader: reauth#obtainNewVersion");
                    ResponseCodes.clearAuthToken();
                    ResponseCodes.authorize();
                    continue;
                }
                if (ResponseCodes.isSuccessStatus(status)) {
                    Header loc = response.getFirstHeader("Location");
                    if (loc != null && loc.getValue() != null) {
                        uploadUrl = loc.getValue();
                        uploadUrl = ResponseCodes.matchCurrentScheme(uploadUrl);
                        return 0;
                    } else {
                        Logger.getInstance().warn("HTTPFileUploader.obtainNewVersion the response doesn't contain valid Location header");
                    }
                } else {
                    Logger.getInstance().warn("HTTPFileUploader.obtainNewVersion invalid http status code = " + status);
                }
            }
        }
        return 1;
    }

    /**
     * bytesDone is reset, so each call starts from the beginning of the source. The loop ends
     * after two consecutive failed attempts that did not increase the server's stored offset, or
     * when the transfer is cancelled.
     */
    private int uploadWithRetries() {
        int error = 6;
        int retries = 0;

        bytesDone = 0;
        long size = getSourceLength();
        while (retries < 2 && !cancelled) {
            long prev = bytesDone;
            error = tryUpload(size);
            // upload was fully executed
            if (error == 0) {
                return error;
            }
            retries++;
            // Restores the offset from before the attempt, so only the server's answer can move it
            // forward.
            bytesDone = prev;
            // ask the server how many bytes it has stored
            if (retrieveServerOffset() != 0) {
                // If the stored offset cannot be read, the result is 6 no matter what the PUT
                // returned.
                return 6;
            }
            // Example with size 10000: an attempt from 0 fails, the server reports 4000, retries
            // resets to 0, and the next PUT sends "bytes=4000-" with 6000 bytes. A reported offset
            // no higher than before counts toward the two retries, and one above size ends with 1.
            if (bytesDone > prev) {
                // make sure after error server knows more bytes, otherwise just do nothing,
                // will retry for N times, at last fail when server offset didn't increase
                // from what we have sent
                if (bytesDone >= 0 && bytesDone <= size) {
                    retries = 0;
                } else {
                    Logger.getInstance().warn("HTTPFileUploader.tryUpload the server provides invalid size = " + bytesDone);
                    return 1;
                }
            }
        }
        return error;
    }

    /**
     * Sends a GET to uploadUrl, with up to two attempts, and reads the number between
     * "<storedSize>" and the next '<' into bytesDone. It returns 0 only when that value was
     * parsed; a 401 renews the session before the next attempt.
     */
    private int retrieveServerOffset() {
        if (cancelled) {
            return 1;
        }

        boolean success = false;
        // get the offset stored on the server
        CloseableHttpClient client = HttpUtil.createHttpClient();
        for (int i = 0; i < 2 && !success; i++) {
            HttpGet request = new HttpGet(uploadUrl);
            HttpUtil.setTimeouts(request);
            request.setHeader(new BasicHeader("Authorization", AndroidApp.getInstance().getUserKey()));

            HttpResponse response = null;
            try {
                response = client.execute(request);
            } catch (ClientProtocolException e) {
                Logger.getInstance().error("HTTPUtil exception", e);
            } catch (IOException e) {
                Logger.getInstance().error("HTTPUtil exception", e);
            }

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 401) {
                    // session renewal is required
                    Logger.getInstance().debug("HTTPFileUploader: reauth#updateTransferredBytes");
                    ResponseCodes.clearAuthToken();
                    ResponseCodes.authorize();
                    continue;
                }
                if (ResponseCodes.isSuccessStatus(status)) {
                    String version = null;
                    try {
                        version = HttpUtil.readStream(response.getEntity().getContent());
                    } catch (Exception e) {
                        services.logger.warn("Fail to get version token, exception:", e);
                    }
                    if (version != null) {
                        // receive actual stored size = offset from START of request
                        int idx = version.indexOf("<storedSize>");
                        if (idx != -1) {
                            // 12 is the length of "<storedSize>", so start points at the first
                            // digit; for example, "<storedSize>4096</storedSize>" yields "4096".
                            int start = idx + 12;
                            version = version.substring(start);
                            int end = version.indexOf('<');
                            if (end != -1) {
                                version = version.substring(0, end);
                                // The value is parsed as a long, so stored sizes above
                                // Integer.MAX_VALUE are accepted.
                                bytesDone = Long.parseLong(version);
                                success = true;
                                Logger.getInstance().info("HTTPFileUploader.updateTransferredBytes = " + bytesDone);
                            }
                        }
                    }
                } else {
                    Logger.getInstance().warn("HTTPFileUploader.updateTransferredBytes invalid http status code = " + status);
                }
            }
        }

        try {
            client.close();
        } catch (IOException e) {
        }

        return success ? 0 : 1;
    }

    /**
     * Its constructor skips bytesDone bytes of the stream, so the body starts at the resume
     * offset. A short skip throws IOException, which tryUpload turns into 6 because createBody
     * runs inside sendRequest.
     */
    protected class UploadEntity extends InputStreamEntity {

        private UploadEntity(String path, long can, InactivityTimer inactivityTimer) throws IOException {
            this(new FileInputStream(path), can, inactivityTimer);
        }

        protected UploadEntity(InputStream stream, long size, InactivityTimer timer) throws IOException {
            super(stream, size);
            this.timer = timer;
            bufferSize = 8196;
            bytesSent = 0;
            if (HttpFileUploader.this.bytesDone != 0 && HttpFileUploader.this.bytesDone != getContent().skip(HttpFileUploader.this.bytesDone)) {
                throw new IOException("Could not skip " + HttpFileUploader.this.bytesDone + " bytes in the source:" + getDisplayName());
            }
        }

        @Override
        public void writeTo(OutputStream ostr) throws IOException {
            if (ostr == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = getContent();
            byte[] buffer = new byte[bufferSize];
            // Without a known length, the stream is copied to its end with no progress reports.
            // Otherwise each read is capped at min(bufferSize, remaining), so exactly the content
            // length is written even if the stream is longer.
            if (getContentLength() < 0) {
                int l;
                while ((l = instream.read(buffer)) != -1) {
                    ostr.write(buffer, 0, l);
                }
            } else {
                long remaining = getContentLength();
                int l;
                while (remaining > 0 &&
                        (l = instream.read(buffer, 0,
                                (int) Math.min(bufferSize, remaining))) != -1) {
                    ostr.write(buffer, 0, l);
                    countProgress(l);
                    remaining -= l;
                }
            }
            instream.close();
        }

        /**
         * Every write refreshes the inactivity timer, but progress is reported in batches of at
         * least 16384 bytes. With 8196-byte reads, the first report comes after two writes
         * totalling 16392 bytes, and a final remainder below 16384 is not reported here.
         */
        private void countProgress(int len) {
            timer.updateActivity();
            bytesSent += len;
            if (bytesSent >= 16384) {
                addProgress(bytesSent);
                notifyProgress();
                bytesSent = 0;
            }
        }

        private InactivityTimer timer;
        private int bufferSize;
        private int bytesSent;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public void setExistingFileId(String fid) {
        existingFile = true;
        fileId = fid;
    }

    /**
     * State 0 means the timer is armed, 1 means stopped, and 2 means timed out. start schedules
     * the first check after 61000 ms. run aborts the request after more than 60000 ms without
     * activity; otherwise it reschedules for the remaining time plus 1000 ms. For example, 45000
     * ms of inactivity leads to a recheck after 16000 ms.
     */
    public class InactivityTimer implements Runnable {

        private int timerState;
        private long lastActivityTime;

        private void updateActivity() {
            lastActivityTime = System.currentTimeMillis();
        }

        private void cancelRequest() {
            // Uses the uploader's lock, the same one held by sendRequest and cancel, so it never
            // aborts a request that is being swapped in.
            synchronized(HttpFileUploader.this) {
                if (uploadRequest != null) {
                    uploadRequest.abort();
                }
            }
        }

        public void start() {
            lastActivityTime = System.currentTimeMillis();
            timerState = 0;
            AndroidApp.postDelayedOnWorkThread(this, 61000L);
        }

        public synchronized void stop() {
            // Any check already posted finds state 1 and neither aborts nor reschedules.
            timerState = 1;
        }

        @Override
        public synchronized void run() {
            if (timerState == 0) {
                long now = System.currentTimeMillis();
                long inactivity = now - lastActivityTime;
                if (inactivity > 60000) {
                    Logger.getInstance().warn("Inactivity timeout is reached while upload:" + getDisplayName());
                    timerState = 2;
                    cancelRequest();
                } else {
                    AndroidApp.postDelayedOnWorkThread(this, 60000 - inactivity + 1000);
                }
            }
        }
    }

}
