/*
 * Follows the connection state broadcast by the service and passes each change on to registered
 * listeners on the main thread. activate() registers the receiver with a main-looper Handler, so
 * onReceive, every dispatch and every list change run on that one thread, and the LinkedList is
 * never touched from two threads. The sticky intent returned by registration is dispatched through
 * the same queue. dispatchState ignores a repeated state and code pair, then maps the state to one
 * listener callback. The active flag keeps activate() and deactivate() paired, because Android
 * throws when unregistering a receiver that is not registered.
 */
package com.pelvabex.sugarsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelvabex.sugarsync.service.ConnectionStateListener;

import app.log.Logger;

import java.util.LinkedList;

/**
 * Tracks connection state.
 */

public class ConnectionStateTracker extends BroadcastReceiver
{
    private static final IntentFilter CONNECTION_FILTER = new IntentFilter("com.sugarsync.sugarsync.service.ACTION_CONNECTION_STATE_CHANGED");

    private final Context context;

    private final Handler handler;

    private boolean active;

    /**
     * Starts at -1 so the first dispatch never equals the stored state and always reaches
     * listeners, even for state 0.
     */
    private int connectionState;

    private long errorCode;

    private final LinkedList<ConnectionStateListener> listeners;

    /**
     * Creates ConnectionStateTracker instance.
     * @param ctx context associated with connection
     */
    public ConnectionStateTracker(Context ctx)
    {
        context = ctx;
        handler = new Handler(context.getMainLooper());
        connectionState = -1;
        errorCode = 0;
        listeners = new LinkedList<ConnectionStateListener>();
    }

    /**
     * A null intent, meaning no sticky broadcast exists yet, counts as state 1 with code 0 and so
     * calls onConnecting. Missing extras default to state 0, which matches no case: the state is
     * stored but no listener is called. Example: state 3 with code 7 twice calls onAuthFailed(7)
     * once, and a later state 3 with code 8 calls it again.
     */
    private void dispatchState(final Intent intent)
    {
        int newState;
        long newCode;
        if (intent != null)
        {
            newState = intent.getIntExtra("com.sugarsync.sugarsync.service.EXTRA_CONNECTION_STATE", 0);
            newCode = intent.getLongExtra("com.sugarsync.sugarsync.service.EXTRA_CONNECTION_ERROR_CODE", 0);
        }
        else
        {
            newState = 1;
            newCode = 0;
        }
        if (connectionState == newState && errorCode == newCode)
        {
            return;
        }
        connectionState = newState;
        errorCode = newCode;
        Logger.getInstance().debug("ConnectionStateTracker:  connection state changed to " + newState);
        for (ConnectionStateListener listener : listeners)
        {
            switch (newState)
            {
            case 2:
                listener.onInitialized();
                break;
            case 4:
                listener.onConnectionFailed();
                break;
            case 1:
                listener.onConnecting();
                break;
            case 3:
                listener.onAuthFailed(newCode);
                break;
            }

        }
    }

    public void activate()
    {
        if (!active)
        {
            active = true;
            // registerReceiver returns the current sticky intent or null, and passing handler
            // makes every later onReceive run on the main looper.
            final Intent stateIntent = context.registerReceiver(this, CONNECTION_FILTER, null, handler);
            // Posted rather than called directly, so runnables from addListener calls made earlier
            // run first and those listeners get the initial state.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    dispatchState(stateIntent);
                }
            });
        }
        else
        {
            Logger.getInstance().warn("Trying to activate an already active tracker");
        }
    }

    /**
     * Adds listener to tracker.
     * @param listener ConnectionStateListener
     */
    public void addListener(final ConnectionStateListener listener)
    {
        // Posted so that a listener added from inside a callback does not change the list while
        // dispatchState iterates it.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listeners.add(listener);
            }
        });
    }

    public void deactivate()
    {
        if (active)
        {
            context.unregisterReceiver(this);
            active = false;
        }
        else
        {
            // The exception is created only to record the caller's stack trace in the log.
            Logger.getInstance().warnWithTrace("Tried to deactivate inactive tracker", new Exception());
        }
    }

    public void removeListener(final ConnectionStateListener listener)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // LinkedList.remove drops only the first occurrence, so a listener added twice
                // stays registered once.
                listeners.remove(listener);
            }
        });
    }

    /**
     * Behaves like addListener; adding the same listener twice makes it receive each callback
     * twice.
     */
    public void registerListener(final ConnectionStateListener listener)
    {
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                listeners.add(listener);
            }
        });
    }

    @Override
    public void onReceive(Context ctx, final Intent intent)
    {
        // Queued behind the listeners added before activate(): a sticky state may be delivered
        // while registering, before those listeners are in the list.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchState(intent);
            }
        });
    }

}
