/*
 * Checks once per process whether the web server advertises a newer version of this app than the
 * one running, and if so offers the user an upgrade. checkVersion starts a background thread that
 * fetches an XML version document, finds the version element for this app's entry and compares its
 * text with the installed version. When the entry's exec element has apk="true", DownloadAPKTask
 * first saves the package under the app's files directory and then shows the dialog with a file
 * URL. Otherwise the dialog is posted to the UI thread with the exec path attribute. The version
 * node found is kept in a field so the dialog can read the version text later.
 */
package com.pelvabex.sugarsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppVersionStatus {
    
    private static final String VERSION_XML_URL
        = "/versioninfo?app=android";
    
    /**
     * Subdirectory of the app's private files directory; readBytesFromResponse writes the package
     * here and onPostExecute rebuilds the same path from these two constants.
     */
    private static final String TEMPORARY_UPDATE_STORAGE = "update";
    
    private static final String TEMPORARY_UPDATE_APK = "Update.apk";
    
    private MainActivity activity;
    /**
     * Written by checkLatestVersion on the worker thread and read later by showUpgradeDialog,
     * which formats its first child's text into the message.
     */
    private Node latestVersionNode;
    /**
     * Static, so only the first call in the process starts a check; it is cleared before the
     * thread runs, so a check that fails is not retried.
     */
    private static boolean doInit = true;
    
    private AppVersionStatus(MainActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Returns at once; all network work happens on the new thread.
     */
    public static void checkVersion(final MainActivity activity) {
        if (doInit) {
            doInit = false;
            Thread t = new Thread() {
                public void run() {
                    new AppVersionStatus(activity).checkLatestVersion();
                }
            };
            t.start();
        }
    }
    
    /**
     * Returns null for a non-200 status or any URL, I/O, parser or XML error, after printing the
     * stack trace; the finally block closes the stream and disconnects on every path.
     */
    private Document getDOMDoc() {
        Document doc = null;
        InputStream in = null;                     
        HttpURLConnection httpConnection = null;
        
        try {
            String url = ("https://"+NetworkConfig.getWebServerName()) + VERSION_XML_URL; 
            URL getURL = new URL(url);
            final URLConnection connection = getURL.openConnection();
            httpConnection = (HttpURLConnection)connection;
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();            
                 
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                doc = docBuilder.parse(in);
             }    
             
        } catch(MalformedURLException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(ParserConfigurationException e) {
            e.printStackTrace();
        } catch(SAXException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) { }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        
        return doc;
    }
    
    /**
     * Looks only at direct element children of parent and returns the first one whose first child
     * has a value equal to value; for an element holding plain text that value is its text.
     * Returns null when none matches.
     */
    private Node findChildNodeByValue(Node parent, String value) {
        NodeList children = parent.getChildNodes();
        
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String childVal = node.getFirstChild().getNodeValue();
                if (childVal != null) {
                    if (childVal.equals(value)) {
                        return node;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Starts after sibling, not at it, and walks the following siblings, skipping text and other
     * non-element nodes; returns the first element named name, or null when the siblings run out.
     */
    private Node findSiblingNodeByName(Node sibling, String name) {
        Node node = sibling;
        while (node != null) {
            node = node.getNextSibling();

            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals(name)) {
                    return node;
                }
            }
        }
        return null;
    }
        
    /**
     * Requires exactly one mobile_apps element, or it returns null. For an entry like
     * <app><name>androidiris</name><version>2.1</version><exec .../></app> it finds the name child
     * by its text and returns the version element after it. It stops at the first entry whose name
     * matches, returning null there if that entry has no version element after the name.
     */
    private Node getLatestVersionNode() {
        Document doc = getDOMDoc();
        
        if (doc != null) {
            NodeList list = doc.getElementsByTagName("mobile_apps");
            if (list.getLength() == 1) {
                Node mobileNode = list.item(0);
                NodeList children = mobileNode.getChildNodes();
                
                for (int i = 0; i < children.getLength(); i++) {
                    Node appNode = children.item(i);
                    if (appNode.getNodeType() == Node.ELEMENT_NODE) {
                        Node nameNode = findChildNodeByValue(appNode, "androidiris");
                        if (nameNode != null) {
                            return findSiblingNodeByName(nameNode, "version");
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * True only when the exec element's apk attribute is exactly "true"; a missing attribute or a
     * value such as "TRUE" or "yes" gives false.
     */
    private boolean downloadRequired(Node versionNode) {
        // Find apk node attribute
        boolean required = false;
        // exec is searched from the version node onward, so it must come after version in the
        // document.
        Node execNode = findSiblingNodeByName(versionNode, "exec");
        NamedNodeMap map = execNode.getAttributes();
        if (map != null) {
            Node apkNode = map.getNamedItem("apk");
            if (apkNode != null) {
                if (apkNode.getNodeValue() != null) {
                    required = apkNode.getNodeValue().equals("true");
                } 
            }   
        }
        return required;
    }
       
    /**
     * A null or empty URL does nothing. A URL ending in ".apk" is given the Android package MIME
     * type so the package installer handles it; any other URL is opened as a plain view, such as a
     * web page.
     */
    private void performUpgrade(String execURL) {
        if (execURL == null || execURL.length() == 0) {
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        if (execURL.endsWith(".apk")) {
            Uri data = Uri.parse(execURL);
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(data, type);
        } else {
            intent.setData(Uri.parse(execURL));
        }

        // Needed because the viewer is launched as a separate task; after launching it the main
        // activity is closed with code 4.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.closeActivity(4);
    }
    
    /**
     * Returns the exec element's path attribute, or null when it is absent; performUpgrade ignores
     * a null URL.
     */
    private String getExecURL(Node versionNode) {
        String execUrl = null;
        Node execNode = findSiblingNodeByName(versionNode, "exec");
        NamedNodeMap map = execNode.getAttributes();
        if (map != null) {
            Node pathNode = map.getNamedItem("path");
            if (pathNode != null) {
                if (pathNode.getNodeValue() != null) {
                    execUrl = pathNode.getNodeValue();
                } 
            }   
        }
        return execUrl;
    }
    
    /**
     * Runs on the background thread. Acts only when the server's version text is non-empty and
     * compareVersions reports it greater than the installed version; an equal or older version
     * does nothing.
     */
    private void checkLatestVersion() {
        latestVersionNode = getLatestVersionNode();
        
        if (latestVersionNode != null) {
           String latestVersion = latestVersionNode.getFirstChild().getNodeValue();
           
           if (latestVersion != null && latestVersion.length() > 0) {
               if (UpdateChecker.compareVersions(latestVersion, AndroidApp.getInstance().getAppVersion()) > 0) {
                   
                   String execUrl = getExecURL (latestVersionNode);
                   
                   // Either path ends in showUpgradeDialog on the UI thread, where Android
                   // requires dialogs to be built: the download path reaches it through
                   // onPostExecute, the other through runOnUiThread.
                   if (downloadRequired(latestVersionNode)) {
                       Logger.getInstance().info("The new " + latestVersionNode.getFirstChild().getNodeValue() + 
                               " version is available. Star Downloading apk...");
                       
                       DownloadAPKTask downloadTask = new DownloadAPKTask(activity);
                       downloadTask.execute(new String[]{execUrl});
                   } else {
                       activity.runOnUiThread(new Runnable() {
                           public void run() {
                               // getExecURL is evaluated again inside the runnable and returns the
                               // same path as execUrl.
                               showUpgradeDialog(getExecURL(latestVersionNode));
                           }});
                   }
               } 
           }
        }
    }
    
    /**
     * url is either the server's exec path or the file URL of the downloaded package. The positive
     * button carries the upgrade-later label and only dismisses; the negative button carries the
     * upgrade-now label and dismisses, then calls performUpgrade(url).
     */
    private void showUpgradeDialog(String url) {
        String title = activity.getString(R.string.AppBetaVersionStatus_new_client_version);
        String yesTitle = activity.getString(R.string.AppBetaVersionStatus_upgrade_later);
        String noTitle = activity.getString(R.string.AppVersionStatus_upgrade_now);
        StringBuilder messageBuilder = new StringBuilder();
        String template = activity.getString(R.string.AppBetaVersionStatus_select_ok_to_upgrade);
        String localMsg = String.format(template,
                latestVersionNode.getFirstChild().getNodeValue());
        messageBuilder.append(localMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(messageBuilder.toString());
        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        builder.setNegativeButton(noTitle, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                performUpgrade(url);
            }});
        
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }
    
    /**
     * doInBackground downloads on a worker thread and returns a code; onPostExecute receives it on
     * the UI thread. The code is one of the three constants below or a non-success HTTP status,
     * which is never below 100, so it cannot clash with them.
     */
    private class DownloadAPKTask extends AsyncTask<String, Long, Integer> {
        
        public static final int HTTP_TRANSFER_OK = 0;
        public static final int HTTP_TRANSFER_ERR = 1;
        public static final int HTTP_TRANSFER_ERR_CONN_FAILED = 2;
        
        private static final int HTTP_TRANSFER_BUF_SIZE = 32 * 1024;
               
        /**
         * The context argument is unused; the task works through the outer class's activity.
         */
        public DownloadAPKTask(Context ctx) {
        }
        @Override     
        protected Integer doInBackground(String... params) {
            int retVal = HTTP_TRANSFER_OK;
            HttpClient httpClient = new DefaultHttpClient();
            HttpProtocolParams.setUserAgent(httpClient.getParams(), HTTPUtil.getUserAgent());
            // Timeouts are in milliseconds: 6 seconds to connect, 60 seconds between reads.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
            
            try {
                HttpResponse response = createDownloadFileConnection(httpClient, params[0]);
                if (response != null) {
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (PlatformAPIUtil.isHTTPSuccessCode(responseCode)) {
                        retVal = readBytesFromResponse(response);
                    } else {
                       // A non-success status such as 404 becomes the result, so onPostExecute
                       // logs it.
                       retVal = responseCode;
                    }
                } else {
                    Logger.getInstance().error("DownloadAPKTask: failed to created connection");
                    retVal = HTTP_TRANSFER_ERR;
                }
            } finally {
                // Runs after the body has been read or abandoned, releasing the client's
                // connections on every path.
                httpClient.getConnectionManager().shutdown();
            }
            return retVal;
        }
       
        /**
         * Returns null if execute throws an IOException; the caller maps null to
         * HTTP_TRANSFER_ERR.
         */
        private HttpResponse createDownloadFileConnection(HttpClient httpClient, String file) {
            HttpResponse response = null;
            HttpGet get = null;
            get = new HttpGet(file);

            try {
                response = httpClient.execute(get);
            } catch (IOException ex) {
                Logger.getInstance().error("Download I/O exception", ex);
                
            }
            return response;
        }
       
        /**
         * Writes nothing when the content length is zero or unknown (-1, as with chunked
         * responses), so the result stays HTTP_TRANSFER_ERR and no file is created. Otherwise the
         * byte count must match: 1,048,576 expected but only 1,000,000 read gives
         * HTTP_TRANSFER_ERR, and the file is deleted below.
         */
        private int readBytesFromResponse(HttpResponse response) {
            byte[] buf = new byte[HTTP_TRANSFER_BUF_SIZE];
            int bytesRead;
            long totalBytesRead; 
            int retVal = HTTP_TRANSFER_ERR;
            InputStream in = null;
            OutputStream out = null;
            File file = null;
            
            long bytesExpected = response.getEntity().getContentLength();
            if (bytesExpected > 0) {
                File dir = new File(activity.getFilesDir(), TEMPORARY_UPDATE_STORAGE);
                // A failed mkdirs is not checked; opening the FileOutputStream then throws, and
                // the result is HTTP_TRANSFER_ERR_CONN_FAILED.
                dir.mkdirs();
                // The installer reads the file by its path: other apps may read it, not replace it.
                dir.setExecutable(true, false);
                file = new File(dir, TEMPORARY_UPDATE_APK);
                // A package left by an earlier run is removed before the new one is written.
                if (file.exists()) {
                    Logger.getInstance().warn("Delete file:" + file + " existing temp file while download new version of the client.");
                    file.delete();
                }
                 
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    in = new BufferedInputStream(response.getEntity().getContent(), HTTP_TRANSFER_BUF_SIZE);
                    totalBytesRead = 0;
                    
                    while ((bytesRead = in.read(buf)) != -1) {
                        out.write(buf, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        // onProgressUpdate is empty, so progress has no visible effect.
                        publishProgress(totalBytesRead);
                    }
                    out.flush();
                    // Any app may read the file, so the package installer running outside this app
                    // can open it; this is set before the size check, and a failed file is deleted
                    // below.
                    file.setReadable(true, false);
                    
                    // The download only counts as complete if the transferred
                    // byte count matches the content length.
                    bytesExpected = response.getEntity().getContentLength();
                    retVal = totalBytesRead == bytesExpected ? HTTP_TRANSFER_OK : HTTP_TRANSFER_ERR;
                    
                } catch (IOException ex) {
                    Logger.getInstance().error("DownloadAPKTask: failed download for " + file, ex);
                    // Any I/O error while opening, reading or writing gives code 2.
                    retVal = HTTP_TRANSFER_ERR_CONN_FAILED;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {}
                        // Deletion runs only when the output stream was opened; if it could not be
                        // opened, no file was written.
                        if (retVal != HTTP_TRANSFER_OK) {
                            // An incomplete download is corrupted content; delete it.
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        } catch (NumberFormatException e) {
                            // Thrown if the http response contains chunked encoding and the data stream is corrupted.
                            Logger.getInstance().error("Corrupted data stream when parsing chunked response", e);
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
        }

        @Override     
        protected void onPostExecute(Integer result) {
            // Rebuilds the path that readBytesFromResponse wrote; the resulting file URL ends in
            // ".apk", so performUpgrade opens it with the package MIME type.
            if (result == HTTP_TRANSFER_OK) {
                showUpgradeDialog("file://" + new File(new File(activity.getFilesDir(), TEMPORARY_UPDATE_STORAGE), TEMPORARY_UPDATE_APK));
            } else {
                // result here is 1, 2 or the HTTP status the server returned.
                Logger.getInstance().error("Could not download new apk version. Response code: " + result);
            }
        }   
    }
}
