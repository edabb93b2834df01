/*
 * Runs the login handshake and keepalive on one channel. sendHello starts it, and handleMessage
 * routes each reply by its destination string. The hello reply supplies salt, nonce and heartbeat
 * interval, from which an auth request is hashed and sent. The auth reply sets authenticated and
 * persists the server time. Heartbeats chain themselves, because each acknowledgement posts the
 * next one. Failures are passed to the transport's relay as negative codes, and the transport is
 * then closed.
 */
package app.net.session;

import app.core.Digest;
import app.core.DigestFactory;
import app.core.PlatformProvider;
import app.datastore.model.AgentInfo;
import app.datastore.model.AuthRequest;
import app.datastore.model.AuthResponse;
import app.datastore.model.CreateChanState;
import app.datastore.model.HelloRequest;
import app.datastore.model.HelloResponse;
import app.log.Logger;
import com.pelvabex.util.AppData;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.io.IOException;

public class AuthChannel extends ChannelBase {
	private static final Logger log = Logger.getInstance();
	private boolean authenticated = false;
	/**
	 * Heartbeat period in seconds, multiplied by 1000 for the post delay; it stays -1 until a
	 * hello reply sets it.
	 */
	private long heartbeatInterval = -1;
	
	AuthChannel(Transport connection) {
		super(connection);		
	}	
	
    /**
     * Passes reason to the transport's relay and then closes the transport; used by the paths that
     * end the session with a specific code.
     */
    private void closeWithError(long reason) {
		
		getTransport().relay(getTransport(), reason);
		getTransport().close();		
	}	
	
	/*
	 * (non-Javadoc)
	 * @see app.net.session.ChannelBase#onUnhandled(app.net.session.CacheRecord)
	 */
	@Override
	protected void onUnhandled(CacheRecord message) {				
	}	

	private void handleAuthResponse(CacheRecord message) { 
		
		try { 
            
		    // A reply that cannot be parsed as an AuthResponse closes the transport in the catch
		    // below without relaying any code.
		    AuthResponse response = new AuthResponse(message.getRecord());

			long res = response.getAuthenticationResult().longValue();		
			Long serverTime = response.getStime();
			
			// A nonzero result is shifted by the offset before being relayed, e.g. result 2 gives
			// 2 + (-11399) = -11397.
			if(res != 0) { 
				
				log.error("Authentication failed. code " + res);	

				long offset = -11399;
				closeWithError(res + offset); 
				return;				
			}
		
			// Only this line sets the flag, and nothing in this class clears it.
			authenticated = true;		
			log.info("Authentication successful");
			
	        // The server time is optional; when present it is stored as a string under
	        // "session.login_time" and saved at once.
	        if(serverTime != null) {
			    AppData.getInstance().put("session.login_time", serverTime.toString());
			    AppData.getInstance().save();
            }

			// Only a successful reply reaches relayMessage; failures leave through closeWithError
			// above.
			getTransport().relayMessage(getTransport(), message.getRecord());			
			
		} catch (RecordException e) {
			log.error("Invalid authResponse", e);
			getTransport().close();
		}
	}
	
	private void handleCreateChannelResponse(CacheRecord message) {		
		// Nothing to do
		log.debug("Received createChannel response");
	}	
	
	private void handleHeartbeatAck(CacheRecord message) {        
        // Each acknowledgement posts the next heartbeat, so the keepalive chain goes on only while
        // acknowledgements keep arriving.
        scheduleHeartbeat();
    }  

