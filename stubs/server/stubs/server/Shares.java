// Stand-in for the app's cloud server (test code, not part of the app): folder shares kept on the
// store - the folder's 'sharefolder_perms' permission set, one ScShareListElem per member (the
// owner and each recipient), and in each recipient's store the received-share record and the
// contacts of sharer and recipient - made by the share web forms and by the share requests clients
// save (permission set updates, share list add and remove requests), which the server carries out
// and answers with their status code. A recipient leaves by hiding the received-share record. A
// member writes into the shared folder only as its rights allow.
package stubs.server;

import static stubs.server.Store.copy;
import static stubs.server.Store.field;
import static stubs.server.Store.set;

import com.pelvabex.record.Record;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.List;

final class Shares {
    static final String REQUEST = "ScShareRequestBase.ScDatastoreObject";
    private static final String MEMBERS = "share_list_sharefolder_perms";
    /** filefolder rights: read + recursive (view only); with write (add and edit). */
    private static final long VIEW = 9;
    private static final long EDIT = 11;
    private static final long WRITE = 2;

    private Shares() {
    }

    /**
     * Shares the folder with the recipients: edit true/false sets the folder's rights, null keeps
     * those of a shared folder (view only for a new share). False when there is no such folder.
     */
    static boolean share(Store store, String folder, String[] emails, Boolean edit) {
        Record f = store.get(folder);
        if (f == null) {
            return false;
        }
        long now = rights(f);
        setRights(store, f, edit != null ? (edit ? EDIT : VIEW) : now != 0 ? now : VIEW);
        List<Record> members = members(store, folder);
        Store.Account owner = store.account(Store.owner(folder));
        if (members.isEmpty() && owner != null) {
            members.add(addMember(store, folder, owner.name, owner));
        }
        for (String e : emails) {
            if (!e.trim().isEmpty() && member(members, e.trim()) == null) {
                members.add(addMember(store, folder, e.trim(), owner));
            }
        }
        return true;
    }

    /** Carries out a share request a client saved: its status code, 2 done or 3 failed. */
    static long request(Store store, Record req) {
        String type = String.valueOf(req.getType());
        String folder = target(req);
        Record f = folder == null ? null : store.get(folder);
        if (f == null) {
            return 3;
        }
        if (type.startsWith("ScPermSetUpdateRequest.")) {
            Record map = (Record) copy(field(f, "permset_map"));
            map = map == null ? new Record() : map;
            for (Record.Field e : Store.fields(field(req, "permset_map"))) {
                set(map, e.getName(), copy(e.getValue()));
            }
            set(f, "permset_map", map);
            store.put(f);
            if (rights(f) == 0) {
                unshare(store, folder);
            }
            return 2;
        }
        String recipient = String.valueOf(field(req, "recip_name"));
        if (type.startsWith("ScShareListAddRequest.")) {
            return share(store, folder, new String[] { recipient }, null) ? 2 : 3;
        }
        Record m = member(members(store, folder), recipient);
        if (!type.startsWith("ScShareListRmvRequest.") || m == null) {
            return 3;
        }
        remove(store, folder, m);
        return 2;
    }

    /**
     * Whether the account may write into the folder: its own, or one within a folder shared with it
     * whose rights have write. Another account's folder that no share reaches is not writable.
     */
    static boolean writable(Store store, long uid, String folder) {
        for (String p = folder; !p.isEmpty(); ) {
            if (Store.owner(p) == uid) {
                return true;
            }
            Record f = store.get(p);
            if (f == null) {
                return false;
            }
            if (rights(f) != 0) {
                Store.Account a = store.account(uid);
                return (rights(f) & WRITE) != 0 && a != null && member(members(store, p), a.name) != null;
            }
            p = HttpApi.parentOf(f);
        }
        return false;
    }

    /**
     * Whether the account may change the object at path: the folders it is filed in before and, for
     * a record saved over it (null: its contents or its removal), after must be writable.
     */
    static boolean mayChange(Store store, long uid, String path, Record in) {
        for (Record r : new Record[] { path == null ? null : store.get(path), in }) {
            String folder = r == null ? "" : HttpApi.parentOf(r);
            if (!folder.isEmpty() && !writable(store, uid, folder)) {
                return false;
            }
        }
        return true;
    }

    /** The recipient who hid the received-share record leaves the share. */
    static void leave(Store store, Record info) {
        String folder = null;
        for (Record.Field f : Store.fields(field(info, "vm"))) {
            Object e = f.getValue();
            if (e instanceof Record && "share_recv_info".equals(String.valueOf(field((Record) e, "vn")))) {
                folder = String.valueOf(field((Record) e, "vp"));
            }
        }
        Store.Account a = folder == null ? null : store.account(Store.owner(Store.pathOf(info)));
        Record m = a == null ? null : member(members(store, folder), a.name);
        if (m != null) {
            remove(store, folder, m);
        }
    }

