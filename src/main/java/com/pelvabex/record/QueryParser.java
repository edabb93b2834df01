package com.pelvabex.record;

import app.tables.ByteTable;
import app.tables.LongValue;

/**
 * Parses query strings into a query record. The parser is app.tables.ByteTable; its record codec
 * writes the same wire format as this package, so its query record is read back here.
 */
public class QueryParser {
	public Record createQuery(String[] specs, int count, UnsignedLong flags, String path) throws RecordException {
		Record query = new Record();
		try {
			query.setByteArray(new ByteTable().buildQuery(specs, count, new LongValue(flags.longValue()), path).toBytes());
		} catch (app.tables.RecordException e) {
			throw new RecordException(e.getMessage(), e);
		}
		return query;
	}
}
