/*
 * String settings that can be loaded from and stored to a path.
 */
package app.core;

public interface PropertyStore {

	String getProperty(String property);
	
	void load(String path);

	void setProperty(String property, String value);

	void clear();

	void store(String path);

	void clearAndStore(String path);

}
