/*
 * Opens the info panel for one ChangeEvent. addItem keeps the item, and start() makes it the
 * session's current item and shows the panel, with submenu 0 for folders and 3 otherwise.
 */
package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.activity.InfoPanel;
import app.config.records.ChangeEvent;

/**
 * Makes the given item current and shows the info panel for it.
 */
class LogFileActionHandler implements HandlerFactory.ActionHandler {
	private ChangeEvent logFile;
	private androidx.fragment.app.FragmentActivity activity;

	LogFileActionHandler(androidx.fragment.app.FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setParameter(String key, Object value) {
		// No parameters apply to this action
	}

	@Override
	public void start() {
		SessionState state = SessionState.getInstance();
		state.setCurrentItem(logFile);
		int submenu = logFile.isFolder() ? 0 : 3;
		InfoPanel.show(activity, submenu);
	}

	@Override
	public void setActivity(androidx.fragment.app.FragmentActivity owningActivity) {
		this.activity = owningActivity;
	}

	@Override
	public void addItem(Object item) {
		// Only ChangeEvent items are kept, and the last one added wins. start() dereferences it,
		// so one must have been added first.
		if (item instanceof ChangeEvent) {
			this.logFile = (ChangeEvent) item;
		}
	}
}
