/*
 * Attaches to a BBRecord, as its extension, the time its shortcut link was created. extend builds
 * and attaches one only if none is present, and extract returns it or null.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.SessionManager;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class BBShortcutExtension {
	private long timeLinkCreated;

	public static boolean extend(BBRecord rec) {
		boolean result = true;
		BBShortcutExtension ext = extract(rec);
		if (ext == null) {
			ext = new BBShortcutExtension();
			try {
				ext.init(rec.getRec());
				rec.setExtension(ext);
			} catch (RecordException e) {
				// Without a shortcut membership nothing is attached and false is returned.
				result = false;
			}
		}
		return result;
	}

	public static BBShortcutExtension extract(BBRecord rec) {
		Object ext = rec.getExtension();
		if (ext != null && ext instanceof BBShortcutExtension) {
			return (BBShortcutExtension) ext;
		}
		return null;
	}

	public long getTimeLinkCreated() {
		return timeLinkCreated;
	}

	private BBShortcutExtension() {
		timeLinkCreated = 0;
	}

	private void init(Record rec) throws RecordException {
		// The shortcut is found through the record's membership in "shortcuts" under the user's
		// working directory.
		Path path = new Path(SessionManager.getWorkingDirectory() + "/shortcuts");
		DatastoreObjectRecord dR = new DatastoreObjectRecord(rec);
		RefVectorMembershipRecord mb = dR.getRfmWithPath(path);
		if (mb == null) {
			throw new RecordException("Could not find correct membership record - is this record have shortcut?");
		}
		// A missing creation date is stored as 0.
		timeLinkCreated = mb.getDateCreated() == null ? 0 : mb.getDateCreated().longValue();
	}

}
