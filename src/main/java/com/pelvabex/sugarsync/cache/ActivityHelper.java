/*
 * Declares activity tracking: a callback for activities, prioritized checkers that each decide
 * whether to handle an activity (optionally forced), resume handling and timing, the current
 * activity and foreground state.
 */
package com.pelvabex.sugarsync.cache;

import android.app.Activity;

public interface ActivityHelper
{
  void setCallback(ActivityCallback callback);
  void addHandler(ActivityChecker checker);

  boolean onActivityResumed(Activity activity);
  Activity getCurrentActivity();
  boolean isReadyToResume();
  void startChecking();
  void saveResumeTime();
  boolean isAppInForeground();
  void onResumeSignal();

  public interface ActivityCallback
  {
    void onActivity(Activity activity);
  }
  public interface ActivityChecker
  {
    boolean handleActivity(Activity activity, boolean force);
    int getPriority();
  }
}
