/*
 * Stores pending transfer ids in an app-private file and reads them back, as the storage hooks of
 * the PendingTransferRegistry base class. Each id is written as one length-prefixed UTF record, so
 * loading reads records until the stream ends. Readiness depends on the account from
 * ServiceRegistry being online.
 */
package com.pelvabex.app.android;

import android.content.Context;

import com.pelvabex.sugarsync.cache.ServiceRegistry;
import app.log.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PendingTransferStore extends app.config.PendingTransferRegistry {
	/***
	 * Checks if dependencies are ready 
	 * @return true if dependencies are ready
	 */
	@Override
	protected boolean isReady() {
		return ServiceRegistry.getInstance().getAccount().isOnline();
	}
	
	@Override
	protected boolean loadPendingTransfers(Vector pendingTransfers) {
		DataInputStream in = null;
		try {
			FileInputStream ifs = AndroidApp.getInstance().openFileInput("sc_pendingtransfers");
			in = new DataInputStream(new BufferedInputStream(ifs));
			// readUTF never returns null, so this loop only ends through EOFException, which marks
			// the end of a fully read file.
			while (true) {
				String id = in.readUTF();
				if (id == null)
					break;
				// Ids are appended, so entries already in the vector stay ahead of the loaded
				// ones.
				pendingTransfers.add(id);
			}
			return true;
		}
		catch (EOFException e) {
			return true;
		}
		catch (FileNotFoundException e) {
			// Missing, ignore
			return false;
		}
		catch (IOException e) {
			Logger.getInstance().error("Failed to load pending transfer list", e);
			return false;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected boolean savePendingTransfers(String[] pendingTransfers) {
		DataOutputStream out = null;
		try {
			// Without an append flag the file is replaced, so each save rewrites the whole list;
			// an empty array leaves an empty file, which later loads as an empty list through
			// EOFException.
			FileOutputStream ofs = AndroidApp.getInstance().openFileOutput("sc_pendingtransfers", Context.MODE_PRIVATE);
			out = new DataOutputStream(ofs);
			for (String id : pendingTransfers) {
				out.writeUTF(id);
				out.flush();
			}
			return true;
		}
		catch (IOException e) {
			Logger.getInstance().error("Failed to save pending transfers", e);
			return false;
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
