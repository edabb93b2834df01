/*
 * Checks in the background whether the server lists a newer Android client and, if so, offers the
 * upgrade in a dialog. startUpdateCheck starts one worker thread, which fetches an XML document
 * over HTTPS, finds the version element for this client and compares its text with the installed
 * version name. When the remote version is newer, the attributes of the following exec element
 * decide the next step: with apk="true" the package is downloaded to private storage by an
 * AsyncTask and then offered, otherwise the exec path is offered directly. The versionNode field
 * is set on the worker thread and read later by the dialog code on the UI thread.
 */
package com.pelvabex.sugarsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.activity.MainActivity;

import com.pelvabex.app.NetworkConfig;
import app.log.Logger;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances are created only inside startUpdateCheck, one per check, and each keeps the activity
 * for dialogs, intents and file paths.
 */
public class UpdateChecker
{

    /**
     * Both saveApk and onPostExecute build the same path, the files dir plus this folder plus
     * Update.apk, so the two must stay in step.
     */
    private static final String UPDATE_DIR = "update";

    // Only the first call to startUpdateCheck runs a check.
    private static boolean updateStarted = true;

    private MainActivity activity;

    /**
     * Written by checkForUpdate on the worker thread and read afterwards by showUpgradeDialog for
     * the version text; the exec lookups start from this node.
     */
    private Node versionNode;

