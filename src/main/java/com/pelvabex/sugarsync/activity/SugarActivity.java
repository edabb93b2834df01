/*
 * A base activity that fixes the order of creation and of the resume and pause work for its
 * subclasses. onCreate is final: it either finishes at once when restart flag 4 is set, or it sets
 * up the connecting overlay and then calls afterOnCreate. onResume starts the overlay (posted to
 * the UI thread if postponed), notifies the resume watcher, enables photo observing and posts a
 * deferred action. onPause stops the overlay and records the time for the watcher.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.KontagentLifecycle;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.ConnectingOverlay;

/*
 * Base class for activities doing some common functions
 * 
 */

public abstract class SugarActivity extends FragmentActivity {

  private ConnectingOverlay connectingOverlay;
  private boolean disableResumeWatcher;
  private Runnable actionOnNextResume;
  /**
   * Set during construction through the overridable getRoot.
   */
  protected Single root = getRoot(); 
  private boolean activatePostponed;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
      // Flag 4 signals that the application has to be restarted
      if (shouldCheckRestart() && SugarSyncDataExchange.isFlagSet(4L)) {
          // Spoil super call, just finish
          super.onCreate(null);
          finish();

      } else {
    super.onCreate(savedInstanceState);
          activatePostponed = false;
          connectingOverlay = new ConnectingOverlay(this);
      disableResumeWatcher = false;
      afterOnCreate(savedInstanceState);
      }
  }

  protected abstract void afterOnCreate(Bundle savedInstanceState);
  
  protected Single getRoot() {
      return Single.single;
  }
  
  protected boolean shouldCheckRestart() {
      return true;
  }
  
  /**
   * Runs the action at once if the watcher reports a known activity. Otherwise the action waits
   * for the next onResume, and only the latest waiting action is kept.
   */
  protected void runOnResumedActivity(Runnable action) {
      if (root.getResumeWatcher().isInKnownActivity())
          action.run();
      else 
          actionOnNextResume = action;
  }
  
  protected void startSplash(Intent i, int requestCode) {
      // Make sure we start from fresh
      SharedPreferences p = AndroidApp.getInstance().getCurUserPreferences();
      SharedPreferences.Editor ed = p.edit();
      // The cache flag is cleared and committed before SplashScreen starts. A requestCode of 0
      // means no result is expected.
      ed.putBoolean("cache_initialized", false);
      ed.commit();
      i.setClass(this, SplashScreen.class);
      if (requestCode != 0) 
          startActivityForResult(i, requestCode);
      else
          startActivity(i);
  }

  @Override
  protected void onResume() {
      super.onResume();
      KontagentLifecycle.startSession();
    // Once postponed, the overlay is started from a posted runnable after onResume returns. The
    // flag is never cleared, so this applies to every later resume of this instance.
    if (activatePostponed) {
        AndroidApp.postOnUi(new Runnable() {
            
            @Override
            public void run() {
                connectingOverlay.start();
            }
        });
    } else 
        connectingOverlay.start();
    
    // Handle resume if not suppressed
    if (!disableResumeWatcher)
        root.getResumeWatcher().handleResume(this);
    
    // remaining actions
    if( ServiceAccessor.getService() != null ) {
      ServiceAccessor.getService().getPhotosManager().setPhotoObserving(true);
    }
    // The pending action is posted, not run inline, and then cleared so it runs once.
    if (actionOnNextResume != null) {
        AndroidApp.postOnUi(actionOnNextResume);
        actionOnNextResume = null;
    }
  }

  @Override
  protected void onPause() {
      super.onPause();
    connectingOverlay.stop();
    // Pairs with handleResume in onResume, and is skipped under the same flag.
    if (!disableResumeWatcher)
      root.getResumeWatcher().keepCurrentTime();
  }

  protected void disableResumeWatcher() {
      disableResumeWatcher = true;
  }

    public void enableConnectingOverlay(boolean value) {
        connectingOverlay.enable(value);
    }
    
    public void showConnectFailDialog() {
        connectingOverlay.showConnectFailDialog();
    }

    public ConnectionStateTracker getConnectionTracker() {
        return connectingOverlay.getConnectionTracker();
    }

    public void postponeActivatingOfConnectionTracker() {
        activatePostponed = true;
    }

}
