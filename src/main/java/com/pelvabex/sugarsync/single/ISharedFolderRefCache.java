package com.pelvabex.sugarsync.single;

import com.pelvabex.app.recordwrapper.BBSharedFolderRefRecord;

import java.util.ArrayList;

public interface ISharedFolderRefCache {

	/**
	 * Broadcast action sent when shared folder refs change.
	 */
	public final static String UPDATE_NOTIFICATION = "ISharedFolderRefCache.update";

	/**
	 * Get BBSharedFolderRef nodes, which are related to the shared folder.
	 * 
	 * @param folderPath
	 * @return
	 */
	ArrayList<BBSharedFolderRefRecord> getSharedFolderRefsForPath(String folderPath);
}
