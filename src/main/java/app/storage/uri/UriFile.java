/*
 * Wraps either a plain file path or a content-provider document URI behind one file-like API. Each
 * operation checks whether the URI scheme is "file": file URIs go through java.io.File, and other
 * URIs go through the held ContentResolver and DocumentsContract. Metadata (existence, name, size,
 * modification time, directory flag) is loaded lazily on the first getter call and cached until
 * resetMetadata clears it. newChild returns an uncreated placeholder that still carries the
 * parent's URI; mkdirs, or the create step inside moveToFile, turns it into a real document and
 * replaces uri with the created document's URI. The stream copies in moveToFile, copyToFile and
 * fetchLocalPath all use copyStream.
 */
package app.storage.uri;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import app.log.Logger;
import app.core.PlatformProvider;
import app.util.Android;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.sugarsync.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * UriFile
 *
 * This class handles native Uri paths and native file paths in the same way by abstracting paths to
 * one easy to use class, so you can work with paths as with a file. Ordinary Java File class can open file path but
 * can not open native Uris. Native Uris are opened through the ContentResolver kept internally.
 */
@SuppressLint("NewApi")
public class UriFile {
    /**
     * Current location. It is replaced after a successful create, mkdirs or rename, and for a
     * placeholder from newChild it is still the parent's URI.
     */
    private Uri uri;
    /**
     * Set by loadMetadata from the File or the MIME type, or directly by newChild for
     * placeholders.
     */
    private boolean isDirectory;
    /**
     * True only for placeholders made by non-file newChild; it is cleared once createDocument
     * succeeds.
     */
    private boolean isNew;
    /**
     * Tri-state cache marker: null means metadata has not been loaded, and each getter calls
     * loadMetadata when it sees null.
     */
    private Boolean exists;
    private String name;
    private long lastModified;
    private long size;
    /**
     * Used for every operation on a non-file URI.
     */
    private ContentResolver resolver;

    /**
     * Takes the resolver from the application context.
     */
    public UriFile(String path, boolean isNative) {
        this(path, isNative, AndroidApp.getContext().getContentResolver());
    }

    public UriFile(File file) {
        this(Uri.fromFile(file), AndroidApp.getContext().getContentResolver());
    }

    /**
     * UriFile class acts as a File. It has same meubers and has same metods.
     * @param path : A file path or a file URI
     * @param isNative : if path is a java File path set it
     * @param cr : ContentResolver required by Uri files
     *
     */
    public UriFile(String path, boolean isNative, ContentResolver cr)
    {
        // Native paths become file URIs; other strings are parsed and normalized to document form.
        if (isNative) {
            uri = Uri.fromFile(new File(path));
        }
        else {
            uri = Uri.parse(path);
            normalizeUri();
        }
        this.resolver = cr;
    }

    /**
     * UriFile class acts as a File. It has same meubers and has same metods.
     * @param source : A file URI or a content URI
     * @param cr : ContentResolver required by Uri files
     */
    public UriFile(Uri source, ContentResolver cr)
    {
        this.uri = source;
        this.resolver = cr;

        normalizeUri();
    }

    /**
     * Static methods
     */

    public static boolean isContentString(String str)
    {
        // Checks the raw string prefix only; null gives false.
        return str != null && str.startsWith("content://");
    }

    public static boolean isFileString(String str) {
        return str != null && str.startsWith("file://");
    }

    /**
     * Compares the scheme only, so a URI with no scheme (such as a bare path passed to Uri.parse)
     * takes the content route everywhere.
     */
    public static boolean isFileUri(Uri source)
    {
        return "file".equals(source.getScheme());
    }


    /**
     * Accepts two path shapes: /document/<id> (two segments) and /tree/<id>/document/<id> (four
     * segments). A plain /tree/<id> has two segments with first "tree", so it returns false and
     * normalizeUri converts it.
     */
    private static boolean isDocumentUri(Uri source) {
        List<String> frags = source.getPathSegments();
        if (frags.size() == 2) {
            return "document".equals(frags.get(0));
        }
        if (frags.size() == 4 && "tree".equals(frags.get(0)) && "document".equals(frags.get(2))) {
            return true;
        }
        return false;
    }

