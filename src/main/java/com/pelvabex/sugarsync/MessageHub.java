/*
 * Shows simple dialogs from any thread, through one lazily created shared instance that registers
 * itself with the connection service as an activity handler. Each message or listener is shown at
 * once on the current activity's UI thread when the service reports it is ready to resume;
 * otherwise it waits in a queue. When the service later calls handleActivity with an activity,
 * every queued listener is shown on it and the queue is emptied. Message builds its title and text
 * from resource ids when they are set and from plain strings otherwise.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;

import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.cache.ActivityHelper;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.Vector;

public class MessageHub implements ActivityHelper.ActivityChecker {
    private ServiceRegistry services;
    private static MessageHub instance;
    private Vector<MessageListener> pending;

    /**
     * Registering in the constructor means the hub is called back from the first getInstance call
     * onward.
     */
    private MessageHub()
    {
        this.services = this.getServiceLocator();
        this.pending = new Vector<MessageListener>();
        this.services.getConnectionService().addHandler(this);
    }

    public static MessageHub getInstance()
    {
        if (MessageHub.instance == null) {
            MessageHub.instance = new MessageHub();
        }
        return MessageHub.instance;
    }

    public static void showSugarSyncMessage(String message)
    {
        MessageHub.getInstance().showMessage(R.string.sugarsync, message);
    }

    // Shows the message now if an activity is visible, otherwise keeps it until one resumes.
    private void dispatch(final MessageListener listener)
    {
        if (this.services.getConnectionService().isReadyToResume()) {
            final Activity activity = this.services.getConnectionService().getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.show(activity);
                }
            });
        } else {
            // The contains check skips a listener that is already queued, going by its equals;
            // Message does not override equals, so only the same object is skipped.
            if (!this.pending.contains(listener)) {
                this.pending.add(listener);
            }
        }
    }

    @Override
    public boolean handleActivity(Activity currentActivity, boolean connected)
    {
        // Shows queued listeners directly on the given activity, empties the queue afterwards and
        // returns false.
        for (MessageListener listener : this.pending) {
            listener.show(currentActivity);
        }
        this.pending.removeAllElements();
        return false;
    }

    /**
     * Returns the shared registry; being protected, it lets a subclass supply another registry to
     * the constructor.
     */
    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
    }

    public void showMessage(int titleRes, String message)
    {
        Message msg = new Message();
        msg.setTitleRes(titleRes);
        msg.setMessageText(message);
        this.dispatch(msg);
    }

    public void addListener(MessageListener listener)
    {
        this.dispatch(listener);
    }

    public void showText(String title, String message)
    {
        Message msg = new Message();
        msg.setTitleText(title);
        msg.setMessageText(message);
        this.dispatch(msg);
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    private class Message implements MessageListener {
        private String titleText = null;
        private String messageText = null;
        private int titleRes = -1;
        private int messageRes = -1;

        /**
         * -1 means the resource id is unset; an id set to anything else takes precedence over the
         * plain text.
         */
        private String resolveMessage(Activity activity) {
            if (-1 != messageRes) {
                return activity.getString(messageRes);
            }
            return messageText;
        }

        private String resolveTitle(Activity activity) {
            if (-1 != titleRes) {
                return activity.getString(titleRes);
            }
            return titleText;
        }

        @Override
        public void show(Activity activity2) {
            MiscUtil.showSimpleDialog(activity2, resolveTitle(activity2),
                    resolveMessage(activity2));
        }

        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }
    }

    public interface MessageListener {
        void show(Activity activity);
    }
}
