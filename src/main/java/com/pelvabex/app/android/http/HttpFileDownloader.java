package com.pelvabex.app.android.http;

import app.core.PlatformProvider;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.app.NetworkConfig;
import app.config.records.FileItem;
import app.log.Logger;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.client.HttpClient;

import java.io.BufferedInputStream;

import java.io.File;

import java.io.IOException;

import java.io.OutputStream;

/**
 * This is an HTTP downloader.
 *
 */
public class HttpFileDownloader extends FileTransfer
{
	private static final int BUFFER_SIZE = 32768;
	private static final int ERR_LOCAL_CACHE_FULL = 8;

	private FileItem item;
	private String relativePath;
	private FileCache storage;
	
	private long totalLength;
	private HttpGet request;
	private boolean useCache;
	private boolean alreadyDownloaded;
	
	/**
	 * Constructor
	 * @param item file descriptor
	 * @param relativePath relative path
	 * @param listener progress listener
	 */
	public HttpFileDownloader(FileItem item, String relativePath, TransferListener listener)
	{
		this(item,relativePath,listener,true);
	}

	/**
	 * Constructor
	 * @param item file descriptor
	 * @param relativePath relative path
	 * @param listener progress listener
	 * @param useCache check the local cache first
	 */
	public HttpFileDownloader(FileItem item, String relativePath, TransferListener listener, boolean useCache)
	{
		this.item = item;
		this.relativePath = relativePath;
		this.useCache = useCache;
		this.listener = listener;
		// Storage defaults to the application's HTTP cache, and setStorage can swap it before
		// start.
		this.storage = AndroidApp.getInstance().getHttpCache();
		System.currentTimeMillis(); 
	}
	
	/**
	 * @see com.pelvabex.app.android.http.FileTransfer#startTransfer()
	 */
	@Override
	public void startTransfer()
	{
		transfer(0);
	}

    /**
     * Create a download connection.
     * @param httpClient http client
     * @param item file descriptor
     * @param relativePath relative path
     * @return the response, or null
     */
	private HttpResponse openConnection(HttpClient httpClient, FileItem item, String relativePath)
	{
		String sid = ResponseCodes.encodeId(item.getPath());
		String url = NetworkConfig.getBaseUrl() + "/file/" + sid + "/data";
			
		// Checks the cancel flag and creates the request under the same lock cancel uses, so a
		// cancel either stops the request from being made or sees it and aborts it.
		synchronized (this)
		{
			if (cancelled)
			{
				return null;
			}
			request = new HttpGet(url);
			HttpUtil.setTimeouts(request);
			request.setHeader("Authorization", AndroidApp.getInstance().getUserKey());
			if (relativePath != null)
			{
				request.setHeader("Accept",relativePath);
			}
			else
			{
				request.setHeader("Accept","*/*");
			}
		}
		try
		{
			return httpClient.execute(request);
		}
		catch (IOException ex)
		{
			Logger.getInstance().error("Download I/O exception", ex);
			return null;
		}
	}
	
	/**
	 * @see com.pelvabex.app.android.http.FileTransfer#cancel()
	 */
	@Override
	public synchronized void cancel()
	{
		// Without a request in flight there is nothing to abort, so the listener is finished right
		// away. Otherwise the abort runs on its own thread so the lock is not held during the
		// network call.
		super.cancel();
		if (request == null)
		{
			notifyFinished();
		}
		else
		{
			new Thread()
			{
				@Override
				public void run()
				{
					request.abort();
				}
			}.start();
		}
	}	

    /**
     * Get the cache path
     * @return the path
     */
	private String cachePath()
	{
		return storage.getFileUrl(item.getPath(), item.getFileKey(), relativePath);
	}
	
	/**
	 * Check does the cache exists
	 * @return true if cache exists
	 */
	private boolean cacheExists()
	{
		// Also sets the inherited path field to the file that was found, which deleteCache and
		// notifySuccess rely on.
		return (path = storage.getCachedFilePath(cachePath(), item.toString())) != null;
	}
	
