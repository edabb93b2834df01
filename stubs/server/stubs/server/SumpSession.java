// Stand-in for the app's cloud server (test code, not part of the app): one client connection
// speaking the binary protocol - sc.hello / sc.auth (MD5 challenge) / sc.createchannel /
// sc.heartbeat on the proto channel, VolBootstrap, the volume relay (GetObject, SaveObject,
// RemoveObject, BucketChid, ExecuteQuery, OpenQuery, CloseQuery with live QueryResult updates)
// and GetFile / PushFile on file channels.
package stubs.server;

import static stubs.server.Store.field;
import static stubs.server.Store.set;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SumpSession implements Store.Watcher {
    private final Store store;
    private final InputStream in;
    private final OutputStream out;
    private final Map<Long, String> channels = new ConcurrentHashMap<>();
    /** Open queries by "channel:message id". */
    private final Map<String, Object[]> queries = new ConcurrentHashMap<>();
    /** Uploads waiting for the client's bytes, by the id of the server's GetFile request. */
    private final Map<Long, Object[]> uploads = new ConcurrentHashMap<>();
    private Store.Account user;
    private Store.Account authed;
    private byte[] nonce;
    private long nextId = 1;

    SumpSession(Store store, InputStream in, OutputStream out) {
        this.store = store;
        this.in = in;
        this.out = out;
        channels.put(0L, "ScProtoChannel");
    }

    void run() throws IOException, RecordException {
        store.watch(this);
        try {
            for (Wire.Msg m = Wire.read(in); m != null; m = Wire.read(in)) {
                String channel = channels.get(m.channel);
                if ("ScProtoChannel".equals(channel)) {
                    proto(m);
                } else if (authed == null || channel == null) {
                    return;
                } else if (channel.equals("ScVolumeRelayServer")) {
                    relay(m);
                } else if (channel.equals("ScFileChannel")) {
                    file(m);
                } else if (channel.equals("ScVolumeBootstrapChannel")) {
                    Record r = new Record("ScBootstrapMsg");
                    set(r, "id", Long.valueOf(store.newVolume()));
                    reply(m, r);
                }
            }
        } finally {
            store.unwatch(this);
        }
    }

    private void proto(Wire.Msg m) throws IOException, RecordException {
        switch (m.type) {
            case "sc.hello": {
                user = store.account(String.valueOf(field(m.rec, "username")));
                Record r = new Record("ScHelloResponse");
                set(r, "result", new UnsignedLong(user == null ? 1 : 0));
                if (user != null) {
                    nonce = new byte[16];
                    new SecureRandom().nextBytes(nonce);
                    set(r, "salt", user.salt);
                    set(r, "nonce", nonce);
                    set(r, "hashAlgorithm", new UnsignedLong(1));
                    set(r, "heartbeatInterval", new UnsignedLong(60));
                }
                reply(m, r);
                break;
            }
            case "sc.auth": {
                Object hash = field(m.rec, "hash");
                boolean ok = user != null && hash instanceof byte[]
                        && Arrays.equals((byte[]) hash, Wire.md5(nonce, user.hash()));
                // a wrong password is refused (2) before the second factor (14) is asked for
                boolean device = user == null || !user.twoFactor || !ok;
                for (String id : user == null ? java.util.Set.<String>of() : user.trusted) {
                    Object twofa = field(m.rec, "twofahash");
                    device |= twofa instanceof byte[] && Arrays.equals((byte[]) twofa, Wire.md5(nonce, id.getBytes()));
                }
                ok &= device;
                Record r = new Record("ScAuthenticationResponse");
                set(r, "authenticationResult", new UnsignedLong(user == null ? 1 : ok ? 0 : device ? 2 : 14));
                if (ok) {
                    authed = user;
                    set(r, "userId", new UnsignedLong(user.id));
                    set(r, "displayName", user.name);
                    set(r, "stime", Long.valueOf(System.currentTimeMillis()));
                }
                reply(m, r);
                break;
            }
            case "sc.createchannel":
                if (authed != null) {
                    channels.put(num(field(m.rec, "channelID")), String.valueOf(field(m.rec, "objectType")));
                    reply(m, m.rec);
                }
                break;
            case "sc.heartbeat":
                reply(m, new Record("ScEmptyMessage"));
                break;
            default:
                break;
        }
    }

    private void relay(Wire.Msg m) throws IOException, RecordException {
        Record r = new Record("ScDatastoreMsg");
        switch (m.type) {
            case "GetObject": {
                Store.Obj o = store.obj(String.valueOf(field(m.rec, "path")));
                status(r, o == null || o.deleted ? 1 : 0, o == null || o.deleted ? null : o.rec);
                break;
            }
            case "SaveObject": {
                // status 2: access denied, where a share gives the user no write
                Object b = field(m.rec, "DsObjRec");
                Record in = b instanceof byte[] ? Store.parse((byte[]) b) : null;
                boolean may = in == null || Shares.mayChange(store, authed.id, Store.pathOf(in), in);
                Store.Obj o = in != null && may ? store.save(in, this) : null;
                status(r, o == null ? may ? 3 : 2 : 0, o == null ? null : o.rec);
                break;
            }
            case "RemoveObject": {
                String path = String.valueOf(field(m.rec, "path"));
                boolean may = Shares.mayChange(store, authed.id, path, null);
                status(r, !may ? 2 : store.remove(path, this) ? 0 : 1, null);
                break;
            }
            case "BucketChid":
                r = new Record("ScBucketChidMsg");
                set(r, "bucket", field(m.rec, "bucket"));
                set(r, "chid", Long.valueOf(store.chid()));
                break;
            case "ExecuteQuery":
            case "OpenQuery": {
                Object q = field(m.rec, "query");
                Query query = new Query(q instanceof Record ? (Record) q : new Record());
                // no change comes between the results and the first live update
                synchronized (store) {
                    if (m.type.equals("OpenQuery")) {
                        queries.put(m.channel + ":" + query.id, new Object[] { m, query });
                    }
                    for (Object[] res : query.run(store)) {
                        send(m.channel, m.id, Wire.RESPONSE, "QueryResult",
                                Query.result((Integer) res[0], 0, (Store.Obj) res[1]), null);
                    }
                    send(m.channel, m.id, Wire.RESPONSE, "QueryResult",
                            Query.result(Query.UPDATES_COMPLETE, store.chid(), null), null);
                }
                return;
            }
            case "CloseQuery":
                queries.remove(m.channel + ":" + num(field(m.rec, "id")));
                return;
            default:
                return;
        }
        reply(m, r);
    }

    private void file(Wire.Msg m) throws IOException, RecordException {
        String path = String.valueOf(field(m.rec, "group_path"));
        String key = String.valueOf(field(m.rec, "group_key"));
        Record r = new Record("ScFileChanStatus");
        if (m.type.equals("GetFile") && m.flags != 0) {
            Object[] up = uploads.remove(m.id);
            if (up != null) {
                pushed(up, num(field(m.rec, "status")) == 0 ? m.file : null);
            }
            return;
        }
        if (m.type.equals("GetFile")) {
            long want = num(field(m.rec, "bytes_requested"));
            byte[] data = store.readFile(path, key, num(field(m.rec, "offset")), want > 0 ? want : -1);
            set(r, "status", new UnsignedLong(data == null ? 3 : 0));
            set(r, "descrip", path);
            send(m.channel, m.id, Wire.RESPONSE | (data == null ? 0 : Wire.FILE), "GetFile", r, data);
        } else if (m.type.equals("PushFile")) {
            long total = num(field(m.rec, "bytes_requested"));
            long have = Math.max(0, store.fileSize(path, key));
            if (have > total) {
                store.writeFile(path, key, 0, new byte[0]);
                have = 0;
            }
            Object[] up = { m, path, key, have, total };
            if (have == total || !store.fits(Store.owner(path), total - have)) {
                pushed(up, new byte[0]);
                return;
            }
            long id;
            synchronized (this) {
                id = nextId++;
            }
            uploads.put(id, up);
            Record get = new Record("ScFileMsg");
            set(get, "group_path", new Path(path));
            set(get, "group_key", key);
            set(get, "bytes_requested", Long.valueOf(total - have));
            set(get, "offset", Long.valueOf(have));
            send(m.channel, id, 0, "GetFile", get, null);
        }
    }

    /** Stores the bytes the client sent for an upload and answers its PushFile. */
    private void pushed(Object[] up, byte[] data) throws IOException, RecordException {
        Wire.Msg m = (Wire.Msg) up[0];
        String path = (String) up[1];
        String key = (String) up[2];
        long status = 4;
        long more = (Long) up[4] - (Long) up[3];
        if (more > 0 && !store.fits(Store.owner(path), more)) {
            status = 1;
        } else if (data != null) {
            store.writeFile(path, key, (Long) up[3], data);
            if (store.fileSize(path, key) == (Long) up[4]) {
                status = 0;
                store.versionStored(path, key, this);
            }
        }
        Record r = new Record("ScFileChanStatus");
        set(r, "status", new UnsignedLong(status));
        set(r, "descrip", path);
        reply(m, r);
    }

    @Override
    public void changed(Store.Obj o, Object origin) {
        for (Object[] q : queries.values()) {
            Wire.Msg m = (Wire.Msg) q[0];
            Query query = (Query) q[1];
            Integer type = query.changed(o, store);
            if (type != null && !(origin == this && (query.mask & 32) != 0)) {
                try {
                    send(m.channel, m.id, Wire.RESPONSE, "QueryResult", Query.result(type, 0, o), null);
                } catch (IOException | RecordException e) {
                    queries.clear();
                }
            }
        }
    }

    private static void status(Record r, long status, byte[] rec) {
        set(r, "status", new UnsignedLong(status));
        if (rec != null) {
            set(r, "DsObjRec", rec);
        }
    }

    private void reply(Wire.Msg m, Record r) throws IOException, RecordException {
        send(m.channel, m.id, Wire.RESPONSE, m.type, r, null);
    }

    private void send(long channel, long id, int flags, String type, Record r, byte[] file)
            throws IOException, RecordException {
        synchronized (out) {
            Wire.write(out, channel, id, flags, type, r, file);
        }
    }

    private static long num(Object v) {
        return v instanceof UnsignedLong ? ((UnsignedLong) v).longValue() : v instanceof Long ? (Long) v : 0;
    }
}
