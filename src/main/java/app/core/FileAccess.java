/*
 * Puts file operations behind an interface so platform code can supply them: a caller first sets a
 * path with setPath or setPathAndMode, then queries, creates, lists, renames or deletes that file,
 * or opens streams on it.
 */
package app.core;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileAccess {


	OutputStream openOutputStream() throws FileNotFoundException;
	InputStream openInputStream() throws FileNotFoundException;
	void close();
	
	String getParentPath();
	void mkdirs();
	void setPath(String path) throws IOException;
	void rename(String name);
	String getName();
	boolean exists();
	String getUrl();
	OutputStream openAppendStream(boolean append) throws FileNotFoundException;
	void createNewFile() throws IOException;
	
	void setPathAndMode(String path, int mode);
	Vector<String> list();
	long lastModified();
	void delete();
	DataInputStream openDataInputStream() throws FileNotFoundException;
	long length();

	// Name some callers use for getParentPath.
	default String getPath() { return getParentPath(); }

}