	private void handleHelloResponse(CacheRecord message) {

		try {
			
			HelloResponse response = new HelloResponse(message.getRecord());
			long result = response.getResult().longValue();
			
			// Same code mapping as the auth reply: nonzero result plus -11399 is relayed before
			// closing.
			if(result != 0) { 
				
				log.error("Invalid hello response. Result: " + result);
				
				long offset = -11399;
				getTransport().relay(getTransport(), result + offset);
				getTransport().close();
				return;			
			}			
			
			byte []  salt = response.getSalt();
			byte [] nonce = response.getNonce();
			response.getHashAlgorithm().longValue();
			heartbeatInterval = response.getHeartbeatInterval().longValue();
            
            // The first heartbeat is scheduled before any credential work, so it stays scheduled
            // even when this method returns early below.
            scheduleHeartbeat();
			
			byte [] passwordHash = null;			
			String password = ConnectionManager.getInstance().getPassword();
			// When true, password holds a Base64 salted hash saved by an earlier login instead of
			// the plain password.
			boolean hashedFlag = ConnectionManager.getInstance().isUsingStoredCredentials();			
			
			Digest digest = DigestFactory.create();
			
			if(digest == null) { 
				log.error("Unable to use MD5 hash algorithm");
				return;
			}	
		
			if(hashedFlag) {					
				/* Use the stored password hash instead of the real password */
				try { 
					// A stored hash that fails to decode ends the session with code -11300.
					passwordHash = PlatformProvider.getPlatform().decodeBase64(password);
				}catch (IllegalArgumentException e) {
					log.error("Unable to decode stored password hash", e);					
					closeWithError(-11300);
					return;
				}	
			}	
			else {					    
				/* Hash the real password with the salt */				    
				digest.update(salt);
				// passwordHash = digest(salt then password bytes), with the bytes taken in the
				// platform default charset.
				digest.update(password.getBytes());
				passwordHash = digest.digest();				
				
				/* Store the username and the encoded password hash */
				AppData.getInstance().put("username", ConnectionManager.getInstance().getUsername());
				// If encoding throws, the empty string is what gets saved under "password".
				String strPword = "";					
				try {
					strPword = PlatformProvider.getPlatform().encodeBase64(passwordHash);
				}catch (IllegalArgumentException e) {
					log.error("Unable to encode password hash", e);
				}	
				AppData.getInstance().put("password", strPword);				
				AppData.getInstance().save();					
			}            
			
			AuthRequest request = new AuthRequest(new Record());			
						
			// The same digest object is fed and finished three times in turn: salt hash, auth hash
			// = digest(nonce then passwordHash), and the optional two-factor hash.
			digest.update(nonce);			
			digest.update(passwordHash);			
			request.setHash(digest.digest());
						
			String uniqueId = AppData.getInstance().get("unique_2fa_id");
						
			// The two-factor hash digest(nonce then id bytes) is added only when "unique_2fa_id"
			// exists in AppData.
			if(uniqueId != null) { 
				
				digest.update(nonce);
				digest.update(uniqueId.getBytes());
				request.setTwoFactorHash(digest.digest());
			}	
			
			sendRequest(request.getRecord(), "sc.auth");			
			
		} catch (RecordException e) {
		
			// Any record error while reading the hello reply or building the request relays -11395
			// and closes.
			getTransport().relay(getTransport(), -11395);
			getTransport().close();
		} 		
	}	
	
	private void scheduleHeartbeat() { 
        // The product is negative for the -1 default or any negative value, so 60 s is used
        // instead. For example, -1 * 1000 = -1000 < 0, which gives a 60000 ms delay. A zero
        // interval passes the check and posts with no delay.
        if(heartbeatInterval * 1000 < 0) {
            log.error("Invalid heartbeat interval received from server: " + heartbeatInterval);
            heartbeatInterval = 60;
        }    
                
        PlatformProvider.getPlatform().post(new Runnable() {
                
            @Override
            public void run() {
                sendHeartbeat();      
            }  
        }, heartbeatInterval * 1000);
	}	
	
	/**
	 * If setting a field throws, the error is logged and the request is still sent with whatever
	 * fields were set.
	 */
	void createChannel(String className, long channelId) {

		CreateChanState request = new CreateChanState(new Record());
		
		try { 
			request.setChannelId(new LongValue(channelId));
			request.setObjectType(className);			
		}catch (RecordException e) {			
			log.error("Error sending createChannel request", e);
		}		
		
		sendRequest(request.getRecord(), "sc.createchannel");
	}	
	
	void sendHeartbeat() { 

	    // A heartbeat carries an empty record named "ScEmptyMessage".
	    Record body = new Record();
	    
	    body.setName("ScEmptyMessage");
	      
        sendRequest(body, "sc.heartbeat");		  
	}	
	
	/*
	 * (non-Javadoc)
	 * @see app.net.session.ChannelBase#handleMessage(app.net.session.CacheRecord)
	 */
	@Override		
	protected void handleMessage(CacheRecord message) {

		String destination = message.getEncoder().getDestination();
		byte op = -1;
		
		// Destinations not listed keep op at -1 and match no case below, so the message is
		// ignored.
		switch(destination) { 
		
			case "sc.auth":
				op = 3;
				break;
			case "sc.hello":
				op = 2;
				break;
			case "sc.createchannel":
				op = 1;				
				break;			
            case "sc.heartbeat":
                op =0;				
                break;			
		}	

	    switch (op) {
				case 0:
					handleHeartbeatAck(message);	
					break;
			case 1:
				handleCreateChannelResponse(message);	
				break;
				
			case 2:
				handleHelloResponse(message);
			    break;
				
			case 3:
				// With no break here, case 3 continues into default, which does nothing more.
				handleAuthResponse(message);
				
			default:
				break;
		}
	}

	/**
	 * If building the request throws, nothing is sent, so no hello reply arrives and the handshake
	 * does not start.
	 */
	public void sendHello() {

		HelloRequest request = new HelloRequest(new Record());
    
		try {
			AgentInfo caps = ConnectionManager.getInstance().buildCapabilities();   			
			
			request.setDomain("sync-domain.example");   			
			request.setUsername(ConnectionManager.getInstance().getUsername());
			request.setAgentInfo(caps);
						
			sendRequest(request.getRecord(), "sc.hello");
			
		} catch (RecordException e) {
			log.error("Error sending hello request", e);
		}		
	}	

	/**
	 * True only after an auth reply with result 0.
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}
}
