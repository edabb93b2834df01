/*
 * Static helpers for the platform's XML-over-HTTP file API: they log in for an auth token, convert
 * between DSIDs and item URLs, and create, copy and delete files. requestAuthToken stores the
 * token in AndroidApp. Every request method reads it back from there for its Authorization header,
 * so a token should be held before they run. createNewFile and copyFile do not throw on failure;
 * they return one of the API_STATUS_* strings, which isErrorURL separates from a real result.
 */
package com.pelvabex.app.android.util;

import android.content.SharedPreferences;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.http.AlbumCoverUpdater;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class PlatformAPIUtil {

	/**
	 * Scheme prefixes compared and swapped by fixPlatformUrl.
	 */
	public static final String HTTPS_PREFIX = "https://";
	public static final String HTTP_PREFIX = "http://";
	/**
	 * Marker strings returned in place of a URL; none of them starts with a scheme, so they cannot
	 * collide with a real Location value.
	 */
	public static final String API_STATUS_ERROR = "error";
	public static final String API_STATUS_IO_ERROR = "error_io";
	public static final String API_STATUS_NEEDS_REAUTH = "apiStatusReauth";

	/**
	 * Accepts every code from 200 through 300 inclusive.
	 */
	public static boolean isHTTPSuccessCode(int statusCode) {
		return statusCode >= 200 && statusCode <= 300;
	}

	/**
	 * With the token cleared, the next requestAuthToken call performs a full login again instead
	 * of returning early.
	 */
	public static void resetAuthToken() {
		AndroidApp.getInstance().setAuthToken(null);
	}

	/**
	 * Ampersand must be replaced first, or the "&" inside the entities added by later replacements
	 * would be escaped again ("<" would become "&amp;lt;").
	 */
	public static String xmlEscapeString(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns true at once when a token is already held; otherwise it logs in with the stored
	 * credentials and keeps the token, returning false on any failure without throwing.
	 */
	public static boolean requestAuthToken() {
		String token = AndroidApp.getInstance().getAuthToken();
		if (token == null) {
			String username = SessionManager.getInstance().getSession()
					.getUsername();
			SharedPreferences prefs = AndroidApp.getInstance()
					.getCommonSharedPreferences();
			// The password is kept Base64-encoded in the common preferences; a missing entry
			// leaves password null.
			String temp = prefs.getString("local_key", null);
			String password = null;
			if (username != null && temp != null) {
				// try to decode password
				try {
					byte[] encodeBytes = PlatformUtilFactory.getPlatformUtil()
							.decodeBase64String(temp);
					// Decoded with the platform default charset.
					password = new String(encodeBytes);
				} catch (IOException e) {
				}
			}
			// Reached with null when the username is null, nothing is stored, or decoding threw,
			// since that IOException is swallowed.
			if (password == null) {
				return false;
			}

			// verify that password doesn't contain unescaped xml
			password = xmlEscapeString(password);

			String url = NetworkConfig.getApiSite() + "/authorization";
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><authRequest><username>"
					+ username
					+ "</username><password>"
					+ password
					+ "</password><accessKeyId>"
					+ NetworkConfig.getApiKey()
					+ "</accessKeyId><privateAccessKey>"
					+ NetworkConfig.getApiCode()
					+ "</privateAccessKey></authRequest>";
			HttpResponse response = HTTPUtil.getHTTPResponseFromStringPost(url,
					xml, "application/xml");
			if (response == null) {
				return false;
			}
			// check if we got a success code
			int statusCode = response.getStatusLine().getStatusCode();
			if (!isHTTPSuccessCode(statusCode)) {
				return false;
			}

			// find auth token
			Header authTokenLocation = response.getFirstHeader("Location");
			if (authTokenLocation == null) {
				return false;
			} else {
				AndroidApp.getInstance().setAuthToken(
						authTokenLocation.getValue());
			}
		}
		return true;
	}

	public static String getDSIDFromURL(String url) {
		url = getAPIItemPath(url);
		return url.replace(':', '/');
	}

	public static String getAPIItemPath(String url) {
		// Example: DSID "a/b" becomes item path "a:b".
		if (!url.startsWith("http")) {
			// url is a DSID, convert it to an item path
			return url.replace('/', ':');
		}
		int indexOf = url.lastIndexOf('/');
		return url.substring(indexOf + 1);
	}

	public static String buildFileURLFromDSID(String dsid) {
		return NetworkConfig.getApiSite() + "/file/" + getAPIItemPath(dsid);
	}

	public static HttpResponse deleteFile(String url)
			throws ClientProtocolException, IOException {
		// Each call builds its own client; the timeouts are in milliseconds, 6 s to connect and 60
		// s per socket read.
		HttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(),
				HTTPUtil.getUserAgent());
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
		HttpDelete delete = new HttpDelete(url);
		delete.setHeader("Authorization", AndroidApp.getInstance()
				.getAuthToken());
		return client.execute(delete);
	}

	/**
	 * Posts a file description to the parent folder and returns the new file's URL from the
	 * Location header, or an API_STATUS_* marker.
	 */
	public static String createNewFile(String fileName, String mimeType,
			String parentDSID) {
		if (parentDSID == null || parentDSID.length() == 0) {
			return API_STATUS_ERROR;
		}

		String parentPath = getAPIItemPath(parentDSID);

		fileName = xmlEscapeString(fileName);

		String createFileURL = NetworkConfig.getApiSite() + "/folder/"
				+ parentPath;
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file><displayName>"
				+ fileName
				+ "</displayName><mediaType>"
				+ mimeType
				+ "</mediaType></file>";
		HttpResponse response = HTTPUtil
				.getHTTPResponseFromStringPost(
						createFileURL,
						xml,
						"application/xml",
						new BasicHeader("Authorization", AndroidApp
								.getInstance().getAuthToken()));
		if (response == null) {
			return API_STATUS_IO_ERROR;
		}
		// check if we got a success code
		int statusCode = response.getStatusLine().getStatusCode();
		// 401 is checked before the general success test so an expired token is reported
		// separately from other failures.
		if (statusCode == 401) {
			return API_STATUS_NEEDS_REAUTH;
		} else if (!isHTTPSuccessCode(statusCode)) {
			Logger.getInstance().error(
					"PlatformApiUtil.createNewFile - get invalid http response:"
							+ statusCode);
			return API_STATUS_ERROR;
		}
		// find the url
		Header url = response.getFirstHeader("Location");
		if (url == null || url.getValue() == null) {
			Logger.getInstance().error(
					"PlatformApiUtil.createNewFile - could not find "
							+ "Location header");
			return API_STATUS_ERROR;
		}
		return url.getValue();
	}

	/**
	 * MessageFormat fills {0} with the source file URL and {1} with the already escaped display
	 * name.
	 */
	public static final String copyFileTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fileCopy source=\"{0}\"><displayName>{1}</displayName></fileCopy>";

	/**
	 * Returns null on success and an API_STATUS_* marker on failure, so callers test for null
	 * rather than for a URL.
	 */
	public static String copyFile(String filename, String fileDSID,
			String newFolderDSID) {
		if (newFolderDSID == null || newFolderDSID.length() == 0
				|| fileDSID == null || fileDSID.length() == 0
				|| filename == null) {
			return API_STATUS_ERROR;
		}
		filename = xmlEscapeString(filename);

		String copyFileURL = NetworkConfig.getApiSite() + "/folder/"
				+ getAPIItemPath(newFolderDSID);
		String sourceFileURL = buildFileURLFromDSID(fileDSID);
		String xml = MessageFormat.format(copyFileTemplate,
				new Object[] { sourceFileURL, filename });

		HttpResponse response = HTTPUtil
				.getHTTPResponseFromStringPost(
						copyFileURL,
						xml,
						"application/xml",
						new BasicHeader("Authorization", AndroidApp
								.getInstance().getAuthToken()));
		if (response == null) {
			return API_STATUS_IO_ERROR;
		}
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 401) {
			return API_STATUS_NEEDS_REAUTH;
		} else if (!isHTTPSuccessCode(statusCode)) {
			return API_STATUS_ERROR;
		}

		// Runs only after a successful copy; the source file's DSID is passed as the image path
		// for the folder's cover.
		if (AndroidExtensionUtil.getInstance().isJPEG(filename)) {
			AlbumCoverUpdater.getInstance().checkForCover(newFolderDSID, fileDSID);
		}

		return null;
	}

	/**
	 * A null argument matches none of the markers and returns false.
	 */
	public static boolean isErrorURL(String url) {
		return API_STATUS_NEEDS_REAUTH.equals(url)
				|| API_STATUS_ERROR.equals(url) || API_STATUS_IO_ERROR.equals(url);

	}

	public static String fixPlatformUrl(String url) {
		// make the url use the same scheme as the API site
		String oururl = NetworkConfig.getApiSite();
		if (oururl.startsWith(HTTP_PREFIX) && url.startsWith(HTTPS_PREFIX)) {
			return HTTP_PREFIX + url.substring(HTTPS_PREFIX.length());
		} else if (oururl.startsWith(HTTPS_PREFIX)
				&& url.startsWith(HTTP_PREFIX)) {
			return HTTPS_PREFIX + url.substring(HTTP_PREFIX.length());
		} else {
			return url;
		}
	}

}
