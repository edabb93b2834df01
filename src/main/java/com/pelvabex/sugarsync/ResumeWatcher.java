package com.pelvabex.sugarsync;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;

import java.util.List;
import java.util.Vector;

/**
 * High-level class that controls the application behaviour when the on-device activity is switched back to the application after it has been left with stolen focus. 
 * 
 *
 */
public class ResumeWatcher implements Runnable {

	/**
	 * ResumeAction can be added to the queue of actions that are processed inside resuming onResume() call when foreground application was restored from the background task.
	 * After adding operation can be processead in the queue when application needs to perform some operation to recover. 
	 * 
	 * There are two action types that are supported now:
	 * - KNOWN_ACTIVITY_MODE - is the default one. If application needs to run after action to be process if user
	 * is in the same activity when he was before application was preempted.  
	 * - UNKNOWN_ACTIVITY_MODE - when any other action but the one when user was in the same activity want's to process current onResume() call.
	 * It is usually needed when interruption is long enough and the task was a background (inside the running tasks list).
	 *
	 */
	public interface ResumeAction {
		/**
		 * type to run operation only in known last activity
		 */
		public static final int RUN_IN_KNOWN_ACTIVITY_TYPE = 0;
		/**
		 * type to run operation anytime when application gets into the focus
		 */
		public static final int RUN_EVERYTIME_TYPE = 1;
		/**
		 * @param activity - a valid and known activity if this task is the same as one where onPause() was invoked
		 * @param taskInterruptedInUnknownActivity - is true when interruption is long enough and the task was put into background (inside the running tasks list)
		 * @exception returns true when action wants to stop the processing of all actions or false when it can go to the next action in the process list  
		 */
		public boolean runActionAndStopIfNeeded(Activity activity, boolean taskInterruptedInUnknownActivity);
		/**
		 * @exception returns valid action type from  than one, used on resume and applied when to process action or skip it. 
		 */
		public int getActionType();
	}


	private static final String TIME_KEY = "ResumeWatcher.time_key";
	private static final int SAFE_INTERVAL = 3000;//for reacting on long lasted interruptions.
	private static final int KNOWN_ACTIVITY_MODE = 0;
	private static final int UNKNOWN_ACTIVITY_MODE = 1;
	private static ResumeWatcher _instance = null;
	private Activity lastKnownActivity = null;
	private Vector<ResumeAction> actionsList = null;
	private boolean actionsDeferred;
	private int currentAction = 0;
	private int currentMode = KNOWN_ACTIVITY_MODE; 
	private boolean taskObserverStarted = false;
	private boolean taskInterruptedInUnknownActivity = false;
	private boolean resumed = false;
	private String packageName = null;
	/**
	 * Restart action that is invoked once on the next resume.
	 *
	 */
	public interface RestartAction{
		void onResume(Activity activity);
	}
	
	/**
	 * holds an action that restarts application and should be kept for onResume method to start a task
	 */
	private RestartAction action;
	
	private ResumeWatcher() {
		actionsList = new Vector<ResumeWatcher.ResumeAction>();
		// The first resume after creation is handled as an interruption in an unknown activity.
		taskInterruptedInUnknownActivity = true;
		action = null;
	}

	public static ResumeWatcher getInstance() {
		if (_instance == null) {
			_instance = new ResumeWatcher();
		}
		return _instance;
	}
	
	/**
	 * called from onPause and it might be called to reconfigure the current safe interval of time
	 */
	public void keepCurrentTime() {
		resumed = false;
		SharedPreferences sPref = AndroidApp.getInstance().getUserSharedPreferences();
		SharedPreferences.Editor ed = sPref.edit();
		ed.putLong(TIME_KEY, System.currentTimeMillis());
		ed.commit();
	}
	
	private long getLastTime() {
		SharedPreferences sPref = AndroidApp.getInstance().getUserSharedPreferences();
		// When no pause time is stored, the current time is returned, so the interruption counts
		// as zero length.
		return sPref.getLong(TIME_KEY, System.currentTimeMillis());
	}
	
	/**
	 * processes deferred actions on resume
	 */
	public boolean handleResume(Activity topActivity) {
		lastKnownActivity = topActivity;
		resumed = true;
		if(action != null){
			action.onResume(topActivity);
			action = null;
		}
		cancelTaskStateObserver();
		if (taskInterruptedInUnknownActivity) {
			// we are trying to find the next action that can be executed on onResume wihtout regard to the on-device current activity.
			for (int i = 0; i < actionsList.size(); i++) {
				// Only an action whose type is above KNOWN_ACTIVITY_MODE can start the run after
				// an unknown interruption. The run begins at the first such entry, and the list is
				// sorted by type with the highest first.
				if(actionsList.elementAt(i).getActionType() > KNOWN_ACTIVITY_MODE ){
					currentAction = i;
					// Setting KNOWN mode here lets known-activity actions later in the list run in
					// the same pass.
					currentMode = KNOWN_ACTIVITY_MODE;
					proccessActionList();
					break;
				}
			}
			// The flag is cleared even when no action of a higher type was found, so the next
			// resume goes through the time check.
			taskInterruptedInUnknownActivity= false;
		} else {
			if (isTaskInterruptedByTime()) {
				currentAction = 0;
				currentMode = KNOWN_ACTIVITY_MODE;
				proccessActionList();
			} else {
				processDeferredActions();
			}
		}
		
		// True means an action stopped the run, and the caller must call continueProcessActions to
		// resume at the next action.
		return actionsDeferred;
	}
	
