package com.pelvabex.sugarsync.list;

import com.pelvabex.app.handler.MobileDeviceListHandler;
import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * Mobile device list view
 */
public class MobileDeviceListView extends SugarSyncListView {

	/**
	 * Constructor
	 * @param rec base record
	 */
	public MobileDeviceListView(BBRecord rec) {
		// The handler is set after the base constructor runs and replaces whatever the base class
		// set.
		super(rec);
		handler = new MobileDeviceListHandler(rec);
	}
}
