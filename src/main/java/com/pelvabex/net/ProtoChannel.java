/*
 * Drives the control channel's login and keep-alive. authenticate sends a hello request, and the
 * hello response supplies a salt, a nonce and a heartbeat interval. The channel then gets an MD5
 * password hash, either decoded from a stored Base64 value or computed from salt and password and
 * saved to AppData; it hashes the nonce plus that hash and sends the result as an auth request.
 * The auth response either sets isAuthenticated and fires success, or fires a failure code and
 * closes the connection. Heartbeats form a loop in which each heartbeat response schedules the
 * next one after the interval.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.AuthenticationRequestRecord;
import com.pelvabex.datastore.recordwrapper.AuthenticationResponseRecord;
import com.pelvabex.datastore.recordwrapper.CapabilityRecord;
import com.pelvabex.datastore.recordwrapper.CreateChanStateRecord;
import com.pelvabex.datastore.recordwrapper.HelloRequestRecord;
import com.pelvabex.datastore.recordwrapper.HelloResponseRecord;
import com.pelvabex.framework.MD5Digest;
import com.pelvabex.framework.MD5DigestFactory;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.util.AppData;

import java.io.IOException;

public class ProtoChannel extends MessageChannel
{
    public static final String NAME = "ScProtoChannel";

    // message types
    public static final String MSG_TYPE_ERROR = "sc_proto_error";

    public static final String MSG_TYPE_HELLO = "sc.hello";

    public static final String MSG_TYPE_AUTH = "sc.auth";

    public static final String MSG_TYPE_CREATE_CHANNEL = "sc.createchannel";
    
    public static final String MSG_TYPE_HEARTBEAT = "sc.heartbeat";
    
    private static Logger _logger = Logger.getInstance();

    private boolean isAuthenticated = false; // authentication flag
    /**
     * Stays -1 until a hello response arrives; scheduleHeartbeat replaces any value whose
     * millisecond product is negative with 60.
     */
    private long heartbeatInterval = -1; // heartbeat interval in seconds

    /**
     * Package-private, so only classes in this package create the control channel.
     */
    ProtoChannel(Connection connection)
    {
        super(connection);
    }

    public void authenticate()
    {
        HelloRequestRecord rec = new HelloRequestRecord(new Record());
        try {
        	CapabilityRecord capRec = ConnectionManager.getInstance().getCapabilities();
            rec.setDomain("auth-domain.example");
            rec.setUsername(ConnectionManager.getInstance().getUsername());
            rec.setAgentInfo(capRec);
            // If any setter throws, this send is skipped and the error is only logged.
            sendRequest(rec.getRecord(), MSG_TYPE_HELLO);
        }
        catch (RecordException e) {
            _logger.error("Error sending hello request", e);
        }
    }
    
    void sendCreateChannelRequest(String pName, long chanID)
    {
        CreateChanStateRecord rec = new CreateChanStateRecord(new Record());

        try {
            rec.setChannelID(new UnsignedLong(chanID));
            rec.setObjectType(pName);
        }
        catch (RecordException e) {
            _logger.error("Error sending createChannel request", e);
        }
        // The request is sent even if a setter threw, carrying whatever fields were set before the
        // failure.
        sendRequest(rec.getRecord(), MSG_TYPE_CREATE_CHANNEL);
    }

    void handleCreateChannelResponse(Message msg)
    {
        _logger.debug("Received createChannel response");
    }
    
    void sendError(int errcode)
    {
    }

    /**
     * Inbound requests on this channel are ignored.
     */
    protected void handleRequest(Message msg)
    {

    }

    protected void handleResponse(Message msg)
    {
        String msgType = msg.getHeader().getStrMessageType();

        // Dispatch is by message type only; responses of any other type are ignored.
        if(msgType.equals(MSG_TYPE_HEARTBEAT)) {
            handleHeartbeatResponse(msg);
        }
        else if (msgType.equals(MSG_TYPE_CREATE_CHANNEL)) {
            handleCreateChannelResponse(msg);
        }
        else if (msgType.equals(MSG_TYPE_HELLO)) {
            handleHelloResponse(msg);
        }
        else if (msgType.equals(MSG_TYPE_AUTH)) {
            handleAuthResponse(msg);
        }
    }
    
    private void handleHeartbeatResponse(Message msg)
    {
        // Each heartbeat response schedules the next heartbeat, so the loop stops only when
        // responses stop arriving.
        scheduleHeartbeat();        
    }

    public boolean getChannelAuthenticated()
    {
    	return isAuthenticated;
    }
    
    private void handleAuthResponse(Message msg)
    {
        long result;

        try {
            AuthenticationResponseRecord aR = new AuthenticationResponseRecord(msg.getRecord());
            // A malformed record closes the connection without firing an auth failure.
            result = aR.getAuthenticationResult().longValue();
        }
        catch (RecordException e) {
            _logger.error("Invalid authResponse", e);
            connection.close();
            return;
        }
        // Zero means success; any other result r is reported as -11399 + r, so a result of 5 gives
        // -11394.
        if (result == 0)
        {
            isAuthenticated = true;
            _logger.error("Authentication successful");
            connection.fireAuthSuccess(connection, msg.getRecord());
        }
        else
        {
            _logger.error("Authentication failed. code " + result);
            sendAuthFailure(-11399L + result);
        }
    }

    private void sendAuthFailure(long errorCode)
    {
        // Listeners are notified before the connection is closed.
        connection.fireAuthFailure(connection, errorCode);
        connection.close();
    }

    private  void handleHelloResponse(Message msg)
    {
        long result;
        HelloResponseRecord helloResponseRecord;
        try {
            helloResponseRecord = new HelloResponseRecord(msg.getRecord());
            result = helloResponseRecord.getResult().longValue();
            // A nonzero hello result fails login at once, with the same -11399 + result code as
            // the auth path.
            if (result != 0)
            {
                _logger.error("Invalid hello response. Result: " + result);
                connection.fireAuthFailure(connection, -11399L + result);
                connection.close();
                return;
            }
            byte[] salt = helloResponseRecord.getSalt();
            byte[] nonce = helloResponseRecord.getNonce();
            // hash algorithm is read but not used
            helloResponseRecord.getHashAlgorithm().longValue();
            heartbeatInterval = helloResponseRecord.getHeartbeatInterval().longValue();
            // Scheduled here, before the password work, so heartbeats still start if a later step
            // fails.
            scheduleHeartbeat();
            byte[] hash = null;
            String password = ConnectionManager.getInstance().getPassword();
            boolean isPasswordHashed = ConnectionManager.getInstance().isPasswordHashed();
            MD5Digest md = MD5DigestFactory.createDigest();

            if (null == md)
            {
                _logger.error("Unable to use MD5 hash algorithm");
            }
            else {
                // A stored hash is Base64-decoded and used as it is; otherwise the hash is MD5
                // over the salt and then the password bytes, and the result is stored in AppData
                // together with the username.
                if (isPasswordHashed)
                {
                    try {
                        hash = PlatformUtilFactory.getPlatformUtil().decodeBase64String(password);
                    }
                    catch (IOException e) {
                        _logger.error("Unable to decode stored password hash", e);
                        sendAuthFailure(-11300L);
                        return;
                    }
                }
                else if (null != md)
                {
                    md.update(salt);
                    // password.getBytes() uses the platform default charset.
                    md.update(password.getBytes());
                    hash = md.getDigest();
            
                    AppData.getInstance().setProperty("username", ConnectionManager.getInstance().getUsername());
                    String passwordString = "";
                    try {
                        passwordString = PlatformUtilFactory.getPlatformUtil().encodeAsBase64String(hash);
                    } catch (IOException e) {
                        _logger.error("Unable to encode password hash", e);
                    }

                    AppData.getInstance().setProperty("password", passwordString);
                    AppData.getInstance().save();
                }

                // The proof is MD5 over the nonce followed by the hash; a 16-byte nonce and a
                // 16-byte MD5 hash give 32 input bytes, with the hash at 16 to 31.
                byte[] nonceandhash = new byte[hash.length + nonce.length];
                int i = 0;
                
                // i is declared outside the loop, so it ends at nonce.length and the second loop
                // continues writing from there.
                for (i = 0; i < nonce.length; i++)
                {
                    nonceandhash[i] = nonce[i];
                }
                
                for (int j = 0; j < hash.length; j++)
                {
                    nonceandhash[i] = hash[j];
                    i++;
                }
                
                // reset drops any earlier input, so this digest covers only the combined array.
                md.reset();
                md.update(nonceandhash);
                hash = md.getDigest();
            
                AuthenticationRequestRecord authRequestRecord = new AuthenticationRequestRecord(new Record());
                authRequestRecord.setHash(hash);

                String uniqueId = AppData.getInstance().getProperty("unique_2fa_id");
                // When a two-factor id is stored, a second digest over the nonce and the id's
                // bytes is sent alongside the main hash.
                if (uniqueId != null)
                {
                    md.update(nonce);
                    md.update(uniqueId.getBytes());
                    authRequestRecord.setTwoFactorHash(md.getDigest());
                }
                sendRequest(authRequestRecord.getRecord(), MSG_TYPE_AUTH);
            }
        }
        catch (RecordException e) {
            // Any record error during hello handling fails login with -11395 and closes the
            // connection.
            connection.fireAuthFailure(connection, -11395L);
            connection.close();
        }
    }

    private void scheduleHeartbeat()
    {
        // With the initial interval of -1 the product is -1000, so a heartbeat scheduled before
        // any hello falls back to 60; an interval of 30 schedules the next heartbeat with a delay
        // argument of 30000.
        if(heartbeatInterval * 1000 < 0) {
            _logger.error("Invalid heartbeat interval received from server: " + heartbeatInterval);
            heartbeatInterval = 60;
        }
        PlatformUtilFactory.getPlatformUtil().invokeLater(new Runnable() {
        	public void run() {
        		sendHeartbeat();
        	}
        }, heartbeatInterval * 1000);
    }
    
    void sendHeartbeat() {
        Record hb = new Record();
        // A heartbeat carries an empty record of type ScEmptyMessage and uses the default of
        // waiting for a response.
        hb.setType("ScEmptyMessage"); //$NON-NLS-1$
        sendRequest(hb, MSG_TYPE_HEARTBEAT);
    }

}
