package com.pelvabex.app.android.handler;

import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Vector;

/**
 * This is interface for slicer part, provide all operations for model to slice
 * the all DB content.
 */
public interface ContentSlicer
{
	/**
	 * Retrieves streaming content for video and audio types.
	 * 
	 * @param all for all types if true else only for audio type.
	 * @return vector of streaming content.
	 */
	public Vector<BBRecord> getMediaContent(boolean all);
	
	/**
	 * Retrieves streaming content for audio type.
	 * 
	 * @return vector of streaming content.
	 */
	public Vector<BBRecord> getStreamingAudioList();
}
