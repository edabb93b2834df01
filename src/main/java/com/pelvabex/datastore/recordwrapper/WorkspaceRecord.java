/*
 * Wraps a Record as a workspace collection, with typed access to its icon and comp_id unsigned
 * fields and its local_ws flag. construct builds the same wrapper around another record, so code
 * that holds only the base type can still produce workspace wrappers.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class WorkspaceRecord extends CollectionRecord {
	public static final String ICON = "icon";
	public static final String COMP_ID = "comp_id";
	public static final String LOCAL_WS = "local_ws";
	
	public WorkspaceRecord(Record rec) {
		super(rec);
	}

	public final UnsignedLong getIcon() throws RecordException {
		return getUIntValue(ICON);
	}

	public final void setIcon(UnsignedLong icon) throws RecordException {
		setValue(ICON, icon);
	}

	public final UnsignedLong getCompId() throws RecordException {
		return getUIntValue(COMP_ID);
	}

	public final void setCompId(UnsignedLong comp_id) throws RecordException {
		setValue(COMP_ID, comp_id);
	}

	public final Boolean getLocalWs() throws RecordException {
		return getBoolValue(LOCAL_WS);
	}

	public final void setLocalWs(Boolean local_ws) throws RecordException {
		setValue(LOCAL_WS, local_ws);
	}

	/**
	 * Dotted chain naming the workspace type followed by the collection and datastore object types
	 * it extends.
	 */
	protected String getValidType() {
		return "ScWorkspace.ScCollection.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new WorkspaceRecord(rec);
	}
}
