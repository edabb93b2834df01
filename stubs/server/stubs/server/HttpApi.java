// Stand-in for the app's cloud server (test code, not part of the app): the HTTP calls the app
// makes, each doing its work on the server's one store - platform API sign-in, file create, copy,
// move, delete, versions and data, folder contents and search; auto-login forms for recent
// activity, file URLs, sending and sharing; version info, wipe requests and feedback; and the
// sign-in services (account creation, two-factor approval) as plain stand-ins.
package stubs.server;

import static stubs.server.Store.field;
import static stubs.server.Store.set;

import com.pelvabex.record.Record;
import com.pelvabex.record.UnsignedLong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class HttpApi {
    private final Store store;
    /** Sign-in tokens of the platform API, auto-login seeds and file URL tokens. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> seeds = new ConcurrentHashMap<>();
    private final Map<String, String[]> downloads = new ConcurrentHashMap<>();
    /** Two-factor requests: token -> {user name, status}. */
    private final Map<String, String[]> approvals = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    HttpApi(Store store) {
        this.store = store;
    }

    private static final class Req {
        String method;
        String path;
        String base;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Resp {
        int code;
        String type = "text/plain; charset=utf-8";
        String location;
        byte[] body = new byte[0];

        Resp(int code, String text) {
            this.code = code;
            if (text != null) {
                body = text.getBytes(StandardCharsets.UTF_8);
            }
        }
    }

    /** Serves one request on the connection, then closes it. */
    void serve(InputStream in, OutputStream out, boolean secure) throws IOException {
        Req r = new Req();
        String[] line = readLine(in).split(" ");
        r.method = line[0];
        String target = line.length > 1 ? line[1] : "/";
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int i = h.indexOf(':');
            r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        r.body = readBody(in, r.headers);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            r.query.putAll(form(target.substring(q + 1)));
        }
        r.base = (secure ? "https://" : "http://") + r.headers.getOrDefault("host", "");
        Resp resp;
        try {
            resp = route(r);
        } catch (RuntimeException e) {
            resp = new Resp(500, String.valueOf(e));
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 " + resp.code + " " + (resp.code < 400 ? "OK" : "Error") + "\r\n");
        h.append("Content-Type: ").append(resp.type).append("\r\n");
        h.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n");
        if (resp.location != null) {
            h.append("Location: ").append(resp.location).append("\r\n");
        }
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(resp.body);
        out.flush();
    }

    private Resp route(Req r) {
        String p = r.path;
        if (p.equals("/auto-login")) {
            Store.Account a = store.account(r.query.get("name"));
            if (a == null) {
                return new Resp(404, null);
            }
            String seed = token();
            seeds.put(seed, a.id);
            return new Resp(200, seed);
        }
        if (p.startsWith("/redirect/files/1.0/")) {
            return webForm(p.substring(p.lastIndexOf('/') + 1), form(r.text()), r.base);
        }
        if (p.equals("/versioninfo")) {
            return versionInfo();
        }
        if (p.endsWith("/wipe-status")) {
            return wipeStatus(r.query);
        }
        if (p.equals("/wipe-request")) {
            return wipeRequest(r.query);
        }
        if (p.startsWith("/user/api/")) {
            return twoFactor(p.substring(10), r.text());
        }
        if (p.equals("/signup")) {
            Map<String, String> f = form(r.text());
            String email = f.get("email");
            if (email == null || !email.contains("@")) {
                return new Resp(200, "signup.error.email_invalid");
            }
            return new Resp(200, store.createAccount(email, f.get("password")) == null
                    ? "signup.error.email_already_exists" : "success");
        }
        if (p.equals("/provisioning")) {
            // the body is built from a template the app hides: only the action of the content
            // type is read
            String action = r.headers.getOrDefault("content-type", "");
            store.outbox.add("provisioning " + action.replaceAll(".*/partners/([A-Za-z]+).*", "$1"));
            return new Resp(action.contains("/partners/") ? 200 : 400, null);
        }
        if (p.startsWith("/services/rest")) {
            return nickname(r.query.get("email"));
        }
        if (p.startsWith("/dl/")) {
            String[] d = downloads.get(p.split("/")[2]);
            return d == null ? new Resp(404, null) : data(d[0], d[1]);
        }
        if (p.equals("/authorization") && r.method.equals("POST")) {
            return authorize(r);
        }
        String auth = r.headers.get("authorization");
        Long uid = auth == null ? null : tokens.get(auth.substring(auth.lastIndexOf('/') + 1));
        if (uid == null) {
            return new Resp(401, null);
        }
        String[] seg = p.split("/");
        if (seg.length >= 2 && seg[1].equals("archives")) {
            return new Resp(Archives.serve(store, uid, r.method, seg.length > 2 ? seg[2].replace(':', '/') : null, r.text()) ? 200 : 404, null);
        }
        if (seg.length >= 3 && seg[1].equals("user")) {
            return search(r, uid, p.contains("/receivedShares/"));
        }
        if (seg.length < 3 || !(seg[1].equals("file") || seg[1].equals("folder"))) {
            return new Resp(404, null);
        }
        String path = seg[2].replace(':', '/');
        if (seg.length > 3) {
            return fileParts(r, seg, path, uid);
        }
        // a write where a share gives the user none is forbidden
        switch (r.method) {
            case "POST":
                if (!Shares.writable(store, uid, path)) {
                    return new Resp(403, null);
                }
                return r.text().contains("<fileCopy") ? copy(r, path, uid) : create(r, path, uid);
            case "PUT":
                return move(r, path, uid);
            case "DELETE":
                if (!Shares.mayChange(store, uid, path, null)) {
                    return new Resp(403, null);
                }
                return removeTree(path) ? new Resp(200, null) : new Resp(404, null);
            default:
                return store.get(path) == null ? new Resp(404, null) : new Resp(200, null);
        }
    }

    // ---- platform API

    private Resp authorize(Req r) {
        String xml = r.text();
        Store.Account a = store.account(xmlValue(xml, "username"));
        String password = xmlValue(xml, "password");
        String hash = xmlValue(xml, "hash");
        boolean ok = a != null && (password != null ? a.password.equals(password)
                : hash != null && java.util.Base64.getEncoder().encodeToString(a.hash()).equals(hash.trim()));
        if (!ok) {
            return new Resp(401, null);
        }
        String t = token();
        tokens.put(t, a.id);
        Resp resp = new Resp(201, null);
        resp.location = r.base + "/authorization/" + t;
        return resp;
    }

    private Resp create(Req r, String parent, long uid) {
        if (store.get(parent) == null) {
            return new Resp(404, null);
        }
        String xml = r.text();
        String media = String.valueOf(xmlValue(xml, "mediaType"));
        String type = media.startsWith("image/") ? "ScImg.ScFileGroup.ScDatastoreObject"
                : media.startsWith("audio/") ? "ScMusic.ScFileGroup.ScDatastoreObject" : "ScFileGroup.ScDatastoreObject";
        String path = "/sc/" + Store.owner(parent) + "/0_" + store.next();
        Record f = Store.newObject(type, path, xmlValue(xml, "displayName"), uid);
        set(f, "vm", Store.membership("filefolder", parent, "filefolder"));
        store.put(f);
        Resp resp = new Resp(201, null);
        resp.location = r.base + "/file/" + id(path);
        return resp;
    }

    private Resp copy(Req r, String parent, long uid) {
        Matcher m = Pattern.compile("source=\"([^\"]*)\"").matcher(r.text());
        Record src = m.find() ? store.get(item(m.group(1))) : null;
        if (src == null || store.get(parent) == null || field(src, "last_key") == null) {
            return new Resp(404, null);
        }
        String from = Store.pathOf(src);
        String key = field(src, "last_key").toString();
        String path = "/sc/" + Store.owner(parent) + "/0_" + store.next();
        Record f = Store.newObject(src.getType(), path, xmlValue(r.text(), "displayName"), uid);
        set(f, "vm", Store.membership("filefolder", parent, "filefolder"));
        try {
            byte[] bytes = store.readFile(from, key, 0, -1);
            if (!store.fits(Store.owner(path), bytes.length)) {
                return new Resp(413, null);
            }
            store.put(f);
            store.writeFile(path, key, 0, bytes);
        } catch (IOException e) {
            return new Resp(500, null);
        }
        store.versionStored(path, key, null);
        return new Resp(200, null);
    }

    /** Renames an item and moves it under the given parent folder. */
    private Resp move(Req r, String path, long uid) {
        Record o = store.get(path);
        String xml = r.text();
        if (o == null) {
            return new Resp(404, null);
        }
        if (xmlValue(xml, "displayName") != null) {
            set(o, "dn", xmlValue(xml, "displayName"));
        }
        String parent = xmlValue(xml, "parent");
        if (parent != null) {
            Record vm = (Record) Store.copy(field(o, "vm"));
            String key = "filefolder";
            for (Record.Field e : Store.fields(vm)) {
                if (e.getValue() instanceof Record && "filefolder".equals(String.valueOf(field((Record) e.getValue(), "vn")))) {
                    key = e.getName();
                }
            }
            Record entry = (Record) Store.field(Store.membership("filefolder", item(parent), key), key);
            vm = vm == null ? new Record() : vm;
            set(vm, key, Store.copy(entry));
            set(o, "vm", vm);
        }
        if (!Shares.mayChange(store, uid, path, o)) {
            return new Resp(403, null);
        }
        store.put(o);
        return new Resp(200, null);
    }

    private boolean removeTree(String path) {
        for (Record c : store.children(path)) {
            removeTree(Store.pathOf(c));
        }
        return store.remove(path);
    }

    private Resp fileParts(Req r, String[] seg, String path, long uid) {
        Record o = store.get(path);
        if (o == null) {
            return new Resp(404, null);
        }
        if (seg[1].equals("folder") && seg[3].equals("contents")) {
            return contents(r, path);
        }
        if (seg[3].equals("data")) {
            Object key = field(o, "last_key");
            return key == null ? new Resp(404, null) : data(path, key.toString());
        }
        if (!seg[3].equals("version")) {
            return new Resp(404, null);
        }
        if (!Shares.mayChange(store, uid, path, null)) {
            return new Resp(403, null);
        }
        try {
            if (seg.length == 4 && r.method.equals("POST")) {
                String key = "!0_" + store.next();
                store.writeFile(path, key, 0, new byte[0]);
                store.versionBegun(path, key);
                Resp resp = new Resp(201, null);
                resp.location = r.base + r.path + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8);
                return resp;
            }
            String key = URLDecoder.decode(seg[4], StandardCharsets.UTF_8);
            long stored = store.fileSize(path, key);
            if (stored < 0) {
                return new Resp(404, null);
            }
            if (seg.length == 5) {
                Resp resp = new Resp(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fileVersion><storedSize>" + stored
                        + "</storedSize><ref>" + r.base + r.path + "</ref></fileVersion>");
                resp.type = "application/xml";
                return resp;
            }
            String range = r.headers.getOrDefault("range", "bytes=0-");
            long offset = Long.parseLong(range.substring(range.indexOf('=') + 1, range.indexOf('-')));
            if (offset > stored) {
                return new Resp(416, null);
            }
            if (!store.fits(Store.owner(path), r.body.length - (stored - offset))) {
                return new Resp(413, null);
            }
            store.writeFile(path, key, offset, r.body);
            store.versionStored(path, key, null);
            return new Resp(200, null);
        } catch (IOException e) {
            return new Resp(500, null);
        }
    }

    private Resp data(String path, String key) {
        try {
            byte[] b = store.readFile(path, key, 0, -1);
            if (b == null) {
                return new Resp(404, null);
            }
            Resp resp = new Resp(200, null);
            resp.type = "application/octet-stream";
            resp.body = b;
            return resp;
        } catch (IOException e) {
            return new Resp(500, null);
        }
    }

    private Resp contents(Req r, String folder) {
        StringBuilder items = new StringBuilder();
        int start = Integer.parseInt(r.query.getOrDefault("start", "0"));
        int max = Integer.parseInt(r.query.getOrDefault("max", "500"));
        int n = 0;
        for (Record o : store.children(folder)) {
            if (n++ >= start && n <= start + max) {
                items.append(entry(r.base, o));
            }
        }
        Resp resp = new Resp(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><collectionContents start=\"" + start
                + "\" hasMore=\"" + (n > start + max) + "\">" + items + "</collectionContents>");
        resp.type = "application/xml";
        return resp;
    }

    /** Files and folders (or received shares) whose display name contains the searched text. */
    private Resp search(Req r, long uid, boolean shares) {
        String name = r.query.getOrDefault("displayName", "").toLowerCase(Locale.ROOT);
        int start = Integer.parseInt(r.query.getOrDefault("start", "0"));
        int max = Integer.parseInt(r.query.getOrDefault("max", "100"));
        StringBuilder items = new StringBuilder();
        int n = 0;
        for (Store.Obj c : store.scan("/sc/" + uid + "/")) {
            Record o = c.deleted ? null : Store.parse(c.rec);
            String type = o == null ? "" : String.valueOf(o.getType());
            boolean kind = shares ? type.startsWith("ScReceivedShareInfo") : type.contains("ScFileGroup.") || type.contains("ScFolder.");
            if (kind && String.valueOf(field(o, "dn")).toLowerCase(Locale.ROOT).contains(name)
                    && n++ >= start && n <= start + max) {
                items.append(entry(r.base, o));
            }
        }
        String next = n > start + max ? " next=\"" + xml(r.base + r.path + "?displayName="
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&max=" + max + "&start=" + (start + max)) + "\"" : "";
        Resp resp = new Resp(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><items start=\"" + start + "\"" + next + ">"
                + items + "</items>");
        resp.type = "application/xml";
        return resp;
    }

    private String entry(String base, Record o) {
        String path = Store.pathOf(o);
        boolean folder = String.valueOf(o.getType()).contains("ScCollection");
        String tag = folder ? "collection" : "file";
        StringBuilder s = new StringBuilder("<" + tag + "><displayName>" + xml(String.valueOf(field(o, "dn")))
                + "</displayName><ref>" + base + (folder ? "/folder/" : "/file/") + id(path) + "</ref>");
        Object key = field(o, "last_key");
        if (!folder) {
            long size = key == null ? 0 : store.fileSize(path, key.toString());
            Object info = key == null ? null : field((Record) field(o, "global_map"), key.toString());
            s.append("<size>").append(Math.max(size, 0)).append("</size><presentOnServer>")
                    .append(info instanceof Record && Boolean.TRUE.equals(field((Record) info, "present_on_server")))
                    .append("</presentOnServer>");
        }
        return s.append("</").append(tag).append(">").toString();
    }

    // ---- web forms signed with auto-login (u, p, s)

    private Resp webForm(String cmd, Map<String, String> f, String base) {
        Store.Account a = signedIn(f);
        if (a == null) {
            return new Resp(401, null);
        }
        switch (cmd) {
            case "recentActivity": {
                StringBuilder s = new StringBuilder("[");
                for (Object[] e : store.activity(a.id)) {
                    if (store.get((String) e[3]) == null) {
                        continue;
                    }
                    s.append(s.length() > 1 ? "," : "").append("{\"eventDate\":").append(e[1]).append(",\"eventType\":\"")
                            .append(e[2]).append("\",\"dsid\":\"").append(e[3]).append("\"}");
                }
                return new Resp(200, s.append("]").toString());
            }
            case "getfileurl": {
                Record o = store.get(String.valueOf(f.get("dsid")));
                if (o == null || field(o, "last_key") == null) {
                    return new Resp(404, null);
                }
                String t = token();
                downloads.put(t, new String[] { Store.pathOf(o), field(o, "last_key").toString() });
                return new Resp(200, base + "/dl/" + t + "/" + field(o, "dn"));
            }
            case "getreferralurl":
                return new Resp(200, base + "/signup?ref=" + a.id);
            case "getbonus":
                return new Resp(200, store.grantBonus(a) ? "success" : "bonus already granted");
            case "sendfile":
            case "invitetosharedfolder":
            case "dosharefolder":
            case "sendverificationemail":
                String item = f.containsKey("fileId") ? f.get("fileId") : f.get("fid");
                String path = item == null || item.startsWith("/") ? item : "/sc/" + a.id + "/" + item;
                if (item != null && store.get(path) == null) {
                    return new Resp(404, null);
                }
                if (cmd.contains("share") && path != null) {
                    Shares.share(store, path, String.valueOf(f.get("sendTo")).split(","), "true".equals(f.get("editable")));
                }
                store.outbox.add(cmd + " from=" + a.name + " to=" + f.get("sendTo") + " item=" + item
                        + " subject=" + f.get("subject") + " message=" + f.get("message"));
                return new Resp(200, "success");
            default:
                return new Resp(404, null);
        }
    }

    /** The account whose seed and hash MD5(seed + MD5(salt + password)) the form carries. */
    private Store.Account signedIn(Map<String, String> f) {
        Long id = f.get("s") == null ? null : seeds.get(f.get("s"));
        Store.Account a = id == null ? null : store.account(id);
        boolean ok = a != null && String.valueOf(a.id).equals(f.get("u"))
                && Wire.hex(Wire.md5(f.get("s").getBytes(), a.hash())).equalsIgnoreCase(String.valueOf(f.get("p")));
        return ok ? a : null;
    }

    // ---- other services

    private Resp versionInfo() {
        String v = store.policy.getProperty("latest.version", "");
        if (v.isEmpty()) {
            return new Resp(404, null);
        }
        Resp resp = new Resp(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><versions><mobile_apps><app><name>androidiris</name>"
                + "<version>" + xml(v) + "</version><exec apk=\"" + store.policy.getProperty("latest.apk", "false")
                + "\" path=\"" + xml(store.policy.getProperty("latest.path", "")) + "\"/></app></mobile_apps></versions>");
        resp.type = "application/xml";
        return resp;
    }

    /**
     * A person asks for a wipe of one of the account's devices, as on the web: user, password and
     * the device's path. Without a device of the account it answers 404 and lists them, a line each.
     */
    private Resp wipeRequest(Map<String, String> q) {
        Store.Account a = store.account(q.get("user"));
        if (a == null || !a.password.equals(q.get("password"))) {
            return new Resp(401, null);
        }
        if (store.devices(a.id).contains(q.get("device"))) {
            return new Resp(200, Store.pathOf(store.requestWipe(a.id, q.get("device"))));
        }
        StringBuilder list = new StringBuilder();
        for (String d : store.devices(a.id)) {
            list.append(d).append(' ').append(field(store.get(d), "dev_id")).append('\n');
        }
        return new Resp(404, list.toString());
    }

    /** A device reports a wipe request received (R) or completed (C). */
    private Resp wipeStatus(Map<String, String> q) {
        String path = "/sc/" + String.valueOf(q.get("p")).replace(':', '/');
        Record w = store.get(path);
        if (w == null || !String.valueOf(field(w, "authentication_key")).equals(q.get("k"))) {
            return new Resp(502, null);
        }
        boolean done = "C".equals(q.get("s"));
        set(w, "status", new UnsignedLong(done ? 2 : 1));
        if (done && q.get("t") != null) {
            set(w, "time_completed", Long.valueOf(q.get("t")));
        }
        if (done) {
            // a completed request leaves the device's query of pending ones ([rm == false])
            Record vm = (Record) Store.copy(field(w, "vm"));
            set((Record) field(vm, "data_wipe"), "rm", Boolean.TRUE);
            set(w, "vm", vm);
        }
        store.put(w);
        return new Resp(200, null);
    }

    private Resp twoFactor(String call, String body) {
        String identity = jsonValue(body, "identity");
        switch (call) {
            case "code2fa":
                return new Resp(200, "{\"code\":" + System.currentTimeMillis() + "}");
            case "authenticate2fa": {
                String t = token();
                approvals.put(t, new String[] { identity, "pending" });
                return new Resp(200, "{\"token\":\"" + t + "\"}");
            }
            case "status2fa": {
                String[] a = approvals.get(String.valueOf(jsonValue(body, "token")));
                return a == null ? new Resp(404, "{\"status\":\"unknown\"}") : new Resp(200, "{\"status\":\"" + a[1] + "\"}");
            }
            case "validate2fa": {
                Store.Account acc = identity != null && identity.matches("\\d+") ? store.account(Long.parseLong(identity))
                        : store.account(identity);
                for (String[] a : approvals.values()) {
                    if (acc != null && acc.name.equalsIgnoreCase(a[0]) && a[1].equals("pending")) {
                        a[1] = String.valueOf(jsonValue(body, "status"));
                    }
                }
                return new Resp(200, "{\"status\":\"ok\"}");
            }
            case "finalize2fa": {
                // the device id, AES-encrypted with the account's password hash as hex digits
                Store.Account acc = store.account(identity);
                String id = acc == null ? null : decrypt(jsonValue(body, "unique_2fa_id"), acc.hash());
                if (id == null) {
                    return new Resp(400, "{\"status\":\"invalid\"}");
                }
                acc.trusted.add(id.substring(0, id.lastIndexOf('|') < 0 ? id.length() : id.lastIndexOf('|')));
                return new Resp(200, "{\"status\":\"ok\"}");
            }
            case "register2fa":
            case "unregister2fa":
                return new Resp(200, "{\"status\":\"ok\"}");
            default:
                return new Resp(404, null);
        }
    }

    private Resp nickname(String email) {
        String name = String.valueOf(email).replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "");
        String suggested = name;
        for (int i = 1; store.account(suggested + "@" + String.valueOf(email).replaceAll(".*@", "")) != null; i++) {
            suggested = name + i;
        }
        return new Resp(200, "{\n\"suggestedName\" : \"" + suggested + "\"\n}");
    }

    // ---- helpers

    /** The folder an object is filed in (its 'filefolder' membership), or "". */
    static String parentOf(Record o) {
        for (Record.Field f : Store.fields(field(o, "vm"))) {
            Object e = f.getValue();
            if (e instanceof Record && "filefolder".equals(String.valueOf(field((Record) e, "vn")))
                    && !Boolean.TRUE.equals(field((Record) e, "rm"))) {
                return String.valueOf(field((Record) e, "vp"));
            }
        }
        return "";
    }

    private static String id(String path) {
        return path.replace('/', ':');
    }

    /** The datastore path of an item URL: ".../file/:sc:1:2" gives "/sc/1/2". */
    private static String item(String url) {
        return url.substring(url.lastIndexOf('/') + 1).replace(':', '/');
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return Wire.hex(b).toLowerCase(Locale.ROOT);
    }

    private static String xmlValue(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static String decrypt(String base64, byte[] passwordHash) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Wire.hex(passwordHash).getBytes(), "AES"));
            return new String(c.doFinal(java.util.Base64.getDecoder().decode(String.valueOf(base64))), StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                    n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                b.write(in.readNBytes(n));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return b.toByteArray();
    }
}
