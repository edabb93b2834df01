/*
 * Disk cache for HTTP data on Android that keeps its files in a hidden folder under the platform's
 * cache root. open moves the folder from the older unhidden name to the dot-prefixed one, or
 * creates it if there is nothing to move. It then drops a .nomedia marker there, removes the old
 * path from the media library and passes each entry name to processFile. clear walks the same
 * folder and removes each entry through removeFileFromCache.
 */
package com.pelvabex.app.android;

import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCacheImplBase;

import java.io.File;
import java.io.IOException;

public class AndroidFileCacheImpl extends FileCacheImplBase {
	
	private static final String NO_MEDIA_MARKER = ".nomedia";
	
	public AndroidFileCacheImpl(){
		super();
	}
	
	@Override
	public void open(String path, long maxSize){
		
		String root = PlatformUtilFactory.getPlatformUtil().getFileCacheRootFolder();
		// With root R and path httpfilecache, the old folder is R + httpfilecache/ and the new one
		// is R + .httpfilecache/; the leading dot hides it.
		String oldPath =  root + path + "/";
		this.path = root + "." +  path + "/";
		this.maxSize = maxSize;
		//migrate if necessary
		if (exists(oldPath)) {
			new File(oldPath).renameTo(new File(this.path));
		} else {
			createCacheDirectory(this.path);			
		}
		
		//hide from media scanner (put a .nomedia marker)
		hideCacheFromMediaScanner(oldPath);
		
		try{
			File dir = new File(this.path); 
			if (dir.exists() && dir.isDirectory()) {
				String[] list = dir.list();
				// The marker file is part of this listing, so processFile receives it like any
				// other entry.
				for (int i=0; i<list.length; i++) {
					processFile(list[i]);
				}
			} else {
				_logger.error("Cache file dir does not exist: " + this.path );				
			}
		}
		catch (IOException ioe) {
			_logger.error("Unable to enumerate files in cache: " + this.path, ioe);
		}
		_logger.debug("Opened file cache: \"" + path + "\". " + fileTimeMap.size() + " files exist.");
	}
	
	private void hideCacheFromMediaScanner(String oldPath) {
		try {
			new File(this.path + NO_MEDIA_MARKER).createNewFile();
		} catch (IOException e) {
			Logger.getInstance().error("Failed to create " + NO_MEDIA_MARKER + " file in cache", e);
		}
		//de-register as media stuff
		MediaRegister.getInstance().removeFileFromLibrary(oldPath, false);
	}

	@Override
	public void clear(){
		_logger.info("Clearing cache at " + path);
		try {
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				String[] list = dir.list();
				for (int i=0; i<list.length; i++) {
					removeFileFromCache(list[i]);
				}
			} else {
				_logger.error("Cache file dir does not exist: " + path );
			}
		}
		catch (IOException ioe) {
			_logger.error("Unable to enumerate files in cache: " + path, ioe);
		}
	}
}
