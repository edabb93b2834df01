// Stand-in for the app's cloud server (test code, not part of the app): one query of a client,
// evaluated for real over the stored objects - its scope (an account's store, or a folder and
// what is filed in it), test specs (type, test operations, membership spec, order and paging),
// change id floor and notify mask - and kept open to tell the client later changes.
package stubs.server;

import static stubs.server.Store.field;
import static stubs.server.Store.parse;
import static stubs.server.Store.set;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Query {
    static final int UPDATE = 1;
    static final int REMOVE = 2;
    static final int UPDATES_COMPLETE = 3;
    static final int FAIL_TEST_SPEC = 9;

    final long id;
    final long mask;
    private final String scope;
    /** A scope below an account's store names a folder: the query reaches it and what is filed in it. */
    private final String folder;
    private final long chidMin;
    private final List<Record> specs = new ArrayList<>();
    private final Set<String> members = new HashSet<>();

    Query(Record q) {
        Object qid = field(q, "id");
        Object path = field(q, "path");
        Object min = field(q, "chid_min");
        id = qid == null ? -1 : num(qid);
        mask = field(q, "notify_mask") == null ? 0 : num(field(q, "notify_mask"));
        String p = path == null ? "" : path.toString();
        folder = p.split("/").length > 3 ? p : null;
        scope = (folder == null ? p : "/sc/" + Store.owner(p)) + "/";
        chidMin = min == null || Boolean.TRUE.equals(field(q, "ignore_chid_min")) ? 0 : num(min);
        Object s = field(q, "test_specs");
        for (Record.Field f : Store.fields(s)) {
            if (f.getValue() instanceof Record) {
                specs.add((Record) f.getValue());
            }
        }
    }

    /** The results a new query gets: {type, object}. */
    synchronized List<Object[]> run(Store store) {
        List<Store.Obj> all = scan(store);
        List<Object[]> out = new ArrayList<>();
        for (Record spec : specs) {
            List<Store.Obj> hits = new ArrayList<>();
            List<Record> recs = new ArrayList<>();
            for (Store.Obj o : all) {
                Record r = o.deleted ? null : parse(o.rec);
                if (r != null && matches(spec, r, o.path, all)) {
                    hits.add(o);
                    recs.add(r);
                }
            }
            order(spec, hits, recs);
            long first = num(field(spec, "resfirst"));
            long max = field(spec, "resmax") == null ? -1 : num(field(spec, "resmax"));
            for (int i = (int) first; i < hits.size() && (max < 0 || i < first + max); i++) {
                Store.Obj o = hits.get(i);
                if (members.add(o.path) && o.chid >= chidMin) {
                    out.add(new Object[] { UPDATE, o });
                }
            }
        }
        if (chidMin > 0) {
            // objects changed since the client's copy that are no longer in the results
            for (Store.Obj o : all) {
                if (o.chid >= chidMin && !members.contains(o.path) && ofSpecType(parse(o.rec).getType())) {
                    out.add(new Object[] { o.deleted || (mask & 256) == 0 ? REMOVE : FAIL_TEST_SPEC, o });
                }
            }
        }
        return out;
    }

    /** What an open query tells its client about a changed object, or null for nothing. */
    synchronized Integer changed(Store.Obj o, Store store) {
        if (!o.path.startsWith(scope) || folder != null && !within(store, o.path)) {
            return null;
        }
        boolean was = members.contains(o.path);
        boolean now = false;
        if (!o.deleted) {
            Record r = parse(o.rec);
            List<Store.Obj> all = null;
            for (Record spec : specs) {
                if (field(spec, "member_spec") instanceof Record && all == null) {
                    all = scan(store);
                }
                now |= matches(spec, r, o.path, all);
            }
        }
        if (now) {
            members.add(o.path);
            return (mask & 1) != 0 || (was && (mask & 128) != 0) ? Integer.valueOf(UPDATE) : null;
        }
        if (!was) {
            return null;
        }
        members.remove(o.path);
        if (o.deleted || (mask & 256) == 0) {
            return (mask & 6) != 0 ? Integer.valueOf(REMOVE) : null;
        }
        return FAIL_TEST_SPEC;
    }

    /** The stored objects the query reaches. */
    private List<Store.Obj> scan(Store store) {
        List<Store.Obj> all = store.scan(scope);
        if (folder != null) {
            all.removeIf(o -> !within(store, o.path));
        }
        return all;
    }

    /** Whether the object at path is the scope's folder or filed in it, at any depth. */
    private boolean within(Store store, String path) {
        for (String p = path; !p.equals(folder); ) {
            Store.Obj o = store.obj(p);
            if (o == null) {
                return false;
            }
            p = HttpApi.parentOf(parse(o.rec));
        }
        return true;
    }

    static Record result(int type, long chid, Store.Obj o) {
        Record r = new Record("ScRemoteQueryResult");
        set(r, "type", Long.valueOf(type));
        set(r, "chid", Long.valueOf(o == null ? chid : o.chid));
        if (o != null) {
            set(r, "path", new Path(o.path));
            set(r, "DsObjRec", o.rec);
        }
        return r;
    }

    private boolean ofSpecType(String type) {
        for (Record spec : specs) {
            Object t = field(spec, "type");
            if (t == null || isA(type, t.toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Record spec, Record o, String path, List<Store.Obj> all) {
        Object type = field(spec, "type");
        Object op = field(spec, "testop");
        Object member = field(spec, "member_spec");
        return (type == null || isA(o.getType(), type.toString()))
                && (!(op instanceof Record) || test((Record) op, o))
                && (!(member instanceof Record) || member((Record) member, o, path, all));
    }

    /** A type names its chain, most derived first: "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject". */
    private static boolean isA(String type, String t) {
        return type != null && (type.equals(t) || type.endsWith("." + t));
    }

    private static boolean test(Record op, Record o) {
        String t = String.valueOf(op.getType());
        String kind = t.indexOf('.') < 0 ? t : t.substring(0, t.indexOf('.'));
        switch (kind) {
            case "ScAndOp":
                return test(rec(op, "op_left"), o) && test(rec(op, "op_right"), o);
            case "ScOrOp":
                return test(rec(op, "op_left"), o) || test(rec(op, "op_right"), o);
            case "ScSubObjectOp": {
                Object v = field(o, String.valueOf(field(op, "field_name")));
                return v instanceof Record && test(rec(op, "inner_op"), (Record) v);
            }
            case "ScMapOp":
                return mapTest(op, o);
            case "ScFieldsNotEqualOp":
                return compare(field(o, String.valueOf(field(op, "field_left"))),
                        field(o, String.valueOf(field(op, "field_right"))), false) != 0;
            default:
                break;
        }
        Object name = field(op, "fname");
        Object v = name == null ? null : field(o, name.toString());
        if (v == null) {
            // a missing field gives the test's default result
            return Boolean.TRUE.equals(field(op, "default"));
        }
        int c = compare(v, field(op, "value"), kind.equals("ScCaselessCompareOp"));
        switch (kind) {
            case "ScNotEqualOp":
                return c != 0;
            case "ScGreaterThanEqualOp":
                return c >= 0;
            case "ScGreaterThanOp":
                return c > 0;
            case "ScLessThanEqualOp":
                return c <= 0;
            case "ScLessThanOp":
                return c < 0;
            default:
                return c == 0;
        }
    }

    /** Map modes: 1 the entry under a key name, 2 any entry, 3 the entry under the key a field holds. */
    private static boolean mapTest(Record op, Record o) {
        Object map = field(o, String.valueOf(field(op, "map_field_name")));
        Record entryOp = rec(op, "map_entry_op");
        if (!(map instanceof Record)) {
            return false;
        }
        long mode = num(field(op, "mode"));
        if (mode == 2) {
            for (Record.Field f : Store.fields(map)) {
                Object e = f.getValue();
                if (e instanceof Record && test(entryOp, (Record) e)) {
                    return true;
                }
            }
            return false;
        }
        Object key = mode == 1 ? field(op, "map_key_name") : field(o, String.valueOf(field(op, "map_key_field_name")));
        Object e = key == null ? null : field((Record) map, key.toString());
        return e instanceof Record && test(entryOp, (Record) e);
    }

    /** Child spec: a member of vector vec_name of vec_id. Parent spec: has such members. */
    private static boolean member(Record spec, Record o, String path, List<Store.Obj> all) {
        String vec = String.valueOf(field(spec, "vec_name"));
        if (String.valueOf(spec.getType()).startsWith("ScChildSpec")) {
            Object id = field(spec, "vec_id");
            return inVector(o, vec, id == null || id.toString().isEmpty() ? null : id.toString());
        }
        for (Store.Obj c : all) {
            if (!c.deleted && inVector(parse(c.rec), vec, path)) {
                return true;
            }
        }
        return false;
    }

    /** Images filed in a folder are also members of its "gallery" vector. */
    static boolean inVector(Record o, String vec, String parent) {
        if (vec.equals("gallery") && String.valueOf(o.getType()).contains("ScImg.") && inVector(o, "filefolder", parent)) {
            return true;
        }
        for (Record.Field f : Store.fields(field(o, "vm"))) {
            Object e = f.getValue();
            if (e instanceof Record && vec.equals(String.valueOf(field((Record) e, "vn")))
                    && !Boolean.TRUE.equals(field((Record) e, "rm"))
                    && (parent == null || parent.equals(String.valueOf(field((Record) e, "vp"))))) {
                return true;
            }
        }
        return false;
    }

    private static void order(Record spec, List<Store.Obj> hits, List<Record> recs) {
        Object by = field(spec, "order_by_fld");
        if (by == null) {
            return;
        }
        boolean down = Boolean.FALSE.equals(field(spec, "order_ascend"));
        Integer[] idx = new Integer[hits.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Comparator<Integer> c = (a, b) -> compare(field(recs.get(a), by.toString()), field(recs.get(b), by.toString()), false);
        Arrays.sort(idx, down ? c.reversed() : c);
        List<Store.Obj> sorted = new ArrayList<>();
        for (Integer i : idx) {
            sorted.add(hits.get(i));
        }
        hits.clear();
        hits.addAll(sorted);
    }

    private static int compare(Object a, Object b, boolean caseless) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b) ? 0 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean || a instanceof Record || b instanceof Record) {
            return a.equals(b) ? 0 : 1;
        }
        return caseless ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof UnsignedLong) {
            return ((UnsignedLong) v).longValue();
        }
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        return v instanceof Path ? v.toString() : v;
    }

    static long num(Object v) {
        Object p = plain(v);
        return p instanceof Long ? (Long) p : 0;
    }

    static Record rec(Record r, String name) {
        Object v = field(r, name);
        return v instanceof Record ? (Record) v : new Record();
    }
}
