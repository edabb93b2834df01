/*
 * Downloads one file record over HTTP into a file cache, or reuses an already cached copy, and
 * reports the outcome to a listener. startTransfer makes up to three tryDownload attempts. Each
 * attempt checks the cache, connectivity and the cache-only flag before it builds a GET in
 * createDownloadFileConnection and streams the body through readBytesFromResponse. cancelTransfer
 * can run on another thread: it sets the shared canceled flag and aborts the stored request, and
 * the read loop and the retry loop both check that flag. A partly written cache file is removed
 * when the body does not end cleanly.
 */
package com.pelvabex.app.android.util.http;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Performs download of a file via HTTP. 
 */
public class HTTPFileDownloader extends HTTPFileTransfer {

	/**
	 * Bit tested in tryDownload's flags: when it is set and no cached copy exists, the attempt
	 * returns HTTP_TRANSFER_CACHE_FAULT instead of using the network.
	 */
	public static final int FLAG_CACHE_ONLY = 1;

	/**
	 * Because the loop runs while i <= 2, startTransfer makes at most three tryDownload calls.
	 */
	private static final int MAX_DOWNLOAD_RETRIES = 2;	// retries after the first failed attempt

	private BBFileRecord file;
    private String transform;
    private HttpGet getRequest;
    private FileCache fileCache;
    /**
     * Content-Length of the last successful response, which is negative when the server sent none;
     * it is reset to 0 just before the body is read.
     */
    private long fileSize;
	/**
	 * Set on a cache hit so that startTransfer skips the "download OK" log for files that were not
	 * fetched.
	 */
	private boolean cachedFile;
	private boolean shouldCheckCache;
	
	public HTTPFileDownloader(BBFileRecord filePath, String acceptType, HTTPFileTransferListener listener) {
		this(filePath, acceptType, listener, true);
	}
	
	public HTTPFileDownloader(BBFileRecord filePath, String acceptType, HTTPFileTransferListener listener, boolean chkCache) {
		file = filePath;
		transform = acceptType;
		shouldCheckCache = chkCache;
		this.listener = listener;
		// Defaults to the app-wide cache; setFileCache can swap it, which only matters if done
		// before startTransfer.
		fileCache = AndroidApp.getInstance().getFileCache();
	}

	public BBFileRecord getMetadata() {
		return file;
	}

	public void setFileCache(FileCache fileCache) {
		this.fileCache = fileCache;
	}

	public long getServerSize() {
		return fileSize;
	}

    /**
     * Shares its lock with the block in createDownloadFileConnection, so either the request
     * already exists and is aborted here, or its creation sees canceled and returns null.
     */
    public synchronized void cancelTransfer() {
    	super.cancelTransfer();

    	// the request is aborted in a thread other than the http client connection thread.
    	if (getRequest == null) {
    		notifyCanceled();
    	} else {
	    	// Aborting the request breaks off its I/O in the download thread, where the canceled
	    	// flag then stops further attempts.
	    	Thread t = new Thread() {
	    		public void run() {
	    			getRequest.abort();
	    		}
	    	};
	    	t.start();
    	}
    }
    
	/**
	 * Removes downloaded file if it's being served from cache.
	 */
	public void clearCacheFile() {
		// isCachedFile also refreshes transferredFilename with the cached path, and that path is
		// the one removed.
		if (isCachedFile()) {
			try {
				fileCache.removeFileFromCache(transferredFilename);
			} catch (IOException e) {
				Logger.getInstance().error(HTTPFileDownloader.class.getSimpleName() + " exception", e);
			}
		}
	}

