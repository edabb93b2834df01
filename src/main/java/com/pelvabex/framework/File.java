/*
 * Platform-neutral file contract used by the framework. AndroidFile implements it, and FileFactory
 * creates instances of it by class name.
 */
package com.pelvabex.framework;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Wrapper class for file interface.
 */
public interface File {
	/**
	 * Mode values for open(String, int).
	 */
	int READ = 0;
	int READ_WRITE = 1;
	int WRITE = 2;
	public void open(String fname) throws IOException;
	void open(String fname, int mode) throws IOException;
	public void close() throws IOException;
	public void delete() throws IOException;
	public boolean exists();
	public InputStream openInputStream() throws IOException;
	public OutputStream openOutputStream() throws IOException;
	public OutputStream openOutputStream(boolean append) throws IOException;
	public DataInputStream openDataInputStream() throws IOException;
	public DataOutputStream openDataOutputStream() throws IOException;
	public void create() throws IOException;
	public void truncate(long pos) throws IOException;
	public long fileSize() throws IOException;
	public String getURL();
	public void mkdir() throws IOException;
	public long lastModified();
	public String getName();
	/**
	 * AndroidFile returns the parent folder with a trailing slash here, not the file's full path.
	 */
	public String getPath();
	public String getAbsolutePath();
	public void rename(String newName) throws IOException;

	/**
	 * Returns entry names only, not full paths.
	 */
	public Vector<String> listFiles();
}
