/*
 * Pairs each thumbnail image record with the record it illustrates. availableRelationRecord stores
 * the image-to-owner pair in a table and queues the image on the downloader. The synchronized
 * callbacks then look up the owner, hand it to the subclass hook, drop the entry and restart
 * downloading. setThumbDownloader must run before any delegating call, because the downloader
 * field starts out null.
 */
package com.pelvabex.app.util;

import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Hashtable;

/*
 * This is a class for downloading thumbs and recording
 * their relation to their original record.
 */
abstract class ImageRelationDownloadUtil implements ListThumbnailDownloadListener {
	private Hashtable coverImgsTable;
	protected ThumbDownloaderInterface thumbDownloader;
	
	public ImageRelationDownloadUtil() {
		coverImgsTable = new Hashtable();	
	}
	
	public void setThumbDownloader(ThumbDownloaderInterface td) {
		this.thumbDownloader = td;
	}
	
	public void clearListener() {
		thumbDownloader.clearListener();
	}
	
	public void setThumbSize(int size) {
		thumbDownloader.setThumbSize(size);
	}
	
	public int getThumbSize() {
		return thumbDownloader.getThumbSize();
	}
	
	public void startDownload() {
		thumbDownloader.startDownload();
	}
	
	public synchronized void thumbAvailable(BBImageFileRecord rec) {
		BBRecord fr = (BBRecord)(coverImgsTable.get(rec));
		if(fr != null) {
			onThumbAvailable(fr, rec);
			coverImgsTable.remove(rec);
		}
		startDownload();
	}
	public synchronized void thumbError(BBImageFileRecord rec) {
		BBRecord fr = (BBRecord)(coverImgsTable.get(rec));
		if(fr != null) {
			onThumbError(fr);
			coverImgsTable.remove(rec);
		}
		startDownload();
	}
	
	/**
	 * Keys are image records, so storing an image equal to one already in the table replaces its
	 * earlier owner, and the later callback reports only the newest owner.
	 */
	protected void availableRelationRecord(BBRecord r,BBImageFileRecord rec) {
		coverImgsTable.put(rec, r);
		thumbDownloader.addThumbDownload(rec);
		thumbDownloader.startDownload();
	}
	
	protected abstract void onThumbAvailable(BBRecord rec, BBImageFileRecord image);
	protected abstract void onThumbError(BBRecord rec);
	
}
