/*
 * Keeps settings in an in-memory java.util.Properties and persists them to a file named after the
 * store inside the home folder. Read and save errors are printed and not thrown, so a missing file
 * leaves the current settings as they were.
 */
package com.pelvabex.framework;

import com.pelvabex.util.DirUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and saves all the properties. This class is used for reading,
 * saving and retrieving properties.
 */
public class AndroidProperties implements Properties {
    java.util.Properties props = new java.util.Properties();

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public void clear() {
        props.clear();
    }

	/**
	 * load adds to and overwrites existing entries rather than replacing them, so call clear first
	 * to get an exact copy of the file.
	 */
	public void readFromRecordStore(String storeName) {
		String filename = getPropsFileName(storeName);

		FileInputStream is;
		try {
			is = new FileInputStream(filename);
			props.load(is);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs PlatformUtilFactory to be initialised first. The home folder ends with a slash, so the
	 * store name is appended directly.
	 */
	private String getPropsFileName(String storeName) {
		String dir = PlatformUtilFactory.getPlatformUtil().getSugarSyncHomeFolder();
		DirUtil.createDir(dir);
		return dir + storeName;
	}

	public void saveToRecordStore(String storeName) {
		String filename = getPropsFileName(storeName);
		FileOutputStream os;
		try {
			os = new FileOutputStream(filename);
			props.store(os, storeName);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void clearRecordStore(String storeName) {
        props.clear();
        saveToRecordStore(storeName);
    }
}
