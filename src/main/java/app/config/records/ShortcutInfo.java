/*
 * Counterpart of PublicLinkInfo for the "/shortcuts" membership. attachShortcut parses the
 * shortcut id once and stores it in the entry's userData, and findShortcut reads it back. Both
 * helpers use the same userData slot, so attaching one replaces the other.
 */
package app.config.records;

import app.config.AppSession;
import app.datastore.model.DatastoreObject;
import app.datastore.model.VectorMembership;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

public class ShortcutInfo {
	
	private long shortcutId = 0;
	
	private ShortcutInfo() 
	{}
	
	/**
	 * True if an instance is already attached. When the membership is missing, nothing is stored
	 * and false is returned.
	 */
	public static boolean attachShortcut(ChangeEvent rec) 
	{
		boolean res = false;
		if (findShortcut(rec)!=null) {
			return true;
		}
		ShortcutInfo info = new ShortcutInfo();
		try {
			info.loadShortcutId(rec.getEntity());
			rec.setUserData(info);
			res = true;
		} catch (RecordException ex) {
		}
		return res;
	}

	public static ShortcutInfo findShortcut(ChangeEvent rec) 
	{
		ShortcutInfo res = null;
        Object tmp = rec.getUserData();
        if (tmp!=null && (tmp instanceof ShortcutInfo)) {
        	res = (ShortcutInfo) tmp;
        }
        return res;
	}
	
	private void loadShortcutId(Record rec) throws RecordException 
	{
		Long tmp;
		String shortcutPart = "/shortcuts";
		// Looks for the membership at the base URL plus "/shortcuts". Its add time becomes
		// shortcutId, or 0 when absent.
		StringValue fullPath = new StringValue(AppSession.getBaseUrl()+shortcutPart);
		DatastoreObject item = new DatastoreObject(rec);
		VectorMembership mbr = item.findMembershipByPath(fullPath);
		if (mbr==null)
			throw new RecordException("Could not find correct membership record - is this record have shortcut?");
		tmp = mbr.getAddTime();
		shortcutId = (tmp==null)?0:tmp.longValue();
	}
	
	public long getShortcutId()
	{
		return shortcutId;
	}

}
