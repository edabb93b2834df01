package com.pelvabex.app.android.util.http;

import android.os.Handler;

import com.pelvabex.app.PendingTransferRegistry;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

/**
 * Uploads files to the server using HTTP.
 *
 */
public class HTTPFileUploader extends HTTPFileTransfer
{
    private static final int MAX_UPLOAD_RETRIES = 2;
    private static final int MAX_REQUEST_RETRIES = 2;
    
    /**
     * The destination folder this is being uploaded to.
     */
    private String parentDSID;

    /**
     * The server file URL.
     */
    private String fileURL;

    /**
     * The server file version URL.
     */
    private String fileVersion;
    
    /**
     * The server file DSID.
     */
    private String fileDSID = null;
    
    private boolean modifyFile = false;
    
    /**
     * File name to be used if uploading a file without any association to a physical file.
     */
    protected String customFileName;
    
    /**
     * The HTTP put.
     */
    private HttpPut putRequest;

    /**
     * The server XML stored size element name. Used in updateTransferredBytes() only. 
     */
    private static final String SIZE_ELEMENT = "<storedSize>";
    
    /**
     * This upload should modify existing file (new version is created).
     * @param dsid - the file to modify.
     */
    public void setModifyFile(String dsid)
    {
    	modifyFile = true;
    	fileDSID = dsid;
    }
    
    /**
     * Sets a custom-name to be used as the name for the file that is created. This 
     * does not rename the file, but is used when there is no local file name
     * to determine the name of the remote file.
     *  
     * @param customFileName - the name to be used for the new remote file.
     */
    public void setCustomFileName(String customFileName)
    {
    	this.customFileName = customFileName;
    }
    
    /**
     * Gets the DSID of the file being uploaded.
     * 
     * @return string that uniquely identifies file.
     */
    public String getFileDSID()
    {
    	return fileDSID;
    }
    
    /**
     * Constructor.
     * 
     * @param filePath - the file to be uploaded
     * @param parentDSID -  the parent where file will be uploaded to
     * @param transferListener - listener for upload events, i.e. listener will be notified when upload is complete
     */
    public HTTPFileUploader(String filePath, String parentDSID, HTTPFileTransferListener transferListener)
    {
        this.parentDSID = parentDSID;
        listener = transferListener;
        this.transferredFilename = filePath;
        
        fileURL = null;
        customFileName = null;
    }

    /**
     * Obtains the MIME type of the file based on it's extension.
     *
     * @return MIME type.
     */
    private String getMimeType()
    {
        return AndroidApp.getInstance().getExtensionUtil().getMimeType(getFileName());
    }
    
    /**
     * Try to create a new file for uploading. It is necessary in order to obtain file URI on the server side.
     * The resource should not exist when running this method.
     * 
     * @return operation execution result
     */
    private boolean createNewFile()
    { 
        String fileName = getFileName();
        fileURL = PlatformAPIUtil.createNewFile(fileName, getMimeType(), parentDSID);
        // The create call returns the marker "apiStatusReauth" when the token has expired; the
        // token is refreshed and the create is tried once more.
        if(fileURL.equals("apiStatusReauth")){
        	Logger.getInstance().debug("HTTPFileUploader: reauth#1");
        	PlatformAPIUtil.resetAuthToken();
			PlatformAPIUtil.requestAuthToken();
			fileURL = PlatformAPIUtil.createNewFile(fileName, getMimeType(), parentDSID);
			fileURL = PlatformAPIUtil.fixPlatformUrl(fileURL);
        }else{
        	fileURL = PlatformAPIUtil.fixPlatformUrl(fileURL);
        }
        return !PlatformAPIUtil.isErrorURL(fileURL);
    }

    /**
     * Returns the file name representing the source file being transferred.
     * 
     * @return - name of file with no leading path.
     */
    private String getFileName()
    {
        return customFileName == null ? transferredFilename.substring(transferredFilename.lastIndexOf('/') + 1) : customFileName;
    }
  
    /**
     * Getter for the filename that was actually passed into the transfer. This is different from the file name
     * above in that it inclused the full path name of the filename and includes the custom filename (so that
     * error messages can appopriately describe the file being uploaded).
     * 
     * @return - filename/path that is geing transferred.
     */
    private String getValidSourceName()
    {
        return transferredFilename == null ? customFileName : transferredFilename;
    }
     
