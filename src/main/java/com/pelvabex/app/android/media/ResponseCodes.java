/*
 * Wraps an XML-over-HTTP storage API: builds URLs and request bodies from item ids, sends them
 * with the user key from AndroidApp as the Authorization header, and reduces responses to status
 * strings where null means success and "apiStatusReauth", "error_io", "error" and "error_busy"
 * mark failures. authorize obtains that key by posting stored credentials, optionally with an
 * encrypted id stamped with the server-adjusted time from currentServerTime; executeWithRetry
 * clears the key and calls authorize on a 401. parseContents pages through a folder listing into a
 * ContentsHandler subclass. serverTimeOffset is the only shared state, cached across calls.
 */
package com.pelvabex.app.android.media;

import android.util.Base64;

import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.net.session.ResultListener;
import com.pelvabex.util.AppData;
import app.tables.Record;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.http.HttpUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseCodes {
    /**
     * Milliseconds to add to the local clock to get server time; null means not yet set, and
     * Long.MAX_VALUE marks it for a fresh fetch.
     */
    private static Long serverTimeOffset;

    /**
     * SAX handler that collects the fields of each file or collection element and calls onFile or
     * onCollection at that element's end tag; subclasses read the values through the getters
     * inside those callbacks, because startElement resets them for the next item.
     */
    public static abstract class ContentsHandler extends DefaultHandler {
        private StringBuilder textBuffer;
        private String ref;
        private String displayName;
        private long size;
        private boolean presentOnServer;
        private boolean collectionHasMore;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Text of the current element can arrive over several characters calls, so it
            // accumulates here until the end tag clears it.
            textBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);

            // Matching is by local name, ignoring case; the item callbacks fire after the child
            // elements have already set ref, size and the other fields.
            if (localName.equalsIgnoreCase("collection")) {
                onCollection();
            } else if (localName.equalsIgnoreCase("file")) {
                onFile();
            } else if (localName.equalsIgnoreCase("ref")) {
                this.ref = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("presentOnServer")) {
                Boolean presentOnServer = Boolean.parseBoolean(textBuffer.toString());
                // Only an explicit false clears the flag; any other text leaves the true set in
                // startElement.
                if (Boolean.FALSE.equals(presentOnServer)) {
                    this.presentOnServer = false;
                }
            } else if (localName.equalsIgnoreCase("displayName")) {
                this.displayName = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("size")) {
                // A non-numeric size throws NumberFormatException out of the parse, which
                // parseContents reports as onError(-2).
                this.size = Long.parseLong(textBuffer.toString());
            }

            // Cleared after every element, so text gathered for a child never carries into its
            // parent's value.
            textBuffer.setLength(0);
        }

        protected abstract void onCollection();

        protected abstract void onFile();

        protected abstract void onError(int status);

        protected long getSize() {
            return size;
        }

        protected String getDisplayName() {
            return displayName;
        }

        protected String getRef() {
            return ref;
        }

        protected boolean isPresentOnServer() {
            return presentOnServer;
        }

        /**
         * Private; parseContents reads it after each page to decide whether to request the next
         * one.
         */
        private boolean hasMore() {
            return collectionHasMore;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            textBuffer = new StringBuilder();
            presentOnServer = false;
            ref = null;
            collectionHasMore = false;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            if (localName.equalsIgnoreCase("collectionContents")) {
                // A missing hasMore attribute parses as false, which ends the paging.
                collectionHasMore = Boolean.parseBoolean(attributes.getValue("", "hasMore"));
            } else if (localName.equalsIgnoreCase("file") || localName.equalsIgnoreCase("collection")) {
                presentOnServer = true;
                ref = null;
                size = 0;
            }
        }
    }

    /**
     * Asks the server to copy the file at ref into folder dsid under displayName. Returns null on
     * success, "error" for missing arguments or unexpected statuses, "error_io" when no response
     * arrived, "apiStatusReauth" on 401 and "error_busy" on 503.
     */
    public static String copyFile(String displayName, String ref, String dsid) {
        if ((dsid == null) || (dsid.length() == 0)) {
            return "error";
        }
        if ((ref == null) || (ref.length() == 0)) {
            return "error";
        }
        if (displayName == null) {
            return "error";
        }
        displayName = escapeXml(displayName);
        String url = NetworkConfig.getApiSite() + "/folder/" + encodeId(dsid);
        // The source is sent as a full file URL from fileUrl, while the target folder is named in
        // the request path.
        String data = MessageFormat.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<fileCopy source=\"{0}\">" +
                        "<displayName>{1}</displayName>" +
                        "</fileCopy>", fileUrl(ref), displayName);
        HttpResponse response = HttpUtil.postWithRetry(url, data, "application/xml",
                new BasicHeader(
                        "Authorization",
                        AndroidApp.getInstance().getUserKey()));

        if (response == null) {
            return "error_io";
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == 401) {
            return "apiStatusReauth";
        }
        if (isSuccessStatus(code)) {
            return null;
        } else if (code == 503) {
            return "error_busy";
        } else {
            return "error";
        }
    }

    /**
     * Creates an empty file entry in folder dsid and, on success, returns the new file's URL from
     * the Location header; otherwise returns one of the status strings.
     */
    public static String createFile(String displayName, String mediaType, String dsid) {
        if ((dsid == null) || (dsid.length() == 0)) {
            return "error";
        }
        String encodeDSID = encodeId(dsid);
        displayName = escapeXml(displayName);
        String url = NetworkConfig.getApiSite() + "/folder/" + encodeDSID;
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<file>" +
                "<displayName>" + displayName + "</displayName>" +
                "<mediaType>" + mediaType + "</mediaType>" +
                "</file>";
        HttpResponse response = HttpUtil.postWithRetry(url, data, "application/xml",
                new BasicHeader(
                        "Authorization",
                        AndroidApp.getInstance().getUserKey()));

        if (response == null) {
            return "error_io";
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == 401) {
            return "apiStatusReauth";
        }
        if (isSuccessStatus(code)) {
            Header locationHeader = response.getFirstHeader("Location");
            if ((locationHeader != null) && (locationHeader.getValue() != null)) {
                return locationHeader.getValue();
            } else {
                Logger.getInstance().error("PlatformApiUtil.createNewFile - could not find Location header");
                return "error";
            }
        } else {
            Logger.getInstance().error("PlatformApiUtil.createNewFile - get invalid http response:" + code);
            return "error";
        }
    }

    /**
     * Sends an HTTP DELETE with the user key on a newly created client and returns the raw
     * response; a connection failure surfaces as IOException for the caller to map.
     */
    public static HttpResponse getAuthorized(String urlStr) throws IOException {
        CloseableHttpClient client = HttpUtil.createHttpClient();

        HttpDelete request = new HttpDelete(urlStr);
        HttpUtil.setTimeouts(request);
        request.setHeader("Authorization", AndroidApp.getInstance().getUserKey());

        return client.execute(request);
    }

    public static String fileUrl(String ref) {
        return NetworkConfig.getApiSite() + "/file/" + encodeId(ref);
    }

    /**
     * Returns null when the folder was deleted, "apiStatusReauth" on 401, "error_io" when the
     * request threw, and "error" for any other status.
     */
    public static String deleteFolder(String dsid) {
        dsid = encodeId(dsid);
        String urlStr = NetworkConfig.getApiSite() + "/folder/" + dsid;

        try {
            HttpResponse response = getAuthorized(urlStr);

            if (response == null) {
                return "error_io";
            }

            int code = response.getStatusLine().getStatusCode();

            if (code == 401) {
                return "apiStatusReauth";
            }
            if (isSuccessStatus(code)) {
                return null;
            } else {
                Logger.getInstance().error("deleteFolderWithDSID, status code invalid:" + code);
                return "error";
            }
        } catch (IOException e) {
            return "error_io";
        }
    }

    /**
     * Issues GET requests until one succeeds, starting with two attempts; with the busy allowance,
     * at most seven requests are made in total. Returns the successful response or null; errorCode
     * ends with the last status seen, or the -100 or -101 that executeOnce sets when no response
     * came.
     */
    public static HttpResponse executeWithRetry(CloseableHttpClient client, String urlStr, AtomicInteger errorCode) {
        HttpResponse lastResponse = null;

        for (int count = 2, busyCount = 0; count > 0; count--) {
            HttpResponse response = executeOnce(client, urlStr, errorCode);

            // A transport failure uses up an attempt without touching the user key.
            if (response == null) {
                continue;
            }

            int code = response.getStatusLine().getStatusCode();

            if (errorCode != null) {
                errorCode.set(code);
            }

            if (code == 401) {
                Logger.getInstance().debug("PlatformAPI: reauth");
                // The next attempt picks up the new key, because executeOnce reads it on every
                // call.
                clearAuthToken();
                authorize();
            } else if (code == 503) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException exc) {
                }
                // a busy server gets up to five extra attempts
                if (busyCount < 5) {
                    busyCount++;
                    count++;
                }
            } else if (isSuccessStatus(code)) {
                lastResponse = response;
                break;
            } else {
                Logger.getInstance().error("PlatformAPI: invalid http status code = " + code);
            }
        }
        return lastResponse;
    }

    /**
     * Changes only the scheme of urlStr to match the configured API site; for example, with the
     * site on plain http, an https URL comes back with its scheme swapped to http. Host and path
     * are kept, and other schemes pass through unchanged.
     */
    public static String matchCurrentScheme(String urlStr) {
        String currentURLStr = NetworkConfig.getApiSite();
        if (currentURLStr.startsWith("http://") && urlStr.startsWith("https://")) {
            return "http://" + urlStr.substring("https://".length());
        }
        if (currentURLStr.startsWith("https://") && urlStr.startsWith("http://")) {
            return "https://" + urlStr.substring("http://".length());
        }
        return urlStr;
    }

    /**
     * Fetches a folder listing in pages of 500 from offset start and parses each page into
     * handler. Returns -1 after the last page, or the offset of the page that failed so the caller
     * can resume there. Errors go to handler.onError: -1 for parser setup, -2 for a parse failure,
     * -3 when retries gave no response, and -4 for a connection failure.
     */
    public static int parseContents(String dsid, ContentsHandler handler, int start) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // elements are matched by local name, which a parser reports only with namespaces on
        factory.setNamespaceAware(true);
        SAXParser parser;

        try {
            parser = factory.newSAXParser();
        } catch (Exception e) {
            Logger.getInstance().error("SearchHandler exception:", e);
            handler.onError(-1);
            return start;
        }

        final int MAX = 500;

        CloseableHttpClient client = HttpUtil.createHttpClient();
        dsid = encodeId(dsid);
        AtomicInteger errorCode = new AtomicInteger(0);
        String urlStr;

        do {
            urlStr = MessageFormat.format("{0}/folder/{1}/contents?start={2}&max={3}", NetworkConfig.getApiSite(), dsid, Integer.toString(start), MAX);

            HttpResponse response = executeWithRetry(client, urlStr, errorCode);

            if (response != null) {
                try {
                    InputStream stream = response.getEntity().getContent();
                    parser.parse(stream, handler);
                    if (handler.hasMore()) {
                        // The literal step equals MAX, so with hasMore true an offset of 0 becomes
                        // 500 for the next request.
                        start += 500;
                    } else {
                        // -1 ends the loop and is also the return value that means the listing is
                        // complete.
                        start = -1;
                    }
                } catch (IOException exc) {
                    // the same page is requested again
                    Logger.getInstance().error("PlatformAPI exception:", exc);
                    handler.onError(-4);
                } catch (Exception exc) {
                    Logger.getInstance().error("PlatformAPI exception:", exc);
                    handler.onError(-2);
                    break;
                }
            } else {
                // -101 is what executeOnce records for an IOException, so a connection failure is
                // reported as -4, like a read failure, and any other cause as -3.
                handler.onError(errorCode.get() != -101 ? -3 : -4);
                break;
            }
        } while (start >= 0);

        // The client is created and owned by this method, so it is closed whichever way the loop
        // ended.
        try {
            client.close();
        } catch (IOException exc) { //ignore
        }
        return start;
    }

    /**
     * For a URL, keeps only the text after the last slash; otherwise replaces every slash with a
     * colon so the id fits in one path segment, e.g. "a/b" becomes "a:b".
     */
    public static String encodeId(String id) {
        if (!id.startsWith("http")) {
            return id.replace('/', ':');
        }
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /**
     * Runs encodeId first so both forms reduce to one segment, then turns colons back into
     * slashes: "a/b" and "a:b" both give "a/b".
     */
    public static String decodeId(String id) {
        id = encodeId(id);
        return id.replace(':', '/');
    }

    /**
     * Returns null when no unique id is stored or encryption fails, and authorize then leaves the
     * element out. Otherwise it appends "|" and the server-adjusted time in milliseconds, encrypts
     * the result with the key from buildAesKey, and returns it as unwrapped Base64.
     */
    private static String encodeTwofaId() {
        AppData prefs = AppData.getInstance();
        String uniqueId = prefs.getValue("unique_2fa_id");

        if (uniqueId != null) {
            uniqueId += "|" + currentServerTime(false);
            SecretKey key = buildAesKey();

            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] data = cipher.doFinal(uniqueId.getBytes());
                return Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.getInstance().error("Fail to encode 2fa id", e);
            }
        }
        return null;
    }

    // The key is the stored password hash written out as upper-case hex digits.
    public static SecretKey buildAesKey() {
        AppData prefs = AppData.getInstance();
        String passwordHash = prefs.getValue("password");
        byte[] passwordBinary = Base64.decode(passwordHash, 0);
        int passwordLen = passwordBinary.length;
        // Each decoded byte becomes two characters, so the key is twice as long as the decoded
        // hash; a 16-byte hash yields 32 key bytes.
        byte[] passwordBytes = new byte[passwordLen * 2];
        byte[] sequence = {
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };

        for (int i = 0; i < passwordLen; ++i) {
            // High nibble first; the mask keeps the index within 0 to 15 even for negative bytes,
            // e.g. byte -1 gives 'F', 'F'.
            passwordBytes[i * 2] = sequence[(passwordBinary[i] >> 4) & 0xf];
            passwordBytes[i * 2 + 1] = sequence[passwordBinary[i] & 0xf];
        }
        return new SecretKeySpec(passwordBytes, "AES");
    }

    /**
     * Returns local time plus the cached offset as a decimal string of milliseconds. The first
     * call sets the offset to 0 without contacting the server; the server is queried only when
     * lastTimeFailed is true or when authorize has marked the offset with Long.MAX_VALUE.
     */
    public static String currentServerTime(boolean lastTimeFailed) {
        if (serverTimeOffset == null) {
            serverTimeOffset = Long.valueOf(0L);
        } else if (lastTimeFailed || (serverTimeOffset.longValue() == Long.MAX_VALUE)) {
            serverTimeOffset = null;
        }

        if (serverTimeOffset == null) {
            final int promptId = 9;

            long clientTime = System.currentTimeMillis();
            JSONObject jsonObject = HttpUtil.fetchJson(promptId);
            long responseTime = System.currentTimeMillis() - clientTime;
            if (jsonObject != null) {
                // assume the server answered halfway through the round trip
                clientTime += responseTime / 2;
                try {
                    // For example, a 400 ms round trip moves clientTime forward by 200, and a
                    // server value 5000 ms ahead of that gives an offset of 5000; any failure
                    // leaves the offset at 0, so local time is used.
                    serverTimeOffset = jsonObject.getLong("code") - clientTime;
                } catch (JSONException exc) {
                    serverTimeOffset = Long.valueOf(0L);
                }
            } else {
                serverTimeOffset = Long.valueOf(0L);
            }
        }
        return String.valueOf(System.currentTimeMillis() + serverTimeOffset.longValue());
    }

    /**
     * Recognises three of the status strings; "error_busy" and null do not count as errors here.
     */
    public static boolean isErrorStatus(String status) {
        String string = status;

        return ("apiStatusReauth".equals(string) ||
                "error".equals(string) ||
                "error_io".equals(string));
    }

    /**
     * Moves ref into folder dsid and sets its display name in one PUT to the item's own URL, with
     * the new parent given as a full folder URL; a 301 also counts as success.
     */
    public static String moveItem(String displayName, String ref, boolean isFolder, String dsid) {
        if ((dsid == null) || (dsid.length() == 0)) {
            return "error";
        }
        if ((ref == null) || (ref.length() == 0)) {
            return "error";
        }
        if (displayName == null) {
            return "error";
        }
        displayName = escapeXml(displayName);
        String collectionRef = NetworkConfig.getApiSite() + "/folder/" + encodeId(dsid);
        String url = NetworkConfig.getApiSite() + (isFolder ? "/folder/" : "/file/") + encodeId(ref);
        String format;

        if (isFolder) {
            format = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<folder>" +
                    "<displayName>{0}</displayName>" +
                    "<parent>{1}</parent>" +
                    "</folder>";
        } else {
            format = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<file>" +
                    "<displayName>{0}</displayName>" +
                    "<parent>{1}</parent>" +
                    "</file>";
        }

        String data = MessageFormat.format(format, displayName, collectionRef);

        HttpResponse response = HttpUtil.putWithRetry(url, data, "application/xml",
                new BasicHeader(
                        "Authorization",
                        AndroidApp.getInstance().getUserKey()));

        if (response == null) {
            return "error_io";
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == 401) {
            return "apiStatusReauth";
        }
        if (isSuccessStatus(code) ||
                code == 301) {
            return null;
        } else {
            return "error";
        }
    }

    /**
     * Moves item into the folder at its parent path plus "/9" on a background thread and reports
     * to listener from that thread. If the item already sits in that folder, it reports at once on
     * the calling thread. With returnRecord, the listener gets the record reloaded from the
     * service instead of item.getEntity().
     */
    public static void moveToDeleted(final ChangeEvent item, final ResultListener listener, final boolean returnRecord) {
        final String trashFolderPath = item.getParentPath() + "/9";
        if (trashFolderPath.equals(item.getItem().getParentFolderPath())) {
            listener.onObjectSaved(item.getEntity());
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // item.toString() supplies the display name sent with the move.
                String error = moveItem(item.toString(), item.getPath(), item.isContainer(), trashFolderPath);
                if (error == null) {
                    if (returnRecord) {
                        AppSession.getInstance().getService().loadQuery(item.getPath(), new NoOpResultListener() {
                            @Override
                            public void onObjectLoaded(Record record) {
                                listener.onObjectSaved(record);
                            }

                            @Override
                            public void onFailure(long code) {
                                listener.onFailure(code);
                            }
                        });
                    } else {
                        listener.onObjectSaved(item.getEntity());
                    }
                } else {
                    Logger.getInstance().error("Fail to move the object to the deleted files, path = " + item.getPath() + "; error = " + error);
                    listener.onFailure(-11499L);
                }
            }
        }.start();
    }

    /**
     * Makes one authorized GET with the API version header. Returns null on failure and stores
     * -100 for a protocol error or -101 for other I/O errors in errorCode, which parseContents
     * uses to tell connection failures apart.
     */
    private static HttpResponse executeOnce(CloseableHttpClient client, String urlStr, AtomicInteger errorCode) {
        HttpGet request = new HttpGet(urlStr);
        HttpUtil.setTimeouts(request);
        request.setHeader(new BasicHeader(
                "Authorization",
                AndroidApp.getInstance().getUserKey()));
        request.setHeader(new BasicHeader(
                "X-SugarSync-API-Version",
                "1.5"));

        try {
            return client.execute(request);
        } catch (ClientProtocolException exc) {
            Logger.getInstance().error("Exception", exc);
            if (errorCode != null) {
                errorCode.set(-100);
            }
        } catch (IOException exc) {
            Logger.getInstance().error("Exception", exc);
            if (errorCode != null) {
                errorCode.set(-101);
            }
        }
        return null;
    }

    /**
     * Returns true at once if a user key is already set, so a caller must clear it first to force
     * a new login, as executeWithRetry does. Otherwise it reloads the stored credentials and posts
     * them, and on a success status the Location header value becomes the user key. With no stored
     * credentials it returns false without contacting the server or touching the time offset.
     */
    public static boolean authorize() {
        if (AndroidApp.getInstance().getUserKey() != null) {
            return true;
        }
        AppData prefs = AppData.getInstance();

        prefs.refresh();

        String username = prefs.getValue("username");
        String password = prefs.getValue("password");
        boolean success = false;

        if ((username != null) && (password != null)) {

            String urlStr = NetworkConfig.getApiSite() + "/authorization";

            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                    "<hashAuthRequest>" +
                    "<username>" + escapeXml(username) + "</username>" +
                    "<hash>" + password + "</hash>" +
                    "<accessKeyId>" + NetworkConfig.getApiKey() + "</accessKeyId>" +
                    "<privateAccessKey>" + NetworkConfig.getApiCode() + "</privateAccessKey>";

            String uniqueId = encodeTwofaId();

            if (uniqueId != null) {
                xml += "<uniqueTwofa>" + uniqueId + "</uniqueTwofa>";
            }
            xml += "</hashAuthRequest>";
            String userKey = null;

            HttpResponse response = HttpUtil.postBody(urlStr, xml, "application/xml");

            if (response != null) {
                int code = response.getStatusLine().getStatusCode();

                success = isSuccessStatus(code);

                Header location = response.getFirstHeader("Location");

                // A success status without a Location header still counts as failure, because
                // there is no key to store.
                if (success && (location == null)) {
                    success = false;
                }
                if (success) {
                    userKey = location.getValue();
                }
            }
            if (success) {
                AndroidApp.getInstance().setUserKey(userKey);
            } else {
                // forces the server time to be fetched again on the next attempt
                serverTimeOffset = Long.MAX_VALUE;
            }
        }
        return success;
    }

    /**
     * The next authorize call then posts credentials again instead of returning early.
     */
    public static void clearAuthToken() {
        AndroidApp.getInstance().setUserKey(null);
    }

    /**
     * Sends the caller's XML body unchanged in a PUT to the archives endpoint and maps the status
     * like the other calls, with no separate busy case.
     */
    public static String sendProtectedFolder(String xml) {
        String urlStr = NetworkConfig.getApiSite() + "/archives";
        HttpResponse response = HttpUtil.putWithRetry(urlStr, xml, "application/xml",
                new BasicHeader(
                        "Authorization",
                        AndroidApp.getInstance().getUserKey()));

        if (response == null) {
            return "error_io";
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == 401) {
            return "apiStatusReauth";
        }
        if (isSuccessStatus(code)) {
            return null;
        } else {
            Logger.getInstance().error("sendProtectedFolderRequest, status code invalid:" + code);
            return "error";
        }
    }

    /**
     * Sends a GET to the archive URL of dsid and repeats it once only if the first call gave no
     * response; an HTTP error status is not retried.
     */
    public static String stopProtectedFolder(String dsid) {
        dsid = encodeId(dsid);
        String urlStr = NetworkConfig.getApiSite() + "/archives/" + dsid;
        HttpResponse response = HttpUtil.sendGetRequest(urlStr,
                new BasicHeader(
                        "Authorization",
                        AndroidApp.getInstance().getUserKey()));

        if (response == null) {
            response = HttpUtil.sendGetRequest(urlStr,
                    new BasicHeader(
                            "Authorization",
                            AndroidApp.getInstance().getUserKey()));
        }

        if (response == null) {
            return "error_io";
        }

        int code = response.getStatusLine().getStatusCode();

        if (code == 401) {
            return "apiStatusReauth";
        }
        if (isSuccessStatus(code)) {
            return null;
        } else {
            Logger.getInstance().error("sendProtectedFolderStopRequest, status code invalid:" + code);
            return "error";
        }
    }

    /**
     * The ampersand must be replaced first; otherwise the & in each entity made by the later
     * replacements would be escaped again, turning "<" into "&amp;lt;".
     */
    public static String escapeXml(String str) {
        return str.replace("&", "&amp;").
                replace("\"", "&quot;").
                replace("'", "&apos;").
                replace("<", "&lt;").
                replace(">", "&gt;");
    }

    /**
     * Inclusive range, so 300 counts as success along with every 2xx code; 204 and 300 give true
     * and 301 gives false, which is why moveItem checks 301 separately.
     */
    public static boolean isSuccessStatus(int status) {
        return (status >= 200 && status <= 300);
    }
}
