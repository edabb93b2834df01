/*
 * Makes sure a per-user folder exists for an account created on the mobile device, as a small
 * state machine driven by loader callbacks. The constructor starts only if the
 * "AccountCreatedInMobile" setting is "true", setting state 1 and scheduling run on the main
 * thread. In state 1, run loads a query, and a success moves straight to state 3. The one failure
 * code handled in state 1 moves to state 2, which creates the folder, and its save also leads to
 * state 3. State 3 stores "false" in the setting, so later starts do nothing.
 */
package com.pelvabex.sugarsync;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;

import app.log.Logger;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.tables.Record;
import app.tables.RecordException;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;

public class MobilePhotosCreator extends NoOpResultListener implements Runnable {

    // 1: look the folder up, 2: create it, 3: done
    private volatile int state;
    private UserAccount account;
    private long userId;
    private static MobilePhotosCreator instance;

    /**
     * The user id is copied here because ensureCreated compares it to decide whether a new
     * instance is needed.
     */
    private MobilePhotosCreator(UserAccount account)
    {
        this.account = account;
        this.userId = account.getUserId();
        String createdInMobile = OfflineDatabase.getInstance().getSetting("AccountCreatedInMobile");
        if (createdInMobile != null) {
            if (createdInMobile.equals(Boolean.TRUE.toString())) {
                this.state = 1;
                AndroidApp.runOnMainThread(this);
            }
        }
    }

    private void createFolder()
    {
        Folder folder = new Folder();
        try {
            // If the folder path cannot be built, the error is logged and the process stops in
            // state 2 without clearing the setting.
            folder.initChildPath(AndroidApp.getString(R.string.mobile_photos), this.userId, 3L);
        } catch (RecordException ex) {
            Logger.getInstance().logException("MobilePhotosCreation exception = ", ex);
            return;
        }
        this.account.handleMessage(folder, this);
    }

    public static void ensureCreated(UserAccount userAccount)
    {
        // Keeps one instance per user: the same account reuses it, a different user id replaces it
        // and restarts the check.
        if ((MobilePhotosCreator.instance == null) || MobilePhotosCreator.instance.userId != userAccount.getUserId()) {
            MobilePhotosCreator.instance = new MobilePhotosCreator(userAccount);
        }
    }

    @Override
    public void onObjectSaved(Record result)
    {
        // The created folder ends the process, so the setting is cleared and the folder is not
        // created again.
        this.state = 3;
        AndroidApp.runOnMainThread(this);
    }

    @Override
    public void onFailure(long errorCode)
    {
        // Only that code in state 1 leads to folder creation; any other code, or that code in a
        // later state, is logged and leaves the state unchanged.
        if ((errorCode != -11498) || (this.state != 1)) {
            Logger.getInstance().logError(new StringBuilder().append("MobilePhotosCreator, unexpected error = ").append(errorCode).toString());
        } else {
            this.state = 2;
            AndroidApp.runOnMainThread(this);
        }
    }

    @Override
    public void onObjectLoaded(Record result)
    {
        this.state = 3;
        AndroidApp.runOnMainThread(this);
    }

    @Override
    public void run()
    {
        // Callbacks only set the state and post this runnable, so every step runs on the main
        // thread.
        switch (this.state) {
            case 1:
                this.account.loadQuery(ObjectFactory.getEventsPath(this.userId), this);
                break;
            case 2:
                this.createFolder();
                break;
            case 3:
                OfflineDatabase.getInstance().putSetting("AccountCreatedInMobile", Boolean.FALSE.toString());
                break;
        }
    }
}
