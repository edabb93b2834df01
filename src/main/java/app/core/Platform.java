package app.core;

public interface Platform {

	byte[] decodeBase64(String base64);

	String encodeBase64(byte[] data);

	void post(Runnable runnable, long delay);

	String getAppPath();

	String getRootDir();

	String getDataDir();

	byte[] decodeBase64Raw(byte[] bytes);

	String getResourceName(int value);

	boolean isTrusted(String sslHost);

	String getCacheDir();

	boolean isLetter(char charAt);

	String getStackTraceString(Throwable e);

	String getUserAgent();

	String getSslScheme();

}
