/*
 * Keeps the ids of pending transfers in one private app file. writeTransfers overwrites the file
 * with each id in writeUTF form, loadTransfers appends the ids to a list in the same order, and
 * clearTransferStorage deletes the file.
 */
package com.pelvabex.app.android;

import android.content.Context;

import com.pelvabex.app.PendingTransferRegistry;
import com.pelvabex.log.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class AndroidPendingTransferRegistry extends PendingTransferRegistry {

	private final static String STORAGE_NAME = "sc_pendingtransfers";
	
	@Override
	protected boolean writeTransfers(String[] dsids) {
		DataOutputStream dos = null;
		boolean success = false;
		try {
			dos = new DataOutputStream(AndroidApp.getApplicationContext().openFileOutput(STORAGE_NAME, Context.MODE_PRIVATE));
			for (String dsid: dsids) {
				// writeUTF puts a two-byte length before the modified UTF-8 bytes, and readUTF
				// relies on that length when reading back.
				dos.writeUTF(dsid);
				dos.flush();
			}
			success = true;
		} catch (IOException ioe) {
			Logger.getInstance().error("Failed to save pending transfers", ioe);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException ignore) {}
			}			
		}
		return success;
	}

	@Override
	protected boolean loadTransfers(Vector outList) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(AndroidApp.getApplicationContext().openFileInput(STORAGE_NAME)));
			String dsid;
			// The loop ends when readUTF throws EOFException at the end of the file; that catch
			// returns true, so an empty file gives an empty list.
			while ((dsid = dis.readUTF()) != null) {
				outList.add(dsid);
			}
			return true;
		} catch (EOFException eof) {
			// end of read
			return true;
		} catch (FileNotFoundException fof) {
			// No file yet means no saved transfers; this returns false without a log entry.
			return false;
		} catch (IOException ioe) {
			Logger.getInstance().error("Failed to load pending transfer list", ioe);
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ignore) {}
			}			
		}
	}

	@Override
	protected boolean clearTransferStorage() {
		// Returns false when the file does not exist or cannot be deleted.
		return AndroidApp.getApplicationContext().deleteFile(STORAGE_NAME);
	}
	
}
