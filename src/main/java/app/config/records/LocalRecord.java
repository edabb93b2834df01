/*
 * Entry with no backing record, named and given a path by hand. It always starts with SHARED_SET,
 * and a true shared argument adds FOLDER_RECORD.
 */
package app.config.records;

public class LocalRecord extends ChangeEvent {
	
	public LocalRecord(String name, boolean shared) {
        super();
        this.entity = null;
        this.item = null;
        this.name = name;
        this.resolvedPath = null;
        this.path = null;
        this.flags = ChangeEvent.SHARED_SET | (shared ? ChangeEvent.FOLDER_RECORD : 0);
	}
	
	/**
	 * Replaces path: name "a" and fullPath "/x" give "local:a:parent:/x".
	 */
	public void buildLocalPath(String fullPath, String name) {
		path = "local:"+name+":parent:"+fullPath;
	}
	
	public LocalRecord(String value) {
		this(null, false);
		path = value;
	}
}
