/*
 * Checks that QueryParser turns query strings into one ScQuery record holding the notify mask, the
 * path and one test spec for each string, and that a malformed string raises a RecordException.
 */
package com.pelvabex.record;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueryParserTest {

	@Test
	public void queryRecordReadsBackInThisCodec() throws Exception {
		// SugarSyncListViewHandler's folder listing
		Record q = new QueryParser().createQuery(new String[] {
				"ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '/sc/7/9'p][rm == false (true)]]&max-results=500",
				"ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '/sc/7/9'p][rm == false (true)]]&max-results=500" },
				2, new UnsignedLong(33L), "/sc/7");

		assertEquals("ScQuery", q.getType());
		assertEquals(new UnsignedLong(33L), q.getUIntValue("notify_mask"));
		assertEquals(new Path("/sc/7"), q.getPathValue("path"));
		// Specs are keyed by a ten-digit index, so the second string's spec is under 0000000001.
		// Its max-results becomes resmax and its bracketed test becomes a testop record.
		Record second = q.getRecordValue("test_specs").getRecordValue("0000000001");
		assertEquals("ScFolder.ScCollection.ScDatastoreObject", second.getStringValue("type"));
		assertEquals(Long.valueOf(500L), second.getIntValue("resmax"));
		assertEquals("ScMapOp.ScTestOp", second.getRecordValue("testop").getType());
	}

	@Test
	public void malformedQueryThrowsRecordException() {
		try {
			// The apostrophe inside the quoted address splits the value, so the token count check
			// fails.
			new QueryParser().createQuery(new String[] { "ScContact.ScDatastoreObject [email_addr == 'o'neil@x.com']" },
					1, new UnsignedLong(1L), "/sc/7");
			fail();
		} catch (RecordException e) {
			assertEquals("incorrect number of tokens", e.getMessage());
		}
	}
}
