/*
 * Holds one file queued for transfer, with its capture time, a type code from the constants below,
 * a completion flag and the source that produced it. Equality and hashing use only the file, so
 * they fit the storage's lock map.
 */
package com.pelvabex.sugarsync.contentsync;

import java.io.File;

class ContentElement {

	public final static int CUSTOM_PHOTO_TYPE = 0;
	public final static int NATIVE_PHOTO_TYPE = 1;
	public final static int NATIVE_VIDEO_TYPE = 2;

	private File file;
	private long dateTaken;
	private int type;

	/**
	 * Only ever set to true; nothing here clears it.
	 */
	private boolean complete;

	private ContentSource source;

	ContentElement(File file, long dateTaken, int type){
		this.file = file;
		this.dateTaken = dateTaken;
		this.type = type;
	}

	public void setSource(ContentSource source) {
		this.source = source;
	}

	public ContentSource getSource() {
		return source;
	}

	@Override
	public String toString(){
		return file.getAbsolutePath() + " : " + dateTaken;
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof ContentElement)){
			return false;
		}
		ContentElement p = (ContentElement)o;
		// Time and type are ignored: an element built with time 0 equals one with a real time.
		return file.equals(p.file);
	}

	public int hashCode(){
		return file.hashCode();
	}

	void setComplete(){
		complete = true;
	}

	boolean isComplete(){
		return complete;
	}

	File getFile(){
		return file;
	}

	int getType(){
		return type;
	}

}
