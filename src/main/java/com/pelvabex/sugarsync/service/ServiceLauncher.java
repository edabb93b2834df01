/*
 * Static entry points for reaching the sync service. They bind to it and cache its in-process
 * binder, send action intents addressed by explicit component, start and stop it, and route a
 * logout either to the live main activity or to the service. Both connect's connection and
 * setServiceBinder write the cached binder under lock. getServiceBinder and forwardMessage read it
 * without locking.
 */
package com.pelvabex.sugarsync.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.activity.MainActivity;

public class ServiceLauncher {

  /**
   * Null until the first connection completes or setServiceBinder is called. Once set, connect
   * skips binding.
   */
  private static SyncServiceBinder serviceBinder;
  private static final Object lock = new Object();
  
  /**
   * Check if we should start the service, and then connect to it
   * @param callback - the callback to invoke when service is connected 
   * @return if we connection is in progress
   */
  public static boolean connect(final ServiceCallback callback) {
	  // With a cached binder, the callback runs at once on the caller's thread while lock is held.
	  // Otherwise it runs later from onServiceConnected, and the return value is bindService's
	  // result. Every call made before the first connection arrives makes its own bind.
	  synchronized (lock) {
	    if (serviceBinder == null) {
			Context context = AndroidApp.getContext();
		    ServiceConnection conn = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The cast holds only when the service runs in this process and returns a
					// SyncServiceBinder.
					serviceBinder = (SyncServiceBinder)service;
					callback.onServiceReady(serviceBinder);
				}
			};
			return context.bindService(new Intent(context, SugarSyncService.class), conn, Context.BIND_AUTO_CREATE);
		} else {
			callback.onServiceReady(serviceBinder);
			return true;
		}
	  }
  }

  /**
   * @return the connected service binder, or null if not connected yet
   */
  public static SyncServiceBinder getServiceBinder() {
    return serviceBinder;
  }
  
  public static void requestLogout() {
    AndroidApp.runOnMainThread(new Runnable() {
      
      @Override
      public void run() {
        MainActivity activity = SessionState.getInstance().getMainActivity();
        if (activity != null) {
          activity.logout(3);
        } else {
          // With no main activity alive, the logout is sent to the service as an action intent.
          sendCommand(null, "com.sugarsync.sugarsync.service.SUGARSYNC_LOGOUT");
        }
      }
    });
  }

  static void setServiceBinder(SyncServiceBinder binder) {
    synchronized (lock) {
      serviceBinder = binder;
    }
  }
  
  /**
   * Send the command to SugarSyncService using its action
   * 
   * @param context the context to use - can be null if there is no visible UI
   * @param command the command to send to service
   */
  public static void sendCommand(Context context, String command) {
    if (context == null) {
      context = AndroidApp.getContext();
    }
    if (context != null) {
      Intent intent = new Intent(command);
      // The explicit component means the intent reaches only this service class, whatever the
      // action string.
      intent.setComponent(new ComponentName("com.pelvabex.sugarsync",
          "com.pelvabex.sugarsync.service.SugarSyncService"));
      context.startService(intent);
    }
  }
  
  /**
   * Start the service using custom intent
   * 
   * @param context the context to use - can be null if there is no visible UI
   * @param intent - the intent to start the service
   */
  public static void startServiceIntent(Context context, Intent intent) {
    if (context == null) {
      context = AndroidApp.getContext();
    }
    if (context != null) {
      intent.setComponent(new ComponentName("com.pelvabex.sugarsync",
          "com.pelvabex.sugarsync.service.SugarSyncService"));
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // From Android 8, a service started this way must call startForeground shortly after it
        // starts.
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    }
  }
  
  public static void forwardMessage(String message) {
    // Read the field once, so the null check and the call see the same binder even if it is
    // replaced concurrently.
    SyncServiceBinder binder = serviceBinder;
    if (binder != null) {
      binder.requestSync(message);
    }
  }

  public interface ServiceCallback {
    void onServiceReady(SyncServiceBinder binder);
  }

  public static void stopSyncService(Context context) {
    if (context == null) {
      context = AndroidApp.getContext();
    }
    if (context != null) {
      Intent intent = new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE");
      intent.setComponent(new ComponentName("com.pelvabex.sugarsync",
          "com.pelvabex.sugarsync.service.SugarSyncService"));
      // The explicit component decides which service stops.
      context.stopService(intent);
    }
  }
}
