/*
 * Checks how ByteTable.buildQuery turns query strings into a nested ScQuery record. The type comes
 * first and options follow '&'. Bracketed tests are combined into ScAndOp and ScOrOp trees, map
 * tests use braces, and defaults go in parentheses. Malformed input raises parser errors. The
 * query helper always builds one spec with notify mask 291 and path /sc/7, and testSpec takes that
 * spec from test_specs under key 0000000000.
 */
package app.tables;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteTableTest {

	private static Record query(String spec) {
		return new ByteTable().buildQuery(new String[] { spec }, 1, new LongValue(291L), "/sc/7");
	}

	private static Record testSpec(String spec) {
		return query(spec).getRecord("test_specs").getRecord("0000000000");
	}

	@Test
	public void folderListingParsesMapTestsOrderAndLimit() {
		// CollectionList's shortcut listing
		Record spec = testSpec("ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'shortcut'][vp == '/sc/7/9'p]]"
				+ "[global_map{last_key}#[present_on_server : true]]"
				+ "&orderby=last_modified&ascending=false&max-results=3500");
		assertEquals("ScFileGroup.ScDatastoreObject", spec.getString("type"));
		assertEquals(Long.valueOf(3500L), spec.getLong("resmax"));
		assertEquals("last_modified", spec.getString("order_by_fld"));
		assertEquals(Boolean.FALSE, spec.getBoolean("order_ascend"));

		// Tests written in sequence are joined in an ScAndOp, with the earlier test in op_right
		// and the later one in op_left: here vm is op_right and global_map is op_left. The OR and
		// nested tests below follow the same order.
		Record and = spec.getRecord("testop");
		assertEquals("ScAndOp.ScTestOp", and.getName());
		Record vm = and.getRecord("op_right");
		assertEquals("ScMapOp.ScTestOp", vm.getName());
		assertEquals("vm", vm.getString("map_field_name"));
		// The {*} form gives mode 2, while the {last_key} form gives mode 3 and also records
		// last_key as the map key field name.
		assertEquals(new LongValue(2L), vm.getNumber("mode"));
		// Inside the vm map the entry tests chain the same way, so vp, the later one, is op_left.
		// Its 'p' suffix still yields a StringValue equal to the path.
		Record vp = vm.getRecord("map_entry_op").getRecord("op_left");
		assertEquals("ScEqualOp.ScTestOp", vp.getName());
		assertEquals("vp", vp.getString("fname"));
		assertEquals(new StringValue("/sc/7/9"), vp.getTextValue("value"));
		Record globalMap = and.getRecord("op_left");
		assertEquals(new LongValue(3L), globalMap.getNumber("mode"));
		assertEquals("last_key", globalMap.getString("map_key_field_name"));
	}

	@Test
	public void pathLookupParsesIntoQueryRecord() {
		// MetadataTracker's object lookup
		Record q = query("ScDatastoreObject [p == '/sc/7/5'p]");
		assertEquals("ScQuery", q.getName());
		assertEquals(new LongValue(291L), q.getNumber("notify_mask"));
		assertEquals(new StringValue("/sc/7"), q.getTextValue("path"));
		Record spec = q.getRecord("test_specs").getRecord("0000000000");
		// Without max-results the limit is -1.
		assertEquals(Long.valueOf(-1L), spec.getLong("resmax"));
		Record test = spec.getRecord("testop");
		assertEquals("ScEqualOp.ScTestOp", test.getName());
		assertEquals("p", test.getString("fname"));
		assertEquals(new StringValue("/sc/7/5"), test.getTextValue("value"));
		// With no default in parentheses, the test's default is false.
		assertEquals(Boolean.FALSE, test.getBoolean("default"));
	}

	@Test
	public void orOfTestsAndDefaultValue() {
		Record or = testSpec("ScContact.ScDatastoreObject [email_addr == 'a@x.com'] | [rm == false (true)]")
				.getRecord("testop");
		assertEquals("ScOrOp.ScTestOp", or.getName());
		assertEquals("a@x.com", or.getRecord("op_right").getString("value"));
		Record rm = or.getRecord("op_left");
		assertEquals(Boolean.FALSE, rm.getBoolean("value"));
		// "(true)" after a test sets its default, and the unquoted false is stored as a Boolean
		// rather than as text.
		assertEquals(Boolean.TRUE, rm.getBoolean("default"));
	}

	@Test
	public void quoteInsideValueFailsAsParserError() {
		// the reason FileExistenceCheck swaps a quoted file name for a placeholder
		try {
			// The apostrophe in it's closes the quoted value early, which leaves an extra token.
			query("ScFileGroup.ScDatastoreObject [dn == 'it's']");
			fail();
		} catch (RecordException e) {
			assertEquals("incorrect number of tokens", e.getMessage());
		}
	}

	@Test
	public void nestedGroupParses() {
		Record and = testSpec("ScFolder.ScCollection.ScDatastoreObject ([hidden == false (true)] ([dn == 'a'] | [dn == 'b']))")
				.getRecord("testop");
		assertEquals("ScAndOp.ScTestOp", and.getName());
		assertEquals("ScOrOp.ScTestOp", and.getRecord("op_left").getName());
		assertEquals("hidden", and.getRecord("op_right").getString("fname"));
	}

	/**
	 * The timeout makes a parser that loops on the unmatched ')' fail the test instead of blocking
	 * the run.
	 */
	@Test(timeout = 20000)
	public void strayClosingParenthesisFailsInsteadOfHanging() {
		try {
			query("ScFolder.ScCollection.ScDatastoreObject [hidden == false (true)])");
			fail();
		} catch (RecordException e) {
			assertEquals("query syntax error", e.getMessage());
		}
	}
}