    /** Takes the member off the share; with only the owner left the folder is no longer shared. */
    private static void remove(Store store, String folder, Record m) {
        List<Record> members = members(store, folder);
        drop(store, folder, m);
        if (members.size() <= 2) {
            unshare(store, folder);
        }
    }

    /** Removes a share list element and the recipient's received-share record. */
    private static void drop(Store store, String folder, Record m) {
        store.remove(Store.pathOf(m));
        store.remove(received(folder, Query.num(field(m, "recip_id"))));
    }

    /** Where a recipient's record of a received share is: the client reads it there to leave. */
    private static String received(String folder, long recipient) {
        return "/sc/" + recipient + "/ri_sharefolder_perms" + folder.substring(3).replace('/', '_');
    }

    /** The folder a request is for: its first collection path, else its own path. */
    private static String target(Record req) {
        for (Record.Field p : Store.fields(field(req, "col_paths"))) {
            if (p.getValue() != null) {
                return p.getValue().toString();
            }
        }
        return Store.pathOf(req);
    }

    private static void unshare(Store store, String folder) {
        Record f = store.get(folder);
        if (rights(f) != 0) {
            setRights(store, f, 0);
        }
        for (Record m : members(store, folder)) {
            drop(store, folder, m);
        }
    }

    /** The folder's filefolder rights in its share, 0 when it is not shared. */
    private static long rights(Record f) {
        Record entry = Query.rec(Query.rec(f, "permset_map"), "sharefolder_perms");
        return Query.num(field(entry, "col_perms")) == 0 ? 0 : Query.num(field(Query.rec(entry, "map"), "filefolder"));
    }

    private static void setRights(Store store, Record f, long filefolder) {
        Record set = new Record("ScPermissionsSet");
        set(set, MEMBERS, new UnsignedLong(filefolder == 0 ? 0 : 1));
        set(set, "filefolder", new UnsignedLong(filefolder));
        Record entry = new Record();
        set(entry, "col_perms", new UnsignedLong(filefolder));
        set(entry, "map", set);
        Record map = (Record) copy(field(f, "permset_map"));
        map = map == null ? new Record() : map;
        set(map, "sharefolder_perms", entry);
        set(f, "permset_map", map);
        store.put(f);
    }

    /** The live share list elements of the folder. */
    static List<Record> members(Store store, String folder) {
        List<Record> out = new ArrayList<>();
        for (Store.Obj o : store.scan("/sc/" + Store.owner(folder) + "/")) {
            Record r = o.deleted ? null : Store.parse(o.rec);
            if (r != null && String.valueOf(r.getType()).startsWith("ScShareListElem.")
                    && Query.inVector(r, MEMBERS, folder)) {
                out.add(r);
            }
        }
        return out;
    }

    private static Record member(List<Record> members, String email) {
        for (Record m : members) {
            if (email.equalsIgnoreCase(String.valueOf(field(m, "recip_email")))) {
                return m;
            }
        }
        return null;
    }

    private static Record addMember(Store store, String folder, String email, Store.Account owner) {
        long uid = Store.owner(folder);
        Store.Account recipient = store.account(email);
        Record m = Store.newObject("ScShareListElem.ScDatastoreObject", "/sc/" + uid + "/0_" + store.next(), email, uid);
        set(m, "recip_email", email);
        set(m, "recip_id", new UnsignedLong(recipient == null ? 0 : recipient.id));
        set(m, "sharer_email", owner == null ? "" : owner.name);
        set(m, "sharer_id", new UnsignedLong(uid));
        set(m, "vm", Store.membership(MEMBERS, folder, MEMBERS + "$" + folder));
        if (recipient != null && owner != null && recipient.id != uid) {
            // the share waits in the recipient's store until the recipient's client answers it
            Record info = Store.newObject("ScReceivedShareInfo.ScDatastoreObject", received(folder, recipient.id),
                    String.valueOf(field(store.get(folder), "dn")), uid);
            Record permset = new Record();
            set(permset, "sharefolder_perms", copy(field(Query.rec(Query.rec(store.get(folder), "permset_map"), "sharefolder_perms"), "map")));
            set(info, "permset", permset);
            set(info, "vm", Store.membership("share_recv_info", folder, "share_recv_info"));
            store.put(info);
            store.contact(uid, recipient);
            store.contact(recipient.id, owner);
        }
        return store.put(m);
    }
}
