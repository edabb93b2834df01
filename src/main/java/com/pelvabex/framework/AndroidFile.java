/*
 * Implements the File abstraction on top of java.io.File. The object only holds a path: open just
 * points it at a name, nothing is kept open and close does nothing, so each stream method opens a
 * new stream that the caller must close. When built with the no-argument constructor, open must be
 * called before any other method, because they all dereference the wrapped file.
 */
package com.pelvabex.framework;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

public class AndroidFile implements File {
	
	java.io.File file;
	
	public AndroidFile() {
		file = null;
	}
	
	public AndroidFile(java.io.File file) {
		this.file = file;
	}

	public void open(String fname) throws IOException {
		file = new java.io.File(fname);
	}
	
	public void open(String fname, int access) throws IOException {
		// mode is ignored
		file = new java.io.File(fname);
	}

	public void close() throws IOException {
		// nothing is held open, so nothing to release
	}

	public void delete() throws IOException {
		file.delete();
	}

	public boolean exists() {
		return file.exists();
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}
	
	public OutputStream openOutputStream(boolean append) throws IOException {
		return new FileOutputStream(file, append);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void create() throws IOException {
		file.createNewFile();
	}

	public void truncate(long pos) throws IOException {
		file.delete();
		file.createNewFile();
	}

	public long fileSize() throws IOException {
		return file.length();
	}

	/**
	 * Returns null if the path cannot be turned into a URL.
	 */
	public String getURL() {
		String url = null;
		try {
			url = file.toURL().toString();
		} catch (MalformedURLException e) {}
		return url;
	}

	public void mkdir() throws IOException {
		file.mkdir();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public String getName() {
		return file.getName();
	}
	
	/**
	 * Parent directory with a trailing slash, so /a/b/c.txt gives /a/b/. rename relies on this to
	 * keep the file in the same folder.
	 */
	public String getPath() {
		return file.getParent() + "/";
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public void rename(String newName) throws IOException {
		file.renameTo(new java.io.File(getPath() + newName));
	}

	/**
	 * Two wrappers are equal when their paths are equal. With no path set yet it falls back to
	 * identity, which matches hashCode.
	 */
	public boolean equals(Object o) {
		if(file == null)
			return super.equals(o);

		if(!(o instanceof AndroidFile))
			return false;

		return file.equals(((AndroidFile) o).file);
	}

	public int hashCode() {
		return file == null ? super.hashCode() : file.hashCode();
	}

	/**
	 * Returns bare entry names, an empty vector for an empty directory, and null when the path is
	 * not a directory or cannot be read.
	 */
	public Vector<String> listFiles() {
		String[] files = file.list();
		Vector<String> list = null;
		if(files != null) {
			list = new Vector<String>();
			for(int i = 0; i < files.length; i++)
				list.addElement(files[i]);
		} 
		return list;
	}
}