    /**
     * Runs on the worker thread, so the network fetch never blocks the UI. It does nothing when no
     * version node is found, when its text is empty, or when the remote version is not newer.
     */
    private void checkForUpdate()
    {

        versionNode = findVersionNode();
        if (versionNode != null)
        {
            String version = versionNode.getFirstChild().getNodeValue();
            if (version != null && version.length() > 0)
            {
                String myRevision = AndroidApp.getInstance().getVersionName();
                // Only a strictly greater remote version goes on; equal versions give 0 and stop
                // here.
                if (compareVersions(version, myRevision) > 0)
                {
                    final String apkPath = getApkPath(versionNode);
                    // With apk="true" the file is fetched first and the dialog offers the local
                    // copy from onPostExecute; otherwise the dialog offers the exec path as given.
                    if (isApkUpdate(versionNode))
                    {
                        Logger.getInstance().info("The new " + versionNode.getFirstChild().getNodeValue() + " version is available. Star Downloading apk...");
                        new DownloadApkTask(activity).execute(apkPath);
                    }
                    else
                    {
                        // Dialogs must be built on the UI thread, so the work is posted there from
                        // the worker thread.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showUpgradeDialog(getApkPath(versionNode));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Compares dot-separated parts from left to right and returns the first nonzero result, or 0
     * when all parts match. Example: "1.10" against "1.9" matches on "1", then compares 10 with 9
     * numerically and returns a positive value, where a plain string comparison would have ranked
     * "1.10" lower.
     */
    static int compareVersions(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            // At most 18 digits always fits in a long. Any other part falls back to string order,
            // so "1.2b" beats "1.2a", and "10" against "9x" loses because '1' sorts before '9'.
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}"))
            {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            }
            else
            {
                c = x.compareTo(y);
            }
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }

    /**
     * Entry point from the activity. The first call clears the flag and starts the check on a new
     * thread; every later call returns at once.
     */
    public static void startUpdateCheck(final MainActivity activity)
    {
        if (!updateStarted)
        {
            return;
        }

        updateStarted = false;

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                new UpdateChecker(activity).checkForUpdate();
            }
        };
        thread.start();
    }

    /**
     * Reads the apk attribute of the next exec sibling; only the exact value "true" gives true,
     * and a missing or different value gives false.
     */
    private boolean isApkUpdate(Node startFrom)
    {
        Node execNode = findNextSiblingNamed(startFrom, "exec");
        NamedNodeMap attrs = execNode.getAttributes();
        if (attrs == null)
        {
            return false;
        }
        Node pathAttr = attrs.getNamedItem("apk");
        if (pathAttr != null && pathAttr.getNodeValue() != null)
        {
            return pathAttr.getNodeValue().equals("true");
        }
        return false;
    }

    /**
     * Returns the first element child whose first child holds exactly childValue, or null. The
     * type check skips text and comment nodes between elements.
     */
    private Node findChildByValue(Node startNode, String childValue)
    {
        NodeList childNodes = startNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                String os = child.getFirstChild().getNodeValue();
                if (os != null && os.equals(childValue))
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Walks forward only, starting after the given node and skipping non-element nodes, so the
     * starting node itself is never returned; null once the siblings run out.
     */
    private Node findNextSiblingNamed(Node from, String name)
    {
        Node node = from;
        while (node != null)
        {
            node = node.getNextSibling();
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
            {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns null on a non-200 status or on any caught exception, which only prints its stack
     * trace, so callers treat null as "no version info".
     */
    private Document fetchVersionInfo()
    {
        Document result = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try
        {
            String verUri = "https://" + NetworkConfig.getHost() + "/versioninfo?app=android";
            URL url = new URL(verUri);
            conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                in = conn.getInputStream();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try
                {
                    // Turns off external entities so a DOCTYPE cannot make the parser load outside
                    // resources; if the parser rejects these features, parsing still goes ahead
                    // with entity references left unexpanded.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException e)
                {
                    // Parser does not support these features
                }
                factory.setExpandEntityReferences(false);
                result = factory.newDocumentBuilder().parse(in);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including after a failed parse, so the stream and connection are
            // always released.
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
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Returns the path attribute of the next exec sibling, or null; a null path later makes
     * openUri do nothing.
     */
    private String getApkPath(Node startFrom)
    {
        Node execNode = findNextSiblingNamed(startFrom, "exec");
        NamedNodeMap attrs = execNode.getAttributes();
        if (attrs == null)
        {
            return null;
        }
        Node pathAttr = attrs.getNamedItem("path");
        if (pathAttr != null && pathAttr.getNodeValue() != null)
        {
            return pathAttr.getNodeValue();
        }
        return null;
    }

    /**
     * Needs exactly one mobile_apps element. Among its element children it looks for one that
     * holds a child whose text is "androidiris", then returns the version element that follows
     * that child.
     */
    private Node findVersionNode()
    {
        Document versionDoc = fetchVersionInfo();
        if (versionDoc != null)
        {
            NodeList mobileNodes = versionDoc.getElementsByTagName("mobile_apps");
            if (mobileNodes.getLength() == 1)
            {
                Node mobileApps = mobileNodes.item(0);
                NodeList mobileAppNodes = mobileApps.getChildNodes();
                for (int i = 0; i < mobileAppNodes.getLength(); i++)
                {
                    Node node = mobileAppNodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Node versionNode = findChildByValue(node, "androidiris");
                        if (versionNode != null)
                        {
                            // The first match decides: if that entry has no version sibling, null
                            // is returned and later entries are not tried.
                            return findNextSiblingNamed(versionNode, "version");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty uri is ignored. An address ending in ".apk" gets the package-archive type so
     * the system offers its installer; anything else is opened with a generic view intent. The
     * new-task flag is set before the activity is told through onUpdateLaunched.
     */
    private void openUri(String uri)
    {
        if (uri == null || uri.length() == 0)
        {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (uri.endsWith(".apk"))
        {
            intent.setDataAndType(Uri.parse(uri), "application/vnd.android.package-archive");
        }
        else
        {
            intent.setData(Uri.parse(uri));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.onUpdateLaunched(4);
    }

    /**
     * Must run on the UI thread; both callers, the runOnUiThread block and onPostExecute, meet
     * this. Only the upgrade button opens apkPath; the other button just closes the dialog.
     */
    private void showUpgradeDialog(final String apkPath)
    {
        String title = activity.getString(R.string.AppBetaVersionStatus_new_client_version);
        String later = activity.getString(R.string.AppBetaVersionStatus_upgrade_later);
        String upgrade = activity.getString(R.string.AppVersionStatus_upgrade_now);
        String message = String.format(activity.getString(R.string.AppBetaVersionStatus_select_ok_to_upgrade), versionNode.getFirstChild().getNodeValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(later, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(upgrade, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                openUri(apkPath);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    private UpdateChecker(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * doInBackground downloads on a background thread and onPostExecute acts on the UI thread. The
     * Integer result carries either a saveApk code or a raw HTTP status.
     */
    private class DownloadApkTask extends AsyncTask<String, Long, Integer>
    {

        public DownloadApkTask(Context context)
        {
        }

        /**
         * Logs an IOException and returns null, which doInBackground turns into result 1.
         */
        private HttpResponse openDownload(HttpClient client, String downloadUrl)
        {
            HttpResponse result = null;
            HttpGet request = new HttpGet(downloadUrl);
            HttpUtil.setTimeouts(request);
            try
            {
                result = client.execute(request);
            }
            catch (IOException e)
            {
                Logger.getInstance().error("Download I/O exception", e);
            }
            return result;
        }

        // Returns 0 for a complete download, 1 for an unknown length or an incomplete download, 2 on an I/O error.
        private int saveApk(HttpResponse response)
        {
            int result = 1;
            byte[] buffer = new byte[32 * 1024];
            BufferedOutputStream out = null;
            BufferedInputStream in = null;
            // The length must be known and positive; a response reporting -1, as with chunked
            // transfer, is rejected with 1 before any file is touched.
            long length = response.getEntity().getContentLength();
            if (length <= 0)
            {
                return result;
            }
            long total = 0;
            File dir = new File(activity.getFilesDir(), UPDATE_DIR);
            dir.mkdirs();
            // The installer reads the file by its path: other apps may read it, not replace it.
            dir.setExecutable(true, false);
            final File file = new File(dir, "Update.apk");
            // Removes a leftover from an earlier attempt before writing the new file.
            if (file.exists())
            {
                Logger.getInstance().warn("Delete file:" + file + " existing temp file while download new version of the client.");
                file.delete();
            }
            try
            {
                out = new BufferedOutputStream(new FileOutputStream(file));

                in = new BufferedInputStream(response.getEntity().getContent(), 32 * 1024);

                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    total += count;
                    // Progress is reported after each chunk, but onProgressUpdate is empty, so it
                    // has no visible effect.
                    publishProgress(total);
                }
                out.flush();
                // World-readable so the installer, running as another app, can open the file by
                // its path.
                file.setReadable(true, false);
                // Example: a Content-Length of 5,000,000 with a stream ending at 4,200,000 bytes
                // keeps result at 1.
                result = total != response.getEntity().getContentLength() ? result : 0;
            }
            catch (IOException e)
            {
                Logger.getInstance().error("DownloadAPKTask: failed download for " + file, e);
                result = 2;
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        // Ignore
                    }

                    // Whenever the output stream was opened, a failed or short download is
                    // deleted, so only a complete file stays at the path onPostExecute offers.
                    if (result != 0 && file.exists())
                    {
                        file.delete();
                    }
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                    }
                    catch (NumberFormatException nfe)
                    {
                        // An error while draining a malformed chunked body on close is logged and
                        // not rethrown.
                        Logger.getInstance().error("Corrupted data stream when parsing chunked response", nfe);
                    }
                }
            }
            return result;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // The client is closed in the finally block on every return path.
            CloseableHttpClient client = HttpUtil.createHttpClient();
            try
            {
                String downloadUrl = params[0];
                HttpResponse response = openDownload(client, downloadUrl);
                if (response == null)
                {
                    Logger.getInstance().error("DownloadAPKTask: failed to created connection");
                    return 1;
                }
                int code = response.getStatusLine().getStatusCode();
                // A non-success status such as 404 is returned as is and ends up logged by
                // onPostExecute.
                if (!ResponseCodes.isSuccessStatus(code))
                {
                    return code;
                }

                return saveApk(response);
            }
            finally
            {
                try
                {
                    client.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                showUpgradeDialog("file://" + new File(new File(activity.getFilesDir(), UPDATE_DIR), "Update.apk"));
            }
            else
            {
                Logger.getInstance().error("Could not download new apk version. Response code: " + result);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
        }
    }
}
