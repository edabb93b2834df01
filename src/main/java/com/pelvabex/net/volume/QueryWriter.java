/*
 * Writes a snapshot of a results map into a named cache entry so it can be read back later. The
 * entry holds a leading long, then one length-prefixed byte form for each non-null record. It runs
 * as a Runnable, so it can be handed to another thread. I/O and record errors are logged, not
 * thrown.
 */
package com.pelvabex.net.volume;

import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class QueryWriter implements Runnable {

	private static Logger _logger = Logger.getInstance();

	FileCache queryCache;
	Hashtable resultsMap;
	long bucketChid;
	String queryName;
	
	public QueryWriter(FileCache queryCache, String queryName,
			Hashtable resultsMap, long bucketChid) {
		this.queryCache = queryCache;
		this.resultsMap = resultsMap;
		this.bucketChid = bucketChid;
		this.queryName = queryName;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
			
		OutputStream queryOS = queryCache.getWriteIOS(queryName, "query_02");
		if (queryOS != null) {
			DataOutputStream queryDataOS = new DataOutputStream(queryOS);
			try {				
				// The header long comes before any records, so a reader must take these first 8
				// bytes before walking the entries.
				queryDataOS.writeLong(bucketChid);
				queryDataOS.flush();
				
				Enumeration records = resultsMap.elements();
				
				while (records.hasMoreElements()) {
					Record record = (Record)records.nextElement();
					if (record != null) {
	
						byte[] recordBA;
						// Serializes while holding the record's monitor, so code that changes the
						// record under the same lock cannot interleave with the byte form.
						synchronized (record) {
							recordBA = record.toByteArray(false);
						}
						if (recordBA != null) {
							// Each record goes out as a 4-byte big-endian length and then that
							// many bytes, so a 10-byte record takes 14 bytes and a reader can step
							// from entry to entry.
							queryDataOS.writeInt(recordBA.length);
							queryDataOS.write(recordBA);
						}
					}
				}
				queryOS.flush();			
				queryCache.closeWriteIOS(queryOS);				
			} catch (IOException e) {
				_logger.error("Error writing to query cache. query name="+queryName, e);				
			} catch (RecordException e) {
				_logger.error("Error writing to query cache. query name="+queryName, e);								
			}
		}
	}

}