	/**
	 * Reads HTTP response bytes for the download into the file cache. 
	 * 
	 * @return error code
	 */
	private int readBytesFromResponse(HttpResponse httpResponse) {
		// Only a clean end of stream with a matching length switches this to OK, so a cancel in
		// mid-read leaves HTTP_TRANSFER_ERR and the partial file is deleted.
		int err = HTTP_TRANSFER_ERR;

		byte[] buffer = new byte[HTTP_TRANSFER_BUF_SIZE];
		InputStream inpStream = null;
		OutputStream outStream = null;
		try {
			// Uses the same cache URL that isCachedFile looks up, so a finished download is found
			// as a cache hit next time.
			outStream = fileCache.getWriteIOS(getFileCacheURL(), file.toString());
			// Read before the null check so getServerSize still reports the size when the cache
			// file cannot be created.
			fileSize = httpResponse.getEntity().getContentLength();
			if (outStream == null) {
				Logger.getInstance().error("Could not create cache file");
				err = HTTP_TRANSFER_FAILED_TO_CREATE_CACHE_FILE;
			} else {
				inpStream = new BufferedInputStream(httpResponse.getEntity().getContent(), HTTP_TRANSFER_BUF_SIZE);
				// Cancel is checked once per buffer, so up to one more 32768-byte chunk can be
				// written after cancelTransfer.
				while (!canceled) {
					int readbytes = inpStream.read(buffer);
					if (readbytes == -1) {
						outStream.flush();
						
						// validate size of the file at server and download matches (i.e. complete file sent) 
						long expectedfileSize = httpResponse.getEntity().getContentLength();
						// An exact match with the Content-Length header counts as success.
						// When the server sends no length (reported as -1), a normal end of
						// the stream counts as success.
						if (expectedfileSize < 0 || transferredBytes == expectedfileSize) {
							// Example: with Content-Length 70000, the reads of 32768 + 32768 +
							// 4464 total 70000 and give OK; a stream that ends at 65536 leaves the
							// error code, and the file is removed.
							err = HTTP_TRANSFER_OK;
						}
						break;
					}
					outStream.write(buffer, 0, readbytes);
					transferredBytes += readbytes;
					notifyProgress();
				}
			}
		} catch (IOException e) {
			Logger.getInstance().warn("HTTPFileDownloader: failed download for " + transferredFilename, e);
			err = HTTP_TRANSFER_ERR_CONN_FAILED;
		} finally {
			// delete failed file from the cache. The output stream is null if the cache file
			// could not be created.
			if (outStream != null) {
				// closeWriteIOS returns the cache path, which becomes the result passed to
				// transferCompleted.
				transferredFilename = fileCache.closeWriteIOS(outStream);
				if (err != HTTP_TRANSFER_OK) {
					try {
						fileCache.removeFileFromCache(transferredFilename);
					} catch (IOException e) {
						Logger.getInstance().error("Failed to cleanup temporary file: " + transferredFilename, e);
					}
				}
			}
			if (inpStream != null) {
				try {
					inpStream.close();
				} catch (IOException e) {
					// ignore
				} catch (NumberFormatException e) {
					Logger.getInstance().error("Corrupted data stream when parsing chunked response", e);
				}
			}
		}
		return err;
	}

