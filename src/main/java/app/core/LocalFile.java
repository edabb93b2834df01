/*
 * Implements FileAccess on top of one java.io.File, whose path setPath or setPathAndMode must set
 * before any call other than equals and hashCode. Stream methods open new Java file streams that
 * the caller owns and closes. The other methods forward to the File and drop its boolean results.
 */
package app.core;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

public class LocalFile implements FileAccess {

	/**
	 * Null until a path is set; until then most methods fail with NullPointerException.
	 */
	File file = null;
	
	public OutputStream openOutputStream() throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	public InputStream openInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public String getParentPath() {
		return file.getParent()  + "/";
	}

	public void mkdirs() {
		file.mkdirs();
	}

	/**
	 * Without a path, equality is identity; with one, two LocalFiles are equal when their File
	 * objects are, matching hashCode below.
	 */
	public boolean equals(Object obj) { 
		if (file == null) 
			return super.equals(obj); 
		if ((obj instanceof LocalFile)) 
			return file.equals(((LocalFile)obj).file); 
		return false; 
	} 

	public void setPath(String str) {
		file = new File(str);
	}

	public void rename(String name) {
		// Renames within the same folder only, so /a/b.txt with name c.txt becomes /a/c.txt; a
		// failed rename goes unreported.
		file.renameTo(new File(getParentPath() + name));
	}

	public String getName() {
		return file.getName();
	}

	public boolean exists() {
		return file.exists();
	}

	public int hashCode() { 
		if (file == null) 
			return super.hashCode(); 
		return file.hashCode(); 
	} 

	public String getUrl() {
		try {
			// Returns null when the path cannot be turned into a URL.
			return file.toURL().toString();
		} catch (MalformedURLException e) {
		}
		return null;
	}

	public OutputStream openAppendStream(boolean append) throws FileNotFoundException {
		return new FileOutputStream(file, append);
	}

	/**
	 * Holds no open resource, so there is nothing to release.
	 */
	public void close() {}

	public void createNewFile() throws IOException {
		file.createNewFile();
	}

	public void setPathAndMode(String path, int mode) {
		// The mode is ignored and only the path is kept.
		file = new File(path);
	}

	public Vector<String> list() {
		String[] list = file.list();
		// File.list returns null when the path is not a readable folder, and this method then
		// returns null as well.
		if (list != null) {
			Vector<String> result = new Vector<String>();
			for (int i = 0; i < list.length; i++)
				result.addElement(list[i]);
			return result;
		}
		return null;
	}

	public long lastModified() {
		return file.lastModified();
	}

	public void delete() {
		file.delete();
	}

	public DataInputStream openDataInputStream() throws FileNotFoundException {
		return new DataInputStream(openInputStream());
	}

	public long length() {
		return file.length();
	}

}
