/*
 * Builds a Record whose byte array is the serialized query from ByteTable. Flags are passed as
 * their raw long. ByteTable's own RecordException is rethrown as this package's RecordException,
 * keeping the cause.
 */
package com.pelvabex.record;

import app.tables.ByteTable;
import app.tables.LongValue;

/**
 * Parses query strings into a query record. The parser is app.tables.ByteTable; its record codec
 * writes the same wire format as this package, so its query record is read back here.
 */
public class QueryParser {
	/**
	 * Same as the hints variant with null hints.
	 */
	public Record createQuery(String[] specs, int count, UnsignedLong flags, String path) throws RecordException {
		return createQuery(specs, count, flags, path, null);
	}

	/** With query hints (ByteTable.buildQueryWithHints); null hints give the plain query. */
	public Record createQuery(String[] specs, int count, UnsignedLong flags, String path, String hints) throws RecordException {
		Record query = new Record();
		try {
			query.setByteArray(new ByteTable().buildQueryWithHints(specs, count, new LongValue(flags.longValue()), path, hints).toBytes());
		} catch (app.tables.RecordException e) {
			throw new RecordException(e.getMessage(), e);
		}
		return query;
	}
}
