package com.pelvabex.sugarsync.single;

import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Vector;

/**
 * Gives folder info for workspaces and for the Magic Briefcase and Mobile Photos folders.
 */
public interface IWorkspaceCache {
	
	/**
	 * Notification sending, when workspace cache is updated
	 */
	final String UPDATE_NOTIFICATION = "IWorkspaceCache.update";

	/**
	 * Get MagicBriefcase folder info
	 */
	BBRecord getMagicBriefcase();
	
	/**
	 * Get MobilePhotos folder info
	 */
	BBRecord getMobilePhotos();
	
	/**
	 * Get Workspace folder info
	 */
	BBRecord getInfo(String path);
	
	/**
	 * This method returns a list of all devices in a workspace.
	 *  @param info workspace info
	 * @return a list of all devices in a workspace.
	 */
	Vector<String> listDevices(BBRecord info);

}