    /**
     * On API 21 and later, rewrites a tree URI into the document URI of the tree's root, so later
     * queries and child listings address a document. File URIs, existing document URIs and all
     * URIs below API 21 are left as they are.
     */
    private void normalizeUri() {
        // If it is a tree offset we need to convert it to document URI
        if ( !isFileUri(uri) && Build.VERSION.SDK_INT >= 21 && !isDocumentUri(uri)) {
            uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        }
    }

    public boolean isDirectoryEntry()
    {
        if (exists == null) loadMetadata();
        return isDirectory;
    }

    /**
     * Get self file path, its either an Uri of Java File path
     * @return the string form of the uri
     */
    public String toString() {
        return uri.toString();
    }

    public boolean isExternalStorage() {
        return uri != null && "content".equals(uri.getScheme())
                && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Every branch of loadMetadata assigns exists, so the unboxing after the load does not see
     * null.
     */
    public boolean exists() {
        if (exists == null) loadMetadata();
        return exists.booleanValue();
    }

    /**
     * Returns 0 when the target is missing or its row had no value.
     */
    public long getLastModified() {
        if (exists == null) loadMetadata();
        return lastModified;
    }

    public long getSize() {
        if (exists == null) loadMetadata();
        return size;
    }


    /**
     * A file URI opens its path directly. Other URIs open a read-only descriptor wrapped so that
     * closing the stream also closes the descriptor.
     */
    public InputStream openInputStream() throws FileNotFoundException {

        if (isFileUri(uri)) {
            return new FileInputStream(uri.getPath());
        }
        else {
            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
            return new ParcelFileDescriptor.AutoCloseInputStream(fd);
        }
    }

    /**
     * Queries only display names of this directory's children, for newChild's clash check. A query
     * failure is logged and whatever names were collected (possibly none) are returned.
     */
    private List<String> listChildNames() {
        List<String> childs = new ArrayList<String>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[] {
                    Document.COLUMN_DISPLAY_NAME
            }, null, null, null);
            while (c != null && c.moveToNext()) {
                childs.add(c.getString(0));
            }
        }
        catch (Exception e) {
            Logger.getInstance().info("Fail to query children in UriFile",e);
        }
        finally {
            closeCursor(c);
        }
        return childs;
    }

    /**
     * In the file branch, MiscUtil.joinPath builds the child path and a null result means no child
     * is returned. In the content branch, nothing is created here; the name is only fixed and made
     * unique.
     */
    public UriFile newChild(String name, boolean isDirectory, boolean createUnique) {
        if (isNew) throw new RuntimeException("Could not generate new path for new files.");

        if (isFileUri(uri)) {
            name = MiscUtil.joinPath(uri.getPath(), name, isDirectory, createUnique);
            if (name == null) return null;
            return new UriFile(name, true, resolver);
        }
        else {
            if (Android.isInvalidFileName(name)) name = Android.fixPathName(name);
            if (createUnique) {
                List<String> childs = listChildNames();
                String formatName = name;
                // Directories skip the extension split. For example, if "report.pdf" and "report
                // (1).pdf" exist, the loop yields "report (2).pdf", and a directory "photos"
                // becomes "photos (1)".
                int ext = isDirectory ? -1 : name.lastIndexOf('.');
                String extension = "";
                if (ext != -1) { // File has extension
                    extension = name.substring(ext + 1);
                    formatName = name.substring(0, ext);
                }
                int i = 1;
                while (childs.contains(name)) {
                    name = formatName + " (" + i + ")";
                    if (ext != -1) name = name + "." + extension;
                    i++;
                }
            }
            // The child keeps the parent's uri and only records name and type; the document is
            // created later by mkdirs or createDocumentIfNew, which use this uri as the parent.
            UriFile newUri = new UriFile(uri, resolver);
            // Setting exists to false stops the getters from querying the parent URI, which would
            // overwrite the name and type set here.
            newUri.exists = false;
            newUri.isDirectory = isDirectory;
            newUri.name = name;
            newUri.isNew = true;
            return newUri;
        }
    }

    /**
     * File URIs create every missing directory on the path. For content URIs, only a new directory
     * placeholder is created; a content URI that is not new is left alone.
     */
    public void mkdirs() {
        // Make new Java Directory for a path if leaf is not created
        if (isFileUri(uri)) {
            File file = new File(uri.getPath());
            file.mkdirs();
        }  else if (isNew && isDirectory) {
                Uri createDirUri;
                List<String> frags = uri.getPathSegments();
                // A tree-style URI with more than two segments is used directly as the parent.
                // Otherwise the parent is built from the tree's root document id.
                if (frags.size() > 2 && "tree".equals(frags.get(0))) {
                    createDirUri = uri;
                }
                else {
                    createDirUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                }
                try {
                    uri = DocumentsContract.createDocument(resolver, createDirUri, Document.MIME_TYPE_DIR, name);
                    isNew = false;
                    // Clears the cached placeholder values so the next getter queries the created
                    // document.
                    resetMetadata();
                }
                catch (FileNotFoundException e) {
                    // A missing parent surfaces as an unchecked exception, so callers of mkdirs
                    // see no checked failure.
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * Does the same create step as mkdirs, but for files as well as directories. It is a no-op for
     * anything that is not a placeholder, so moveToFile can call it unconditionally.
     */
    private void createDocumentIfNew() {
        if (isNew) {
            Uri createDirUri;
            List<String> frags = uri.getPathSegments();
            if (frags.size() > 2 && "tree".equals(frags.get(0))) {
                // Special Uri path under ACTION_OPEN_DOCUMENT_TREE
                createDirUri = uri;
            }
            else {
                createDirUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getTreeDocumentId(uri));
            }

            try {
                // The file MIME type is derived from the child's name by the application's MIME
                // helper.
                String mimeType = isDirectory ?
                        Document.MIME_TYPE_DIR :
                        AndroidApp.getInstance().getMimeTypeHelper().getMimeType(name);
                uri = DocumentsContract.createDocument(resolver,
                        createDirUri, mimeType, name);
                isNew = false;
                resetMetadata();
            }
            catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only content URIs are handled. The permission is taken on the tree URI built from the
     * authority and document id, with both read and write flags, so access can persist across
     * restarts.
     */
    public void takePersistablePermission() {
        if ( isContentString(uri.toString())) {
            Uri newUri = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(),
                    DocumentsContract.getDocumentId(uri)); // TODO: Do we need to call buildDocumentUriUsingTree
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            resolver.takePersistableUriPermission(newUri, takeFlags);
        }
    }

    public boolean rename(String newName) {
        boolean ret = false;
        if (isFileUri(uri)) {
            File file = new File(uri.getPath());
            File target = new File(file.getParent(), newName);
            // Renames within the same parent directory; uri changes only when renameTo reports
            // success.
            ret = file.renameTo(target);
            if (ret) {
                uri = Uri.fromFile(target);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // renameDocument may return a different URI, which then becomes this object's
                // location. Content URIs below API 21 fall through and return false.
                Uri newUri = DocumentsContract.renameDocument(resolver, uri, newName);
                if (newUri != null) {
                    uri = newUri;
                    ret = true;
                }
            } catch (FileNotFoundException e) {
                Logger.getInstance().info("Fail to rename:" + uri, e);
            }
        }
        return ret;
    }

    /**
     * Returns an empty list when this is not a directory. Each child is wrapped unloaded and
     * fetches its own metadata on first use.
     */
    public ArrayList<UriFile> listFiles()
    {
        ArrayList<UriFile> childs = new ArrayList<UriFile>();

        if( isDirectoryEntry() )
        {
            if( isFileUri(uri))
            {
                File file = new File(uri.getPath());
                String names[] = file.list();
                if (names != null) {
                    for (String name : names) {
                        File file2 = new File(file, name);
                        childs.add(new UriFile(file2.getAbsolutePath(), true, resolver));
                    }
                }
            }
            else // Content uris are a huge mess :-(
            {
                // Builds children and child document URIs inside this URI's tree. A query failure
                // is logged and the children found so far are returned.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri));
                Cursor c = null;

                try {
                    c = resolver.query(childrenUri, new String[] {
                            Document.COLUMN_DOCUMENT_ID
                    }, null, null, null);
                    while (c != null && c.moveToNext()) {
                        String docId = c.getString(0);
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
                        childs.add(new UriFile(docUri, resolver));
                    }
                }
                catch (Exception e) {
                    Logger.getInstance().info("Failed query in Uri file: ", e);
                }
                finally {
                    closeCursor(c);
                }
            }
        }
        return childs;
    }

    /**
     * A volume root on the external storage provider has a document id ending in ":". For example,
     * "primary:" returns the MountPoint_InternalStorage string, and another id such as
     * "abcd-xxxx:" returns MountPoint_ExternalSD. Every other case returns the cached name.
     */
    public String getDisplayName()
    {
        if (exists == null) loadMetadata();

        if (!isFileUri(uri) && isExternalStorage()) {
            String docId = uri.getLastPathSegment(); // Possible cases: "primary:", "abcd-xxxx:"

            if (docId.endsWith(":")) {
                if (docId.equals("primary:")) {
                    return AndroidApp.getString(R.string.MountPoint_InternalStorage);
                } else {
                    return AndroidApp.getString(R.string.MountPoint_ExternalSD);
                }
            }
        }
        else
        {
            return name;
        }
        return name;
    }

    public String getName()
    {
        if (exists == null) loadMetadata();

        return name;
    }

    /**
     * Only file URIs map to a File; content URIs give null.
     */
    public File getFile() {
        if (isFileUri(uri)) {
            return new File(uri.getPath());
        } else {
            return null;
        }
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Equality and hashCode both use the URI string, so the two stay consistent for use as hash
     * keys.
     */
    public boolean equals(Object obj) {
        if(obj instanceof UriFile){
            return this.uri.toString().equals( ((UriFile)obj).uri.toString() );
        }

        return false;
    }

    /**
     * Hash key is same to uri hash keys. and can be used in Java collections like LinkedHashMap
     */
    public int hashCode() {
        return uri.toString().hashCode();
    }

    /**
     * Copies the file at path into this location, and when delete is set, removes the source after
     * success.
     */
    public boolean moveToFile(String path, boolean delete) {
        File file = new File(path);
        boolean ret = false;

        if (!isFileUri(uri)) {
            // A placeholder must become a real document before a stream can be opened on it.
            createDocumentIfNew();
            InputStream  in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                out = resolver.openOutputStream(uri);
                copyStream(in, out);
                ret = true;
            } catch (IOException e) {
                Logger.getInstance().error("UriFile: file copy failed!", e);
            } finally {
                closeStream(in);
                closeStream(out);
            }
        } else {
            // When moving, a rename is tried first. If it fails, or when copying, Android.copyFile
            // runs, and a result of 0 counts as success.
            if (delete && file.renameTo(new File(uri.getPath()))) {
                ret = true;
            } else {
                ret = Android.copyFile(path, uri.getPath(), true) == 0 ? true : false;
            }
        }
        if (ret && delete) {
            Logger.getInstance().debug("Delete file:"+file+" in internal cache while sync");
            FileCache httpCache = AndroidApp.getInstance().getFileCache();
            try {
                // A failure to drop the cache entry is ignored so the source file is still
                // deleted. After a successful rename, the delete finds nothing at the old path.
                httpCache.removeFileFromCache(path);
            } catch (IOException e) {}
            file.delete();
        }
        return ret;
    }

    /**
     * Streams this location into the given file. It returns false, after logging, on any
     * IOException.
     */
    public boolean copyToFile(File file) {
        if (isNew) throw new RuntimeException("You can not copy from new files");
        InputStream  in = null;
        OutputStream out = null;
        try {
            in = openInputStream();
            out = new FileOutputStream(file);
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Logger.getInstance().info("Fail to copy uri file to native file", e);
        } finally {
            closeStream(in);
            closeStream(out);
        }
        return false;

    }

    /**
     * Reports a local path for this content through the listener. File URIs answer at once on the
     * calling thread; content URIs answer from the cache or after a background copy.
     */
    public void fetchLocalPath(final FileTransfer.TransferListener listener, final boolean useCache)
    {
        if(isFileUri(uri))
        {
            listener.onSuccess(uri.getPath());
            return;
        }

        // Try to fetch from cache
        final FileCache httpCache = AndroidApp.getInstance().getFileCache();
        // The key joins the URI with the modification time, so an edited document misses the old
        // cache entry. For example, modification time 1234 gives the key uri + ":1234".
        // getLastModified also loads metadata on the calling thread, so the worker's getName reads
        // cached values.
        final String cacheKey = uri.toString()+ ':' + getLastModified();
        if( useCache ) {
            String cachePath = httpCache.getCachedFilePath(cacheKey, getName());
            if(cachePath != null) {
                listener.onSuccess(cachePath);
                return;
            }
        }

        // Compares the document size with the free space on the cache directory's volume before
        // starting the copy.
        long mountFreeSpace = new File(PlatformProvider.getPlatform().getCacheDir()).getFreeSpace();
        if (getSize() > mountFreeSpace)  {
            listener.onFailed(8L);
            return;
        }
        // It is a file on the ContentProvider. Open it
        new Thread() {
            public void run()
            {
                InputStream input = null;
                OutputStream output = null;
                String localPath  = null;
                boolean success   = false;

                try {
                    input = openInputStream();
                    output = httpCache.getWriteIOS(cacheKey, getName());
                    copyStream(input, output);
                    success = true;
                }
                catch (IOException e) {}
                finally {
                    closeStream(input);

                    if (output != null) {
                        // closeWriteIOS runs even on failure, so the cache stream is closed and
                        // its path is known for cleanup.
                        localPath = httpCache.closeWriteIOS(output);
                        // Remove the partially written cache entry
                        if (!success) {
                            try { httpCache.removeFileFromCache(localPath); } catch (IOException e) {
                                Logger.getInstance().error("Failed to cleanup temporary file: "+localPath, e);
                            }
                        }
                    }
                }

                // The listener is called on the worker thread, not on the caller's thread.
                if (success) {
                    listener.onSuccess(localPath);
                } else  {
                    listener.onFailed(1L);
                }
            }
        }.start();
    }

    /**
     * The file branch returns true whatever MiscUtil reports. The content branch returns the
     * provider's result, and false when the document is not found.
     */
    public boolean delete(boolean recursive) {
        if (isFileUri(uri)) {
            File file = new File(uri.getPath());
            if (file.isDirectory()) {
                MiscUtil.deleteFileOrDirectory(file, recursive);
            }
            else {
                MiscUtil.deleteFile(file, recursive);
            }
            return true;
        } else {
            try {
                return DocumentsContract.deleteDocument(resolver, uri);
            } catch (FileNotFoundException e) {
            }
        }
        return false;
    }

    /**
     * Forces the next getter to reload. isDirectory and isNew are left as they are.
     */
    public void resetMetadata()
    {
        exists = null;
        name   = null;
        lastModified = 0;
        size = 0;
    }

    /**
     * Every outcome sets exists. On a missing row or an exception, the other fields keep their
     * earlier values.
     */
    private void loadMetadata() {
        if (isFileUri(uri)) {
            if (uri.getPath() != null) {
                File file = new File(uri.getPath());
                exists = file.exists();
                name = file.getName();
                size = file.length();
                lastModified = file.lastModified();
                isDirectory = file.isDirectory();
            }
            else { // Weired?
                exists = false;
            }
        }
        else {
            Cursor c = null;
            try {
                // Open content uri
                c = resolver.query(uri, new String[]{
                                Document.COLUMN_DOCUMENT_ID,
                                Document.COLUMN_MIME_TYPE,
                                Document.COLUMN_DISPLAY_NAME,
                                Document.COLUMN_SIZE,
                                Document.COLUMN_LAST_MODIFIED},
                        null, null, null);
                if (c != null && c.moveToNext()) {
                    exists = true;
                    isDirectory = Document.MIME_TYPE_DIR.equals(c.getString(1));
                    name = c.getString(2);
                    size = c.getLong(3);
                    lastModified = c.getLong(4);
                } else {
                    exists = false;
                }
            }
            catch (Exception e) {
                exists = false;
            }
            finally {
                closeCursor(c);
            }
        }
    }

    /**
     * Closes the stream quietly; runtime exceptions are still rethrown.
     */
    private static void closeStream(Closeable io) {
        if (io != null) {
            try { io.close(); }
            catch(RuntimeException e) { throw e; }
            catch(Exception e) { /* ignore */ }
        }
    }

    /**
     * Same quiet close as closeStream, for a Cursor.
     */
    private static void closeCursor(Cursor io) {
        if (io != null) {
            try { io.close(); }
            catch(RuntimeException e) { throw e; }
            catch(Exception e) { /* ignore */ }
        }
    }

    /**
     * Copies in 16384-byte chunks until read returns -1, then flushes; a 40000-byte input is
     * written as 16384, 16384 and 7232 bytes. Neither stream is closed here, so callers close both
     * in finally.
     */
    private void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        byte buffer[] = new byte[16384];
        while (true) {
            int readCount = inStream.read(buffer);
            if (readCount == -1)
                break;
            outStream.write(buffer, 0, readCount);
        }
        outStream.flush();
    }

}