    /**
     * Read HTTP response associated with file version, and update transferred bytes.
     * 
     * @return - operation execution result
     */
    private int updateTransferredBytes() {
        int ret = 1;
        if(!canceled){
            // A 401 spends one of the MAX_REQUEST_RETRIES tries after refreshing the token; other
            // failures also retry until the limit.
            for(int i = 0; i < MAX_REQUEST_RETRIES; i++){
                HttpResponse resp = HTTPUtil.getHTTPResponse(fileVersion, new BasicHeader("Authorization", AndroidApp.getInstance().getAuthToken()));
                if(resp != null){
                	int status  = resp.getStatusLine().getStatusCode();
                    if(status == HttpStatus.SC_UNAUTHORIZED) {
                    	Logger.getInstance().debug("HTTPFileUploader: reauth#updateTransferredBytes");
                    	PlatformAPIUtil.resetAuthToken();
                		PlatformAPIUtil.requestAuthToken();
                    } else if(!PlatformAPIUtil.isHTTPSuccessCode(status)){
                        Logger.getInstance().error("HTTPFileUploader.updateTransferredBytes invalid http status code = " + status);
                    } else {                    
                        String res = null;
                        try{
                            res = HTTPUtil.getStringFromInputStream(resp.getEntity().getContent());
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        if(res != null){
                            // Pulls the number between <storedSize> and the next '<'; for example,
                            // "<storedSize>4096</storedSize>" gives 4096.
                            int idx = res.indexOf(SIZE_ELEMENT);
                            if(idx != -1){
                                res = res.substring(idx + SIZE_ELEMENT.length());
                                idx = res.indexOf('<');
                                if(idx != -1){
                                    transferredBytes = Long.parseLong(res.substring(0, idx));
                                    Logger.getInstance().info("HTTPFileUploader.updateTransferredBytes = " + transferredBytes);
                                    ret = 0;
                                }
                            }
                        }
                        if(ret == 0){
                            break;
                        }
                    }
                }
            }
        }
        return ret;        
    }
    
    /**
     * Request new file version from the server.
     * 
     * @return operation execution result
     */
    private int obtainNewVersion(){
        fileVersion = null;
        int ret = 1;
        if(!canceled){
            for(int i = 0; i < MAX_REQUEST_RETRIES; i++){
                // Each version request posts to fileURL + "/version"; the new version URL comes
                // back in the Location header.
                HttpResponse resp = HTTPUtil.getHTTPResponseFromPost(fileURL + "/version", new BasicHeader("Authorization", AndroidApp.getInstance().getAuthToken()));
                if(resp != null){
                	int status  = resp.getStatusLine().getStatusCode();
                    if(status == HttpStatus.SC_UNAUTHORIZED){
                    	Logger.getInstance().debug("HTTPFileUploader: reauth#obtainNewVersion");
                    	PlatformAPIUtil.resetAuthToken();
                		PlatformAPIUtil.requestAuthToken();
                    }else if(!PlatformAPIUtil.isHTTPSuccessCode(status)){
                        Logger.getInstance().error("HTTPFileUploader.obtainNewVersion invalid http status code = " + status);
                    }else{
                        Header h = resp.getFirstHeader("Location");
                        if(h != null && h.getValue() != null){
                            fileVersion = h.getValue();
                            fileVersion = PlatformAPIUtil.fixPlatformUrl(fileVersion);
                            ret = 0;
                            break;
                        }else{
                            Logger.getInstance().error("HTTPFileUploader.obtainNewVersion the response doesn't contain valid Location header");
                        }
                    }
                }
            }
        }
        return ret;        
    }
    
    /**
     * Sets the server file URL.
     *
     * @return boolean returns true if the file URL was set, false if creating the new file failed
     */
    private boolean setFileURL()
    {
        boolean ret;
        
        if(fileDSID != null){
            fileURL = PlatformAPIUtil.buildFileURLFromDSID(fileDSID);
            ret = true;
        }else{
            ret = createNewFile();
            if(ret){
                fileDSID = PlatformAPIUtil.getDSIDFromURL(fileURL);
                // The newly created file is registered and locked as pending until the upload
                // succeeds or the file is deleted.
                PendingTransferRegistry.getInstance().addAndLockTransfer(fileDSID);
            }
        }
        return ret;
    }
    
    /**
     * Validates the source for the file transfer. By default this is the local file that is being transferred, but subclasses
     * may override this method if there is no local file (such as when sending a stream).
     * @return true if there IS an error (to match the failIfNoConnectivity method).
     */
    protected boolean checkInvalidSource(){
    	return transferredFilename == null || transferredFilename.length() == 0;
    }

    /**
     * Uploads the file with event handling.
     */
    public void startTransfer()
    {
    	if(failIfNoConnectivity()){
    		return;
    	}
    	
    	if(checkInvalidSource()){    		
    		notifyFailed(HTTP_TRANSFER_ERR);
    		return;
    	}
    	
        int ret = HTTP_TRANSFER_ERR;

        // Outer retry loop: each pass reuses an existing file URL, asks for a fresh version and
        // then runs the inner resumable upload. Return codes are 0 ok, 2 unauthorized, 3 or 6
        // create failure, 7 bad status, 8 request too long.
        for(int i = 0; i < MAX_UPLOAD_RETRIES && !canceled; i++){
            // The file entry is created or resolved only once; later passes reuse fileURL unless
            // the previous value was an error URL.
            if(fileURL == null || PlatformAPIUtil.isErrorURL(fileURL)){
                if(!setFileURL()){
                	// The create call leaves the marker "error_io" in fileURL on an I/O failure,
                	// which is reported as 6 rather than the generic 3.
                	if("error_io".equals(fileURL)){
                		ret = HTTP_TRANSFER_ERR_CONN_FAILED;
                	}else{
                		ret = HTTP_TRANSFER_FAILED_FILE_CREATE_ERR;
                	}
                	Logger.getInstance().debug("Failed to create file entry: " + ret + " in the parent:" + parentDSID);
                    continue;
                }
            }
            if(obtainNewVersion() != 0){
                continue;
            }
            
            ret = tryUpload();
            
            if(ret == HTTP_TRANSFER_OK){
            	Logger.getInstance().debug("Upload OK: " + getValidSourceName());
                PendingTransferRegistry.getInstance().removeTransfer(fileDSID);
                break;
            }else if(!canceled && ret == HTTP_TRANSFER_REAUTH_ERR){
            	Logger.getInstance().debug("HTTPFileUploader: reauth#2");
            	PlatformAPIUtil.resetAuthToken();
        		PlatformAPIUtil.requestAuthToken();
            }
        }
       
        if(ret != HTTP_TRANSFER_OK){
            if(canceled){
                notifyCanceled();
            }else{
            	if(fileDSID != null){
            		Logger.getInstance().error("Failed to modify file:" + fileDSID + " with content:" + getValidSourceName() + ", error = " + ret);
            	}else{
            		Logger.getInstance().error("Failed to upload file to folder:" + parentDSID + " with content:" + getValidSourceName() + ", error = " + ret);
            	}

            	notifyFailed(ret);
            }
            // A file entry created by this upload is deleted on failure or cancel; when modifying
            // an existing file, the entry is kept.
            if(!modifyFile && fileDSID != null){
            	deleteFile();
            }
        }else{
        	// Only JPEG uploads can change the album cover of the parent folder.
        	if(AndroidExtensionUtil.getInstance().isJPEG(transferredFilename)){
        		AlbumCoverUpdater.getInstance().checkForCover(parentDSID, fileDSID);
        	}
            notifyDone();
        }
    }
    
    private int deleteFile(){
    	int statusCode = 1;
    	if(PlatformAPIUtil.isErrorURL(fileURL)){
    		statusCode = 0;
    	}else{
	    	try{
	    	    HttpResponse response = PlatformAPIUtil.deleteFile(fileURL);
	    	    statusCode = response.getStatusLine().getStatusCode();
	    	    Logger.getInstance().debug("DELETE status: " + statusCode);
	    	    if(statusCode == 204){
	    	        PendingTransferRegistry.getInstance().removeTransfer(fileDSID);
	    	    }
	    	}catch(ClientProtocolException cpe){
	    	    Logger.getInstance().error("Protocol error when deleting file", cpe);
	    	}catch(IOException ioe){
	    	     Logger.getInstance().error("I/O error when deleting file", ioe);
	    	}finally{
	    	    // The lock is released whatever the DELETE outcome, but the registry entry is
	    	    // removed only on 204.
	    	    PendingTransferRegistry.getInstance().unlockTransfer(fileDSID);
	    	}
    	}    	
    	return statusCode;    	   	
    }
    
	/* (non-Javadoc)
	 * @see com.pelvabex.app.android.util.http.HTTPFileTransfer#cancelTransfer()
	 */
	@Override
	public synchronized void cancelTransfer() {
		super.cancelTransfer();
	    Logger.getInstance().debug("HTTPFileUploader: canceling transfer");
	    if(putRequest != null){
			// Abort runs on its own thread, presumably so the caller is not blocked by a
			// connection shutdown.
			Thread th = new Thread(){
				public void run(){
					putRequest.abort();
					putRequest = null;
				}
			};
			th.start();
		} else {
			// With no request in flight there is nothing to abort, so the cancel is reported at
			// once.
			notifyCanceled();
		}

	}

	protected long getSourceLength() {
		File f = new File(transferredFilename);
	    return f.length();
	}
	
    private int tryUpload(){
    	
    	int attemptsRemaining = MAX_UPLOAD_RETRIES;
    	
    	long fileSize = getSourceLength();
        transferredBytes = 0;
        int retCode = HTTP_TRANSFER_ERR_CONN_FAILED;
        
    	// Each pass resends from transferredBytes; a failed pass costs one attempt, but a pass
    	// that the server reports as having advanced the stored size restores the full
    	// MAX_UPLOAD_RETRIES, so a slow link keeps resuming as long as it makes progress.
    	while(attemptsRemaining > 0 && !canceled)
    	{    		
    		long oldTransferredBytes = transferredBytes;
    		
    		retCode = tryUpload(fileSize);
    		
    		// If the upload succeeds, then we're done right away
    		if (retCode == HTTP_TRANSFER_OK)
    		{
    			retCode = HTTP_TRANSFER_OK;
    			break;
    		} else {
    			attemptsRemaining --;
    			// If NOT successful, check to see if the upload made progress before failing
    			transferredBytes = oldTransferredBytes;
    			// If the stored size cannot be read, the resume offset is unknown, so the loop
    			// stops with 6 instead of guessing.
    			if(updateTransferredBytes()!=0) {
    				// Update failed: leave loop and return failure
        			retCode = HTTP_TRANSFER_ERR_CONN_FAILED;
    				break;
    			} else {
    				// Check to see if any progress was made
    				if (transferredBytes > oldTransferredBytes)
    				{
    					// Make sure the byte total was valid!
    					if(transferredBytes<0 || transferredBytes>fileSize){
    						Logger.getInstance().error("HTTPFileUploader.tryUpload the server provides invalid size = " + transferredBytes);
    		    			retCode = HTTP_TRANSFER_ERR;
    			    		break;
    					}
    					// The upload made progress, so reset the retries count
    					attemptsRemaining = MAX_UPLOAD_RETRIES;
    				}
    			}
    		}
    	}
    	
    	return retCode;
    }

    /**
     * Uploads the file to the server with event handling.
     *
     * @return operation execution result
     */
    private int tryUpload(long fileSize)
    {
        int ret = HTTP_TRANSFER_ERR_CONN_FAILED;
		ActivityDetector d = new ActivityDetector();
		GeneralHttpClient.Implementation iHTTPClient = GeneralHttpClient.createImp(HTTPUtil.getUserAgent());
		try{
			// Content length is the remaining part only; for example, a 1000-byte file with 400
			// bytes stored sends 600 bytes.
			HttpResponse response = doUploadFile(iHTTPClient, fileSize - transferredBytes, d);
		     
		    if(response != null){
		        // Handle the response from the server.
		    	int status = response.getStatusLine().getStatusCode();
		    	if(status == HttpStatus.SC_UNAUTHORIZED){
		    		ret = HTTP_TRANSFER_REAUTH_ERR;
		    	}else if(HttpStatus.SC_REQUEST_TOO_LONG == status){
		    		ret = HTTP_TRANSFER_OVER_STORAGE;
		    	}else if(!PlatformAPIUtil.isHTTPSuccessCode(status)){
		            Logger.getInstance().error("HTTPFileUploader.tryUpload invalid http response = " + status);
		            ret = HTTP_TRANSFER_INVALID_RESPONSE;
		        }else{
		            ret = HTTP_TRANSFER_OK;
		        }
		    }
		}catch(Exception ex){
			// On the success path, doUploadFile has already stopped the detector and closed the
			// client; here they are closed only when an exception skipped those steps.
			d.stop();
			iHTTPClient.close();
			Logger.getInstance().warn("HTTPFileUploader: exception during upload of " + getValidSourceName(), ex);
		}
		return ret;
    }
    
    private HttpResponse doUploadFile(GeneralHttpClient.Implementation iHTTPClient, long length, ActivityDetector d) throws ClientProtocolException, IOException{
    	 // Building putRequest under the lock keeps cancelTransfer and the inactivity watchdog
    	 // from seeing a half-built request, or missing one created just after a cancel.
    	 synchronized (this){
        	 if (canceled){
         		return null;
         	}
            putRequest = new HttpPut(fileVersion + "/data");
            putRequest.setHeader("Authorization", AndroidApp.getInstance().getAuthToken());
            // Resume point: the server receives the bytes from transferredBytes onward, and
            // UploadEntity skips the same number of bytes locally, so both must agree.
            putRequest.setHeader("Range", "bytes=" + transferredBytes + "-");
            putRequest.setEntity(createUploadEntity(length, d));
        }
        d.start();
        // Runs outside the lock so that cancel and the watchdog can abort the blocking request.
        HttpResponse response = iHTTPClient.execute(putRequest);
        iHTTPClient.close();
        d.stop();
    	return response;
    }
    
    protected UploadEntity createUploadEntity(long length, ActivityDetector d) throws IOException{
    	 return new UploadEntity(transferredFilename, length, d);
    }
   
    protected class UploadEntity extends InputStreamEntity{
    	private static final int NOTIFY_CHUNK_SIZE = 16 * 1024;
    	private ActivityDetector detector;
    	protected UploadEntity(InputStream ins, long length, ActivityDetector d) throws IOException{
    		super(ins, length);
    		this.detector = d;
    		// Buffer of 8 KB plus 4 bytes.
    		bufferSize = 8 * 1024 + 4;
    		chunkBytesRead = 0;
    		if (transferredBytes != 0){
    		    // Skips the part the server already holds so that the stream lines up with the
    		    // Range header; a short skip fails rather than sending misaligned data.
    		    long skipped = getContent().skip(transferredBytes);
    		    if(transferredBytes != skipped){
    		        throw new IOException("Could not skip " + transferredBytes + " bytes in the source:" + getValidSourceName());
    		    }
    		}
    	}
    	
    	public UploadEntity(String filename, long length, ActivityDetector d) throws IOException{
    		this(new FileInputStream(filename), length, d);
    	}
    	
    	private int bufferSize;
    	private int chunkBytesRead;
    	
		public void writeTo(OutputStream outstream) throws IOException {
		    
			if (outstream == null) {
		         throw new IllegalArgumentException("Output stream may not be null");
		     }
		    
		     InputStream instream = getContent();
		     
		     byte[] buffer = new byte[bufferSize];
		     int read;
		     if (getContentLength() < 0) {
		         // consume until EOF
		         while ((read = instream.read(buffer)) != -1) {
		             outstream.write(buffer, 0, read);
		         }
		     } else {
		         // consume no more than length
		         long remaining = getContentLength();
		         while (remaining > 0) {
		             read = instream.read(buffer, 0, 
		                 (int)Math.min(bufferSize, remaining));
		             if (read == -1) {
		                 break;
		             }
		             outstream.write(buffer, 0, read);
		             remaining -= read;
		             notifyUpdate(read);
		         }
		     }
		     consumeContent();
		}
		
		private void notifyUpdate(int bytesRead){
			detector.onActivityDetected();
			chunkBytesRead += bytesRead;
			// Progress is reported in batches of at least 16 KB; a remainder below that after the
			// last read is never reported.
			if(chunkBytesRead >= NOTIFY_CHUNK_SIZE){
				HTTPFileUploader.this.addProgress(chunkBytesRead);
				HTTPFileUploader.this.notifyProgress();
				chunkBytesRead = 0;
			}
		}
    }
        
    /**
     * Watchdog on the main looper that aborts the PUT when no bytes were written for more than 60
     * seconds.
     */
    public class ActivityDetector implements Runnable{
		private static final int STARTED_STATE = 0;
		private static final int STOPED_STATE = 1;
		private static final int DETECTED_STATE = 2;
		
    	private long lastActivityTime;
    	private int state;
    	private Handler handler;
    	
    	public ActivityDetector(){};
    	
    	public void onActivityDetected(){
    		lastActivityTime = System.currentTimeMillis();
    	}
    	
    	public void start(){
    		handler = new Handler(AndroidApp.getApplicationContext().getMainLooper());
    		lastActivityTime = System.currentTimeMillis();
    		state = STARTED_STATE;
    		// The first check runs at 61 s, just after the 60 s limit could first be exceeded.
    		handler.postDelayed(this, 61*1000);
    	};
    	
    	public synchronized void stop(){
    		state = STOPED_STATE;
    		handler = null;
    	}
    	
    	private void onMaxIntervalReached(){
    		synchronized(HTTPFileUploader.this){
				if(putRequest != null){
					putRequest.abort();
				}
    		}
    	}

		@Override
		public synchronized void run() {
			if(state == STARTED_STATE){
				long delta = System.currentTimeMillis() - lastActivityTime;
				if(delta > 60 * 1000){
					Logger.getInstance().error("Inactivity timeout is reached while upload:" + getValidSourceName());
					state = DETECTED_STATE;
					onMaxIntervalReached();
				}else{
					// Reschedules for 1 s after the earliest moment the limit could pass; for
					// example, delta 20 s gives a 41 s delay.
					handler.postDelayed(this, (60*1000 - delta) + 1000);
				}
			}
		}
    }
}
