/*
 * Callbacks that report, per image record, whether its thumbnail download succeeded or failed.
 */
package com.pelvabex.app.util;

import com.pelvabex.app.recordwrapper.BBImageFileRecord;

public interface ListThumbnailDownloadListener {
	public void thumbAvailable(BBImageFileRecord image);
	public void thumbError(BBImageFileRecord image);
}
