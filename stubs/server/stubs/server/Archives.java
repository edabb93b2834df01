// Stand-in for the app's cloud server (test code, not part of the app): protected folders. The
// platform API's archives calls (PUT {api}/archives with the folders' settings, DELETE
// {api}/archives/<folder>) keep each folder's settings on the account's Magic Briefcase record,
// under "archive" -> "archives" (archive_id, source_folder_ds_id, scheme, max_archives, status,
// last_run, workspace), where the client reads them. A folder's archive is a folder filed in the
// account's store root (/sc/<id>), the archive_id; each run of the protection copies the folder
// into it, keeping at most max_archives copies. A run is made when protection is switched on.
package stubs.server;

import static stubs.server.Store.copy;
import static stubs.server.Store.field;
import static stubs.server.Store.set;

import com.pelvabex.record.Record;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Archives {
    private Archives() {
    }

    /** Carries out an archives call of the account; false when a folder or archive is not there. */
    static synchronized boolean serve(Store store, long uid, String method, String folder, String xml) {
        Record data = store.get("/sc/" + uid + "/2");
        if (data == null) {
            return false;
        }
        Record archive = (Record) copy(field(data, "archive"));
        archive = archive == null ? new Record() : archive;
        Record archives = (Record) copy(field(archive, "archives"));
        archives = archives == null ? new Record() : archives;
        if (method.equals("DELETE")) {
            Record kept = new Record();
            for (Record.Field f : Store.fields(archives)) {
                if (!(f.getValue() instanceof Record) || !folder.equals(field((Record) f.getValue(), "source_folder_ds_id"))) {
                    set(kept, f.getName(), copy(f.getValue()));
                }
            }
            if (kept.getNumFields() == archives.getNumFields()) {
                return false;
            }
            archives = kept;
        } else {
            NodeList list;
            try {
                list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getElementsByTagName("archive");
            } catch (Exception e) {
                return false;
            }
            for (int i = 0; i < list.getLength(); i++) {
                if (!update(store, uid, archives, (Element) list.item(i))) {
                    return false;
                }
            }
        }
        set(archive, "archives", archives);
        set(data, "archive", archive);
        store.put(data);
        return true;
    }

    /** Applies one folder's settings; a folder switched on gets its archive and a run. */
    private static boolean update(Store store, long uid, Record archives, Element e) {
        String source = e.getAttribute("sourceFolderDsId");
        Record folder = store.get(source);
        if (folder == null || Store.owner(source) != uid) {
            return false;
        }
        Record entry = null;
        for (Record.Field f : Store.fields(archives)) {
            if (f.getValue() instanceof Record && source.equals(field((Record) f.getValue(), "source_folder_ds_id"))) {
                entry = (Record) f.getValue();
            }
        }
        String status = text(e, "status");
        boolean on = "ACTIVE".equalsIgnoreCase(status);
        if (entry == null) {
            if (!on) {
                return true;
            }
            String box = "/sc/" + uid + "/0_" + store.next();
            Record f = Store.newObject(Store.FOLDER_TYPE, box, String.valueOf(field(folder, "dn")), uid);
            set(f, "vm", Store.membership("filefolder", "/sc/" + uid, "filefolder"));
            store.put(f);
            entry = new Record();
            set(entry, "archive_id", box);
            set(entry, "source_folder_ds_id", source);
        }
        boolean run = on && !"ACTIVE".equalsIgnoreCase(String.valueOf(field(entry, "status")));
        set(entry, "status", status);
        if (text(e, "scheme") != null) {
            set(entry, "scheme", text(e, "scheme"));
        }
        if (text(e, "maxArchives") != null) {
            set(entry, "max_archives", Long.valueOf(text(e, "maxArchives")));
        }
        if (text(e, "workspace") != null) {
            set(entry, "workspace", text(e, "workspace"));
        }
        if (run) {
            String box = String.valueOf(field(entry, "archive_id"));
            String copyPath = "/sc/" + uid + "/0_" + store.next();
            Record c = Store.newObject(Store.FOLDER_TYPE, copyPath,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), uid);
            set(c, "vm", Store.membership("filefolder", box, "filefolder"));
            store.put(c);
            if (!copyTree(store, uid, source, copyPath)) {
                return false;
            }
            List<Record> runs = store.children(box);
            runs.sort(Comparator.comparing(r -> Query.num(field(r, "ch"))));
            Object max = field(entry, "max_archives");
            for (int i = 0; max != null && i < runs.size() - Query.num(max); i++) {
                removeTree(store, Store.pathOf(runs.get(i)));
            }
            set(entry, "last_run", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        set(archives, String.valueOf(field(entry, "archive_id")), entry);
        return true;
    }

    /** Copies what is filed in a folder, with the files' bytes, into another folder. */
    private static boolean copyTree(Store store, long uid, String from, String to) {
        for (Record o : store.children(from)) {
            String type = String.valueOf(o.getType());
            String path = "/sc/" + uid + "/0_" + store.next();
            Record c = Store.newObject(type, path, String.valueOf(field(o, "dn")), uid);
            set(c, "vm", Store.membership("filefolder", to, "filefolder"));
            Object key = field(o, "last_key");
            if (type.contains("ScCollection")) {
                store.put(c);
                if (!copyTree(store, uid, Store.pathOf(o), path)) {
                    return false;
                }
            } else if (key != null) {
                set(c, "last_key", key.toString());
                set(c, "global_map", copy(field(o, "global_map")));
                try {
                    byte[] bytes = store.readFile(Store.pathOf(o), key.toString(), 0, -1);
                    store.put(c);
                    store.writeFile(path, key.toString(), 0, bytes);
                } catch (IOException ex) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void removeTree(Store store, String path) {
        for (Record c : store.children(path)) {
            removeTree(store, Store.pathOf(c));
        }
        store.remove(path);
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
