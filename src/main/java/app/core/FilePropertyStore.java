/*
 * Keeps string settings in a java.util.Properties table and loads or saves it as a properties file
 * under the platform data directory. Paths given to load and store are relative to that directory,
 * which is created if absent; I/O failures are printed and otherwise ignored, so a failed load
 * leaves the table unchanged.
 */
package app.core;

import app.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FilePropertyStore implements PropertyStore {

	Properties properties = new Properties();

	private String resolvePath(String path) {
		String dir = PlatformProvider.getPlatform().getDataDir();
		FileUtils.ensureDirectory(dir);
		return dir + path;
	}

	public String getProperty(String property) {
		return properties.getProperty(property);
	}

	public void load(String path) {
		String fullPath = resolvePath(path);
		try {
			FileInputStream input = new FileInputStream(fullPath);
			properties.load(input);
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setProperty(String property, String value) {
		properties.setProperty(property, value);
	}

	public void clear() {
		properties.clear();
	}

	public void store(String path) {
		String fullPath = resolvePath(path);
		try {
			FileOutputStream output = new FileOutputStream(fullPath);
			properties.store(output, path);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The table is emptied before writing, so the file ends up holding only the comment header and
	 * timestamp line.
	 */
	public void clearAndStore(String path) {
		properties.clear();
		store(path);
	}

}