	/**
     * Run the file download.
	 * @param response the server response
	 * @return error code
	 */
	private int downloadTo(HttpResponse response)
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		OutputStream output = null;
		BufferedInputStream input = null;
		// stays set unless the whole content arrived, so the file gets removed
		boolean partial = true;
		int code = 1;
		try
		{
			output = storage.getWriteIOS(cachePath(), item.toString());
			totalLength = response.getEntity().getContentLength();
			if (output != null)
			{
				input = new BufferedInputStream(response.getEntity().getContent(), BUFFER_SIZE);
				int len = 0;
				// A cancel stops the loop with len not equal to -1, so the partial file is
				// deleted.
				while (!cancelled && ((len = input.read(buffer)) != -1))
				{
					output.write(buffer, 0, len);
					bytesDone += len;
					notifyProgress();
				}
				if (len == -1)
				{
					output.flush();
					
					long contentLength = response.getEntity().getContentLength();
					// Success requires the byte count to equal the reported content length, for
					// example 32768 read of 32768 announced, unless no length was reported.
					if (contentLength < 0 || bytesDone == contentLength)
					{
						partial = false;
						code = 0;
					}
				}
			}
			else
			{
				Logger.getInstance().warn("Could not create cache file");
				code = 5;
			}
		}
		catch (IOException ex)
		{
			Logger.getInstance().warn("HTTPFileDownloader: failed download for " + path, ex);
			code = 6;
		}
		finally
		{
            if (output != null)
            {
				// Path points at the created file even on failure, and the file is deleted when
				// partial.
				path = storage.closeWriteIOS(output);
				if (partial)
				{
					try
					{
						storage.removeFileFromCache(path);
					}
					catch (IOException ex)
					{
						Logger.getInstance().error("Failed to cleanup temporary file: " +path, ex);
					}
				}
            }
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ex) {}
				catch (NumberFormatException ex)
				{
					Logger.getInstance().error("Corrupted data stream when parsing chunked response", ex);
				}
			}
		}
		return code;
	}
	
    /**
     * Run the sequence of actions required to download a file into the cache.
     * Return error code.
     * @param flags
     * @return error code
     */
	private int attempt(int flags)
	{
		// The checks run in order. A cached copy wins even when offline, then offline gives 9,
		// flag bit 1 gives 4, and too little free space gives 8.
		if (useCache && cacheExists())
		{
			alreadyDownloaded = true;
			return 0;
		}
		else if (!services.getAccount().isOnline())
		{
		    return 9;
		}
		else if ((flags & 1) != 0)
		{
			return 4;
		}
		else
		{
			File dir = new File(PlatformProvider.getPlatform().getCacheDir());
			long avail = dir.getFreeSpace();
			if (item.getTotalSize() > avail)
			{
				return ERR_LOCAL_CACHE_FULL;
			}
		}
		
		int res;
		CloseableHttpClient client = HttpUtil.createHttpClient();
		try
		{
			HttpResponse response = openConnection(client, item,relativePath);
			if (response == null)
			{
				Logger.getInstance().debug("HTTPFileDownloader: failed to created connection");
				res = 1;
			}
			else
			{
				bytesDone = 0;
				int code = response.getStatusLine().getStatusCode();
				// A 401 gives 2, which makes transfer reauthenticate before the next try. Other
				// HTTP failures return the raw status code.
				if (code == 401)
				{
					return 2;
				}
				else if (!ResponseCodes.isSuccessStatus(code))
				{
					return code;
				}
				totalLength = 0;
				res = downloadTo(response);
			}
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException ex) {}
		}
		return res;
	}
	
	/**
	 * Remove the cached file.
	 */
	public void deleteCache()
	{
		if (cacheExists())
		{
			try
			{
				storage.removeFileFromCache(path);
			}
			catch (IOException ex)
			{
				Logger.getInstance().error("HTTPFileDownloader exception", ex);
			}
		}
	}
	
	/**
	 * Get the file descriptor
	 * @return the descriptor
	 */
	public FileItem getItem()
	{
		return item;
	}

	/**
	 * The total size in bytes
	 * @return the total length
	 */
	public long getTotalLength()
	{
		return totalLength;
	}
	
	/**
	 * Set an alternative storage engine.
	 * @param storage storage engine
	 */
	public void setStorage(FileCache storage)
	{
		this.storage = storage;
	}
	
	/**
	 * Run file transfer, try a few times, then fail.
	 */
	public void transfer(int flags)
	{
		long startTime = System.currentTimeMillis();
		int res = 1;
		// Makes at most three attempts. It stops early on success or cancel, and only code 2
		// triggers reauthentication in between.
		for (int i = 0; i <= 2; i++)
		{
			res = attempt(flags);
			if (res == 0)
			{
			    if (!alreadyDownloaded)
				{
			    	Logger.getInstance().debug("HTTPFileDownloader: download OK for " + item);
				}
				notifySuccess();
				break;
			}
			else if (cancelled)
			{
				break;
			}
			else if (res == 2)
			{
				Logger.getInstance().debug("HTTPFileDownloader: reauth");
				ResponseCodes.clearAuthToken();
				ResponseCodes.authorize();
			}
		}
		if (res != 0)
		{
			if (cancelled)
			{
				Logger.getInstance().debug("HTTPFileDownloader: transfer canceled");
				notifyFinished();
			}
			else
			{
				Logger.getInstance().debug("HTTPFileDownloader: transfer failed for " + item + ", err " + res);
				fail(res);
			}
		}
		else
		{
			long endTime = System.currentTimeMillis();
			Logger.getInstance().info("HTTPFileDownloader: total download time for " + item + " : " + (endTime - startTime));				
		}
	}	
}
