/*
 * A bound service that lets a client trigger two tasks through a Messenger and get the result
 * back. ToolsMessageHandler receives messages on the main looper and starts one worker thread per
 * request. One worker runs a handler from HandlerFactory and replies with the content URI of the
 * current log. The other installs a server configuration file and replies with 'success' or
 * 'need_logout'. Each request's Bundle names a reply service (action, package, class) and a reply
 * message code. The worker binds to that service, sends one Message whose 'result' string carries
 * the outcome, then unbinds.
 */
package com.pelvabex.sugarsync.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

import app.core.PlatformProvider;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class SugarSyncToolsService extends Service {
    /**
     * Created in onCreate, which runs before any onBind, and shared by every client that binds.
     */
    private Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new SugarSyncToolsService.ToolsMessageHandler(getMainLooper()));
    }

    /**
     * The constructor reads the reply target from the message Bundle; a missing 'complete_message'
     * reads as 0.
     */
    private static class ServiceBindThread extends Thread implements ServiceConnection {
        private final String completeService;

        private final int completeMessage;

        private final String servicePackage;

        private final String serviceClass;

        public ServiceBindThread(Message msg) {
            Bundle info = msg.getData();
            completeService = info.getString("complete_service");
            completeMessage = info.getInt("complete_message");
            servicePackage = info.getString("service_package");
            serviceClass = info.getString("service_class");
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            Messenger messenger = new Messenger(binder);
            // The reply uses the caller's code as what, with both args 0. The result is the
            // '#curLog' URI, which ExportContentProvider resolves to a file in its log directory.
            Message message = Message.obtain(null, this.completeMessage, 0, 0);
            Bundle bndl = new Bundle();
            bndl.putString("result", ExportContentProvider.buildContentUri("#curLog").toString());
            message.setData(bndl);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Logger.getInstance().error("SugarSyncToolsService exception:", e);
            }
            // The connection exists for a single reply, so it is released right after sending,
            // even when the send failed.
            AndroidApp.getContext().unbindService(this);
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public void run() {
            // The reply is sent only when the handler runs the 'success_callback' Runnable. run
            // itself returns as soon as the handler is started.
            HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(null, 460);
            handler.setParameter("silent", null);
            handler.setParameter("success_callback", new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(completeService);
                    intent.setComponent(new ComponentName(servicePackage, serviceClass));
                    // BIND_AUTO_CREATE starts the reply service if it is not running; this thread
                    // object then receives onServiceConnected.
                    AndroidApp.getContext().bindService(intent, ServiceBindThread.this, Context.BIND_AUTO_CREATE);
                }
            });
            handler.start();
        }
    }

    private class ConfigSetupThread extends Thread implements ServiceConnection {
        private final String completeService;

        private final int completeMessage;

        private final String configurationData;

        private final String configurationName;

        private final String servicePackage;

        private final String serviceClass;
        /**
         * Stays 'success' unless the cache is already initialized. Failures while writing the file
         * are only logged.
         */
        private String result = "success";

        public ConfigSetupThread(Message msg) {
            Bundle info = msg.getData();
            completeService = info.getString("complete_service");
            completeMessage = info.getInt("complete_message");
            configurationData = info.getString("configuration_data");
            configurationName = info.getString("configuration_name");
            servicePackage = info.getString("service_package");
            serviceClass = info.getString("service_class");
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            Messenger messenger = new Messenger(binder);
            Message message = Message.obtain(null, this.completeMessage, 0, 0);
            Bundle bndl = new Bundle();
            bndl.putString("result", result);
            message.setData(bndl);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Logger.getInstance().error("SugarSyncToolsService exception:", e);
            }
            AndroidApp.getContext().unbindService(this);
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public void run() {
            SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
            // A user whose cache is already set up gets 'need_logout', and the existing
            // configuration is left as it is.
            if (prefs.getBoolean("cache_initialized", false)) {
                result = "need_logout";
            } else {
                String conf_path = PlatformProvider.getPlatform().getDataPath() + "server/";
                File configDir = new File(conf_path);
                // The server configuration directory is emptied and recreated. Without
                // 'configuration_data', the request leaves no configuration file at all.
                MiscUtil.deleteFileOrDirectory(configDir, false);
                configDir.mkdirs();
                if (configurationData != null) {
                    File configFile = new File(configDir, configurationName);
                    String encodedData = configurationData;

                    try {
                        FileOutputStream stream = new FileOutputStream(configFile);
                        // The data arrives Base64-encoded and is written as raw bytes under
                        // configuration_name. A decode error is caught and logged the same way as
                        // a write error.
                        byte[] decoded = Base64.decode(encodedData, Base64.DEFAULT);
                        stream.write(decoded);
                        stream.close();
                    } catch (Exception e) {
                        Logger.getInstance().fatal("Fail to setup configuration", e);
                    }
                }
            }

            // The reply is sent in every branch, after the configuration step has finished.
            Intent intent = new Intent(this.completeService);
            intent.setComponent(new ComponentName(this.servicePackage, this.serviceClass));
            AndroidApp.getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    class ToolsMessageHandler extends Handler {

        ToolsMessageHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Both tasks run on new threads because this handler runs on the main looper. Unknown
            // codes go to the base Handler.
            switch (msg.what) {
                // Starts a backup and reports the log uri when it is completed
                case 2566645 :
                    ServiceBindThread thread = new ServiceBindThread(msg);
                    thread.start();
                    break;
                // Sets up the server configuration and reports the result
                case 2566644 :
                    ConfigSetupThread action = new ConfigSetupThread(msg);
                    action.start();
                    break;
                default :
                    super.handleMessage(msg);

            }
        }
    }
}
