/*
 * Extends a file record with image data: a rotation read lazily from the image record, plus a
 * preview filename and processed flag that callers set. Bit 0x40 is also set when the display name
 * is a JPEG.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.datastore.recordwrapper.ImgRecord;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class BBImageFileRecord extends BBFileRecord {
	protected String previewFilename = null;
	protected boolean previewProcessed = false;
	
	protected UnsignedLong rotation = null;
	
	protected BBImageFileRecord() {
	}
	
	public BBImageFileRecord(Record rec) {
		super(rec);
		
		// Sets the same bit as the superclass's JPG-frame check, so either check can set it.
		if (AndroidExtensionUtil.getInstance().isJPEG(displayName))
			flags |= 0x40;
	}
	
	public ImgRecord getImageObject() {
		return wRecord instanceof ImgRecord ? (ImgRecord) wRecord : null;
	}
	
	public String getPreviewFilename() {
		return previewFilename;
	}
	
	public void setPreviewFilename(String fileName) {
		previewFilename = fileName;
	}
	
	public boolean isPreviewProcessed() {
		return previewProcessed;
	}
	
	public void setPreviewProcessed(boolean v) {
		previewProcessed = v;
	}
	
	/**
	 * Rotation values 1 and 3 count as portrait; 0 and 2 do not.
	 */
	public boolean isPortrait() {
		long rot = getImageRotation();
		return (rot == 1l || rot == 3l); // returns whether or not the image is rotated 90 or 270 degrees, indicating a portrait image
	}

	/**
	 * Cached once read; while no image record or no rotation is found, it returns 0 and tries
	 * again next call.
	 */
	public long getImageRotation() {
		 // returns how much the image is rotated
		if (rotation == null) {
			try {
				ImgRecord img = getImageObject();
				if (img != null) {
					rotation = getImageObject().getRotation();
				}
			} catch (RecordException e) {
				e.printStackTrace();
			}
		}
		return (rotation != null ? rotation.longValue() : 0);
	}
	
}
