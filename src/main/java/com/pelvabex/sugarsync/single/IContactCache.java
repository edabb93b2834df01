package com.pelvabex.sugarsync.single;

import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;

public interface IContactCache {

	/**
	 * Notification sending, when contact cache is updated,
	 */
	final String UPDATED_NOTIFICATION = "IContactCache.updated";

	/**
	 * Get contact record from cache.
	 *
	 * @param userPath path to user
	 * @return BBContactRecord object.
	 */
	BBContactRecord getContact(String userPath);

	/**
	 * returns contact name for given shareListElem
	 *
	 * @param sle Shared list element to find contact for
	 * @return Contact name
	 */
	String getNameForShareElement(BBShareListElemRecord sle);

}
