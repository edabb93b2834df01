package app.cache.query;

import app.log.Logger;
import com.pelvabex.net.storage.FileCache;
import app.tables.Record;
import app.tables.RecordException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * @exclude
 * Writes a query cache file.
 */
public class QueryCacheWriter implements Runnable {
    /* *********************************************************************************************
     * PRIVATE VARIABLES
     * ********************************************************************************************/

    private static Logger LOG = Logger.getInstance();

    /** File cache view handle */
    FileCache cache;

    /** Records to create a cache file with */
    Hashtable entries;

    /** Cache modification timestamp */
    long timestamp;

    /** Cache file name */
    String queryName;

    /* *********************************************************************************************
     * CLASS METHODS
     * ********************************************************************************************/

    /**
     * Constructor
     *
     * @param cache Cache view handle
     * @param name Cache file name
     * @param entries Records to create a cache file with
     * @param timestamp Cache modification timestamp
     */
    public QueryCacheWriter(FileCache cache, String name, Hashtable entries, long timestamp) {
        this.cache = cache;
        this.entries = entries;
        this.timestamp = timestamp;
        this.queryName = name;
    }

    /**
     * Writes a query cache file.
     */
    public void run() {
        // "query_02" is passed as the file type tag. A null stream means nothing is written and
        // nothing is logged.
        OutputStream outputStream = cache.getWriteIOS(queryName, "query_02");
        if (outputStream != null) {
            DataOutputStream dataOut = new DataOutputStream(outputStream);
            try {
                // File layout is an 8-byte timestamp, then for each record a 4-byte length
                // followed by that many serialized bytes.
                dataOut.writeLong(timestamp);
                dataOut.flush();
                for (Enumeration e = entries.elements(); e.hasMoreElements();) {
                    Record child = (Record) e.nextElement();
                    if (child != null) {
                        byte[] d;
                        // Each record is serialized while holding its own lock, so another thread
                        // synchronizing on it cannot change it mid-serialization.
                        synchronized (child) {
                            d = child.serialize(false);
                        }

                        // Null records, and records that serialize to null, are skipped without
                        // writing a length.
                        if (d != null) {
                            dataOut.writeInt(d.length);
                            dataOut.write(d);
                        }
                    }
                }
                outputStream.flush();
                // The file is committed only after every record is written. On either exception it
                // is not committed.
                cache.closeWriteIOS(outputStream);
            } catch (IOException ex) {
                LOG.error("Error writing to query cache. query name=" + queryName, ex);
            } catch (RecordException ex) {
                LOG.error("Error writing to query cache. query name=" + queryName, ex);
            }
        }
    }
}
