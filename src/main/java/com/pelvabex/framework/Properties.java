/*
 * Key-value settings held in memory and persisted to a named store by read, save and clear.
 */
package com.pelvabex.framework;

public interface Properties {
    public void setProperty(String key, String value);

    public String getProperty(String key);

    public void clear();

	public void readFromRecordStore(String storeName);

	public void saveToRecordStore(String storeName);

    public void clearRecordStore(String storeName);
}
