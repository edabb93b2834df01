/*
 * Adapts a list into a ProgressInterface. A worker calls nextStep once per item; each call
 * advances index and posts at most one pending UI-thread update to ProgressController. Position is
 * the index and total is the list size. Cancelling sets a flag that the worker reads through
 * isCanceled.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

class ProgressInterfaceHelper implements ProgressController.ProgressInterface {
	
	private ArrayList<? extends Object> list;
	private Activity activity;
	private int index;
	private boolean canceled;
	private boolean notify;
	
	public ProgressInterfaceHelper(ArrayList<? extends Object> list, Activity activity) {
		this.list = list;
		this.activity = activity;
		// Starts at -1 so the first nextStep moves to item 0.
		index = -1;
		canceled = false;
		notify = false;
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	/**
	 * For a 2-item list, the calls return true (index 0), true (index 1), then false (index 2),
	 * and later calls return false without change. While a posted update is pending, notify stops
	 * further posts, and the runnable reads the latest index under the same lock.
	 */
	public synchronized boolean nextStep() {
		if (index < list.size()) {
			index++;
			if (!notify) {
				notify = true;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						synchronized (ProgressInterfaceHelper.this) {
							notify = false;
							ProgressController.getInstance().updateInterfaceData(ProgressInterfaceHelper.this);
						}
					}
				});
			}
			return index < list.size();
		}
		return false;
	}

	public void setCustomDialogId(final int id) {
		activity.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				ProgressController.getInstance().setCustomDialog(id);	
			}
		});
	}

	public int getIndex() {
		return index;
	}
	
	@Override
	public int getProgressPosition() {
		return index;
	}
	
	@Override
	public int getProgressTotal() {
		return list.size();
	}
		
	@Override 
	public void onCancel() {
		canceled = true;
	}

	@Override
	public Dialog showCustomDialog(Activity activity, int id) {
		// Supplies no custom dialog.
		return null;
	}
}
