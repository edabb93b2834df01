package com.pelvabex.sugarsync.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ActivityHelper;
import com.pelvabex.sugarsync.single.IResumeWatcher;

import java.util.List;
import java.util.Vector;

public class ResumeWatcher implements ActivityHelper, IResumeWatcher, Runnable {
  public static final ResumeWatcher INSTANCE = new ResumeWatcher();
  /** The older generation's registry (Single) reaches the same watcher under this name. */
  public static final ResumeWatcher single = INSTANCE;

  public static final long RESUME_TIMEOUT = 3000;
  private static final String TIME_KEY = "ResumeWatcher.time_key";

  private Activity currentActivity = null;
  private int index = 0;
  private int phase = 0;
  private boolean checking = false;
  private boolean paused = false;
  private String packageName = null;

  private final Vector<ActivityChecker> handlers = new Vector<ActivityChecker>();
  private ActivityCallback pendingCallback;
  private boolean resumed;
  private boolean firstResume = true;

  private ResumeWatcher() {
    pendingCallback = null;
  }

  /**
   * Clear the checking timeout
   */
  private void clearChecking() {
    checking = false;
  }

  private void checkResume() {
    if (checking) {
      if (isAppInForeground()) {
        scheduleCheck();
        saveResumeTime();
      } else if (isResumeTimedOut()) {
        index = 0;
        phase = 1;
        firstResume = true;
      } else {
        scheduleCheck();
      }
    }
  }
  
  private long getResumeTime() {
    return AndroidApp.getInstance().getPreferences().getLong(TIME_KEY, System.currentTimeMillis());
  }

  private String getTopPackage() {
    ActivityManager activityManager =
        (ActivityManager) AndroidApp.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
    if (activityManager != null) {
      List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
      if (tasks != null && tasks.size() > 0) {
        return tasks.get(0).baseActivity.getPackageName();
      }
    }
    return null;
  }

  private String getSugarSyncPackageName() {
    if (packageName == null) {
      packageName = new ContextWrapper(AndroidApp.getContext()).getPackageName();
    }
    return packageName;
  }

  private boolean isResumeTimedOut() {
    long resumeTime = getResumeTime();
    return (System.currentTimeMillis() - resumeTime) > RESUME_TIMEOUT;
  }

  private void dispatchHandlers() {
    boolean handled = false;
    while (index < handlers.size() && !handled) {
      // In phase 1 stop at the handlers with zero priority
      if (handlers.elementAt(index).getPriority() == 0 && phase == 1) {
        break;
      }
      handled = handlers.elementAt(index).handleActivity(currentActivity, firstResume);
      if (handled) {
        // Mark the event as not dispatched yet - user should call onResumeSignal after dialog is shown
        resumed = true;
      } else {
        index++;
      }
    }
  }
  
  private void advanceHandlers() {
    synchronized (handlers) {
      if (resumed) {
        // Advance to next handler
        index++;
        if (firstResume) {
          scheduleCheck();
        }
        resumed = false;
        dispatchHandlers();
      }
    }
  }
  
  private void scheduleCheck() {
    new Handler().postDelayed(ResumeWatcher.this, RESUME_TIMEOUT);
    
  }

