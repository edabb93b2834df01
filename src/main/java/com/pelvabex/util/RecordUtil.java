/*
 * Static adapters over the record wrapper classes. They wrap the given Record in a
 * DatastoreObjectRecord or PhotoRecord and delegate the building or reading to it.
 * printMessageBinary dumps a network message in hex to the trace log.
 */
package com.pelvabex.util;

import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.PhotoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Message;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.IOException;

public class RecordUtil {
	/**
	 * Fills rec as a new datastore object named name, see DatastoreObjectRecord.buildObject.
	 */
	public static void buildDatastoreObject(Record rec, String name, long uid, long volumeId,
			long fileCounter) throws RecordException {
		new DatastoreObjectRecord(rec).buildObject(name, uid, volumeId, fileCounter);
	}

	/**
	 * Fills rec as the photo file group of the file filePath in the folder parentPath, see
	 * FileGroupRecord.buildGroup.
	 */
	public static void buildPhotoRecord(Record rec, String filePath, String parentPath, long uid,
			long volumeId, long fileCounter) throws RecordException, IOException {
		new PhotoRecord(rec).buildGroup(filePath, parentPath, uid, volumeId, fileCounter);
	}

	public static String getParentFolderDsid(Record rec) {
		// A fresh wrapper is made on every call; this class keeps no state.
		return new DatastoreObjectRecord(rec).getParentFolderDsid();
	}

	/**
	 * Logs the message bytes in hex, with its record, at TRACE level.
	 */
	public static void printMessageBinary(Message message) throws RecordException {
		// A RecordException from toByteArray propagates to the caller. The hex string is built in
		// full before the logger decides whether to print it.
		Logger.getInstance().trace(ByteUtil.getHexString(message.toByteArray()) + " " + message.getRecord());
	}
}
