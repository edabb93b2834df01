/*
 * Runs app startup: it checks runtime permissions, starts the sync service, shows a what's-new
 * screen after a version change, waits for the cache to initialize and then routes to the upload,
 * main or simple-login result. Each child screen is started for a result with its own request
 * code, 2 for what's new, 3 for login, 4 for permissions and 5 for two-factor, and
 * onActivityResult resumes the flow from there. waitingForResult, logoutMode and cacheInitPending
 * survive recreation so a rebuilt activity does not restart the flow while a child screen is open.
 * A ConnectionStateTracker reports auth failures and initialization back here.
 */
package com.pelvabex.sugarsync.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import app.config.EnvironmentRegistry;
import app.log.Logger;

import com.pelvabex.util.AppData;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.WhatsNewFeatures;
import com.pelvabex.sugarsync.service.ConnectionStateListener;
import com.pelvabex.sugarsync.service.ServiceLauncher;

public class SplashScreen extends BaseActivity implements ConnectionStateListener
{
    /**
     * The first login screen is opened without an error code; any later one in the same activity
     * carries it.
     */
    private boolean loginErrorShown = false;
    private ConnectionStateTracker connectionTracker;
    /**
     * Set while a screen started for a result is open, so initContent does not restart startup
     * behind it.
     */
    private boolean waitingForResult;
    private boolean logoutMode; //Logout mode - no routing once initialized

    //Update cache state notifications
    private boolean cacheInitPending;

    private boolean checkPermissions() {
        // When permissions are missing, startup stops here and resumes in onActivityResult with
        // request code 4.
        if( !RequestPermissions.hasAllPermissions(this) ) {
            setKeepAlive( true );
            requestPermissions();
            return false;
        }
        return true;
    }
    
    /**
     * Shuts down background components and closes the splash screen
     */
    private void startSession()
    {
        // Also removes the "AppWorking" setting, releases the audio player, stops the sync service
        // and clears session flag 16, which handleAuthFailure checks.
        SyncManager.shutdown();
        EnvironmentRegistry.getEnvironment().unregisterConnectivityReceiver();
        EnvironmentRegistry.getEnvironment().unregisterMediaReceiver();
        OfflineDatabase.getInstance().deleteSetting("AppWorking");
        AudioPlayer.getInstance().release();
        ServiceLauncher.stopSyncService(this);

        SessionState.setFlag(16L, false);
        finish();
    }
    
    private void handleAuthFailure(long errorCode)
    {
        Logger.getInstance().info("Splash auth failed with error:" +
            errorCode);

        // Auth failures always mark the cache uninitialized, but the screens below open only when
        // the session is not ready.
        SessionState.getInstance().setCacheInitialized(false);

        if(  !SessionState.getInstance().isReady() )
        {
            // With flag 16 set the app is torn down; a two-factor error opens that flow, and any
            // other error is logged as code 21 and sends the user to login.
            if( SessionState.isFlagSet(16L) )
                startSession();
            else if(AppData.isTwoFactorError(errorCode))
                showTwoFactorAuth();
            else
            {
                Analytics.logCode(21);
                showLoginScreen(errorCode);
            }
        }
    }

    private void startSyncService()
    {
        Intent intent = new Intent("com.sugarsync.sugarsync.service.ACTION_SERVICE_FOREGROUND");
        // The third-party extras from the launching intent are passed on to the service and the
        // main screen unchanged.
        intent.putExtra("com.sugarsync.sugarsync.intentparams.third_party",
            getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.third_party", false));
        intent.putExtra("com.sugarsync.sugarsync.intentparams.third_party_name",
            getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.third_party_name"));
        // The service is targeted by explicit component rather than resolved from the action.
        intent.setComponent( new ComponentName(
            "com.pelvabex.sugarsync", "com.pelvabex.sugarsync.service.SugarSyncService") );
        startService( intent );
    }

    private void continueStartup()
    {
        startSyncService();
        
        // When the what's-new screen is shown, cache setup waits until its result with request
        // code 2.
        if( !checkAppUpgrade() )
            initCacheThenRoute();
    }
    
    private void showTwoFactorAuth()
    {
        waitingForResult = true;
        startActivityForResult(
            new Intent(this, Auth2FAFlowUI.class),
            5);
    }
    
    private void showLoginScreen(long errorCode)
    {
        Intent intent = new Intent(this, Introduction.class);
        if( loginErrorShown )
            intent.putExtra("com.sugarsync.sugarsync.intentparams.login_error_code", errorCode);
        loginErrorShown = true;

        waitingForResult = true;
        startActivityForResult(intent, 3);
    }
    
    private void routeToNextScreen()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        Logger.getInstance().debug("RECEIVED INTENT ACTION = " + action);
        
        // Share intents are copied with their data and extras and handed to ForeignUploadActivity.
        if( action != null && (action.equals(Intent.ACTION_SEND) ||
            action.equals(Intent.ACTION_SEND_MULTIPLE)) )
        {
            intent = new Intent(intent);
            intent.setClass(this, ForeignUploadActivity.class);
        }
        else if( action != null &&
            action.equals("com.sugarsync.sugarsync.intentaction.splash_simple_login") )
        {
            // The simple-login action only reports success to its caller, opening no other screen.
            setResult(RESULT_OK);
            finish();
            return;
        }
        else
        {
            //Route to next screen
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.sugarsync.sugarsync.intentparams.third_party",
                getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.third_party",
                false));
            intent.putExtra("com.sugarsync.sugarsync.intentparams.third_party_name",
                getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.third_party_name"));
        }
        
        startActivity( intent );
        finish();
    }
    
