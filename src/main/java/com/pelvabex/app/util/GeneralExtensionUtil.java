package com.pelvabex.app.util;

import com.pelvabex.app.ExtensionUtil;

import java.util.Hashtable;

/*
 * Default extension mime-type mapping implementation
 */
public class GeneralExtensionUtil implements ExtensionUtil
{
    /**
     * Each type is a distinct single bit, so adding two of them gives the same result as OR-ing
     * them. For example, mp4 = 1 + 16 = 17 matches both isVideo and isStreamableVideo. A new flag
     * must be the next unused power of two, 512.
     */
    public static final int VIDEO_TYPE = 1;
    public static final int AUDIO_TYPE = 2;
    public static final int STREMABLE_AUDIO_TYPE = 4;
    public static final int PROTECTED_AUDIO_TYPE = 8;
    public static final int STREMABLE_VIDEO_TYPE = 16;
    public static final int DOCUMENT_TYPE = 32;
    public static final int IMAGE_TYPE = 64;
    public static final int JPEG_TYPE = 128;
    public static final int PNG_TYPE = 256;

	/**
	 * Keys are lowercase extensions without the dot, as produced by getExtension.
	 */
	protected Hashtable<String, Integer> types = new Hashtable<String, Integer>();
    public GeneralExtensionUtil()
    {
        types.put("mp4", VIDEO_TYPE + STREMABLE_VIDEO_TYPE);
        types.put("m4a", AUDIO_TYPE + STREMABLE_AUDIO_TYPE);
        types.put("mp3", AUDIO_TYPE + STREMABLE_AUDIO_TYPE);
        types.put("wav", AUDIO_TYPE);
        types.put("m4p", AUDIO_TYPE + PROTECTED_AUDIO_TYPE);
        types.put("doc", DOCUMENT_TYPE);
        types.put("docx", DOCUMENT_TYPE);
        types.put("xls", DOCUMENT_TYPE);
        types.put("xlsx", DOCUMENT_TYPE);
        types.put("ppt", DOCUMENT_TYPE);
        types.put("pptx", DOCUMENT_TYPE);
        types.put("htm", DOCUMENT_TYPE);
        types.put("html", DOCUMENT_TYPE);
        types.put("txt", DOCUMENT_TYPE);
        types.put("pdf", DOCUMENT_TYPE);
        // iWork
        types.put("pages", DOCUMENT_TYPE);
        types.put("numbers", DOCUMENT_TYPE);
        types.put("key", DOCUMENT_TYPE);
        types.put("png", IMAGE_TYPE + PNG_TYPE);
        types.put("gif", IMAGE_TYPE);
        types.put("jpg", IMAGE_TYPE + JPEG_TYPE);
        types.put("jpeg", IMAGE_TYPE + JPEG_TYPE);
    }

    private boolean isType(String filename, int cType)
    {
	    String ext = getExtension(filename);
	    Integer type = types.get(ext);
	    // An unknown extension, or a filename with no dot (""), gives false for every type. The
	    // test asks whether any of the bits in cType are present.
	    return (type != null) && ((type.intValue() & cType) != 0);
    }

    /**
     * Returns TRUE if the filename extension indicates
     * that file is of VIDEO type
     *
     * @param filename String
     * @return boolean TRUE of FALSE
     */
    public boolean isVideo(String filename)
    {
    	return isType(filename, VIDEO_TYPE);
    }

    /**
     * Returns TRUE if the filename extension indicates
     * that file is of AUDIO type
     *
     * @param filename String
     * @return boolean TRUE of FALSE
     */
    @Override
    public boolean isAudio(String filename)
    {
    	return isType(filename, AUDIO_TYPE);
    }

    /**
     * Returns TRUE if mime-type must be opened by WebView
     *
     * @param mime mime-type
     * @return boolean TRUE for plain text or html
     */
    public boolean forceWebViewType(String mime)
    {
        // The comparison is exact and case-sensitive, and a null mime gives false.
        return ((mime != null) && (mime.equals("text/plain") ||
        	                       mime.equals("text/html")));
    }

