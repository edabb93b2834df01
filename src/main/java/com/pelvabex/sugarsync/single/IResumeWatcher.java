package com.pelvabex.sugarsync.single;

import android.app.Activity;

public interface IResumeWatcher {

    interface ResumeAction {

        /**
         * Action type constants returned by getActionType.
         */
        final static int RUN_IN_KNOWN_ACTIVITY_TYPE = 0;

        final static int RUN_EVERYTIME_TYPE = 1;

        int getActionType();

        /**
         * Runs the action for the given activity; the return value tells whether it should stop.
         */
        boolean runActionAndStopIfNeeded(Activity activity, boolean isResume);

    }


    interface RestartAction {
        /**
         * Called with the activity being resumed.
         */
        void onResume(Activity activity);
    }

    /**
     * Returns last known activity.
     * @return
     */
    Activity getLastKnownActivity();

    /**
     * Indicates, that current application session is in known activity.
     * @return true if is in known activity.
     */
    boolean isInKnownActivity();

    /**
     * Indicates, that current app task is on top of the screen.
     * @return true if our task is on top of the screeen.
     */
    boolean isOurTaskOnTop();
    
    /**
     * Start task observer function.
     */
    void startTaskObserver();

    /**
     * Adds action to Resume Watcher.
     * @param action Action object.
     */
    void addAction(ResumeAction action);

    /**
     * Removes action from Resume Watcher
     * @param action Action object to be removed.
     */
    void removeAction(ResumeAction action);

    /**
     * Keeps current time.
     */
    void keepCurrentTime();

    /**
     * In ResumeWatcher this function mean continue normal running of All Resume Actions.
     */
    void continueProcessActions();

	/**
	 * Sets the action run on restart.
	 */
	void setRestartAction(RestartAction lastRestartActivity);

	/**
	 * Handles resume of the given activity and returns whether it was handled.
	 */
	boolean handleResume(Activity activity);

}
