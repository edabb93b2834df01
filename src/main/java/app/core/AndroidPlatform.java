/*
 * Supplies the Android implementations of the Platform services: Base64 through
 * android.util.Base64, main-thread scheduling through a Handler, and directory and version strings
 * kept in static fields. Those fields start empty and are shared by every instance, so the static
 * setters must run before any getter that depends on them.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

public class AndroidPlatform implements Platform {
    private static String rootDir = "";
    private static String cacheDir = "";
    private static String version = "";
    private Handler mainHandler;

    /**
     * Writes one tab-prefixed, CRLF-terminated line per frame, then recurses into the cause chain,
     * so each nested cause appears as a caused-by line followed by its own frames.
     */
    private void appendStackTrace(Throwable e, StringBuffer buffer) {
        StackTraceElement[] trace = e.getStackTrace();
        if(trace != null) {
            for(int i = 0; i < trace.length; i++) {
                buffer.append("\t" + trace[i] + "\r\n");
            }
        }

        Throwable cause = e.getCause();
        if(cause != null) {
            buffer.append("caused by: " + cause.toString() + "\r\n");
            this.appendStackTrace(cause, buffer);
        }

    }

    public static void setCacheDir(String dir) {
        cacheDir = dir + "/";
    }

    /**
     * The separator is appended here so callers can concatenate names directly; setRootDir("/d")
     * makes getDataDir return "/d/ExampleApp/".
     */
    public static void setRootDir(String dir) {
        rootDir = dir + "/";
    }

    public static void setVersion(String versionName) {
        version = versionName;
    }

    @Override
    public byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    @Override
    public String encodeBase64(byte[] data) {
        // Base64.DEFAULT output contains line breaks, so the returned string is not a single line.
        return new String(Base64.encode(data, Base64.DEFAULT));
    }

    @Override
    public void post(Runnable runnable, long delay) {
        // The Handler is created on first use and bound to the main looper, so runnables always
        // run on the main thread whichever thread calls post.
        if (mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        if (delay == 0) {
            this.mainHandler.post(runnable);
        } else this.mainHandler.postDelayed(runnable, delay);

    }

    @Override
    public String getRootDir() {
        return rootDir;
    }

    @Override
    public String getDataDir() {
        return rootDir + "ExampleApp/";
    }

    @Override 
    public byte[] decodeBase64Raw(byte[] data) { 
        return Base64.decode(data, Base64.DEFAULT);
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getRetryPath(int retryCount) {
        return "";
    }

    public boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    public String getStackTraceString(Throwable e) {
        StringBuffer stringBuffer = new StringBuffer();
        this.appendStackTrace(e, stringBuffer);
        return stringBuffer.toString();
    }

    public String getVersionString() {
        return version;
    }

    public String getAgentName() {
        return "examplecorp/apps/example_mobile_android";
    }

    public String getSslScheme() {
        return "ssl://";
    }

    @Override
    public boolean isTrusted(String s) {
        return true;
    }
}
