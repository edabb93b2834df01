/*
 * initContent builds the UI only when SessionState reports the cache initialized; otherwise it
 * forwards the intent to the splash screen and finishes. When it proceeds, it registers this
 * activity with SessionState and SugarSyncDataExchange, creates NavController and ViewStacks with
 * this activity as the stack factory, restores their state and sets up the options menu. The
 * show_navigation request is handled at launch and again in onNewIntent. Several exit callbacks
 * funnel into closeActivity. onDestroy clears the registrations only if they still point at this
 * instance.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.UpdateChecker;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.elementhandler.MainOptionsProvider;
import com.pelvabex.sugarsync.elementhandler.OptionsMenuManager;
import com.pelvabex.sugarsync.folders.FilteredFolderList;
import com.pelvabex.sugarsync.folders.PhotoGridFragment;
import com.pelvabex.sugarsync.folders.ProtectedFolderList;
import com.pelvabex.sugarsync.folders.SearchListView;
import com.pelvabex.sugarsync.folders.SharedByMeListView;
import com.pelvabex.sugarsync.folders.SugarSyncListView;
import com.pelvabex.sugarsync.folders.ShortcutsListView;
import com.pelvabex.sugarsync.folders.SyncedList;
import com.pelvabex.sugarsync.service.ConnectionStateListener;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.NavController;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.records.ChangeEvent;
import app.tables.Record;

import java.util.ArrayList;

/**
 * The main screen: the navigation panel (NavController) and one view stack per navigation entry
 * (ViewStacks). A user who is not logged in is sent through the splash screen, which starts this
 * screen again once the session is initialized.
 */
public class MainActivity extends BaseActivity implements ConnectionStateListener, ViewStacks.StackFactory {

    /**
     * Stays null when initContent bailed out to the splash screen, which is why back-key handling
     * and state saving check it.
     */
    private ViewStacks viewStacks;
    private NavController navController;
    /**
     * Null until initContent finishes; the menu callbacks return false meanwhile.
     */
    private OptionsMenuManager optionsMenu;

    /**
     * Drops the navigation stacks kept for the signed-in user (they outlive the activity).
     */
    public static void resetCacheState() {
        // Static, so it works through whichever activity is registered, and does nothing when none
        // is.
        MainActivity activity = SessionState.getInstance().getMainActivity();
        if (activity != null && activity.viewStacks != null)
            activity.viewStacks.clearStackCache();
    }

    public ViewStacks getViewStacks() {
        return viewStacks;
    }

    public NavController getMenuHolder() {
        return navController;
    }

    public boolean isSinglePane() {
        // Menu mode means the navigation panel and the content are shown together.
        return !viewStacks.isMenuMode();
    }

    /**
     * Selects the entry and shows the root of its stack.
     */
    public void showTab(int nav) {
        // The navigation entry is selected first, then its stack is reset to the root.
        navController.navigateTo(nav);
        viewStacks.popToRoot(nav);
    }

    /**
     * Code 2 logs out; any other code quits.
     */
    public void closeActivity(int code) {
        // For example, closeActivity(2) calls logout(2), while closeActivity(0) calls exitApp.
        if (code == 2)
            logout(code);
        else
            exitApp();
    }

    public void requestExit(int code) {
        closeActivity(code);
    }

    /**
     * Goes through closeActivity as well, so any code other than 2 ends the app.
     */
    public void navigateTo(int code) {
        closeActivity(code);
    }

    public void onUpdateLaunched(int code) {
        closeActivity(code);
    }

    public void exitApp() {
        // The sync service is stopped before finish, so exiting does not leave it running.
        ServiceLauncher.stopSyncService(this);
        finish();
    }

    public void minimizeApp() {
        moveTaskToBack(true);
    }

    /**
     * Asks the service to log out and returns to the splash screen, which shows the login screens
     * once the session reports the failed authentication.
     */
    public void logout(int code) {
        ServiceLauncher.sendCommand(this, "com.sugarsync.sugarsync.service.SUGARSYNC_LOGOUT");
        // Copies the current intent so its extras reach the splash screen with logout_mode added.
        Intent intent = new Intent(getIntent());
        intent.putExtra("logout_mode", true);
        launchSplash(intent, 0);
        finish();
    }

    @Override
    protected boolean requiresCache() {
        // this screen routes a missing cache through the splash screen itself
        return false;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (!SessionState.getInstance().isCacheInitialized()) {
            launchSplash(new Intent(getIntent()), 0);
            finish();
            return;
        }
        setContentView(R.layout.main);
        // Registered before the views exist. Until viewStacks is set, resetCacheState finds this
        // activity but skips it.
        SessionState.getInstance().setMainActivity(this);
        SugarSyncDataExchange.getInstance().setMainActivity(this);

        navController = new NavController(this);
        // This activity is passed twice: as the host and as the StackFactory whose createRoot
        // builds each entry's root view. Navigation state is restored before the stacks.
        viewStacks = new ViewStacks(this, this, savedInstanceState);
        navController.restoreState(savedInstanceState);
        viewStacks.restoreState(savedInstanceState);

        getActionBarHelper().addListener(this);
        UpdateChecker.startUpdateCheck(this);

        optionsMenu = new OptionsMenuManager(this, R.string.menu_system, android.R.drawable.ic_menu_more);
        optionsMenu.addProvider(new MainOptionsProvider(this));
        optionsMenu.setup();
        // The launch request is handled last, once the navigation and stacks exist.
        showRequested(getIntent());
    }

