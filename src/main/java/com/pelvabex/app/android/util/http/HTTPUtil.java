/*
 * Handles the app's HTTP traffic: it builds endpoint URLs from numeric ids, adds auto-login
 * credentials to form parameters, and sends GET and POST requests through either HttpURLConnection
 * or the Apache HttpClient. A typical caller picks a WEB_API_* id and lets fillAutoLoginParameter
 * append the u, p and s fields, which first runs a GET for a seed. It then posts through
 * getStringFromPOST, which runs a one-shot POSTControl. Every request path sets the user agent
 * cached by getUserAgent. Most failures are logged and come back as a null result rather than an
 * exception.
 */
package com.pelvabex.app.android.util.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.AndroidMD5Util;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.util.AppData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPUtil {

    public static final int HTTP_SUCCESS_CODE_START = 200;
    public static final int HTTP_SUCCESS_CODE_END = 300;
    public static final int HTTP_REAUTH_CODE = 401;
    public static final int HTTP_NOT_FOUND_CODE = 404;
    public static final int HTTP_BODY_TO_LARGE = 413;
    public static final int HTTP_SERVER_BUSY = 503;
    
    /**
     * Applied only by the HttpClient-based methods; the HttpURLConnection paths in this class set
     * no timeouts of their own.
     */
    public static final int HTTP_CLIENT_CONNECTION_TIMEOUT = 6000; //6 seconds
    public static final int HTTP_CLIENT_SOCKET_TIMEOUT = 60000; //1 minute
    
    /**
     * Filled in lazily by getUserAgent and then reused for every request in the process.
     */
    private static String userAgent;
    
    /**
     * Ids accepted by getWebUrl; any value outside this set makes getWebUrl throw
     * IllegalArgumentException.
     */
    public static final int WEB_API_RECENT_ACTIVITY = 1;
    public static final int WEB_API_GET_FILE_URL = 2;
    public static final int WEB_API_REFERRAL = 3;
    public static final int WEB_API_SEND_FILE = 4;
    public static final int WEB_API_INVITE = 5;
    public static final int WEB_API_DO_SHARE = 6;
    public static final int WEB_SEND_VERIFY_EMAIL = 7;
    public static final int WEB_WIPE_SERVICE = 8;

 
    
    /**
     * Returns null if auto-login parameters cannot be built, the POST fails, or the returned URL
     * has no slash; otherwise it returns the server's URL with its last path segment rewritten.
     */
    public static String getFileURL( BBRecord rec ) {
        String getFileURL = null;
        String dsid = rec.getPath();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("dsid", dsid));
        if( HTTPUtil.fillAutoLoginParameter(params) ) {
            String url = HTTPUtil.getStringFromPOST(HTTPUtil.WEB_API_GET_FILE_URL, params );
            if( url != null ) {
                url = url.trim();
                int idx = url.lastIndexOf('/');                    
                if( idx != -1 ) {
                    //urls need slash removed to be quoted correctly
                    String prefix = url.substring(0,idx + 1);
                    String urlpart2 = url.substring(idx + 1);
                    urlpart2 = "a" + urlpart2;
                    urlpart2  = Uri.encode(urlpart2);
                    getFileURL = prefix + urlpart2;
                }
            }
        }
        return getFileURL;
    }

    /**
     * Maps a WEB_API_* id to a full https URL on the configured web server; only the wipe id uses
     * a different base.
     */
    public static String getWebUrl( int webApiID ) {
    	String urlSuffix = null;
    	switch( webApiID ) {
    	case WEB_API_RECENT_ACTIVITY:
    		urlSuffix = "/redirect/files/1.0/kiyer1/recentActivity";
    		break;
    	case WEB_API_GET_FILE_URL:
    		urlSuffix = "/redirect/files/1.0/iphone/getfileurl";
    		break;
    	case WEB_API_REFERRAL:
    		urlSuffix = "/redirect/files/1.0/iphone/getreferralurl";
    		break;
    	case WEB_API_SEND_FILE:
    		urlSuffix = "/redirect/files/1.0/iphone/sendfile";
    		break;
    	case WEB_API_INVITE:
    		urlSuffix = "/redirect/files/1.0/iphone/invitetosharedfolder";
    		break;
    	case WEB_API_DO_SHARE:
    		urlSuffix = "/redirect/files/1.0/iphone/dosharefolder";
    		break;
    	case WEB_SEND_VERIFY_EMAIL:
    		urlSuffix = "/redirect/files/1.0/kiyer1/sendverificationemail";
    		break;
    	case WEB_WIPE_SERVICE:
    		// Returns directly, so the result is the client-services base plus the path, without
    		// the https prefix that the other ids get.
    		return NetworkConfig.getClientServices() + "/wipe-status";
    	}
    	
    	// Reached for any id not matched above, since urlSuffix stays null.
    	if( urlSuffix == null )
    		throw new IllegalArgumentException( "Could not find which url I should provide for id = " + webApiID );
    	return "https://" + NetworkConfig.getWebServerName() + urlSuffix;
    }
    
    /**
     * Appends u (user id), p (hash) and s (seed) to params and returns true only when every step
     * succeeds; on any failure params is left unchanged and false is returned. It makes a blocking
     * network call and reads the current session, so the session must exist.
     */
    public static boolean fillAutoLoginParameter(List<NameValuePair> params) {
    	
    	boolean success = false;
    	Session session = SessionManager.getInstance().getSession();
    	long userID = session.getUserId();
    	// A '+' left raw in the query string would be read as a space by the server, so it is
    	// escaped by hand; no other characters are changed.
    	String userName = session.getUsername().replace("+", "%2B");
        // The server hands out a per-request seed; if this GET fails or returns a non-200 code,
        // seed is null and the method returns false.
        String seed = getStringFromURL( "https://" + NetworkConfig.getWebServerName() + "/auto-login?name=" + userName );
    	if (seed != null) {
    	    String password = AppData.getInstance().getProperty("password");
            // The stored password property is Base64 text; the decoded bytes are hashed together
            // with the seed so the password itself is never added to params.
            byte[] pwZZZ = Base64.decodeBase64(password.getBytes() );
            if( pwZZZ == null ) {
            	Logger.getInstance().error("HTTPUtil.fillAutoLoginParameter fail to base64 decode the password");
            } else {
                String pwHash = AndroidMD5Util.getInstance().getHash( seed.getBytes(), pwZZZ ); 
                if( pwHash == null ) {
                	Logger.getInstance().error("HTTPUtil.fillAutoLoginParameter fail to get pwHash, seed = " + seed);
                } else {
                	// The seed is sent back with the hash, so the server can recompute the same
                	// value.
                	params.add(new BasicNameValuePair("u", ""+userID));
                	params.add(new BasicNameValuePair("p", pwHash));
                	params.add(new BasicNameValuePair("s", seed));
                	success = true;
                }
            }
    	}
    	return success;
    }
    
    /**
     * Reads the stream to its end in 1024-byte chunks and returns the text, or null on an
     * IOException; the stream is not closed here, so the caller must close it.
     */
    public static String getStringFromInputStream( InputStream inStream) {
        StringBuffer urlContents = null;
        try {
            urlContents = new StringBuffer();
            byte[] cbuf = new byte[1024];
            int numChars;
            while( (numChars = inStream.read(cbuf, 0, cbuf.length)) != -1 ) {
                // Each chunk is turned into text separately using the platform default charset.
                String rawContents = new String( cbuf, 0, numChars );
                urlContents.append( rawContents );
            }
            return urlContents.toString();            
        }catch(IOException ioe ) {
            Logger.getInstance().error("HTTPUtil exception", ioe );                
        }
        return null;
    }
    
    /**
     * Builds a TLS context from the platform default trust managers and installs its socket
     * factory as the process-wide default; failures are only printed, and the default factory is
     * then left unchanged.
     */
    public static void TEST_CODE_TRUST_ALL_SSL_CERTS() {
        try {
            // Use the platform's default trust managers to validate certificate chains
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            
            // Install the default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // This affects every HttpsURLConnection opened afterwards, including those in
            // getStringFromURL and POSTControl, but not the Apache HttpClient paths.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens, but does not connect, a connection with the user agent set; the caller owns it and
     * must disconnect. Returns null if the URL is malformed or opening fails.
     */
    public static HttpURLConnection getConnectionFromURL(String url) {
        HttpURLConnection httpConnection = null;
        
        try {
            URL getURL = new URL( url );
            URLConnection connection = getURL.openConnection();
            connection.setRequestProperty("User-Agent", getUserAgent());
            httpConnection = (HttpURLConnection) connection;
            return httpConnection;
        }catch( MalformedURLException mufe ) {
        	Logger.getInstance().error("HTTPUtil exception", mufe);
        }catch( IOException ioe ) {
        	Logger.getInstance().error("HTTPUtil exception", ioe);            
        }           
        return null;        
    }
    
    /**
     * Performs a GET and returns the body only for status 200; any other status, a malformed URL
     * or an IOException yields null.
     */
    public static String getStringFromURL( String url ) {
        HttpURLConnection httpConnection = null;
        InputStream in = null;
        String result = null;
        try {
            URL getURL = new URL( url );

            URLConnection connection = getURL.openConnection();
            connection.setRequestProperty("User-Agent", getUserAgent());
            // Asks the server not to keep the connection alive, matching the disconnect in the
            // finally block.
            connection.setRequestProperty("Connection", "Close" );
            httpConnection = (HttpURLConnection) connection;
            int responseCode = httpConnection.getResponseCode();
            if( responseCode == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();
                result = getStringFromInputStream(in);
            } else {
                Logger.getInstance().error("HTTPUtil.getStringFromURL invalid http response code:" + responseCode );
            }
        }catch( MalformedURLException mufe ) {
        	Logger.getInstance().error("HTTPUtil exception:", mufe);
        }catch( IOException ioe ) {
        	Logger.getInstance().error("HTTPUtil exception:", ioe);            
        }finally {
            // Runs on every path, including errors, so the stream and the connection are always
            // released before returning.
            if( in != null ) {
                try {
                    in.close();
                }catch( IOException ioe ) {

                }
            }
            if( httpConnection != null ) {
                httpConnection.disconnect();
            }
        }
        return result;        
    }
    
    /**
     * Wraps the single header in an array; a null header is allowed because the array overload
     * skips null entries.
     */
    public static HttpResponse getHTTPResponse( String getURL, Header header) {
    	return getHTTPResponse(getURL, new Header[] {header});
    }
    /**
     * This should be used when responses may be large and need to be streamed.
     * @param headers additional headers
     */
    public static HttpResponse getHTTPResponse( String getURL, Header[] headers) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent( httpclient.getParams(), getUserAgent());
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), HTTP_CLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), HTTP_CLIENT_SOCKET_TIMEOUT);
        HttpGet httpget = new HttpGet( getURL );
        for( Header header : headers ) {
	        if( header != null ) {
	            httpget.setHeader(header);
	        }
        }
        HttpResponse response = null;
        try {
            response = httpclient.execute(httpget);
        } catch( ClientProtocolException cpe ) {
            Logger.getInstance().error("HTTPUtil exception", cpe);
        } catch( IOException ioe ) {
            Logger.getInstance().error("HTTPUtil exception", ioe);
        }
        return response;
    }

    public static HttpResponse getHTTPResponseFromStringPost( String postURL, String contents, String contentType ) {
    	return getHTTPResponseFromStringPost( postURL, contents, contentType, null );
    }
    /**
     * Retries exactly once, and only when the first attempt returned null (exception or charset
     * failure); a response with an error status is returned as is, without a retry.
     */
    public static HttpResponse getHTTPResponseFromStringPost( String postURL, String contents, 
    		String contentType, Header header ) {
    	HttpResponse response = doGetHTTPResponseFromStringPost(postURL, contents, contentType,
    			header);
    	
    	if( response == null ) {
    		//Try once more if the first attempt failed
    		response = doGetHTTPResponseFromStringPost(postURL, contents, contentType,
        			header);    		
    	}
        return response;
    }
    
    /**
     * Posts contents as a UTF-8 string body with the given Content-Type; the optional header is
     * set after it, so a Content-Type header passed here replaces contentType.
     */
    private static HttpResponse doGetHTTPResponseFromStringPost( String postURL, String contents, 
    		String contentType, Header header) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent( httpclient.getParams(), getUserAgent());
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), HTTP_CLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), HTTP_CLIENT_SOCKET_TIMEOUT);
        
        HttpPost httppost = new HttpPost( postURL );
        
        httppost.setHeader( "Content-Type", contentType );
        if( header != null ) {
            httppost.setHeader(header);
        }
        try {
            httppost.setEntity(new StringEntity( contents, "UTF-8" ));
        }catch( java.nio.charset.UnsupportedCharsetException uee ) {
            Logger.getInstance().error("HTTPUtil exception", uee);
            // Clearing contents acts as a flag that skips the request below, so this path returns
            // null.
            contents = null;
        }

        HttpResponse response = null;
        if( contents != null ) {
            try {
                response = httpclient.execute(httppost);
            } catch( ClientProtocolException cpe ) {
                Logger.getInstance().error("HTTPUtil exception", cpe);
            } catch( IOException ioe ) {
                Logger.getInstance().error("HTTPUtil exception", ioe);
            }
        }
        return response;
    }
    
    
    /**
     * Sends a POST with no body, only the optional header; like the other HttpClient methods it
     * returns null on exceptions and leaves the entity for the caller to read.
     */
    public static HttpResponse getHTTPResponseFromPost( String postURL, Header header ) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent( httpclient.getParams(), getUserAgent());
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), HTTP_CLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), HTTP_CLIENT_SOCKET_TIMEOUT);
        
        HttpPost httppost = new HttpPost( postURL );
        
        if( header != null ) {
            httppost.setHeader(header);
        }
                
        HttpResponse response = null;
        try {
            response = httpclient.execute( httppost );
        } catch( ClientProtocolException cpe ) {
            Logger.getInstance().error("HTTPUtil exception", cpe);
        } catch( IOException ioe ) {
            Logger.getInstance().error("HTTPUtil exception", ioe);
        }
        return response;
    }

    /**
     * Lets one thread run a blocking request with execute while another thread calls cancel; after
     * execute returns, isCanceled tells whether the null result came from a cancel.
     */
    public interface RequestControl {
        public String execute();
        public void cancel();
        public boolean isCanceled();
    }
    
    /**
     * The id is resolved right away, so an unknown id throws here rather than in execute.
     */
    public static RequestControl getStringFromPOSTControl( int urlID, List<NameValuePair>  params ) {
        return new POSTControl( HTTPUtil.getWebUrl(urlID), params );
    }
    
    public static RequestControl getStringFromPOSTControl( String url, List<NameValuePair>  params ) {
        return new POSTControl( url, params );
    }
    
    
    public static String getStringFromPOST( int urlID, List<NameValuePair>  params ) {
        return getStringFromPOST( HTTPUtil.getWebUrl(urlID), params);
    }
    /**
     * Runs a POSTControl synchronously; the control is never exposed, so this form cannot be
     * canceled.
     */
    public static String getStringFromPOST( String url, List<NameValuePair>  params ) {
        return (new POSTControl( url, params )).execute();
    }
    
    /**
     * A single-use form POST whose cancel closes the live streams and connection from another
     * thread, which makes the blocking I/O in execute fail and end early.
     */
    private static class POSTControl implements RequestControl {
        private InputStream inputStream;
        private OutputStream outputStream;
        private HttpURLConnection connection;
        private boolean done;
        private boolean canceled;
        /**
         * pendingCancel records a cancel request, canceled records that execute stopped because of
         * one, and done marks a successful read, after which cancel does nothing; all three are
         * changed under the object lock.
         */
        private boolean pendingCancel;
        private String url;
        private List<NameValuePair> params;
        
        POSTControl( String url, List<NameValuePair> params ) {
            this.url = url;
            this.params = params;
        }
        @Override
        synchronized public void cancel() {
            if (! done) {
                closeAll();
                pendingCancel = true;
            }
        }
        @Override
        public boolean isCanceled() {
            return this.canceled;
        }
        @Override
        public String execute() {
            HttpURLConnection httpConnection = null;
            InputStream in = null;
            OutputStream out = null;
            String result = null;
            try {
                URL getURL = new URL( url );
                batch: {
                   
                    // The connection and output stream are published to the fields inside the
                    // lock, so a concurrent cancel either happens first and is seen here, or sees
                    // the fields and closes them.
                    synchronized (this) {
                        if (pendingCancel) {
                            canceled = true;
                            break batch;
                        }
                        connection = (HttpURLConnection) getURL.openConnection();
                        httpConnection = connection;
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setRequestMethod("POST"); 
                        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpConnection.setRequestProperty("Connection", "Close");                
                        httpConnection.setRequestProperty("User-Agent", HTTPUtil.getUserAgent());
                        outputStream = httpConnection.getOutputStream();
                        out = outputStream;
                    }
                    
                    // Writing and waiting for the response happen outside the lock so that cancel
                    // is never blocked by slow network I/O.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                    entity.writeTo(out);
                    
                    int responseCode = httpConnection.getResponseCode();
                    // A second cancel check is made before the input stream opens, so a cancel
                    // made during the upload stops the read.
                    if( responseCode == HttpURLConnection.HTTP_OK|| responseCode == HttpURLConnection.HTTP_CREATED ) {
                        synchronized (this) {
                            if (pendingCancel) {
                                canceled = true;
                                break batch;
                            }
                            inputStream = connection.getInputStream();
                            in = inputStream;                
                        }
                        result = getStringFromInputStream(in);
                        // Setting done here means a cancel that arrives after the body is read is
                        // ignored and the result stands.
                        synchronized (this) {
                            pendingCancel = false;
                            canceled = false;
                            done  = true;
                        }
                    } else {
                        Logger.getInstance().error("POSTControl.execute invalid HTTP response code:" + responseCode );
                    }
                }
            }catch( MalformedURLException mufe ) {
                Logger.getInstance().error("HTTPUtil exception:", mufe);
            }catch( IOException ioe ) {
                Logger.getInstance().error("HTTPUtil exception:", ioe);            
            }finally {
                // Always closes everything. A cancel that arrived at any point, even one that
                // caused an IOException, is turned into canceled being true.
                synchronized (this) {
                    if (pendingCancel) {
                        canceled = true;
                    }
                    closeAll();
                }
            }
            return result;            
        }

        /**
         * Closes and nulls each resource independently, so a failure closing one still lets the
         * others close, and calling it twice is harmless; callers hold the object lock.
         */
        private void closeAll() {
            try {
                if( outputStream != null ) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if( inputStream != null ) {
                    inputStream.close();
                    inputStream = null;
                }
            }catch( IOException ioe ) {
                Logger.getInstance().error("HTTPUtil exception", ioe);
            }
            if( connection != null ) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    
    /**
     * Builds the agent string once and caches it; the check is not locked, but concurrent callers
     * compute the same value. If the package version cannot be read, the version part is left
     * empty.
     */
    public static final String getUserAgent() {
    	if( HTTPUtil.userAgent == null ) {
    		final String AGENT_FORMAT = "SugarSync/%s (Android %s; %s)";
    		String version = "";
    		try {
    			Context appContext = AndroidApp.getApplicationContext();
    			PackageManager pm = appContext.getPackageManager();
    			version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
    		} catch ( PackageManager.NameNotFoundException nfe ) {
    			Logger.getInstance().error("HTTPUtil: exception when retrieving version name", nfe );
    		}
    		// Locale.ENGLISH keeps the formatting independent of the device locale; the
    		// placeholders are filled with the app version name, the Android release and the
    		// device model.
    		HTTPUtil.userAgent = String.format(Locale.ENGLISH, AGENT_FORMAT,
    				version, Build.VERSION.RELEASE, Build.MODEL);
    	}
    	return HTTPUtil.userAgent;
    }
}