  @Override
  public boolean onActivityResumed(Activity activity) {
    currentActivity = activity;
    paused = true;
    // Do minimal job here
    ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {

      @Override
      public void onServiceReady(SyncServiceBinder binder) {
        binder.refresh();
      }

    });
    // If there is a pending callback - call it
    if (pendingCallback != null) {
      pendingCallback.onActivity(activity);
      pendingCallback = null;
    }
    // Clear internal checking timeout
    clearChecking();
    if (firstResume) {
      for (int i = 0 ; i < handlers.size(); i++) {
        if (handlers.elementAt(i).getPriority() > 0) {
          // Handle normal priority handler in splash
          index = i;
          phase = 0;
          dispatchHandlers();
          break;
        }
      }
      firstResume = false;
    } else if (isResumeTimedOut()) {
      // We come back to foreground from long background
      // Check the handlers from the beginning
      index = 0;
      phase = 0;
      dispatchHandlers();
    } else {
      // Just advance the handlers
      advanceHandlers();
    }
    return resumed;
  }

  @Override
  public boolean isAppInForeground() {
    String packageName = getSugarSyncPackageName();
    boolean res;
    if (Build.VERSION.SDK_INT < 21) {
      // For older APIs check, that the top activity belongs to our application
      res = getTopPackage().compareTo(packageName) == 0;
    } else {
      ActivityManager activityManager =
          (ActivityManager) AndroidApp.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
      res = false;
      List<ActivityManager.RunningAppProcessInfo> prcs = activityManager.getRunningAppProcesses();
      if (prcs != null) {
        for (ActivityManager.RunningAppProcessInfo prc : prcs) {
          if (prc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            for (String pkg : prc.pkgList) {
              if (pkg.equals(packageName)) {
                res = true;
                break;
              }
            }
          }
        }
      }
    }
    return res;
  }

  /**
   * Add the handler for activity resume. Handlers are kept sorted by
   * descending priority
   * 
   * @param handler
   *          - the activity resume handler
   */
  @Override
  public void addHandler(ActivityChecker handler) {
    if (!handlers.contains(handler)) {
      // Insert before the first handler with a lower priority
      int idx = 0;
      while (idx < handlers.size()) {
        if (handler.getPriority() > handlers.elementAt(idx).getPriority()) {
          handlers.insertElementAt(handler, idx);
          return;
        }
        idx++;
      }
      // No handler with a lower priority - add it to the end
      handlers.add(handler);
    }
  }

  /**
   * Save the resume time when activity pause
   */
  @Override
  public void saveResumeTime() {
    paused = false;
    SharedPreferences.Editor editor = AndroidApp.getInstance().getPreferences().edit();
    editor.putLong(TIME_KEY, System.currentTimeMillis());
    editor.apply();
  }

  @Override
  public void onResumeSignal() {
    advanceHandlers();
  }

  /**
   * Set the pending callback - will be called after the next activity resume
   *
   * @param callback    - the callback 
   */
  @Override
  public void setCallback(ActivityCallback callback) {
    pendingCallback = callback;
  }

  /**
   * Check if an activity is resumed and no background check is running
   */
  @Override
  public boolean isReadyToResume() {
    return !checking && !firstResume && paused;
  }

  /**
   * The invocation of this method means, that we are going to finish current activity soon.
   * If there will be no resume within RESUME_TIMEOUT - consider this as resume from background.
   */
  @Override
  public void startChecking() {
    if (!checking) {
      checking = true;
      scheduleCheck();
    }
  }

  @Override
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  @Override
  public void run() {
    checkResume();
  }

  // IResumeWatcher: the older generation's names for the members above

  @Override
  public Activity getLastKnownActivity() {
    return getCurrentActivity();
  }

  @Override
  public boolean isInKnownActivity() {
    return isReadyToResume();
  }

  @Override
  public boolean isOurTaskOnTop() {
    return isAppInForeground();
  }

  @Override
  public void startTaskObserver() {
    startChecking();
  }

  @Override
  public void keepCurrentTime() {
    saveResumeTime();
  }

  @Override
  public void continueProcessActions() {
    onResumeSignal();
  }

  @Override
  public boolean handleResume(Activity activity) {
    return onActivityResumed(activity);
  }

  @Override
  public void setRestartAction(final RestartAction action) {
    setCallback(new ActivityCallback() {
      @Override
      public void onActivity(Activity activity) {
        action.onResume(activity);
      }
    });
  }

  @Override
  public void addAction(ResumeAction action) {
    addHandler(new ActionChecker(action));
  }

  @Override
  public void removeAction(ResumeAction action) {
    handlers.remove(new ActionChecker(action));
  }

  /**
   * Runs an older-generation resume action as a checker; its action type is its priority.
   */
  private static class ActionChecker implements ActivityChecker {
    private final ResumeAction action;

    ActionChecker(ResumeAction action) {
      this.action = action;
    }

    @Override
    public boolean handleActivity(Activity activity, boolean force) {
      return action.runActionAndStopIfNeeded(activity, force);
    }

    @Override
    public int getPriority() {
      return action.getActionType();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ActionChecker && ((ActionChecker) o).action == action;
    }

    @Override
    public int hashCode() {
      return action.hashCode();
    }
  }
}
