package com.pelvabex.app.android.handler;

import android.view.View;
import android.view.ViewGroup;

import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * Callbacks from PagedAdapter, invoked on the UI thread.
 */
public interface PagedAdapterListener {
	/**
	 * This request is notify the client to pre handler updated record.
	 * It is useful, when some custom notifications should be performed in UI thread.
	 */
	public void preHandle(BBRecord rec);
	/**
	 * Called after pending updates are applied and before the view is notified.
	 */
	public void onDataSetUpdated();
	public View getViewForOneRow(int position, View convertView,
			ViewGroup parent);
}
