/*
 * Supplies Android versions of the platform services: folder locations, connection settings,
 * Base64 through Commons Codec, stack trace text, and running work on the main thread. The folder
 * and version strings are static, set through the static setters and shared by every instance, and
 * they stay empty until set.
 */
package com.pelvabex.framework;

import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class AndroidPlatformUtil implements PlatformUtil {

	private static String rootDir = "";
	private static String fileCacheRootDir = "";
	private static String version = "";
	private Handler appHandler;
	private Base64 base64 = new Base64();

	public AndroidPlatformUtil() {
	}

	public static void setVersion(String s) {
		version = s;
	}

	public String getUserAgentString() {
		return "pelvabex/apps/sugarsync_mobile_android";
	}

	/**
	 * Stores the folder with a trailing slash, so /data/app becomes /data/app/ and the getters can
	 * append names directly.
	 */
	public static void setRootDir(String s) {
		rootDir = (s + "/");
	}

	public String getRootFolder() {

		return rootDir;
	}

	public String getSugarSyncHomeFolder() {
		return rootDir + "SugarSync/";
	}

	public static void setFileCacheRootDir(String s) {
		fileCacheRootDir = (s + "/");
	}

	public String getFileCacheRootFolder() {

		return fileCacheRootDir;
	}

	public String getConnectionScheme() {
		return "ssl://";
	}

	public String getConnectionParams(int retryCount) {

		return "";
	}

	/**
	 * Appends each frame as a tab-indented line ending in CRLF, then a caused-by line followed by
	 * the cause's own frames, recursing down the cause chain. The top throwable's own text is not
	 * written, only its frames.
	 */
	private void getStringFromThrowable(Throwable throwable, StringBuffer stringBuffer) {
		StackTraceElement[] ste = throwable.getStackTrace();
		if (ste != null) {
			for (int i = 0; i < ste.length; i++) {
				stringBuffer.append("\t" + ste[i] + "\r\n");
			}
		}

		Throwable cause = throwable.getCause();
		if (cause != null) {
			stringBuffer.append("caused by: " + cause.toString() + "\r\n");
			getStringFromThrowable(cause, stringBuffer);
		}
	}

	public String getLogStringForThrowable(Throwable throwable) {
		StringBuffer stringBuffer = new StringBuffer();
		getStringFromThrowable(throwable, stringBuffer);
		return stringBuffer.toString();
	}

	public byte[] decodeBase64String(String string) throws IOException {
		return base64.decode(string.getBytes());
	}

	public byte[] decodeBase64(byte[] bytes) throws IOException {
		return base64.decode(bytes);
	}

	public String encodeAsBase64String(byte[] bytes) throws IOException {
		return new String(base64.encode(bytes));
	}

	/**
	 * Creates the main-looper Handler on first use. A zero delay posts the runnable at once;
	 * otherwise it runs after delay milliseconds.
	 */
	public void invokeLater(Runnable runnable, long delay) {
		if(appHandler == null) {
			appHandler = new Handler(AndroidApp.getApplicationContext().getMainLooper());
		}
		
		if(delay == 0) {
			appHandler.post(runnable);
		} else {
			appHandler.postDelayed(runnable, delay);
		}
	}
	
	public boolean isCharacterLetter(char c) {
		return Character.isLetter(c);
	}

	public boolean validateCharactersInEmailString(String string) {
		return true;
	}

	public String replaceInString(String str, String toReplace, String replaceWith)  {
		return str.replace(toReplace, replaceWith);
	}

	public String getVersionString() {
		return version;
	}

}
