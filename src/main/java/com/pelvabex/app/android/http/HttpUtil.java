/*
 * Sends HTTP requests to the app's server through two stacks: the Apache client from
 * createHttpClient for GET, POST and PUT calls with an optional header and a string body, and
 * HttpURLConnection-based Control objects for form posts and JSON GETs that another thread can
 * cancel. buildEndpointUrl maps numeric endpoint ids to URLs on the configured host.
 * fillAutoLoginParams adds the credential fields that fetchRedirectUrl posts to one of those
 * endpoints. Call trustAllCertificates or enableTls12 before sending requests: each stores its SSL
 * context in the shared static field and installs it as the default HttpsURLConnection socket
 * factory. Failures are logged and come back as null results rather than exceptions.
 */
package com.pelvabex.app.android.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.config.records.ChangeEvent;
import app.log.Logger;
import com.pelvabex.util.AppData;
import app.net.session.UserAccount;
import app.core.TlsSocketFactory;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.PasswordHasher;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.io.IOException;

import java.io.InputStream;

import java.io.OutputStream;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil
{
	/**
	 * Shared SSL context set by trustAllCertificates or enableTls12 and read by createHttpClient;
	 * while it is null the client keeps the library's default socket setup.
	 */
	private static SSLContext sslContext;
	/**
	 * Built on the first getUserAgent call and then reused for the life of the process.
	 */
	private static String userAgent;

	/**
	 * Copies any existing request config so its other settings survive, then overrides only the
	 * timeouts: 6 seconds to connect and 60 seconds of socket inactivity.
	 */
	public static void setTimeouts(HttpRequestBase aRequest)
	{
		RequestConfig config = aRequest.getConfig();
		RequestConfig.Builder builder;
		if (config == null)
		{
			builder = RequestConfig.custom();
		}
		else
		{
			builder = RequestConfig.copy(config);
		}
		builder.setConnectTimeout(6 * 1000);
		builder.setSocketTimeout(60 * 1000);
		aRequest.setConfig(builder.build());
	}

	public static CloseableHttpClient createHttpClient()
	{
		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setUserAgent(getUserAgent());
		// On API 16 to 20 (JELLY_BEAN up to before LOLLIPOP) the socket factory is overridden so
		// that every socket enables only TLSv1.2; on other versions the stored context is passed
		// as it is.
		if ((sslContext != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
		{
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext)
			{
				@Override
				protected void prepareSocket(SSLSocket aSocket)
				{
					aSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
				}
			});
		}
		else if (sslContext != null)
		{
			builder.setSSLContext(sslContext);
		}

		return builder.build();
	}

	/**
	 * Builds a new client for each call, executes the request built from aUrl with the one
	 * optional header, and returns the response, or null when the client throws; the client is
	 * closed in finally before the caller gets the response.
	 */
	public static HttpResponse sendGetRequest(String aUrl, Header aHeaders)
	{
		CloseableHttpClient httpClient = createHttpClient();
		HttpDelete request = new HttpDelete(aUrl);
		setTimeouts(request);
		if (aHeaders != null)
		{
			request.setHeader(aHeaders);
		}

		HttpResponse response = null;

		try
		{
			response = httpClient.execute(request);
		}
		catch (ClientProtocolException cpe)
		{
			Logger.getInstance().logError("HTTPUtil exception", cpe);
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception", e);
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch (IOException e)
			{
			}
		}

		return response;
	}

	/**
	 * Shared body of postWithRetry and putWithRetry: aOverride true makes a POST and false a PUT,
	 * and the body is always sent as UTF-8 text under aContentType, which a header of the same
	 * name in aHeaders replaces.
	 */
	private static HttpResponse sendRequest(String aUrl, String aBody, String aContentType, Header aHeaders, boolean aOverride)
	{
		CloseableHttpClient httpClient = createHttpClient();
		HttpEntityEnclosingRequestBase httpRequest;
		if (aOverride) // POST
		{
			httpRequest = new HttpPost(aUrl);
		}
		else // PUT
		{
			httpRequest = new HttpPut(aUrl);
		}

		setTimeouts(httpRequest);
		httpRequest.setHeader("Content-Type", aContentType);
		if (aHeaders != null)
		{
			httpRequest.setHeader(aHeaders);
		}

		httpRequest.setEntity(new StringEntity(aBody, "UTF-8"));

		HttpResponse response = null;

		try
		{
			response = httpClient.execute(httpRequest);
			// A null response falls back to 200, but the logging branch also needs a non-null
			// response. So only real responses are logged: every status of 400 or above, and every
			// status when NetworkConfig reports a test server.
			int code = response != null ? response.getStatusLine().getStatusCode() : 200;
			if (response != null && (code >= 400 || NetworkConfig.isTestServer()))
			{
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null)
				{
					InputStream is = responseEntity.getContent();
					if (is != null)
					{
						Logger.getInstance().log("Obtain http code:" + code + ", body:" + readStream(is));
					}
				}
			}
		}
		catch (ClientProtocolException cpe)
		{
			Logger.getInstance().logError("HTTPUtil exception", cpe);
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception", e);
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch (IOException e)
			{
			}
		}

		return response;
	}

	/**
	 * Follows the same flow as sendGetRequest, but builds the request as an HttpPost and sets no
	 * body.
	 */
	public static HttpResponse sendGet(String aUrl, Header aHeaders)
	{
		CloseableHttpClient httpClient = createHttpClient();
		HttpPost request = new HttpPost(aUrl);
		setTimeouts(request);
		if (aHeaders != null)
		{
			request.setHeader(aHeaders);
		}

		HttpResponse response = null;

		try
		{
			response = httpClient.execute(request);
		}
		catch (ClientProtocolException cpe)
		{
			Logger.getInstance().logError("HTTPUtil exception", cpe);
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception", e);
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch (IOException e)
			{
			}
		}

		return response;
	}

	/**
	 * Posts without extra headers and follows the retry rule of postWithRetry.
	 */
	public static HttpResponse postBody(String aUrl, String aBody, String aContentType)
	{
		return postWithRetry(aUrl, aBody, aContentType, null);
	}

	/**
	 * The second attempt runs only when the first returns null, which sendRequest does only when
	 * execute threw; an HTTP error status such as 500 is returned without a retry.
	 */
	public static HttpResponse postWithRetry(String aUrl, String aBody, String aContentType, Header aHeaders)
	{
		// try it twice just to make sure
		HttpResponse response = sendRequest(aUrl, aBody, aContentType, aHeaders, true);
		if (response == null)
		{
			response = sendRequest(aUrl, aBody, aContentType, aHeaders, true);
		}

		return response;
	}

	/**
	 * Same retry rule as postWithRetry, but both attempts are PUT requests.
	 */
	public static HttpResponse putWithRetry(String aUrl, String aBody, String aContentType, Header aHeaders)
	{
		// try it twice just to make sure
		HttpResponse response = sendRequest(aUrl, aBody, aContentType, aHeaders, false);
		if (response == null)
		{
			response = sendRequest(aUrl, aBody, aContentType, aHeaders, false);
		}

		return response;
	}

	/**
	 * Runs a JsonGetControl on the calling thread and returns null when the request fails, the
	 * status is not 200 or 201, or the body is not a JSON object.
	 */
	public static JSONObject fetchJson(int aEndpointId)
	{
		JsonGetControl control = new JsonGetControl(buildEndpointUrl(aEndpointId), null);
		return control.getJson();
	}

	/**
	 * Posts the change event's dsid plus the auto-login fields to endpoint 2 and returns the file
	 * URL from the reply, with only its last path segment percent-encoded. Returns null if the
	 * login fields can't be built, the post fails, or the reply has no slash.
	 */
	public static String fetchRedirectUrl(ChangeEvent aCE)
	{
		String dsid = aCE.getDsid();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("dsid", dsid));

		if (fillAutoLoginParams(params) == false)
			return null;

		// endpoint 2: getfileurl
		String response = postEndpointForm(2, params);
		if (response != null)
		{
			response = response.trim();
			int idx = response.lastIndexOf('/');
			if (idx != -1)
			{
				String path = response.substring(0, idx + 1);
				String fileName = response.substring(idx + 1);
				fileName = Uri.encode(fileName);
				return path + fileName;
			}
		}

		return null;
	}

	/**
	 * Lets a caller run a request on one thread and abort it from another; execute returns the
	 * response body or null.
	 */
	public interface Control
	{
		String execute();
		void cancel();
	}

	/**
	 * Runs PostControl's connection flow as a GET with JSON headers and keeps the parsed body in
	 * json, which readResponse sets as a side effect.
	 */
	private static class JsonGetControl extends PostControl
	{
		private JSONObject json;

		JsonGetControl(String aUrl, List<NameValuePair> aParams)
		{
			super(aUrl, aParams);
			method = "GET";
		}

		/**
		 * Blocks until the request ends; json stays null unless a 200 or 201 reply parsed as a
		 * JSON object.
		 */
		private JSONObject getJson()
		{
			execute();
			return json;
		}

		@Override
		protected void setHeaders(HttpURLConnection aHttpURLConnection)
		{
			aHttpURLConnection.setRequestProperty("Content-Type", "application/json");
			aHttpURLConnection.setRequestProperty("Accept", "application/json");
		}

		@Override
		protected String readResponse(InputStream aIn)
		{
			// The raw text is returned whether or not parsing succeeds, so execute still reports a
			// body that isn't JSON.
			String resp = super.readResponse(aIn);
			try
			{
				json = new JSONObject(resp);
			}
			catch (JSONException e)
			{
				Logger.getInstance().logWarning("Fail to parse json object", e);
			}

			return resp;
		}
	}

	/**
	 * Sends params as a url-encoded form body over HttpURLConnection; subclasses change method,
	 * setHeaders and readResponse to reuse the same flow.
	 */
	private static class PostControl extends AbstractControl
	{
		/**
		 * Read by execute to choose the request method and whether an output stream is opened;
		 * subclasses set it in their constructor, before execute runs.
		 */
		protected String method = "POST";
		private String url;
		private List<NameValuePair> params;

		PostControl(String aUrl, List<NameValuePair> aParams)
		{
			url = aUrl;
			params = aParams;
		}

		@Override
		public String execute()
		{
			String response = null;

			try
			{
				URL apiURL = new URL(url);
				HttpURLConnection conn;
				OutputStream out;

				// Setup runs under the same lock as cancel. A cancel therefore lands either before
				// the connection exists, making this return null, or after the fields are set, so
				// cleanup can close them.
				synchronized(this)
				{
					if (cancelled)
					{
						return null;
					}
					conn = this.connection = (HttpURLConnection) apiURL.openConnection();
					this.connection.setDoInput(true);
					// Output is enabled, and its stream opened, only for non-GET methods; for GET,
					// out stays null.
					this.connection.setDoOutput(!"GET".equals(method));
					this.connection.setRequestMethod(method);
					this.connection.setRequestProperty("Connection", "Close");
					this.connection.setRequestProperty("User-Agent", HttpUtil.getUserAgent());
					this.connection.setConnectTimeout(30000);
					setHeaders(this.connection);
					out = this.outputStream = "GET".equals(method) ? null : this.connection.getOutputStream();
				}

				// With params null no body is written, which is how JsonGetControl sends its GET.
				if (params != null)
				{
					// write the parameters as a url-encoded form body
					new UrlEncodedFormEntity(params, "UTF-8").writeTo(out);
				}
				// Only 200 and 201 have their body read; any other status is logged and execute
				// returns null.
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED)
				{
					InputStream in;

					// A second cancel checkpoint, taken after the status arrives and before the
					// body is read.
					synchronized(this)
					{
						if (cancelled)
						{
							return null;
						}
						this.inputStream = in = this.connection.getInputStream();
					}
					response = readResponse(in);

					synchronized(this)
					{
						// finished turns any later cancel into a no-op; it is set only on the
						// success path, so a failed request can still be cancelled.
						cancelled = false;
						finished = true;
					}
				}
				else
				{
					Logger.getInstance().log("POSTControl.execute invalid HTTP response code:" + code);
				}
			}
			catch (MalformedURLException e)
			{
				Logger.getInstance().logError("HTTPUtil exception:", e);
			}
			catch (IOException e)
			{
				Logger.getInstance().logError("HTTPUtil exception:", e);
			}
			finally
			{
				// Runs on every exit, including the early cancelled returns, so the streams and
				// the connection are released under the lock.
				synchronized(this)
				{
					cleanup();
				}
			}

			return response;
		}

		protected void setHeaders(HttpURLConnection aHttpURLConnection)
		{
			aHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}

		protected String readResponse(InputStream aIn)
		{
			return readStream(aIn);
		}
	}

	/**
	 * Returns a control that has not started, so the caller decides which thread calls execute and
	 * which may call cancel.
	 */
	public static Control newFormControl(String aUrl, List<NameValuePair> aParams)
	{
		return new PostControl(aUrl, aParams);
	}

	public static String postEndpointForm(int aEndpointId, List<NameValuePair> aParams)
	{
		String url = buildEndpointUrl(aEndpointId);
		return postForm(url, aParams);
	}

	/**
	 * Executes on the calling thread; this request can't be cancelled because the control is never
	 * returned.
	 */
	public static String postForm(String aUrl, List<NameValuePair> aParams)
	{
		Control c = new PostControl(aUrl, aParams);
		return c.execute();
	}

	/**
	 * Holds the connection and streams that a running execute owns, so that cancel on another
	 * thread can close them; subclasses assign these fields under this object's lock.
	 */
	public static abstract class AbstractControl implements Control
	{
		/**
		 * Once set, the control never runs again: execute returns null at its first check, and
		 * only a successful execute clears the flag.
		 */
		protected boolean cancelled;
		protected boolean finished;
		protected HttpURLConnection connection;
		protected OutputStream outputStream;
		protected InputStream inputStream;

		/**
		 * Each stream is closed on its own, so a failure closing one doesn't stop the other or the
		 * disconnect. Each field that closes without error is set to null, so a repeated cleanup
		 * skips it.
		 */
		protected void cleanup()
		{
			try
			{
				if (this.outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}
			}
			catch (IOException e)
			{
				Logger.getInstance().logError("HTTPUtil exception", e);
			}
			try
			{
				if (this.inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch (IOException e)
			{
				Logger.getInstance().logError("HTTPUtil exception", e);
			}
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
		}

		@Override
		public synchronized void cancel()
		{
			// A finished request keeps its result. Otherwise the streams and connection are closed
			// first, and then the flag is set for execute's checkpoints.
			if (!finished)
			{
				cleanup();
				cancelled = true;
			}
		}
	}

	/**
	 * Ids 1 to 7 and 9 to 15 give paths on NetworkConfig's host, id 8 returns the service URL plus
	 * "/wipe-status", and any other id throws IllegalArgumentException.
	 */
	public static String buildEndpointUrl(int aEndpointId)
	{
		String urlPart = null;
		boolean useHttp = false;
		switch (aEndpointId)
		{
		case 1:
			urlPart = "/redirect/files/1.0/kiyer1/recentActivity";
			break;
		case 2:
			urlPart = "/redirect/files/1.0/iphone/getfileurl";
			break;
		case 3:
			urlPart = "/redirect/files/1.0/iphone/getreferralurl";
			break;
		case 4:
			urlPart = "/redirect/files/1.0/iphone/sendfile";
			break;
		case 5:
			urlPart = "/redirect/files/1.0/iphone/invitetosharedfolder";
			break;
		case 6:
			urlPart = "/redirect/files/1.0/iphone/dosharefolder";
			break;
		case 7:
			urlPart = "/redirect/files/1.0/kiyer1/sendverificationemail";
			break;
		case 8:
			return NetworkConfig.getServiceUrl() + "/wipe-status";

		case 9:
			urlPart = "/user/api/code2fa";
			useHttp = true;
			break;
		case 10:
			urlPart = "/user/api/register2fa";
			useHttp = true;
			break;
		case 11:
			urlPart = "/user/api/validate2fa";
			useHttp = true;
			break;
		case 12:
			urlPart = "/user/api/unregister2fa";
			useHttp = true;
			break;
		case 13:
			urlPart = "/user/api/authenticate2fa";
			useHttp = true;
			break;
		case 14:
			urlPart = "/user/api/status2fa";
			useHttp = true;
			break;
		case 15:
			urlPart = "/user/api/finalize2fa";
			useHttp = true;
			break;
		}

		if (urlPart == null)
			throw new IllegalArgumentException("Could not find which url I should provide for id = " + aEndpointId);

		String protocol = useHttp && NetworkConfig.isTestServer() ? "http://" : "https://";
		return protocol + NetworkConfig.getHost() + urlPart;
	}

	/**
	 * Built once and cached in userAgent; the method is not synchronized, so two first calls at
	 * the same time may both build the same string.
	 */
	public static String getUserAgent()
	{
		if (userAgent == null)
		{
			// Stays empty when the package lookup fails, so the header is still formed, with an
			// empty version.
			String versionName = "";
			try
			{
				Context c = AndroidApp.getContext();
				PackageManager pm = c.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
				versionName = pi.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Logger.getInstance().logError("HTTPUtil: exception when retrieving version name", e);
			}
			// Locale.ENGLISH keeps the formatting independent of the device locale; the string
			// combines a fixed product token with the app version, the Android release and the
			// device model.
			userAgent = String.format(Locale.ENGLISH, "SugarSync/%s (Android %s; %s)", versionName, Build.VERSION.RELEASE, Build.MODEL);
		}

		return userAgent;
	}

	/**
	 * install an ssl context that checks certificates against the platform's default trust store
	 */
	public static void trustAllCertificates()
	{
		// The trust managers come from the platform's default trust store, selected by passing a
		// null KeyStore.
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustAllCerts = tmf.getTrustManagers();

			// API 16 to 20 get an explicit TLSv1.2 context whose socket factory is wrapped by
			// TlsSocketFactory before becoming the process-wide HttpsURLConnection default. Other
			// versions use a plain "TLS" context seeded with a new SecureRandom.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
			{
				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, trustAllCerts, null);
				sslContext = context;
				HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(context.getSocketFactory()));
			}
			else
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trustAllCerts, new SecureRandom());
				sslContext = context;
				HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			}
		}
		catch (KeyManagementException e)
		{
			// On any of these exceptions only the stack trace is printed, and sslContext keeps its
			// previous value.
			e.printStackTrace();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing outside API 16 to 20. There it builds a TLSv1.2 context from the first default
	 * trust manager and installs it both in sslContext and as the HttpsURLConnection default
	 * factory.
	 */
	public static void enableTls12()
	{
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.
						getDefaultAlgorithm());
				tmf.init((KeyStore) null);

				TrustManager[] trustManagers = tmf.getTrustManagers();
				// The context needs an X509TrustManager in the first slot; an empty or different
				// array raises an exception that the catch below logs, leaving sslContext as it
				// was.
				if (trustManagers.length == 0 || !(trustManagers[0] instanceof X509TrustManager))
				{
					throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
				}
				X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, new TrustManager[] { trustManager }, null);
				sslContext = context;
				HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(context.getSocketFactory()));
			} catch (Exception e) {
				Logger.getInstance().logError("Error while setting TLS 1.2", e);
			}
		}
	}

	/**
	 * Posts aBody as JSON to an endpoint and returns a string the caller treats as the outcome.
	 * That is the reply body on success, the body or "error.expired" on an HTTP error, and
	 * "error.general" or "error.exception" when nothing usable comes back.
	 */
	public static String postJsonForError(int aEndpointId, String aBody)
	{
		final String url = buildEndpointUrl(aEndpointId);
		final CloseableHttpClient httpClient = createHttpClient();
		final HttpPost request = new HttpPost(url);
		setTimeouts(request);
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(aBody, "UTF-8"));

		HttpResponse response;
		String errorInfo = null;

		try
		{
			response = httpClient.execute(request);
			int code = response != null ? response.getStatusLine().getStatusCode() : 200;
			if (response != null)
			{
				HttpEntity responseEntity = response.getEntity();
				InputStream is;
				String body;
				// The assignment inside the condition reads the content only once; a response with
				// no entity or no content stream gets the placeholder "error.general" as its body.
				if (responseEntity != null && (is = responseEntity.getContent()) != null)
				{
					body = readStream(is);
				}
				else
				{
					body = "error.general";
				}
				// A 400 reply whose JSON has status "code_expired" yields "error.expired". Any
				// other JSON error body is returned unchanged, and one that isn't JSON or lacks
				// "status" yields "error.general".
				if (code >= 400)
				{
					Logger.getInstance().log("Obtain http code:" + code + ", body:" + body);
					// body is null only when readStream failed while reading the content.
					if (body == null)
					{
						errorInfo = "error.general";
					}
					else
					{
						try
						{
							JSONObject json = new JSONObject(body);
							String status = json.getString("status");
							if ("code_expired".equals(status))
							{
								body = "error.expired";
							}
							errorInfo = body;
						}
						catch(JSONException e)
						{
							errorInfo = "error.general";
						}
					}
				}
				else
				{
					// Below 400 the raw body is returned, which is null if reading the stream
					// failed.
					errorInfo = body;
				}
			}
			else
			{
				errorInfo = "error.general";
			}
		}
		catch (ClientProtocolException cpe)
		{
			Logger.getInstance().logError("HTTPUtil exception", cpe);
			errorInfo = "error.exception";
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception", e);
			errorInfo = "error.exception";
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch (IOException e)
			{
			}
		}

		return errorInfo;
	}

	/**
	 * Plain GET that returns the body only for status 200; other statuses, URL errors and I/O
	 * errors all give null.
	 */
	public static String getStringFromUrl(String aUrl)
	{
		String result = null;
		InputStream in = null;
		HttpURLConnection connection = null;

		try
		{
			URL url = new URL(aUrl);
			URLConnection connect = url.openConnection();
			connect.setRequestProperty("User-Agent", HttpUtil.getUserAgent());
			connect.setRequestProperty("Connection", "Close");
			connection = (HttpURLConnection) connect;

			int response = connection.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK)
			{
				Logger.getInstance().log("HTTPUtil.getStringFromURL invalid http response code:" + response);
				return null;
			}

			in = connection.getInputStream();
			result = readStream(in);
		}
		catch (MalformedURLException e)
		{
			Logger.getInstance().logError("HTTPUtil exception:", e);
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception:", e);
		}
		finally
		{
			// The finally block also runs on the early return for a non-200 status, so the
			// connection is disconnected there too.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Reads the response from the input stream and returns it as a string.
	 */
	public static String readStream(InputStream aIn)
	{
		// Reads in 1024-byte chunks until the end of the stream and decodes each chunk separately
		// with the platform default charset. Returns null if any read throws, even after partial
		// data, and does not close aIn.
		String result = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[1024];
			int len;
			while ((len = aIn.read(b, 0, 1024)) != -1)
			{
				sb.append(new String(b, 0, len));
			}
			result = sb.toString();
		}
		catch (IOException e)
		{
			Logger.getInstance().logError("HTTPUtil exception", e);
		}

		return result;
	}

	/**
	 * Appends "u", "p" and "s" to aList only when every step succeeds; on any failure it returns
	 * false and the list is unchanged.
	 */
	public static boolean fillAutoLoginParams(List<NameValuePair> aList)
	{
		UserAccount ua = AppSession.getInstance().getService();
		long currentId = ua.getUserId();
		String name = ua.getUsername();
		// Only '+' is escaped, to "%2B", before the name goes into the query string.
		name = name.replace("+", "%2B");
		String urlToCheck = "https://" + NetworkConfig.getHost() + "/auto-login?name=" + name;

		// The seed comes from the auto-login endpoint for this user; a non-200 reply or any
		// failure ends here with false.
		String seed = getStringFromUrl(urlToCheck);
		if (seed == null)
			return false;

		// The stored password is kept Base64-encoded under the "password" key and decoded to raw
		// bytes for hashing.
		String pfd = AppData.getInstance().getString("password");
		byte[] pfdBytes = Base64.decode(pfd, Base64.DEFAULT);
		if (pfdBytes == null)
		{
			Logger.getInstance().log("HTTPUtil.fillAutoLoginParameter fail to base64 decode the password");
			return false;
		}
		// The hash combines the seed bytes, in the default charset, with the password bytes. The
		// seed is also sent as "s", and "u" carries the numeric user id as text.
		String hash = PasswordHasher.getInstance().hashHex(seed.getBytes(), pfdBytes);
		if (hash == null)
		{
			Logger.getInstance().log("HTTPUtil.fillAutoLoginParameter fail to get pwHash, seed = "+ seed);
			return false;
		}

		aList.add(new BasicNameValuePair("u", currentId + ""));
		aList.add(new BasicNameValuePair("p", hash));
		aList.add(new BasicNameValuePair("s", seed));

		return true;
	}
}
