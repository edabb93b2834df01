// Stand-in for the app's cloud server (test code, not part of the app): the store it keeps for
// real, in memory or under a folder - accounts, datastore objects keyed by path with change ids,
// file bytes keyed by file group path and version key, and the account's activity.
package stubs.server;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store {
    /** Subscription status of an account nobody has paid for: the app's STATUS_TRIAL_OVER. */
    public static final int UNPAID = 3;
    static final String FOLDER_TYPE = "ScFolder.ScCollection.ScDatastoreObject";
    static final String ROOT_TYPE = "ScRootFolder." + FOLDER_TYPE;

    public static final class Account {
        public final long id;
        public final String name;
        final String password;
        final byte[] salt;
        long quota;
        boolean bonus;
        /** Sign-in needs a device the user approved (two-factor); the approved device ids. */
        boolean twoFactor;
        final Set<String> trusted = ConcurrentHashMap.newKeySet();

        Account(long id, String name, String password, byte[] salt, long quota) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.salt = salt;
            this.quota = quota;
        }

        /** MD5(salt + password), the hash the client keeps and logs in with. */
        byte[] hash() {
            return Wire.md5(salt, password.getBytes());
        }
    }

    /** A stored object: its last change id, its record (no header), and whether it was removed. */
    static final class Obj {
        final String path;
        final long chid;
        final byte[] rec;
        final boolean deleted;

        Obj(String path, long chid, byte[] rec, boolean deleted) {
            this.path = path;
            this.chid = chid;
            this.rec = rec;
            this.deleted = deleted;
        }
    }

    interface Watcher {
        void changed(Obj obj, Object origin);
    }

    private final File dir;
    final Properties policy;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final TreeMap<String, Obj> objects = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long chid;
    private long volumes;
    private long users = 1000;
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    /** Activity: {user id, time in ms, event type, dsid}. */
    private final List<Object[]> activity = new ArrayList<>();
    /** Mail the server sent for the users (file links, share invitations, verification). */
    public final List<String> outbox = new CopyOnWriteArrayList<>();

    Store(File dir, Properties policy) throws IOException {
        this.dir = dir;
        this.policy = policy;
        if (dir != null) {
            new File(dir, "objects").mkdirs();
            new File(dir, "files").mkdirs();
            load();
        }
    }

    // ---- accounts

    public synchronized Account account(String name) {
        return name == null ? null : accounts.get(name.toLowerCase());
    }

    public synchronized Account account(long id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** Creates an account with its root folders, quota and subscription status; null if taken. */
    public synchronized Account createAccount(String name, String password) {
        if (account(name) != null) {
            return null;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Account a = new Account(++users, name, password, salt,
                Long.parseLong(policy.getProperty("quota", "5368709120")));
        accounts.put(name.toLowerCase(), a);
        saveAccounts();
        String home = "/sc/" + a.id;
        String[][] roots = { { "1", "Web Archive" }, { "2", "Magic Briefcase" }, { "3", "Mobile Photos" },
                { "9", "Deleted Files" } };
        for (String[] root : roots) {
            Record r = newObject(ROOT_TYPE, home + "/" + root[0], root[1], a.id);
            set(r, "vm", membership("rootfolder", home + "/0", "rootfolder$" + home + "/0"));
            store(r, null);
        }
        Record status = newObject("ScSubscriptionStatus.ScDatastoreObject", home + "/sub_status", "", a.id);
        set(status, "status", new UnsignedLong(UNPAID));
        set(status, "trial_days_left", Long.valueOf(0));
        set(status, "user_verified", Boolean.TRUE);
        set(status, "trial_ending_dismissed", Boolean.FALSE);
        set(status, "sub_ending_dismissed", Boolean.FALSE);
        store(status, null);
        store(newObject("ScResourceMetrics.ScDatastoreObject", home + "/quota", "", a.id), null);
        updateQuota(a.id);
        contact(a.id, a);
        return a;
    }

    /** Puts the account's contact for the person (its own for itself) into its store, if missing. */
    synchronized void contact(long uid, Account person) {
        String path = "/sc/" + uid + "/contact_" + person.id;
        if (get(path) == null) {
            Record c = newObject("ScContact.ScDatastoreObject", path, person.name, uid);
            set(c, "first_name", "");
            set(c, "last_name", "");
            set(c, "email_addr", person.name);
            set(c, "user_id", new UnsignedLong(person.id));
            set(c, "vm", membership("contacts", "/sc/" + uid + "/accepted_shares", "contacts"));
            store(c, null);
        }
    }

    /** Sets the account's subscription status (the app's status codes); only tests call this. */
    public synchronized void setSubscriptionStatus(String user, int status) {
        Record r = get("/sc/" + account(user).id + "/sub_status");
        set(r, "status", new UnsignedLong(status));
        store(r, null);
    }

    /** Turns two-factor sign-in on or off for the account; only tests call this. */
    public synchronized void setTwoFactor(String user, boolean on) {
        account(user).twoFactor = on;
        saveAccounts();
    }

    public synchronized void setQuota(String user, long quota) {
        account(user).quota = quota;
        saveAccounts();
        updateQuota(account(user).id);
    }

    /** Grants the one-time bonus space; false when the account already had it. */
    synchronized boolean grantBonus(Account a) {
        if (a.bonus) {
            return false;
        }
        a.bonus = true;
        a.quota += Long.parseLong(policy.getProperty("bonus", "262144000"));
        saveAccounts();
        updateQuota(a.id);
        return true;
    }

    // ---- objects

    void watch(Watcher w) {
        watchers.add(w);
    }

    void unwatch(Watcher w) {
        watchers.remove(w);
    }

    synchronized long chid() {
        return chid;
    }

    /** A new number for server-made paths and version keys. */
    synchronized long next() {
        return ++chid;
    }

    synchronized long newVolume() {
        ++volumes;
        saveState();
        return volumes;
    }

    synchronized Obj obj(String path) {
        return objects.get(path);
    }

    /** A copy of the live object at path, or null. */
    public synchronized Record get(String path) {
        Obj o = objects.get(path);
        return o == null || o.deleted ? null : parse(o.rec);
    }

    /** Stores an object as the server does it itself: it gets a new change id, queries are told. */
    public synchronized Record put(Record rec) {
        return parse(store(rec, null).rec);
    }

    public synchronized boolean remove(String path) {
        return remove(path, null);
    }

    /** Snapshot of all objects whose path starts with prefix. */
    synchronized List<Obj> scan(String prefix) {
        return new ArrayList<>(objects.subMap(prefix, prefix + Character.MAX_VALUE).values());
    }

    /** The live objects filed in the folder (its 'filefolder' members). */
    public synchronized List<Record> children(String folder) {
        List<Record> out = new ArrayList<>();
        for (Obj o : scan("/sc/" + owner(folder) + "/")) {
            Record r = o.deleted ? null : parse(o.rec);
            if (r != null && HttpApi.parentOf(r).equals(folder)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Stores a new file in the folder with its bytes, as a finished upload leaves it. */
    public synchronized Record putFile(String folder, String name, byte[] data) throws IOException {
        long uid = owner(folder);
        String path = "/sc/" + uid + "/0_" + next();
        Record f = newObject("ScFileGroup.ScDatastoreObject", path, name, uid);
        set(f, "vm", membership("filefolder", folder, "filefolder"));
        store(f, null);
        String key = "!0_" + next();
        writeFile(path, key, 0, data);
        versionStored(path, key, null);
        return get(path);
    }

    /** Shares the folder with the person, as the owner's share form does; false without the folder. */
    public synchronized boolean share(String folder, String email) {
        return Shares.share(this, folder, new String[] { email }, null);
    }

    /** The emails of the folder's share members (its owner among them), none when it is not shared. */
    public synchronized List<String> shareMembers(String folder) {
        List<String> out = new ArrayList<>();
        for (Record m : Shares.members(this, folder)) {
            out.add(String.valueOf(field(m, "recip_email")));
        }
        return out;
    }

    /** The paths of the account's device records. */
    public synchronized List<String> devices(long uid) {
        List<String> out = new ArrayList<>();
        for (Obj o : scan("/sc/" + uid + "/")) {
            if (!o.deleted && String.valueOf(parse(o.rec).getType()).startsWith("ScMobileDevice.")) {
                out.add(o.path);
            }
        }
        return out;
    }

    /** A wipe of one of the account's devices asked for, as on the web: a pending wipe request. */
    public synchronized Record requestWipe(long uid, String device) {
        Record w = newObject("ScWipeRequest.ScDatastoreObject", "/sc/" + uid + "/0_" + next(), "", uid);
        set(w, "vm", membership("data_wipe", device, "data_wipe"));
        set(w, "authentication_key", Long.toHexString(new SecureRandom().nextLong()));
        set(w, "status", UnsignedLong.ZERO);
        return put(w);
    }

    /**
     * Saves an object a client sent, with the time of the change: fields it leaves out keep their
     * stored value, and the account's status and quota fields stay the server's; a share request
     * is carried out and kept with its status code. Null when the record has no path.
     */
    synchronized Obj save(Record in, Object origin) {
        String path = pathOf(in);
        if (path == null) {
            return null;
        }
        set(in, "tc", Long.valueOf(System.currentTimeMillis() / 1000));
        Obj old = objects.get(path);
        if (String.valueOf(in.getType()).endsWith(Shares.REQUEST)) {
            set(in, "status_code", new UnsignedLong(Shares.request(this, in)));
            // a request made at the path of the folder it is for gets a path of its own, with the
            // folder in its col_paths; the answer tells the client where to watch it
            if (old != null && !old.deleted && !String.valueOf(parse(old.rec).getType()).equals(in.getType())) {
                set(in, "p", new Path("/sc/" + owner(path) + "/0_" + next()));
                set(in, "col_paths", new java.util.Vector<>(List.of(new Path(path))));
            }
            return store(in, origin);
        }
        List<String> owned = serverFields(path);
        if (old != null && !old.deleted) {
            Record prev = parse(old.rec);
            for (Record.Field f : fields(prev)) {
                if (field(in, f.getName()) == null || owned.contains(f.getName())) {
                    set(in, f.getName(), copy(f.getValue()));
                }
            }
        } else if (!owned.isEmpty()) {
            return null;
        }
        Obj o = store(in, origin);
        if (String.valueOf(in.getType()).startsWith("ScReceivedShareInfo.") && Boolean.TRUE.equals(field(in, "hidden"))) {
            Shares.leave(this, in);
        }
        return o;
    }

    synchronized boolean remove(String path, Object origin) {
        Obj o = objects.get(path);
        if (o == null || o.deleted || !serverFields(path).isEmpty()) {
            return false;
        }
        Record r = parse(o.rec);
        set(r, "d", Boolean.TRUE);
        set(r, "ch", Long.valueOf(++chid));
        put(new Obj(path, chid, bytes(r), true), origin);
        deleteFiles(path);
        updateQuota(owner(path));
        return true;
    }

    private Obj store(Record r, Object origin) {
        return store(pathOf(r), r, origin);
    }

    private Obj store(String key, Record r, Object origin) {
        set(r, "ch", Long.valueOf(++chid));
        Obj o = new Obj(key, chid, bytes(r), false);
        put(o, origin);
        return o;
    }

    private void put(Obj o, Object origin) {
        objects.put(o.path, o);
        if (dir != null) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(objectFile(o.path)))) {
                out.writeLong(o.chid);
                out.writeBoolean(o.deleted);
                out.write(o.rec);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            saveState();
        }
        for (Watcher w : watchers) {
            w.changed(o, origin);
        }
    }

    /** Fields only the server sets: the subscription status and the quota figures. */
    private static List<String> serverFields(String path) {
        if (path.endsWith("/sub_status")) {
            return List.of("status", "trial_days_left", "user_verified");
        }
        return path.endsWith("/quota") ? List.of("resource_map") : List.of();
    }

    /** A new object as the server creates it (type, path, display name, creator). */
    static Record newObject(String type, String path, String name, long uid) {
        Record r = new Record(type);
        set(r, "p", new Path(path));
        set(r, "dn", name);
        set(r, "cr", new UnsignedLong(uid));
        set(r, "d", Boolean.FALSE);
        set(r, "tc", Long.valueOf(System.currentTimeMillis() / 1000));
        return r;
    }

    /** A vector membership map with one entry (vn, vp) under key. */
    static Record membership(String name, String parent, String key) {
        Record m = new Record("ScRefVectorMembership");
        set(m, "vn", name);
        set(m, "vp", new Path(parent));
        set(m, "rank", UnsignedLong.ZERO);
        set(m, "single_entry", Boolean.TRUE);
        Record map = new Record();
        set(map, key, m);
        return map;
    }

    // ---- file bytes

    synchronized long fileSize(String path, String key) {
        if (dir == null) {
            byte[] b = files.get(path + "\n" + key);
            return b == null ? -1 : b.length;
        }
        File f = file(path, key);
        return f.exists() ? f.length() : -1;
    }

    synchronized byte[] readFile(String path, String key, long offset, long len) throws IOException {
        long size = fileSize(path, key);
        if (size < 0 || offset > size) {
            return null;
        }
        byte[] out = new byte[(int) Math.min(len < 0 ? size : len, size - offset)];
        if (dir == null) {
            System.arraycopy(files.get(path + "\n" + key), (int) offset, out, 0, out.length);
        } else {
            try (RandomAccessFile f = new RandomAccessFile(file(path, key), "r")) {
                f.seek(offset);
                f.readFully(out);
            }
        }
        return out;
    }

    /** Keeps the first offset bytes of the file and writes data after them. */
    synchronized void writeFile(String path, String key, long offset, byte[] data) throws IOException {
        if (dir == null) {
            byte[] old = files.getOrDefault(path + "\n" + key, new byte[0]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(old, 0, (int) Math.min(offset, old.length));
            b.write(data);
            files.put(path + "\n" + key, b.toByteArray());
        } else {
            File f = file(path, key);
            f.getParentFile().mkdirs();
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                r.setLength(Math.min(offset, r.length()));
                r.seek(r.length());
                r.write(data);
            }
        }
        updateQuota(owner(path));
    }

    private void deleteFiles(String path) {
        files.keySet().removeIf(k -> k.startsWith(path + "\n"));
        File d = dir == null ? null : new File(dir, "files/" + enc(path));
        if (d != null && d.isDirectory()) {
            for (File f : d.listFiles()) {
                f.delete();
            }
            d.delete();
        }
    }

    /** Bytes the account stores. */
    synchronized long usage(long uid) {
        long sum = 0;
        String prefix = "/sc/" + uid + "/";
        if (dir == null) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                sum += e.getKey().startsWith(prefix) ? e.getValue().length : 0;
            }
        } else {
            for (File d : new File(dir, "files").listFiles()) {
                if (dec(d.getName()).startsWith(prefix)) {
                    for (File f : d.listFiles()) {
                        sum += f.length();
                    }
                }
            }
        }
        return sum;
    }

    synchronized boolean fits(long uid, long more) {
        Account a = account(uid);
        return a == null || usage(uid) + more <= a.quota;
    }

    /**
     * Marks a file version as begun: the file group's last version, not on the server yet, with the
     * time the server made it (the request carries no size or date).
     */
    synchronized void versionBegun(String path, String key) {
        Record r = get(path);
        Record map = (Record) copy(field(r, "global_map"));
        map = map == null ? new Record() : map;
        Record info = new Record("ScFileInfo");
        set(info, "present_on_server", Boolean.FALSE);
        set(info, "last_modified", Long.valueOf(System.currentTimeMillis() / 1000));
        set(map, key, info);
        set(r, "global_map", map);
        set(r, "last_key", key);
        store(r, null);
    }

    /**
     * Marks a file version as stored: present on the server with its size, the file group's last
     * version, and an activity event.
     */
    synchronized void versionStored(String path, String key, Object origin) {
        Record r = get(path);
        if (r == null) {
            return;
        }
        Record map = (Record) copy(field(r, "global_map"));
        map = map == null ? new Record() : map;
        Record info = (Record) copy(field(map, key));
        info = info == null ? new Record("ScFileInfo") : info;
        boolean created = map.getNumFields() == (field(map, key) == null ? 0 : 1);
        set(info, "total_size", Long.valueOf(fileSize(path, key)));
        set(info, "present_on_server", Boolean.TRUE);
        if (field(info, "last_modified") == null) {
            set(info, "last_modified", Long.valueOf(System.currentTimeMillis() / 1000));
        }
        set(map, key, info);
        set(r, "global_map", map);
        set(r, "last_key", key);
        store(r, origin);
        activity.add(new Object[] { owner(path), System.currentTimeMillis(),
                created ? "FILE_CREATED" : "FILE_UPDATED", path });
    }

    synchronized List<Object[]> activity(long uid) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] a : activity) {
            if (((Long) a[0]) == uid) {
                out.add(0, a);
            }
        }
        return out;
    }

    private void updateQuota(long uid) {
        Record q = get("/sc/" + uid + "/quota");
        Account a = account(uid);
        if (q == null || a == null) {
            return;
        }
        Record map = new Record();
        set(map, "default_file_storage", resource("quota", a.quota));
        set(map, "committed_file_storage", resource("rusage", usage(uid)));
        set(map, "pending_file_storage", resource("rusage", 0));
        set(q, "resource_map", map);
        store(q, null);
    }

    private static Record resource(String name, long value) {
        Record r = new Record("ScResourceRecord");
        set(r, name, Long.valueOf(value));
        return r;
    }

    // ---- record helpers

    static long owner(String path) {
        String[] p = path.split("/");
        try {
            return p.length > 2 ? Long.parseLong(p[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The fields of a record value, none for any other value. */
    static List<Record.Field> fields(Object r) {
        List<Record.Field> out = new ArrayList<>();
        if (r instanceof Record) {
            for (com.pelvabex.record.util.Iterator it = ((Record) r).iterator(); it.hasNext();) {
                out.add((Record.Field) it.next());
            }
        }
        return out;
    }

    static String pathOf(Record r) {
        Object p = field(r, "p");
        return p == null ? null : p.toString();
    }

    static Object field(Record r, String name) {
        try {
            return r.getValue(name);
        } catch (RecordException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Record r, String name, Object value) {
        try {
            r.setValue(name, value);
        } catch (RecordException e) {
            throw new IllegalStateException(e);
        }
    }

    static Record parse(byte[] b) {
        try {
            Record r = new Record();
            r.setByteArray(b, false);
            return r;
        } catch (RecordException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytes(Record r) {
        try {
            return r.toByteArray(false);
        } catch (RecordException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Values of one record can only be set into another as copies. */
    static Object copy(Object v) {
        return v instanceof Record ? parse(bytes((Record) v)) : v;
    }

    // ---- folder

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("*", "%2A");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private File objectFile(String path) {
        return new File(dir, "objects/" + enc(path));
    }

    private File file(String path, String key) {
        return new File(dir, "files/" + enc(path) + "/" + enc(key));
    }

    private void saveAccounts() {
        if (dir == null) {
            return;
        }
        Properties p = new Properties();
        for (Account a : accounts.values()) {
            p.setProperty(a.name, a.id + " " + a.quota + " " + a.bonus + "," + a.twoFactor + " "
                    + Base64.getEncoder().encodeToString(a.salt) + " " + a.password);
        }
        write(p, "accounts.properties");
    }

    private void saveState() {
        if (dir != null) {
            Properties p = new Properties();
            p.setProperty("chid", "" + chid);
            p.setProperty("volumes", "" + volumes);
            p.setProperty("users", "" + users);
            write(p, "state.properties");
        }
    }

    private void write(Properties p, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            p.store(out, "stand-in cloud server");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() throws IOException {
        Properties state = new Properties();
        Properties acc = new Properties();
        File s = new File(dir, "state.properties");
        File a = new File(dir, "accounts.properties");
        if (s.exists()) {
            try (FileInputStream in = new FileInputStream(s)) {
                state.load(in);
            }
            chid = Long.parseLong(state.getProperty("chid"));
            volumes = Long.parseLong(state.getProperty("volumes"));
            users = Long.parseLong(state.getProperty("users"));
        }
        if (a.exists()) {
            try (FileInputStream in = new FileInputStream(a)) {
                acc.load(in);
            }
        }
        for (String name : acc.stringPropertyNames()) {
            String[] v = acc.getProperty(name).split(" ", 5);
            Account ac = new Account(Long.parseLong(v[0]), name, v[4], Base64.getDecoder().decode(v[3]),
                    Long.parseLong(v[1]));
            ac.bonus = Boolean.parseBoolean(v[2].split(",")[0]);
            ac.twoFactor = Boolean.parseBoolean(v[2].split(",")[1]);
            accounts.put(name.toLowerCase(), ac);
        }
        for (File f : new File(dir, "objects").listFiles()) {
            byte[] b = Files.readAllBytes(f.toPath());
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
            long c = in.readLong();
            boolean deleted = in.readBoolean();
            byte[] rec = new byte[b.length - 9];
            in.readFully(rec);
            objects.put(dec(f.getName()), new Obj(dec(f.getName()), c, rec, deleted));
        }
    }
}
