package com.pelvabex.app.android.util.http;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is just like the HTTPFileUploader except that it uploads for a stream
 * rather than from a local file. Normally, we want to work with files when uploading
 * because it allows for the file to be uploaded with resume capability, etc. However this
 * is not always possible. In those cases, this class sends the stream to a temporary file that it
 * gets out of the file cache, then it uploads it just like it would any other file, but then
 * removes the temporary file afterwards.
 * 
 *
 */
public class HTTPStreamUploader extends HTTPFileUploader {

	private InputStream stream;
	
	
	
	/**
	 * Create a new uploader for a file.
	 * @param ins - the input stream for the file content to be uploaded.
	 * @param name - the name of the new file
	 * @param folderDSID - the destination folder for the file
	 * @param l - the callback object for events associated with this file upload.
	 */
	public HTTPStreamUploader(InputStream ins, String name, String folderDSID, HTTPFileTransferListener l) {
		super(null, folderDSID, l);
		stream = ins;
		// The name sets the remote file name, since there is no local path until the stream is
		// cached.
		setCustomFileName(name); // This allows the HTTPFileUploader to manage the 'custom-name file' the same way as long as we override the checkInvalidSourceMethod, below.
	}
	
	/* (non-Javadoc)
	 * @see com.pelvabex.app.android.util.http.HTTPFileUploader#setModifyFile(java.lang.String)
	 */
	@Override
	public void setModifyFile(String fileDSID) {
		super.setModifyFile(fileDSID);
		// For a modify, the DSID is also used as the cache file name.
		this.setCustomFileName(fileDSID);
	}


	public void startTransfer() {
		
		if(failIfNoConnectivity()){
			return;
		}
		
		FileCache fc = AndroidApp.getInstance().getFileCache();
		// The stream is copied to a cache file so that the inherited upload can resume by seeking
		// into a file.
		if(stream != null){
			storeStreamInCache(fc);
		}
		super.startTransfer();

		// If the temporary file was ever created, need to delete it. 
		if(transferredFilename != null){
			try{		
				fc.removeFileFromCache(transferredFilename);
			}catch(IOException ioe){
				Logger.getInstance().error("Failed to cleanup temporary file: " + transferredFilename, ioe);
			}
		}
	}

	private void storeStreamInCache(FileCache fc){
		byte[] buf = new byte[32 * 1024];

		OutputStream fos = null;
		boolean correct = false;
		try{
			fos = fc.getWriteIOS(toString(), customFileName);
			if(fos != null){
				// A cancel stops the copy early but still counts as complete; the later
				// startTransfer then reports the cancel.
				while(!canceled){
					int bytesRead = stream.read(buf);
					// A read of 0 is treated as end of stream as well.
					if(bytesRead == -1 || bytesRead == 0){
						fos.flush();
						break;
					}
					fos.write(buf, 0, bytesRead);
				}
				correct = true;
			}else{
				Logger.getInstance().error("HTTPStreamUploader:Could not create cache file");
			}
		}catch(IOException ex){
			Logger.getInstance().warn("HTTPStreamUploader: failed copy for " + customFileName, ex);
		}finally{
			if(fos != null){
				// Closing returns the cache path, which then becomes the source file for the
				// inherited upload.
				transferredFilename = fc.closeWriteIOS(fos);
				if(!correct){ // The transfer did not complete correctly. Must abort the temporary storage.
					try{		
						fc.removeFileFromCache(transferredFilename);
					}catch(IOException ioe){
						Logger.getInstance().error("Failed to cleanup temporary file: " + transferredFilename, ioe);
					}
					transferredFilename = null;
				}
			}
		}
	}
	
	

	/**
	 * Overrides the check for invalid source since the source is not in this uploader a local file.
	 */
	protected boolean checkInvalidSource() {
		boolean ret;
		// The stream and name are both required; after that, the parent check confirms that
		// caching produced a file.
		if(stream == null || customFileName == null){
			Logger.getInstance().error("HTTPStreamUploader you should provide valid stream and name of the new file.");
			ret = true;
		}else{
			ret = super.checkInvalidSource();
		}
		return ret;
	}
	
	
	
}
