package com.pelvabex.sugarsync.cache;

import android.app.Activity;

/**
 * Tracks the current activity and its visibility, with a checker to accept or reject activities.
 */
public interface ActivityHelper
{
  void setCallback(ActivityCallback callback);
  void setChecker(ActivityChecker checker);

  boolean checkActivity(Activity activity);
  Activity getActivity();
  boolean isReady();
  void start();
  void stop();
  boolean isVisible();
  void reset();

  public interface ActivityCallback
  {
    void onActivity(Activity activity);
  }
  public interface ActivityChecker
  {
    boolean check(Activity activity, boolean force);
    /**
     * The checker's priority value.
     */
    int priority();
  }
}