    /**
     * Shows the entry a search hit, shortcut or notification asks for in show_navigation, counted
     * as the older screens count it (3 albums, 4 content, 5 synced; 9 the devices' folders under
     * /32), and opens the records of stored_paths there ("rec0", "rec1"..., top folder first).
     */
    private void showRequested(Intent intent) {
        // Indexed by the show_navigation value; 0 marks values with no entry. For example, show 3
        // gives navKeys[3] = 2 and opens the PhotoGridFragment root from createRoot, while show 9
        // gives 7 and opens ProtectedFolderList.
        int[] navKeys = {0, 1, 0, 2, 1, 4, 0, 0, 0, 7};
        int show = intent.getIntExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 0);
        // A missing extra, 0, or an out-of-range value returns without changing anything.
        if (show <= 0 || show >= navKeys.length || navKeys[show] == 0)
            return;
        showTab(navKeys[show]);
        Bundle paths = intent.getBundleExtra("com.sugarsync.sugarsync.intentparams.stored_paths");
        ArrayList<ChangeEvent> records = new ArrayList<ChangeEvent>();
        // Reading stops at the first missing index, so a gap ends the list; a null bundle yields
        // no records.
        for (int i = 0; paths != null && paths.containsKey("rec" + i); i++) {
            Record record = new Record();
            record.loadWithHeader(paths.getByteArray("rec" + i), true);
            records.add(ChangeEvent.createRecord(record));
        }
        // Nested items open only when the top of the shown stack is a SugarSyncListView.
        if (records.size() > 0 && viewStacks.getCurrentView() instanceof SugarSyncListView)
            ((SugarSyncListView) viewStacks.getCurrentView()).openNestedItems(records);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A request delivered to the running activity is handled the same way as one at launch.
        showRequested(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // an account status that came while no screen was ready (SubscriptionStatusMonitor) shows now
        playbackState.sessionService.showPendingStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (optionsMenu != null)
            optionsMenu.onCreateOptionsMenu(menu);
        // Returning false keeps the menu hidden until setup has run.
        return optionsMenu != null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (optionsMenu != null)
            optionsMenu.onPrepareOptionsMenu(menu);
        return optionsMenu != null;
    }

    @Override
    public ViewStacks.ViewStack createRoot(int menuKey) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        // Keys without a case return null.
        switch (menuKey) {
            case 1:
                return new ViewStacks.DefaultViewStack(new FilteredFolderList());
            case 2:
                return new ViewStacks.DefaultViewStack(new PhotoGridFragment(registry.workspaceCache.getMobilePhotos(), true));
            case 3:
                return new ViewStacks.DefaultViewStack(new ShortcutsListView(null));
            case 4:
                return new ViewStacks.DefaultViewStack(new SyncedList(registry));
            case 6:
                return new ViewStacks.DefaultViewStack(new SharedByMeListView(null));
            case 7:
                return new ViewStacks.DefaultViewStack(new ProtectedFolderList());
            case 9:
                return new ViewStacks.DefaultViewStack(new SearchListView());
        }
        return null;
    }

    @Override
    public void releaseStack(int menuKey) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While stacks exist, the back key is always consumed and ViewStacks decides what going
        // back means.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewStacks != null) {
            viewStacks.navigateBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        viewStacks.populateContextMenu(menu, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Falls back to the superclass when the stacks do not handle the item.
        return viewStacks.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // viewStacks and navController are created together, so checking one is enough to save
        // both.
        if (viewStacks != null) {
            navController.saveState(outState);
            viewStacks.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // navController is null when initContent bailed out to the splash screen.
        if (navController != null)
            navController.unregisterReceiver();
        // A newer MainActivity may already be registered, so only this instance's own registration
        // is cleared.
        if (SessionState.getInstance().getMainActivity() == this) {
            SessionState.getInstance().setMainActivity(null);
            SugarSyncDataExchange.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onInitialized() {
        SessionState.getInstance().setCacheInitialized(true);
    }

    @Override
    public void onAuthFailed(long errorCode) {
        // A failed authentication returns to the splash screen with the current intent.
        launchSplash(new Intent(getIntent()), 0);
        finish();
    }

    @Override
    public void onConnectionFailed() {
    }

    @Override
    public void onConnecting() {
    }
}
