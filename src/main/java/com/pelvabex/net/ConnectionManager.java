/*
 * Keeps one shared pool of server connections and hands out message channels on them. When no open
 * connection can take a request, it queues the request and starts a connection. getChannel either
 * serves a request from a compatible connection or queues it and calls createConnection. Each
 * connection reports back through the ConnectionStatusListener methods on this manager:
 * authSuccess drains the queue, and connectFailed schedules a RetryConnection whose delay grows
 * with each try. Credentials come from setCredentials or from AppData. Every outcome is relayed to
 * the listener given to setAuthListener, which must be set before any failure or success is
 * reported.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.AuthenticationResponseRecord;
import com.pelvabex.datastore.recordwrapper.CapabilityRecord;
import com.pelvabex.datastore.recordwrapper.VersionRecord;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.util.AppData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ConnectionManager implements ConnectionStatusListener
{
    private static Logger _logger = Logger.getInstance();
    
    /**
     * Created eagerly at class load, and getInstance always returns this one object.
     */
    private static ConnectionManager _instance = new ConnectionManager();
    
    /**
     * Connections that completed authentication; authSuccess adds them, connectFailed removes
     * them, and purgeClosedConnections drops closed or closing ones.
     */
    Vector connections = new Vector();
    /**
     * ChannelRequest entries waiting for a compatible connection, kept in the order getChannel
     * queued them.
     */
    Vector channelRequests = new Vector();
    
    private ConnectionStatusListener connectionStatusListener;
    /**
     * When true, getChannel still queues requests but starts no connection;
     * killAllConnections(true) sets it, and close or killAllConnections(false) clears it.
     */
    private boolean paused;
    private long userId;
    private String userDisplayName;
    
    /**
     * connectFailed retries a server-invalid-state failure at most this many times in a row, then
     * reports the failure and resets the count.
     */
    private final static int MAX_RETRY_COUNT = 10;
    /**
     * The retry delay doubles from this base with retryCount, so 1000 << 3 gives 8000 ms.
     */
    private static final long BASE_RETRY_INTERVAL = 1000;
    /**
     * The cap is reached at retryCount 7 (1000 << 7 = 128000), and from 8 on every delay stays
     * 128000 ms.
     */
    private static final long MAX_RETRY_INTERVAL = 128000;
    private static final long ERASE_RETRY_COUNT_INTERVAL = 30000; 

    boolean isWaitingForCredentials = false; //Will become true if credentials needed in invalid state
    boolean isPasswordHashed = true;          
    private int retryCount = 0;                     
    private String password = null;
    private String username = null;      
    private boolean retryingConnection = false;
    /**
     * Stays -1 until the first authSuccess, so the first retried success always resets retryCount.
     */
    private long lastSuccessConnectionTime = -1;
    /**
     * Only the newest scheduled retry is held; it is canceled when replaced, on close and on a
     * paused kill.
     */
    private RetryConnection lastRetryConnection = null;
    private boolean connectionLost = false; // a failure not retried left requests queued, no connection under way

    public static ConnectionManager getInstance()
    {
        return _instance;
    }
    
    /**
     * Closes every connection and returns the manager to its starting state, dropping queued
     * requests, any pending retry, retry timing, user identity and credentials, so the next
     * getChannel reloads credentials from AppData.
     */
    public synchronized void close()
    {
        paused = false;
        for (Enumeration i = connections.elements(); i.hasMoreElements();) {
            Connection connection = (Connection) i.nextElement();
            connection.close();
        }
        connections.removeAllElements();
        channelRequests.removeAllElements();
        if (lastRetryConnection != null) {
            lastRetryConnection.setCanceled();
            lastRetryConnection = null;
        }
        retryCount = 0;
        retryingConnection  = false;
        lastSuccessConnectionTime = -1;
        userId = 0;
        userDisplayName = null;
        password = null;
        username = null;
    }
    
    public final boolean isPasswordHashed() {
        return this.isPasswordHashed;
    }

    /**
     * Removes closed or closing connections so they are never picked for new channels.
     */
    private synchronized void purgeClosedConnections()
    {
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = (Connection) connections.elementAt(i);
            if (connection.isClosed() || connection.isClosing()) {
                _logger.error("Closed connection exists in ConnectionManager. Removing!");
                // The decrement makes the element shifted into index i get checked next.
                connections.removeElementAt(i--);
            }
        }
    }

    /*
     * If shutdown is true, the closed connections stay closed. Otherwise,
     * a new connection is opened unless a retry is already pending.
     */
    public synchronized void killAllConnections(boolean shutdown)
    {
        paused = shutdown;
        purgeClosedConnections();
        
        // The loop closes a copy of the list, so any change to connections while one closes cannot
        // disturb it; the closed entries stay until a later purge.
        Vector connectionSnapshot = new Vector();
        for (int i=0; i < connections.size(); i++) {
            connectionSnapshot.addElement(connections.elementAt(i));
        }
        
        for (Enumeration i = connectionSnapshot.elements(); i.hasMoreElements();) {
            ConnectionImpl connection = (ConnectionImpl) i.nextElement();
            connection.close();
        }
        
        if (paused) {
            // While paused, a pending retry must not reopen a connection, so it is canceled.
            if (lastRetryConnection != null) {
                lastRetryConnection.setCanceled();
                lastRetryConnection = null;
            }
            retryingConnection = false;
            return;
        }
        
        if (retryingConnection) {
            return;
        }
        
        if(null != username && null != password) {
            createConnection();
        } else {
            authFailure(null, -11300L);
        }
    }

    /**
     * Returns a channel at once when an open connection accepts the permission level, and that
     * connection then takes the requested level; otherwise it returns null and the request waits
     * until authSuccess serves it.
     */
    public synchronized MessageChannel getChannel( String type, byte permissionLevel, ChannelStatusListener listener)
    {
        MessageChannel channel = null; 
        purgeClosedConnections();
        for (Enumeration i = connections.elements(); i.hasMoreElements();) {
            ConnectionImpl connection = (ConnectionImpl) i.nextElement();
            if (isConnectionCompatible(connection, permissionLevel)) {
                channel = connection.createChannel(type, listener);
                connection.setPermission(permissionLevel);
                return channel;
            }
        }
        
        ChannelRequest request = new ChannelRequest();
        request.channelType = type;
        request.permission = permissionLevel;
        request.listener = listener;
        channelRequests.addElement(request);
        // Only the first queued request starts a connection, or the first after a failure that is
        // not retried. Later ones wait for authSuccess, which drains the queue and opens more
        // connections as needed.
        if ((channelRequests.size() == 1 || connectionLost) && !paused) {
            // No connections, so open a new ConnectionImpl...
            
            if(null == username) {
                // Credentials are read from AppData only when none are held, as at first use or
                // after close.
                username = AppData.getInstance().getProperty("username");
                password = AppData.getInstance().getProperty("password");
            }
            
            if(null != username && null != password) {
                createConnection();
            } else {
                authFailure(null, -11300L);
            }
        }
        
        return channel;
    }
    
    /**
     * Does nothing without a password. Each call builds a fresh ConnectionImpl and passes
     * retryCount to the platform for the connection parameters; the result comes back later
     * through this manager's callbacks.
     */
    private synchronized void createConnection()
    {
        if(null != password) {
            // Clearing the flag makes later getChannel calls queue behind this attempt instead of
            // starting another.
            connectionLost = false;
            ConnectionImpl connection = new ConnectionImpl();
            connection.addFilter(new SumpCodecFilter());
            connection.setDispatcher(new MessageDispatcher());
    
            String connectionParams = PlatformUtilFactory.getPlatformUtil().getConnectionParams(retryCount);
            String connectStr = PlatformUtilFactory.getPlatformUtil().getConnectionScheme()
                    + AppData.getInstance().getProperty("session.url") 
                    + connectionParams;
            
            _logger.debug("Connection retry: " + retryCount + " string: " + connectStr);
            
            connection.connect(connectStr, this);
        }
    }
    
    /**
     * NONE accepts SHARED and EXCLUSIVE requests, SHARED accepts only SHARED, and EXCLUSIVE
     * accepts nothing; a request for any other level never fits.
     */
    private boolean isConnectionCompatible(Connection connection, byte req)
    {
        byte perm = connection.getPermission();
        if ((perm < Constants.PERMISSION_EXCLUSIVE && req == Constants.PERMISSION_SHARED) 
                || perm < Constants.PERMISSION_SHARED && req == Constants.PERMISSION_EXCLUSIVE) {
            return true;
        }
        return false;
    }
    
    /**
     * Stores plain credentials outside the lock, then under the lock reconnects only when an
     * earlier authFailure left requests queued.
     */
    public void setCredentials(String username_str, String password_str) {
        //Credentials always update, and are not hashed when set externally
        username = username_str;
        password = password_str;
        isPasswordHashed = false;
        
        synchronized(this) {
            if(isWaitingForCredentials && channelRequests.size() > 0) {
                createConnection();
            }
        }
    }
    
    /**
     * Called by connections, and by this class when credentials are missing; it always reports to
     * the listener with a null connection.
     */
    public synchronized void authFailure(Connection connection, long errorCode)
    {
        retryingConnection = false;
        isWaitingForCredentials = true;    //Needs new credentials
        
        // A refusal of the credentials clears the stored sign-in, so it is not reused; a transient
        // one keeps it, as the newer session does.
        if (!AppData.isTransient(errorCode))
            AppData.getInstance().clear();
              
        connectionStatusListener.authFailure(null, errorCode);
    }
    
    public synchronized void authSuccess(Connection connection, Record response)
    {
        //if the connection was able to be retried, and it was 30 seconds after 
        //we opened this connection with no disconnect, then we restore the 
        //retry count back to 0;
            if ( true == retryingConnection && System.currentTimeMillis() - ERASE_RETRY_COUNT_INTERVAL > lastSuccessConnectionTime) {
                // Example: with the last success at 10000 ms and now at 50000 ms, 50000 - 30000 =
                // 20000 > 10000, so the count resets.
                retryCount = 0;
            }
        retryingConnection = false;
        lastSuccessConnectionTime = System.currentTimeMillis();
        // User identity is read from the first successful response only and stays until close sets
        // userId back to 0.
        if(userId == 0) {
            AuthenticationResponseRecord ar = new AuthenticationResponseRecord(response);
            
            try {
                userId = ar.getUserId().longValue();
                userDisplayName = ar.getDisplayName();
            
            } catch (RecordException e) {
                _logger.error("Invalid auth success response", e);
                
                // A malformed response counts as an authentication failure, and the connection is
                // closed without being pooled or serving queued requests.
                connectionStatusListener.authFailure(null, -11300L);
                connection.close();
                return;
            } 
        }
        
        connections.addElement(connection);
        // Each match raises the connection's permission, which can stop later requests from
        // fitting: on a NONE connection with a queue of SHARED, SHARED, EXCLUSIVE, both SHARED
        // requests are served and the EXCLUSIVE one stays queued.
        for (int i = 0; i < channelRequests.size(); i++) {
            ChannelRequest request = (ChannelRequest) channelRequests.elementAt(i);
            if (isConnectionCompatible(connection, request.permission)) {
                connection.createChannel(request.channelType, request.listener);
                connection.setPermission(request.permission);
                // step back so the element shifted into this slot is not skipped
                channelRequests.removeElementAt(i--);
            }
        }
        
        // Requests left unserved start another connection, which drains them in its own
        // authSuccess.
        if (channelRequests.size() > 0) {
            createConnection();
        }
        connectionStatusListener.authSuccess(connection, response);
    }
    
    /**
     * Only a server-invalid-state failure is retried, on a timer; any other failure, or the next
     * failure after ten retries, is removed, reported to the listener and resets the count.
     */
    public synchronized void connectFailed(Connection connection, IOException ioe, boolean serverInvalidState)
    {
        if(serverInvalidState && retryCount < MAX_RETRY_COUNT) {
            retryingConnection = true;
            // The count is raised before scheduling, so the first retry waits 2000 ms, not 1000.
            retryCount++;
            
            // Only one retry may be pending, so the older one is canceled and cannot open a second
            // connection.
            if (lastRetryConnection != null) {
                lastRetryConnection.setCanceled();
            }
            
            lastRetryConnection = this.new RetryConnection();
            PlatformUtilFactory.getPlatformUtil().invokeLater(lastRetryConnection, lastRetryConnection.getInterval());
            
        } else {
            retryingConnection = false;
            retryCount = 0;
            connections.removeElement(connection);
            // This lets the next getChannel start a connection even though requests are already
            // queued.
            connectionLost = true;
            connectionStatusListener.connectFailed(connection, ioe, serverInvalidState);
        }
    }
    
    /**
     * Scheduled by connectFailed; a canceled instance still runs when due but opens nothing.
     */
    private class RetryConnection implements Runnable
    {
        private boolean canceled = false;

        public void setCanceled()
        {
            canceled = true;
        }
        
        public long getInterval()
        {
            // Reads the outer retryCount at call time, after connectFailed has raised it:
            // retryCount 5 gives 1000 << 5 = 32000 ms.
            long interval =BASE_RETRY_INTERVAL << retryCount;
            if (interval > MAX_RETRY_INTERVAL) {
                interval = MAX_RETRY_INTERVAL;
            }
            return interval;
        }
        
        public void run()
        {
            // Cleared before the check, so an instance that has run no longer counts as the
            // pending retry.
            lastRetryConnection = null;
            
            if (!canceled) {
                createConnection();
            }
        }
        
    }

    public final String getPassword() {
        return password;
    }

    
    public final String getUsername() {
        return username;
    }
    
    public final void setAuthListener(ConnectionStatusListener authListener) {
        this.connectionStatusListener = authListener;
    }

    /**
     * Build, build date and update status are always zero; if a setter throws RecordException, the
     * error is logged and the partly filled record is still returned.
     */
    public CapabilityRecord getCapabilities() {
        CapabilityRecord capRecord = new CapabilityRecord();
        VersionRecord versionRecord = new VersionRecord();
        try {
            versionRecord.setBuild(UnsignedLong.ZERO);
            versionRecord.setBuildDate(UnsignedLong.ZERO);
            
            UnsignedLong[] versionParams = this.getVersionParameters();
            versionRecord.setMajor(versionParams[0]);
            versionRecord.setMinor(versionParams[1]);
            versionRecord.setRevision(versionParams[2]);
            capRecord.setVersion(versionRecord);
            capRecord.setUpdateStatus(UnsignedLong.ZERO);
            capRecord.setName(PlatformUtilFactory.getPlatformUtil().getUserAgentString());
            capRecord.setKey(Constants.CAPABILITIES_AGENT);
        } catch (RecordException e) {
            _logger.error("Unable to create capabilities record", e);
        }
        return capRecord;
    }

    private UnsignedLong[] getVersionParameters() {
        String fullVersionString = PlatformUtilFactory.getPlatformUtil().getVersionString();
        
        //Split into array
        UnsignedLong[] versionValues = new UnsignedLong[3];
        for (int i = 0; i < versionValues.length; i++)
            versionValues[i] = UnsignedLong.ZERO;

        if ( null == fullVersionString || 0 == fullVersionString.length() ) {
            return versionValues;
        }
        int rangeStart = 0;
        int rangeEnd = 0;
        int currentCount = 0;
        while (rangeStart < fullVersionString.length()) {
            if (currentCount >= versionValues.length) {
                break;
            }
            String stringVal;
            if ((rangeEnd = fullVersionString.indexOf('.', rangeStart)) != -1) {
                stringVal = fullVersionString.substring(
                        rangeStart, rangeEnd);
                rangeStart = rangeEnd + 1;
            } else {
                stringVal = fullVersionString.substring(rangeStart);
                rangeStart = fullVersionString.length();
            }
            long segmentValue = 0;
            try {
                // The first empty or non-numeric segment stops parsing and keeps the earlier
                // parts, so "4.x.2" and "4..2" both give 4, 0, 0.
                segmentValue = Long.parseLong(stringVal);
            } catch (NumberFormatException nfe) {
                return versionValues;
            }
            versionValues[currentCount++] = new UnsignedLong(segmentValue);
        }
        return versionValues;
    }
    
    public final long getUserId() {
        return this.userId;
    }
    
    public final String getUserDisplayName() {
        return this.userDisplayName;
    }
    
    /**
     * One queued getChannel call; authSuccess uses its fields to create the channel and set the
     * connection's permission.
     */
    class ChannelRequest
    {
        String channelType;
        byte permission;
        ChannelStatusListener listener;
    }
        
}