	private int tryDownload(int flags) throws IOException {

		int err = HTTP_TRANSFER_OK;
		
		// if caching is on for this file, check if we have a cached file. return if
		// file is found.
		if (shouldCheckCache && isCachedFile()) {
			// A cache hit counts as success without touching the network.
			cachedFile = true;
		} else if (!root.getFileTransferUtil().dataNetworkAvailable()) {
	    	err = HTTP_TRANSFER_NO_CONNECTIVITY;
	    } else if ((flags & FLAG_CACHE_ONLY) != 0) {
	    	err = HTTP_TRANSFER_CACHE_FAULT;
		} else {
			// Each attempt gets its own client, and the finally block shuts it down even when
			// reading throws.
			HttpClient client = new DefaultHttpClient();
			HttpProtocolParams.setUserAgent(client.getParams(), HTTPUtil.getUserAgent());
			
			// Connecting may take up to 6 s, and each socket read may wait up to 60 s.
			HttpConnectionParams.setConnectionTimeout(client.getParams(),
					6000);		// connection timeout in msec
			HttpConnectionParams.setSoTimeout(client.getParams(),
					60000);				// socket timeout in msec
			try {
				HttpResponse response = createDownloadFileConnection(client, file, transform);
				if (response == null) {
					err = HTTP_TRANSFER_ERR;
					Logger.getInstance().debug("HTTPFileDownloader: failed to created connection");
				} else {
					// Reset per attempt so that progress and the length check count only this
					// response's bytes.
					transferredBytes = 0l;
					int httpResponseCode = response.getStatusLine().getStatusCode();
					
					if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						// Tells startTransfer to refresh the auth token before the next attempt.
						err = HTTP_TRANSFER_REAUTH_ERR;
					} else if (PlatformAPIUtil.isHTTPSuccessCode(httpResponseCode)) {
						fileSize = 0l;
						err = readBytesFromResponse(response);
					} else {
						// the HTTP status code is reported as the error code
						err = httpResponseCode;
					}
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		return err;
	}

	private String getFileCacheURL() {
		return fileCache.getFileUrl(file.getPath(), file.getGroupKey(), transform);
	}

	/**
	 * As a side effect, transferredFilename is set to the cached path or to null.
	 */
	private boolean isCachedFile() {
		boolean cached = false;

		String fileUrl = getFileCacheURL();
		transferredFilename = fileCache.getCachedFilePath(fileUrl, file.toString());
		cached = transferredFilename != null;

		return cached;
	}

	public void startTransfer(int flags) {
		int err = HTTP_TRANSFER_ERR;
		for (int i = 0; i <= MAX_DOWNLOAD_RETRIES; i++) {
			try {
				err = tryDownload(flags);
				if (err == HTTP_TRANSFER_OK) {
					if (!cachedFile) {
						Logger.getInstance().debug("HTTPFileDownloader: download OK for " + file);
					}
					notifyDone();
					break;
				}
				// After any cancel, no further attempts are made, whatever the error.
				if (canceled) {
					break;
				} else if (err == HTTP_TRANSFER_REAUTH_ERR) {
					Logger.getInstance().debug("HTTPFileDownloader: reauth");
					// The token is reset and requested again so that the next attempt's
					// Authorization header carries the new one.
					PlatformAPIUtil.resetAuthToken();
					PlatformAPIUtil.requestAuthToken();
				}
			} catch (IOException e) {
				// An I/O failure counts as a used attempt, and err keeps its previous value.
				Logger.getInstance().error("HTTPFileDownloader: I/O error", e);
			}
		}
		if (err != HTTP_TRANSFER_OK) {
			// Cancellation takes priority over the last error code when the listener is told.
			if (canceled) {
				Logger.getInstance().debug("HTTPFileDownloader: transfer canceled");
				notifyCanceled();
			} else {
				Logger.getInstance().debug("HTTPFileDownloader: transfer failed, err " + err);
				notifyFailed(err);
			}
		}
	}

	public void startTransfer() {
		// Passes 0 as flags, which leaves FLAG_CACHE_ONLY clear.
		startTransfer(HTTP_TRANSFER_OK);
	}

	private HttpResponse createDownloadFileConnection(HttpClient httpClient, BBFileRecord file, String transform) {

		HttpResponse resp = null;
		// The URL takes the form API site + "/file/" + item path + "/data".
		String filePath = PlatformAPIUtil.getAPIItemPath(file.getPath());
		String urlPath = NetworkConfig.getApiSite() + "/file/" + filePath + "/data";

		synchronized (this) {
			if (canceled) {
				return null;
			}
			getRequest = new HttpGet(urlPath);
			getRequest.setHeader("Authorization", AndroidApp.getInstance().getAuthToken());
			// The transform is sent as Accept and also forms part of the cache key in
			// getFileCacheURL.
			if (transform != null) {
				getRequest.setHeader("Accept", transform);
			} else {
			    getRequest.setHeader("Accept", "*/*");
			}
		}
		
		try {
			resp = httpClient.execute(getRequest);
		} catch (IOException e) {
			// On failure resp stays null, which tryDownload reports as HTTP_TRANSFER_ERR.
			Logger.getInstance().error("Download I/O exception", e);
		}
		return resp;
	}
}
