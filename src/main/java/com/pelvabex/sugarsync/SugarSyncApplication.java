/*
 * Runs the app's one-time startup when the process creates its Application. Factory classes are
 * registered for an older and a newer core stack, then crash reporting, platform paths and
 * version. Next come the device, transfer and service registries and their connection handlers.
 * Storage paths, audio, databases, a working-state marker, the plugged-in state and saved app data
 * follow, and the session is restored last. Later steps read singletons that earlier steps set up,
 * so the order of initApp matters. onTerminate closes the offline database.
 */
package com.pelvabex.sugarsync;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import app.config.EnvironmentRegistry;
import app.config.PendingTransferRegistry;
import app.mobile.sync.MobileDeviceManager;
import app.core.AndroidPlatform;
import app.core.FileFactory;
import app.core.FilePropertyStore;
import app.core.ConnectionFactory;
import app.core.DigestFactory;
import app.core.LocalFile;
import app.core.Md5Digest;
import app.core.PlatformProvider;
import app.core.PropertyStoreFactory;
import app.core.SocketConnection;
import app.log.Logger;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.util.AppData;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.AndroidFileCacheImpl;
import com.pelvabex.app.android.AndroidPendingTransferRegistry;
import com.pelvabex.app.android.CrashReporter;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.PendingTransferStore;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.android.receiver.PowerConnectedChangeReceiver;
import com.pelvabex.app.android.sync.MobileDevice;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.framework.AndroidFile;
import com.pelvabex.framework.AndroidMD5Digest;
import com.pelvabex.framework.AndroidPlatformUtil;
import com.pelvabex.framework.AndroidProperties;
import com.pelvabex.framework.AndroidSocketWrapper;
import com.pelvabex.framework.MD5DigestFactory;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.framework.PropertiesFactory;
import com.pelvabex.framework.SocketFactory;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.TwoFactorManager;

import java.io.File;

public final class SugarSyncApplication extends Application {

    /**
     * Assigned near the end of initApp's try block, and read by its last step, restoreStatus.
     */
    private ServiceRegistry services;

    /**
     * After the older stack's factories, AndroidApp.init comes first because later steps,
     * including refreshPluggedState, read AndroidApp.getContext and getInstance. Only
     * InstantiationException, IllegalAccessException and ClassNotFoundException are caught, and
     * the steps after the try block still run when one is thrown.
     */
    private void initApp() {
        try {
            // The older stack (com.pelvabex.net, log, framework) reads these factories; they come
            // first because its Logger needs the platform and file factories as soon as it loads.
            AndroidPlatformUtil.setRootDir(getDir("SugarSync", MODE_PRIVATE).getAbsolutePath());
            AndroidPlatformUtil.setFileCacheRootDir(getDir("cache", MODE_PRIVATE).getAbsolutePath());
            PlatformUtilFactory.initClassName(AndroidPlatformUtil.class.getName());
            com.pelvabex.framework.FileFactory.initFileClassName(AndroidFile.class.getName());
            SocketFactory.initSocketClassName(AndroidSocketWrapper.class.getName());
            MD5DigestFactory.initDigestClassName(AndroidMD5Digest.class.getName());
            PropertiesFactory.initClassName(AndroidProperties.class.getName());
            com.pelvabex.app.PendingTransferRegistry.setInstance(AndroidPendingTransferRegistry.class);

            AndroidApp.init(getApplicationContext());
            AndroidApp.resourceClass = R.class;

            // On API 29 and lower, the VM policy is replaced with one built with no checks
            // enabled; newer versions keep the existing policy.
            if (Build.VERSION.SDK_INT <= 29) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }

            CrashReporter.install(this);
            EnvironmentRegistry.setEnvironment(AndroidApp.class);

            // The newer stack's AndroidPlatform gets the same root and cache directories that the
            // older stack received through AndroidPlatformUtil.
            AndroidPlatform.setRootDir(getDir("SugarSync", MODE_PRIVATE).getAbsolutePath());
            try {
                final PackageManager manager = this.getPackageManager();
                final PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                AndroidPlatform.setVersion(info.versionName);
                AndroidPlatformUtil.setVersion(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the version is left unset and startup continues.
                e.printStackTrace();
            }
            AndroidPlatform.setCacheDir(getDir("cache", MODE_PRIVATE).getAbsolutePath());
            // The platform class is registered after its root, version and cache directory are
            // set.
            PlatformProvider.setPlatform(AndroidPlatform.class);

            // The newer stack's factories get implementation classes here, separate from the
            // class-name registrations made for the older stack above.
            FileFactory.setImplementation(LocalFile.class);
            PropertyStoreFactory.setImplementation(FilePropertyStore.class);
            ConnectionFactory.setImplementation(SocketConnection.class);
            DigestFactory.setImplementation(Md5Digest.class);
            FileCacheFactory.initClassName(AndroidFileCacheImpl.class.getName());

            MobileDeviceManager.initialize(MobileDevice.class);

            PendingTransferRegistry.setInstance(PendingTransferStore.class);

            services = ServiceRegistry.instance;
            // PIN-lock and two-factor handlers are attached to the shared connection service
            // before any session is restored at the end of initApp.
            services.getConnectionService().addHandler(new PinLockHandler());
            services.getConnectionService().addHandler(TwoFactorManager.createHandler(services));
            Logger.getInstance().info("/*------------------------- START APP -------------------------*/");
            Logger.getInstance().info("App version:" + AndroidApp.getInstance().getVersionName());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Everything from here on runs even if the try block above stopped early on one of its
        // caught exceptions.
        removeLegacySdcardFolder();
        SharedPreferences preferences = AndroidApp.getInstance().getDefaultPreferences();
        String myFolder;
        // On first launch, the folder name from resources is saved. From then on the stored value
        // is used, even if the resource string differs.
        if (preferences.contains("my_sugarsync_folders")) {
            myFolder = preferences.getString("my_sugarsync_folders", null);
        } else {
            myFolder = getApplicationContext().getString(R.string.MySugarSyncFolders);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("my_sugarsync_folders", myFolder);
            editor.apply();
        }
        StoragePaths.init(myFolder);
        AudioPlayer.init(getApplicationContext());
        StreamingAudioManager.init(getApplicationContext());
        // Both databases are initialized before the getInstance calls below and before onTerminate
        // closes the offline database.
        OfflineDatabase.init(this);
        DBManager.initInstance(this);

        // If the "AppWorking" setting already exists at startup, session flag 4 is set. Otherwise
        // the setting is written, so the next start finds it.
        Object appWorking = OfflineDatabase.getInstance().getSetting("AppWorking");
        if (appWorking != null) {
            SessionState.setFlag(4L, true);
        } else {
            OfflineDatabase.getInstance().putSetting("AppWorking", "true");
        }

        // Needs AndroidApp.init from the try block, because it reads either the sticky battery
        // intent or the cached preference.
        PowerConnectedChangeReceiver.refreshPluggedState();

        AppData.getInstance().load();

        services.sessionService.restoreStatus();
    }

    /**
     * Deletes a fixed path on shared storage; it is public and static, so other code can also call
     * it.
     */
    public static void removeLegacySdcardFolder() {
        MiscUtil.deleteFileOrDirectory(new File("/sdcard/.sugarsync"), false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver of the app is
        // created, so those components can rely on the registries set up in initApp.
        initApp();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on production devices, so this close is not guaranteed
        // to run.
        OfflineDatabase.getInstance().close();
    }
}
