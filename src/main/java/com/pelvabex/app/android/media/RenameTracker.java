/*
 * Renames one stored item on disk and rewrites the database file paths of the item and, for a
 * directory, of every entry below it. The constructor resolves the reference to a path through
 * OfflineDatabase. renameObject records the directory tree before renaming, because the old paths
 * can no longer be listed afterwards. It then renames the item, updates the root record and calls
 * processPending, which walks the recorded nodes in order and maps each old path to its new one. A
 * tracker serves one rename, since the call drains pending.
 */
package com.pelvabex.app.android.media;

import app.storage.uri.UriFile;
import app.log.Logger;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;

import java.util.Hashtable;
import java.util.LinkedList;

public class RenameTracker {
    private OfflineDatabase database;
    private UriFile root;
    private String newName;
    /**
     * Directory nodes in preorder, each parent ahead of its descendants, so a node's file has been
     * set from its already processed parent by the time the node is polled.
     */
    private LinkedList<Node> pending;
    /**
     * Keyed by a directory's pre-rename path, so processPending can find the node of a child
     * directory it has just located under its new path.
     */
    private Hashtable<String, Node> nodesByPath;

    public RenameTracker(String ref, String newName) {
        database = OfflineDatabase.getInstance();
        try {
            // If the lookup returns null or throws, root stays null and renameObject returns
            // false.
            String filePath = database.getFilePathByDsid(ref);
            if (filePath != null) {
                root = new UriFile(filePath, false);
            }
            pending = new LinkedList<Node>();
            nodesByPath = new Hashtable<String, Node>();
        } catch (DatabaseException exc) {
            //ignore
        }
        this.newName = newName;
    }

    // Records the old paths of all children before the rename, recursing into directories.
    private void addNode(UriFile file) {
        Node node = new Node();

        pending.add(node);
        nodesByPath.put(file.toString(), node);

        for (UriFile child : file.listFiles()) {
            node.childNames.put(child.getName(), child.toString());
            if (child.isDirectoryEntry()) {
                addNode(child);
            }
        }
    }

    public UriFile getRoot() {
        return root;
    }

    public boolean renameObject() {
        if ((root == null) || !root.exists()) {
            return false;
        }
        // Renaming to the current name is treated as a no-op and reported as false.
        if (root.getName().equals(newName)) {
            return false;
        }
        if (root.isDirectoryEntry()) {
            addNode(root);
        }
        // Captured before the rename because the database record is still keyed by the old path.
        String oldPath = root.toString();
        if (root.rename(newName)) {
            try {
                OfflineDatabase.RecordEditor editor = database.editByFilePath(oldPath);
                editor.withFilePath(root.toString());
                editor.update();

                // A node exists only when root is a directory, so a plain file skips the child
                // pass.
                Node node = nodesByPath.get(oldPath);

                if (node != null) {
                    node.file = root;
                    processPending();
                }
                return true;
            } catch (DatabaseException exc) {
                Logger.getInstance().fatal("Fail to update object after the rename", exc);
            }
        }
        return false;
    }

    private void processPending() throws DatabaseException {
        for (; ; ) {
            Node parentNode = pending.pollFirst();

            if (parentNode == null) {
                break;
            }
            // Lists the parent at its new location and matches entries by name against the names
            // recorded before the rename; entries with no recorded name are skipped.
            for (UriFile file : parentNode.file.listFiles()) {
                String name = file.getName();
                String oldPath = parentNode.childNames.get(name);

                if (oldPath == null) {
                    continue;
                }
                OfflineDatabase.RecordEditor editor = database.editByFilePath(oldPath);
                editor.withFilePath(file.toString());
                editor.update();

                Node node = nodesByPath.get(oldPath);

                if (node != null) {
                    node.file = file;
                }
            }
        }
    }

    private final static class Node {
        private UriFile file;
        private Hashtable<String, String> childNames;

        private Node() {
            childNames = new Hashtable<String, String>();
        }
    }
}