    /**
     * Start runtime permissions activity and wait for result
     */
    private void requestPermissions()
    {
        Intent intent = new Intent(this, RequestPermissions.class);
        waitingForResult = true;
        startActivityForResult(intent, 4);
    }
    
    /**
     * Checks if current version is different from its predecessor. In that case
     * the new-features screen is shown. Method saves current version after
     * check.
     * @return start was initiated or not
     */
    private boolean checkAppUpgrade()
    {
        try
        {
            SharedPreferences prefs =
                AndroidApp.getInstance().getApplicationPreferences();
            String myOldVersion = prefs.getString("app_version", "");
            String myCurrentVersion = getPackageManager().getPackageInfo(
                getPackageName(), 0).versionName;
            
            if( !myOldVersion.equals(myCurrentVersion) )
            {
                // The new version is saved before the intent is made, so what's new is tried once
                // per version change even when createIntent returns null; on a missing package the
                // error is logged and false lets startup go on.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("app_version", myCurrentVersion);
                prefsEditor.apply();
                
                Intent intent = WhatsNewFeatures.createIntent(this,
                    myOldVersion);
                if( intent != null )
                {
                    waitingForResult = true;
                    startActivityForResult(intent,
                        2);
                    return true;
                }
            }
        }
        catch( PackageManager.NameNotFoundException ex )
        {
            Logger.getInstance().error(
                "Could not find the app package info:", ex);
        }
        return false;
    }
    
    /**
     * Waits until cache is initialized then routes to next screen
     */
    private void initCacheThenRoute()
    {
        SharedPreferences apref =
            AndroidApp.getInstance().getCurrentUserPreferences();
        boolean cacheInitialized =
            apref.getBoolean("cache_initialized", false);
        // With the stored flag set, routing happens at once; otherwise the cache is prepared and
        // routing waits for onInitialized.
        if( cacheInitialized )
        {
            routeToNextScreen();
            return;
        }

        CacheManager.current.prepare();
        connectionTracker.activate();
        cacheInitPending = true;
    }
    
    @Override
    protected boolean requiresCache() {
        // The splash screen runs before the cache exists, so it opts out of any requirement for
        // one.
        return false;
    }

    @Override
    protected void initContent(Bundle state)
    {
        if( state != null )
        {
            // After recreation the saved flags are restored; on a fresh start only logoutMode is
            // read, from the intent.
            waitingForResult = state.getBoolean("wait_result");
            logoutMode = state.getBoolean("logout_mode");
            cacheInitPending = state.getBoolean("conn_tracker");
        }
        else
        {
            Intent intent = getIntent();
            logoutMode = intent.getBooleanExtra("logout_mode",
                false);
        }
        
        loginErrorShown = false;

        connectionTracker = new ConnectionStateTracker(this);
        connectionTracker.addListener(this);
        
        // While a child screen is open its result continues startup, so nothing starts here.
        if( !waitingForResult )
        {
            if( checkPermissions() )
                continueStartup();
        }
    }
    
    @Override
    public void onConnecting()
    {
        //nothing to do in splash screen
    }

    @Override
    public void onAuthFailed(final long errorCode)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Clearing logout mode lets a later onInitialized route onward after the user logs
                // in again.
                logoutMode = false;
                handleAuthFailure(errorCode);
            }
        });
    }

    @Override
    public void onConnectionFailed()
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                SessionState.getInstance().setCacheInitialized(false);
            }
        });
    }

    @Override
    public void onInitialized()
    {
        // In logout mode, finishing initialization does not start the next screen.
        if( !logoutMode )
            routeToNextScreen();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cleared first so any screen launched below can set it again.
        waitingForResult = false;

        if( requestCode == 3 )
        {
            // Only result code 4 from the login screen tears the app down; other login results
            // change nothing here.
            if( resultCode == 4 )
                startSession();
        }
        else if( requestCode == 2 )
            initCacheThenRoute();
        else if( requestCode == 4 )
        {
            // With permissions granted the keep-alive is dropped and the cache manager attached
            // before startup continues; a refusal closes the splash screen.
            if( resultCode == RESULT_OK ) {
                setKeepAlive( false );
                CacheManager.getInstance().attach(this);
                continueStartup();
            } else
                finish();
        }
        else if( requestCode == 5 )
        {
            // A finished two-factor flow asks the service to log in again; a cancelled one goes
            // back to the login screen with error code 0.
            if( resultCode != RESULT_CANCELED )
            {
                Intent intent = new Intent(
                    "com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN_2FA");
                    intent.setComponent( new ComponentName(
                        "com.pelvabex.sugarsync",
                        "com.pelvabex.sugarsync.service.SugarSyncService") );
                startService( intent );
            }
            else
                showLoginScreen(0);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Back always tears down background work and closes, not just the splash screen.
            startSession();
            return true;
        }

        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onPause()
    {
        // The tracker stays off while paused and is turned on again in onResume only if cache
        // setup is still pending.
        connectionTracker.deactivate();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( cacheInitPending )
            connectionTracker.activate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These three flags are what initContent reads back after the activity is recreated.
        outState.putBoolean("logout_mode", logoutMode);
        outState.putBoolean("wait_result", waitingForResult);
        outState.putBoolean("conn_tracker", cacheInitPending);
        super.onSaveInstanceState(outState);
    }
}
