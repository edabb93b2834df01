/*
 * Round-trips records through toByteArray and setByteArray. sample builds one record with a nested
 * record, a path, an unsigned value, a boolean, a null, integers of several sizes including a
 * negative one, long text, binary data, a vector and a large revision number, so every encoding
 * branch gets read back. Other tests corrupt or cut the bytes and expect a RecordException. The
 * rest check that a parsed record still writes and reads back correctly after it is partly
 * changed, given a new type, or holds non-ASCII names.
 */
package com.pelvabex.record;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RecordTest {

	private static Record sample() throws RecordException {
		Record inner = new Record("Inner");
		inner.setValue("s", "nested \u00e9\u4e2d");
		Record rec = new Record("Outer");
		rec.setValue("rec", inner);
		rec.setValue("p", new Path("/sc/42/7"));
		rec.setValue("u", new UnsignedLong(4000000000L));
		rec.setValue("b", Boolean.TRUE);
		rec.setNullValue("n");
		rec.setValue("i0", new Long(0));
		rec.setValue("i1", new Long(200));
		rec.setValue("i2", new Long(300));
		rec.setValue("i4", new Long(70000));
		rec.setValue("i8", new Long(-5));
		char[] chars = new char[300];
		Arrays.fill(chars, 'x');
		rec.setValue("long", new String(chars)); // block size needs the 3-byte varint
		rec.setValue("bin", new byte[70000]); // block size needs the 5-byte varint
		// A vector comes back as a nested record whose elements are keyed by a ten-digit index, as
		// the assertion on 0000000000 shows.
		Vector v = new Vector();
		v.addElement("a");
		rec.setValue("vec", v);
		rec.getField("b").getRevision(true).setMasterNum(1L << 40); // 9-byte varint
		return rec;
	}

	@Test
	public void writtenRecordReadsBack() throws Exception {
		Record back = new Record();
		back.setByteArray(sample().toByteArray());

		assertEquals("Outer", back.getType());
		assertEquals("Inner", back.getRecordValue("rec").getType());
		assertEquals("nested \u00e9\u4e2d", back.getRecordValue("rec").getStringValue("s"));
		assertEquals(new Path("/sc/42/7"), back.getPathValue("p"));
		assertEquals(new UnsignedLong(4000000000L), back.getUIntValue("u"));
		assertEquals(Boolean.TRUE, back.getBoolValue("b"));
		assertTrue(back.isFieldValueNull("n"));
		assertEquals(0L, back.getIntValue("i0").longValue());
		assertEquals(200L, back.getIntValue("i1").longValue());
		assertEquals(300L, back.getIntValue("i2").longValue());
		assertEquals(70000L, back.getIntValue("i4").longValue());
		assertEquals(-5L, back.getIntValue("i8").longValue());
		assertEquals(300, back.getStringValue("long").length());
		assertEquals(70000, back.getBinaryValue("bin").length);
		assertEquals("a", back.getRecordValue("vec").getStringValue("0000000000"));
		assertEquals(1L << 40, back.getField("b").getRevision().getMasterNum());
		// After every field has been read, the record must also pass validate.
		back.validate();
	}

	@Test
	public void damagedTagIsRejected() throws Exception {
		byte[] bytes = sample().toByteArray();
		// Overwriting the byte at index 4 must make the tag check fail.
		bytes[4] = 'X';
		try {
			new Record().setByteArray(bytes);
			fail();
		} catch (RecordException e) {
			assertTrue(e.getMessage().startsWith("Invalid record tag"));
		}
	}

	@Test
	public void truncatedBufferIsRejected() throws Exception {
		// Written and read with the same flag. Dropping the last 3 bytes leaves reading short of
		// data, and the exception keeps the underlying cause.
		byte[] bytes = sample().toByteArray(false);
		try {
			new Record().setByteArray(Arrays.copyOf(bytes, bytes.length - 3), false);
			fail();
		} catch (RecordException e) {
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void parsedRecordSetAsValueKeepsItsUnreadFields() throws Exception {
		Record info = new Record();
		info.setByteArray(sample().toByteArray());
		// Only i0 is parsed and changed here. Writing the parent must still carry the raw bytes of
		// untouched fields such as i2.
		info.setValue("i0", new Long(7)); // the other fields stay unparsed
		Record parent = new Record("Map");
		parent.setValue("info", info);
		Record back = new Record();
		back.setByteArray(parent.toByteArray());
		assertEquals(300L, back.getRecordValue("info").getIntValue("i2").longValue());
	}

	@Test
	public void typeSetOnParsedRecordIsWritten() throws Exception {
		Record back = new Record();
		back.setByteArray(sample().toByteArray());
		back.setType("Changed");
		Record again = new Record();
		again.setByteArray(back.toByteArray());
		assertEquals("Changed", again.getType());
	}

	@Test
	public void nonAsciiNameIsFoundInParsedRecord() throws Exception {
		Record rec = new Record("R");
		rec.setValue("a", "b");
		rec.setValue("\u00e9t\u00e9", "summer");
		Record back = new Record();
		back.setByteArray(rec.toByteArray());
		// Looking up a non-ASCII name after parsing must match the name as it was written.
		assertEquals("summer", back.getStringValue("\u00e9t\u00e9"));
	}
}
