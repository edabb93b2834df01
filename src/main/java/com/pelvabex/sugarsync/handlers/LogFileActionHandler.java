package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.activity.InfoPanel;
import core.common.model.records.ChangeEvent;

/**
 * Makes the given item current and shows the info panel for it.
 */
class LogFileActionHandler implements HandlerFactory.ActionHandler {
	private ChangeEvent logFile;
	private b.h.a.e_2 activity;

	LogFileActionHandler(b.h.a.e_2 activity) {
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
		// Folders open submenu 0 and files open submenu 3.
		int submenu = logFile.isFolder() ? 0 : 3;
		InfoPanel.show(activity, submenu);
	}

	@Override
	public void setActivity(b.h.a.e_2 owningActivity) {
		this.activity = owningActivity;
	}

	/**
	 * Only ChangeEvent items are kept; each later one replaces the earlier, so start() needs at
	 * least one.
	 */
	@Override
	public void addItem(Object item) {
		if (item instanceof ChangeEvent) {
			this.logFile = (ChangeEvent) item;
		}
	}
}
