/*
 * Builds an HTTP client wrapper through the Implementation interface, so callers use one type for
 * execute, getParams and close. On its first call, createImp looks up the Android class once and
 * caches the result in static fields. Later calls reuse that lookup. If building the Android
 * client fails, that call gets a DefaultHttpClient wrapper instead, but the cached type is kept.
 */
package com.pelvabex.app.android.util.http;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GeneralHttpClient {

	// Uses android.net.http.AndroidHttpClient through reflection when it is
	// available, and falls back to DefaultHttpClient otherwise.

	private static final int UNKNOWN_TYPE = 0;
	private static final int DEFAULT_TYPE = 1;
	private static final int ANDROID_TYPE = 2;
	/**
	 * Stays UNKNOWN_TYPE only until the first createImp call runs determineType.
	 */
	private static int type = UNKNOWN_TYPE;

	public static interface Implementation {
		HttpParams getParams();

		HttpResponse execute(HttpUriRequest request)
				throws ClientProtocolException, IOException;

		void close();
	}

	/**
	 * Reflective handles filled by determineType; AndroidImplementation relies on them being set
	 * before it is constructed.
	 */
	private static Method closeMethod;
	private static Method getInstanceMethod;
	private static Class androidClass;

	static class DefaultImplementation implements Implementation {
		private DefaultHttpClient client;

		/**
		 * The userAgent argument is not applied to this client.
		 */
		public DefaultImplementation(String userAgent) {
			client = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(client.getParams(), 6000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
		}

		public HttpParams getParams() {
			return client.getParams();
		}

		public HttpResponse execute(HttpUriRequest request)
				throws ClientProtocolException, IOException {
			return client.execute(request);
		}

		public void close() {
			// Nothing to do for DefaultHttpClient
		}
	}

	static class AndroidImplementation implements Implementation {
		private Object client;
		private HttpClient httpClient;

		public AndroidImplementation(String userAgent) throws Exception {
			// newInstance is static, so it is invoked with a null target.
			client = getInstanceMethod.invoke(null, userAgent);
			httpClient = (HttpClient) client;

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					6000);
			HttpConnectionParams
					.setSoTimeout(httpClient.getParams(), 60000);

		}

		public HttpParams getParams() {
			return httpClient.getParams();
		}

		public HttpResponse execute(HttpUriRequest request)
				throws ClientProtocolException, IOException {
			return httpClient.execute(request);
		}

		public void close() {
			try {
				// Close failures are only printed, never propagated.
				closeMethod.invoke(client);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Each call returns a new wrapper; the caller owns it and should call close when done.
	 */
	public static Implementation createImp(String useragent) {
		if (type == UNKNOWN_TYPE) {
			determineType();
		}

		Implementation imp = null;
		switch (type) {
		case ANDROID_TYPE:
			try {
				imp = createAndroidImplementation(useragent);
			} catch (Exception ex) {
				// A failure here affects only this call; type remains ANDROID_TYPE, so the next
				// call tries the Android client again.
				imp = createDefaultImplementation(useragent);
			}
			break;
		case DEFAULT_TYPE:
			imp = createDefaultImplementation(useragent);
			break;
		}
		return imp;
	}

	/**
	 * Any failure to find the class or either method selects DEFAULT_TYPE, so the reflective
	 * fields are read only after all three lookups succeed.
	 */
	private static void determineType() {
		try {
			String classname = "android.net.http.AndroidHttpClient";
			androidClass = Class.forName(classname);
			Class[] parameterTypes = { String.class };
			getInstanceMethod = androidClass.getMethod("newInstance",
					parameterTypes);
			closeMethod = androidClass.getMethod("close");
			type = ANDROID_TYPE;
		} catch (Exception ex) {
			type = DEFAULT_TYPE;
		}
	}

	private static Implementation createDefaultImplementation(String useragent) {
		return new DefaultImplementation(useragent);
	}

	private static Implementation createAndroidImplementation(String useragent)
			throws Exception {
		return new AndroidImplementation(useragent);
	}
}
