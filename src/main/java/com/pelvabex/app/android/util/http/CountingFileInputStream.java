/*
 * Reports file read progress to an HTTPFileTransfer in batches: each read override passes its
 * result to updateListener, which adds it to a running tally and, once 16 KiB or more has built
 * up, adds the tally to the listener's progress, notifies it and restarts the tally at zero.
 */
package com.pelvabex.app.android.util.http;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CountingFileInputStream extends FileInputStream {		
	private static final int NOTIFY_CHUNK_SIZE = 1024 * 16;
	private HTTPFileTransfer listener;
	private int chunkBytesRead;

	public CountingFileInputStream(String name, HTTPFileTransfer listener) throws FileNotFoundException {
		super(name);
		this.listener = listener;
		chunkBytesRead = 0;
	}
	
	/**
	 * A result of -1 marks end of stream and is ignored; for example reads of 10000 and 8000 bytes
	 * report 18000 together on the second read.
	 */
	private void updateListener(int cnt) {
		if (cnt != -1) {
			chunkBytesRead += cnt;
			if (chunkBytesRead >= NOTIFY_CHUNK_SIZE) {
				listener.addProgress(chunkBytesRead);
				listener.notifyProgress();
				chunkBytesRead = 0;
			}			
		}
	}
	
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int cnt = super.read(buffer, offset, count);
		updateListener(cnt);
		return cnt;
	}
	
	public int read(byte[] bytes) throws IOException {
		int cnt = super.read(bytes);
		updateListener(cnt);
		return cnt;
	}

	public int read() throws IOException {
		int cnt = super.read();
		updateListener(cnt);
		return cnt;
	}
}
