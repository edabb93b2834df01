/*
 * Wraps a single Session and a list of waiting Query callbacks. createSession opens the session
 * once and makes this manager its auth listener. Until authSuccess sets valid, requestQuery parks
 * each query once; after that it starts queries at once on the caller's thread. authSuccess takes
 * the waiting list under the lock and posts each query to the Reactor. authFailure clears valid,
 * so later requests wait again, while queries already started are left alone.
 */
package com.pelvabex.app;

import com.pelvabex.net.Connection;
import com.pelvabex.net.ConnectionStatusListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.util.Reactor;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the one Session of the signed-in user. Queries asked for through requestQuery start once
 * the session has signed in; until then they wait here.
 */
public class SessionManager implements ConnectionStatusListener {

    /**
     * Work that may only start on a signed-in session.
     */
    public interface Query {
        void startQueryOnValidSession();
    }

    /**
     * Created eagerly when the class loads.
     */
    private static SessionManager instance = new SessionManager();

    private Session session = new Session();
    /**
     * Only ever set to true, so a second createSession never reopens the session.
     */
    private boolean opened = false;
    private boolean valid = false;
    private Vector queries = new Vector();

    public static SessionManager getInstance() {
        return instance;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Opens the session once. It signs in with the credentials set on it or, failing those, the
     * ones saved in AppData by the last sign-in.
     */
    public synchronized void createSession() {
        if (!opened) {
            opened = true;
            session.setAuthListener(this);
            session.open();
        }
    }

    /**
     * The valid check runs under the lock, but the query starts outside it.
     * startQueryOnValidSession can therefore call back into this manager without holding its
     * monitor.
     */
    public void requestQuery(Query query) {
        synchronized (this) {
            if (!valid) {
                if (!queries.contains(query))
                    queries.addElement(query);
                return;
            }
        }
        query.startQueryOnValidSession();
    }

    /**
     * Only a query that is still waiting can be withdrawn; one already posted runs regardless.
     */
    public synchronized void unrequestQuery(Query query) {
        queries.removeElement(query);
    }

    /**
     * Waiting queries are started on the Reactor thread, not on the network thread that signed in.
     */
    public void authSuccess(Connection con, Record response) {
        Vector waiting;
        synchronized (this) {
            valid = true;
            // A fresh Vector is swapped in, so the loop below reads a list no other thread
            // changes, without holding the lock. Requests arriving after this point see valid and
            // start directly.
            waiting = queries;
            queries = new Vector();
        }
        for (int i = 0; i < waiting.size(); i++) {
            final Query query = (Query) waiting.elementAt(i);
            Reactor.getInstance().postEvent(new Runnable() {
                public void run() {
                    query.startQueryOnValidSession();
                }
            });
        }
    }

    public synchronized void authFailure(Connection con, long errorCode) {
        valid = false;
    }

    /**
     * A failed connection leaves valid unchanged.
     */
    public void connectFailed(Connection con, IOException e, boolean invalidServerState) {
    }

    /**
     * These static shortcuts read the singleton's session.
     */
    public static long getUserId() {
        return instance.session.getUserId();
    }

    public static String getWorkingDirectory() {
        return instance.session.getWorkingDirectory();
    }

    public static String getUsername() {
        return instance.session.getUsername();
    }
}