    /**
     * Returns mime-type corresponding to the filename extension.
     *
     * If the file extension is unknown, it returns null.
     *
     * @param filename String The file name
     * @return String corresponding mime-type
     */
    @Override
    public String getMimeType(String filename)
    {
    	// This throws NullPointerException on a null filename. Lowercasing makes "A.DOC" match
    	// ".doc".
    	filename = filename.toLowerCase();
    	if (filename.endsWith(".doc")) {
    		return "application/msword";
    	}
    	if (filename.endsWith(".docx")) {
    		return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    	}
    	if (filename.endsWith(".xls")) {
    		return "application/vnd.ms-excel";
    	}
    	if (filename.endsWith(".xlsx")) {
    		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    	}
    	if (filename.endsWith(".ppt")) {
    		return "application/vnd.ms-powerpoint";
    	}
    	if (filename.endsWith(".pptx")) {
    		return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    	}
    	if (filename.endsWith(".mp3")) {
    		// Always return mpeg mime type
    		return "audio/mpeg";
    	}
    	if (isAudio(filename)) {
    		return "audio/*";
    	}
    	if (isVideo(filename)) {
    		return "video/*";
    	}
    	if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
    		return "image/jpeg";
    	}
    	if (isImage(filename)) {
    		return "image/*";
    	}
    	// ".log" is not in the types table and is matched only here.
    	if (filename.endsWith(".txt") || filename.endsWith(".log")) {
    		return "text/plain";
    	}
    	if (filename.endsWith(".html") || filename.endsWith(".htm")) {
    		return "text/html";
    	}
    	if (filename.endsWith(".pdf")) {
    		return "application/pdf";
    	}
    	return null;
    }

    /**
     * Returns file extension
     *
     * @param filename
     * @return String extension (without leading dot) or
     *         empty string if there is no extension in the filename
     */
    @Override
    public String getExtension(String filename)
    {
        filename = filename.toLowerCase();
        // Only the last dot counts. For example "a.tar.gz" gives "gz", and "name." gives "".
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex == -1) return "";
        return filename.substring(dotIndex + 1);
    }

	/**
	 * Return TRUE if file extension indicates
	 * that audio file can be streamed, FALSE - otherwise.
	 *
	 * @param filename file name
	 * @return boolean
	 */
	@Override
	public boolean isStreamableAudio(String filename)
	{
    	return isType(filename, STREMABLE_AUDIO_TYPE);
	}

	/**
	 * Return TRUE if file extension indicates
	 * that video file can be streamed, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	@Override
	public boolean isStreamableVideo(String filename)
	{
    	return isType(filename, STREMABLE_VIDEO_TYPE);
	}

	/**
	 * Return TRUE if file extension indicates
	 * that file is of DOCUMENT type, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	@Override
	public boolean isDocument(String filename)
	{
	   	return isType(filename, DOCUMENT_TYPE);
	}

	/**
	 * Return TRUE if file extension indicates
	 * that file is of IMAGE type, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	@Override
	public boolean isImage(String filename)
	{
    	return isType(filename, IMAGE_TYPE);
    }

	/**
	 * Return TRUE if file extension indicates
	 * that file is of JPEG/JPG type, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	@Override
	public boolean isJPEG(String filename)
	{
	    return isType(filename, JPEG_TYPE);
	}

	/**
	 * Return TRUE if file extension indicates
	 * that file is of PNG type, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	public boolean isPNG(String filename)
	{
    	return isType(filename, PNG_TYPE);
	}

	/**
	 * Return TRUE if file extension indicates
	 * that audio file is protected, FALSE - otherwise.
	 *
	 * @param filename String
	 * @return boolean
	 */
	@Override
	public boolean isProtectedAudio(String filename)
	{
	    return isType(filename, PROTECTED_AUDIO_TYPE);
	}

}