	public void continueProcessActions() {
		processDeferredActions();
	}

	private void processDeferredActions() {
		synchronized (actionsList) {
			if (actionsDeferred) {
				// This skips past the action that stopped the run, so it is not run a second time.
				currentAction++;
				if (taskInterruptedInUnknownActivity) {
					scheduleTaskStateObservation();
				}
				actionsDeferred = false;
				proccessActionList();
			}
		}
	}

	/**
	 * inserts new resume action in order of its type
	 */
	public void addAction(ResumeAction newAction) {
		if (!actionsList.contains(newAction)) {
			for (int i = 0; i < actionsList.size(); i++) {
				// The new action goes in front of the first entry with an equal or lower type.
				// This keeps higher types first, with the newest first among equal types.
				if (newAction.getActionType() >= actionsList.elementAt(i).getActionType()) {
					actionsList.insertElementAt(newAction, i);
					return;
				}
			}
			actionsList.add(newAction);
		}
	}
	
	/**
	 * remove a specific action from the queue
	 */
	public void removeAction(ResumeAction action) {
		synchronized (actionsList) {
			actionsList.remove(action);
		}
	}
	
	public void startTaskObserver() {
		if (!taskObserverStarted) {
			taskObserverStarted = true;
			scheduleTaskStateObservation();
		}
	}

	public boolean isInKnownActivity() {
		if (taskObserverStarted || taskInterruptedInUnknownActivity) {
			return false;
		}

		return resumed;
	}
	
	public Activity getLastKnownActivity() {
		return lastKnownActivity;
	}
	
	public void setRestartAction(RestartAction restartAction){
		action = restartAction;
	}

	private void scheduleTaskStateObservation() {
		// The Handler is bound to the looper of the calling thread, so this must be called on a
		// thread with a looper.
		new Handler().postDelayed(this, SAFE_INTERVAL);
	}

	private void cancelTaskStateObserver() {
		taskObserverStarted = false;
	}
	
	private boolean isTaskInterruptedByTime() {
		long timeOfPause = getLastTime();
		long currentTime = System.currentTimeMillis();
		// An interruption counts as long only when more than 3000 ms passed since the last stored
		// time.
		return currentTime - timeOfPause > SAFE_INTERVAL;
	}

	private void proccessActionList() {
		while (currentAction < actionsList.size()) {
			// Actions above the known type always run. Known-activity actions run only outside
			// UNKNOWN mode, and the first one reached in UNKNOWN mode ends the pass without
			// advancing, so nothing stays after it.
			if((actionsList.elementAt(currentAction).getActionType() != KNOWN_ACTIVITY_MODE) ||
					(actionsList.elementAt(currentAction).getActionType() == KNOWN_ACTIVITY_MODE && currentMode != UNKNOWN_ACTIVITY_MODE)){
				// A true result leaves currentAction on this action and marks the run deferred.
				if (actionsList.elementAt(currentAction).runActionAndStopIfNeeded(lastKnownActivity, taskInterruptedInUnknownActivity)) {
					actionsDeferred = true;
					return;
				} else {
					currentAction++;
				}
			}else if(actionsList.elementAt(currentAction).getActionType() == KNOWN_ACTIVITY_MODE){
				return;
			}

		}
	}
	
	@Override
	public void run() {
		checkCurrentTaskStatus();
	}
	
	/**
	 * checks whether our task is still on top and switches to the unknown activity mode after a long interruption
	 */
	private void checkCurrentTaskStatus() {
		// The check repeats every SAFE_INTERVAL while the observer is on, and handleResume turns
		// it off by clearing this flag.
		if (taskObserverStarted) {
			String topTaskPackageName = getPackageNameOfTopTask();
			String ourPackageName = getSugarSyncPackageName();
			if (topTaskPackageName.compareTo(ourPackageName) == 0) {
				scheduleTaskStateObservation();
				// Refreshing the stored time while the task is still on top keeps a later absence
				// measured from the last time the task was seen.
				keepCurrentTime();
			} else {
				if (isTaskInterruptedByTime()) {
					currentAction = 0;
					currentMode = UNKNOWN_ACTIVITY_MODE;
					taskInterruptedInUnknownActivity = true;
					proccessActionList();
				} else {
					scheduleTaskStateObservation();
				}
			}
		}
	}
	
	private String getPackageNameOfTopTask() {
		ActivityManager am = (ActivityManager) AndroidApp.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// This assumes getRunningTasks returns at least one task and uses the base activity's
		// package as the top package.
		ComponentName topTask = taskInfo.get(0).baseActivity;
		
		return topTask.getPackageName();
	}

	private String getSugarSyncPackageName() {
		if (packageName == null) {
			ContextWrapper ourContextWrapper = new ContextWrapper(AndroidApp.getApplicationContext());
			packageName = ourContextWrapper.getPackageName();
		}
		
		return packageName;
	}
}
