/*
 * Keeps a process-wide reference to the sync service and runs actions against it, binding to
 * SugarSyncService on first use when none has been installed.
 */
package com.pelvabex.sugarsync.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvabex.app.android.AndroidApp;

public class ServiceAccessor {

    private static ISugarSyncService service;
    private static ServiceConnection serviceConnection;

    private static Object lock = new Object();

    static void installService(ISugarSyncService service) {
        synchronized (lock) {
            ServiceAccessor.service = service;
        }
    }

    /**
     * Runs the action at once, still holding lock, if a service is known. Otherwise it returns
     * whether bindService accepted the request, and the action runs later in onServiceConnected.
     * With flags of 0 the bind does not create the service, so it connects only if the service is
     * already running.
     */
    public static boolean bindAndRun(final ServiceAction onBindAction) {
        synchronized (lock) {
            boolean result;
            if (service == null) {
                Context appContext = AndroidApp.getApplicationContext();
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder itself is cast to the service interface and kept, so later
                        // calls take the non-binding branch.
                        service = (ISugarSyncService) binder;
                        onBindAction.run(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }

                };
                Intent intent = new Intent(appContext, SugarSyncService.class);
                result = appContext.bindService(intent, serviceConnection, 0);
            } else {
                onBindAction.run(service);
                result = true;
            }
            return result;
        }
    }
    
    public static ISugarSyncService getService() {
    	return service;
    }

    public interface ServiceAction {

        public void run(ISugarSyncService service);

    }

}
