/*
 * Declares the services shared code needs from the host: Base64 coding, delayed execution,
 * directory paths, host checks, stack-trace text and identity strings. The default methods at the
 * end are alternate names that forward to the core members, so an implementation only has to
 * provide the abstract ones.
 */
package app.core;

public interface Platform {

	byte[] decodeBase64(String base64);

	String encodeBase64(byte[] data);

	void post(Runnable runnable, long delay);

	String getAgentName();

	String getRootDir();

	String getDataDir();

	byte[] decodeBase64Raw(byte[] bytes);

	String getRetryPath(int retryCount);

	boolean isTrusted(String sslHost);

	String getCacheDir();

	boolean isLetter(char charAt);

	String getStackTraceString(Throwable e);

	String getVersionString();

	String getSslScheme();

	// Names some callers use for the members above.

	default byte[] decode(String base64) { return decodeBase64(base64); }

	default String encode(byte[] data) { return encodeBase64(data); }

	default void schedule(Runnable runnable, long delay) { post(runnable, delay); }

	default void scheduleTask(Runnable runnable, long delay) { post(runnable, delay); }

	default void runDelayed(Runnable runnable, long delay) { post(runnable, delay); }

	default void postDelayed(Runnable runnable, long delay) { post(runnable, delay); }

	default String getDataPath() { return getDataDir(); }

}
