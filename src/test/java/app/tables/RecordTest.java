/*
 * Checks that app.tables.Record reads bytes written by com.pelvabex.record.Record. Its own
 * toBytes/load round trip must also keep nested loaded records, non-ASCII keys and names changed
 * after load. Each test builds a record, serializes it, loads the bytes into a fresh Record and
 * reads the fields back.
 */
package app.tables;

import static org.junit.Assert.*;

import com.pelvabex.record.Path;
import com.pelvabex.record.UnsignedLong;
import org.junit.Test;

public class RecordTest {

	@Test
	public void readsWhatTheOlderCodecWrites() throws Exception {
		com.pelvabex.record.Record inner = new com.pelvabex.record.Record("Inner");
		inner.setValue("s", "\u00e9t\u00e9");
		com.pelvabex.record.Record old = new com.pelvabex.record.Record("Outer");
		old.setValue("rec", inner);
		old.setValue("p", new Path("/sc/42/7"));
		old.setValue("u", new UnsignedLong(4000000000L));
		old.setValue("i", new Long(-5));
		old.setValue("b", Boolean.TRUE);
		old.setValue("bin", new byte[] { 1, 2 });
		old.setNullValue("n");
		// Gives field b a revision with master number 3, so the bytes carry revision data and b
		// must still load as TRUE.
		old.getField("b").getRevision(true).setMasterNum(3L);

		Record rec = new Record();
		rec.load(old.toByteArray());

		assertEquals("Outer", rec.getName());
		assertEquals("Inner", rec.getRecord("rec").getName());
		assertEquals("\u00e9t\u00e9", rec.getRecord("rec").getString("s"));
		assertEquals(new StringValue("/sc/42/7"), rec.getTextValue("p"));
		// The UnsignedLong 4000000000 is above Integer.MAX_VALUE and must come back intact as a
		// LongValue.
		assertEquals(new LongValue(4000000000L), rec.getNumber("u"));
		assertEquals(Long.valueOf(-5L), rec.getLong("i"));
		assertEquals(Boolean.TRUE, rec.getBoolean("b"));
		assertArrayEquals(new byte[] { 1, 2 }, rec.getBytes("bin"));
		// A field written with setNullValue loads with type 17.
		assertEquals(17, rec.getField("n").getType());
	}

	@Test
	public void loadedRecordSetAsFieldKeepsItsValues() {
		Record inner = new Record();
		inner.setName("Inner");
		inner.setString("s", "x");
		inner.setLong("i", Long.valueOf(5L));
		Record loaded = new Record();
		// loaded gets its fields from bytes rather than setters, so setRecord must carry those
		// loaded values when outer is serialized.
		loaded.load(inner.toBytes());
		Record outer = new Record();
		outer.setName("Outer");
		outer.setRecord("rec", loaded);

		Record back = new Record();
		back.load(outer.toBytes());
		assertEquals("x", back.getRecord("rec").getString("s"));
		assertEquals(Long.valueOf(5L), back.getRecord("rec").getLong("i"));
	}

	@Test
	public void nonAsciiKeyIsFoundInLoadedRecord() {
		Record rec = new Record();
		rec.setString("a", "b");
		// A non-ASCII key is added after an ASCII one; the loaded record must find it by the same
		// Java string.
		rec.setString("\u00e9t\u00e9", "summer");
		Record back = new Record();
		back.load(rec.toBytes());
		assertEquals("summer", back.getString("\u00e9t\u00e9"));
	}

	@Test
	public void nameSetOnLoadedRecordIsWritten() {
		Record rec = new Record();
		rec.setName("A");
		rec.setString("s", "x");
		Record back = new Record();
		back.load(rec.toBytes());
		// A rename after load must reach the next toBytes, replacing the name that was read from
		// the bytes.
		back.setName("B");
		Record again = new Record();
		again.load(back.toBytes());
		assertEquals("B", again.getName());
	}
}
