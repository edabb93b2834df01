package app.tables;

import app.charset.CharSetTable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Table-driven scanner and expression builder for query strings: the state machine fires numbered
 * actions that push values onto valueStack and frames onto containerStack, and parseQuery
 * assembles the result Record.
 */
public class ByteTable {
	private static final byte actions[] = ByteTable.createActions();
	private static final short keyOffsets[] = ByteTable.createStateOffsets();
	private static final char charClasses[] = ByteTable.createCharClasses();

	private static final byte encodedTable[] = ByteTable.createRangeLength();
	private static final byte altRangeLength[] = ByteTable.createAltRangeLength();

	private static final short rangeBase[] = ByteTable.createRangeBase();
	private static final short table[] = ByteTable.createTokenTable();

	private static final short nextStates[] = ByteTable.createNextState();

	private static final short actionIndex[] = ByteTable.createActionIndex();
	private static final short finalActionIndex[] = ByteTable.createFinalActions();
	private String name;
	private int startPos;
	private int endPos;
	private boolean boolValue;
	private long longValue;
	private int currentToken;
	private boolean tokenFlag;
	private boolean hasDefault;
	private boolean accepted;
	private int opLevel;
	private int nestLevel;
	private int mapType;
	private Vector valueStack;
	private Hashtable options;
	private Vector containerStack;
	private Record leftNode;
	private Record memberSpec;
	private boolean hasMemberSpec;
	private boolean hasTestOp;
	private int line;
	private int column;
	private int state;
	// Stack frame: temporary staging slot for building expression trees
	private class Frame {
		Record node;
		int kind;
	}

	// Sentinel placed on the value stack for a null field value
	private class EndMarker {
	}

	/**
	 * Returns true only if every character was consumed; state 0 halts the loop early, and the
	 * final actions of the state reached still run afterwards.
	 */
	private boolean runStateMachine(final String aInput) {
		int pos;
		char[] str = aInput.toCharArray();
		int len = aInput.length() + 0;
		pos = 0;
		int offset;
		int count;
		int i;
		int base;
		int baseOff;
		int low;
		int high;
		// Run and initialize the machine
		this.state = 1;
		if((len != 0) && (this.state != 0)) {
			do {	// Main character loop
				offset = ByteTable.keyOffsets[this.state];
				baseOff = ByteTable.rangeBase[this.state];
				// Each state lists single characters first, then inclusive pairs of range bounds,
				// in charClasses from keyOffsets[state]; a character matching neither selects the
				// slot just past both lists.
				search: {
					// Check single characters
					count = ByteTable.encodedTable[this.state];
					if(count > 0) {
						base = offset;
						low = offset;
						high = offset + count - 1;
						while(high >= low) {
							i = low + ((high - low) >> 1);
							if(str[pos] < ByteTable.charClasses[i]) {
								high = i - 1;
								continue;
							}
							if(str[pos] <= ByteTable.charClasses[i]) {
								// Found index
								baseOff += i - base;
								break search;
							}
							low = i + 1;
						}
						// Advance past the single characters
						baseOff += count;
						offset += count;
					}
					// Check double-character ranges
					count = ByteTable.altRangeLength[this.state];
					if(count > 0) {
						low = offset;
						// high points at the low bound of the last pair, so every probe index
						// stays even relative to offset.
						high = offset + (count << 1) - 2;
						while(high >= low) {
							// Get the middle of the range
							i = (((high - low) >> 1) & ~1) + low;
							if(str[pos] < ByteTable.charClasses[i]) {
								high = i - 2;
								continue;
							}
							if(str[pos] <= ByteTable.charClasses[i + 1]) {
								// Found index
								count = (i - offset) >> 1;
								break;
							}
							low = i + 2;
						}
						baseOff += count;
					}
				}
				// Select state
				i = ByteTable.table[baseOff];
				this.state = ByteTable.nextStates[i];
				// Perform actions
				if(ByteTable.actionIndex[i] != 0) {
					baseOff = ByteTable.actionIndex[i];
					// The first byte at an action offset is the number of action codes that follow
					// it.
					count = ByteTable.actions[baseOff++];
					while(count-- > 0) {
						i = ByteTable.actions[baseOff++];
						switch(i) {
							// Perform action
							case 36:
								flushToken();
								break;
							// Perform action
							case 37:
								storeLastPair();
								break;
							// Perform action
							case 22:
								// The digit is added to longValue with base 10; cases 23-25 do the
								// same in base 16 for '0'-'9', 'a'-'f' and 'A'-'F'.
								accumulateDigit(str[pos] - '0', 10);
								break;
							// Perform action
							case 26:
								boolValue = true;
								break;
							// Perform action
							case 27:
								boolValue = false;
								break;
							// Perform action
							case 21:
								beginContainer();
								break;
							// Perform action
							case 39:
								mapType = 1;
								break;
							// Perform action
							case 28:
								startPos = pos;
								break;
							// Perform action
							case 35:
								pushSingle();
								break;
							// Perform action
							case 1:
								// Position tracking: a newline moves to the next line and resets
								// column to 1; any other character advances the column.
								if(str[pos] == '\n') {
									line++;
									column = 1;
								} else {
									column++;
								}
								break;
							// Perform action
							case 34:
								pushGroup();
								break;
							// Perform action
							case 33:
								pushTestOp();
								break;
							// Perform action
							case 8:
								pushValue();
								break;
							// Perform action
							case 40:
								mapType = 2;
								break;
							// Perform action
							case 12:
								setOperand(6);
								break;
							// Perform action
							case 10:
								setOperand(4);
								break;
							// Perform action
							case 23:
								accumulateDigit(str[pos] - '0', 16);
								break;
							// Perform action
							case 17:
								setOperand(11);
								break;
							// Perform action
							case 16:
								setOperand(10);
								break;
							// Perform action
							case 15:
								setOperand(9);
								break;
							// Perform action
							case 11:
								setOperand(5);
								break;
							// Perform action
							case 7:
								// Clears the token scratch fields before the next token;
								// currentToken 17 is the value it starts from.
								startPos = 0;
								endPos = 0;
								longValue = 0L;
								tokenFlag = false;
								boolValue = false;
								currentToken = 17;
								break;
							// Perform action
							case 29:
								endPos = pos;
								break;
							// Perform action
							case 13:
								setOperand(7);
								break;
							// Perform action
							case 24:
								accumulateDigit(str[pos] + 10 - 'a', 16);
								break;
							// Perform action
							case 9:
								setOperand(3);
								break;
							// Perform action
							case 5:
								currentToken = 22;
								break;
							// Perform action
							case 2:
								currentToken = 19;
								break;
							// Perform action
							case 14:
								setOperand(8);
								break;
							// Perform action
							case 19:
								buildChildSpec();
								break;
							// Perform action
							case 3:
								currentToken = 18;
								break;
							// Perform action
							case 18:
								setOperand(12);
								break;
							// Perform action
							case 25:
								accumulateDigit(str[pos] + 10 - 'A', 16);
								break;
							// Perform action
							case 6:
								currentToken = 20;
								break;
							// Perform action
							case 20:
								buildParentSpec();
								break;
							// Perform action
							case 4:
								currentToken = 21;
								break;
							// Perform action
							case 32:
								hasDefault = true;
								break;
							// Perform action
							case 31:
								tokenFlag = true;
								break;
							// Perform action
							case 41:
								mapType = 3;
								break;
							// Perform action
							case 38:
								accepted = true;
								break;
							case 0:
								fail("Syntax Error");
								// fail is expected to report the error; the throw only ends the
								// method if it returns, and does so with a NullPointerException.
								throw null;
						}
					}
				}
				// pos advances only while the machine is still running, so on a stop it marks the
				// offending character and the return value is false.
				if((this.state != 0) && (++pos != len)) {
					continue;
				}
				break;
			} while(true);
		}
		// Perform final actions
		baseOff = ByteTable.finalActionIndex[this.state];
		count = ByteTable.actions[baseOff++];	// Get number actions
		while(count-- > 0) {
			// Perform all actions
			i = ByteTable.actions[baseOff++];
			switch(i) {
				case 36:
					flushToken();
					break;
				case 37:
					storeLastPair();
					break;
				case 30:
					// At end of input a token still open is closed at the input length.
					endPos = len;
					break;
				case 26:
					boolValue = true;
					break;
				case 27:
					boolValue = false;
					break;
				case 8:
					pushValue();
					break;
				case 6:
					currentToken = 20;
					break;
				case 5:
					currentToken = 22;
					break;
				case 4:
					currentToken = 21;
					break;
				case 3:
					currentToken = 18;
					break;
				case 2:
					currentToken = 19;
					break;
			}
		}
		return pos == len;
	}

	/**
	 * Pops the name, then the id, so the id must have been pushed before the name; only one member
	 * spec per query is allowed.
	 */
	private void buildChildSpec() {
		if(this.hasMemberSpec) {
			fail("Multiple member specs defined");
			throw null;
		}
		this.hasMemberSpec = true;
		this.memberSpec = new Record();
		this.memberSpec.setName("ScChildSpec.ScMembershipSpec");
		this.memberSpec.setBoolean("recursive", Boolean.FALSE);
		Object obj1 = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		this.memberSpec.setObject("vec_name", obj1);
		obj1 = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		this.memberSpec.setObject("vec_id", obj1);
	}

	/**
	 * Any default value is popped first, then the value, then the field name, the reverse of the
	 * order they were pushed; EndMarker entries become explicit nulls.
	 */
	private Record buildField(final String aFieldOp) {
		Record dst = new Record();
		dst.setName(aFieldOp);
		addDefault(dst);
		Object fieldData = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		if(fieldData instanceof EndMarker) {
			dst.setNull("value");
		} else {
			dst.setObject("value", fieldData);
		}
		fieldData = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		if(fieldData instanceof EndMarker) {
			dst.setNull("fname");
		} else {
			dst.setObject("fname", fieldData);
		}
		return dst;
	}

	/**
	 * The right field is on top of the stack, so it is popped before the left one.
	 */
	private Record buildFieldsNotEqual() {
		Record dst = new Record();
		dst.setName("ScFieldsNotEqualOp.ScTestOp");
		addDefault(dst);
		Object right = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("field_right", right);
		Object left = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("field_left", left);
		return dst;
	}

	/**
	 * Needs a nested container above the outermost one; that container becomes the entry test, and
	 * the map field name lies below any key on the stack. mapType is cleared afterwards.
	 */
	private Record buildMapOp(final int aType) {
		Record dst = new Record();
		dst.setName("ScMapOp.ScTestOp");
		if(this.containerStack.size() <= 1) {
			fail("query syntax error");
			throw null;
		}
		Record node = popQuery();
		dst.setRecord("map_entry_op", node);
		switch(aType) {
			// Mode 1 takes a key name from the stack, mode 2 none, mode 3 a key field name; unused
			// key strings are set to "".
			case 1:
				Object key = this.valueStack.lastElement();
				this.valueStack.removeElementAt(this.valueStack.size() - 1);
				dst.setObject("map_key_name", key);
				dst.setLongValue("mode", new LongValue(1L));
				dst.setString("map_key_field_name", "");
				break;
			case 2:
				dst.setLongValue("mode", new LongValue(2L));
				dst.setString("map_key_name", "");
				dst.setString("map_key_field_name", "");
				break;
			case 3:
				Object name = this.valueStack.lastElement();
				this.valueStack.removeElementAt(this.valueStack.size() - 1);
				dst.setObject("map_key_field_name", name);
				dst.setLongValue("mode", new LongValue(3L));
				dst.setString("map_key_name", "");
				break;
			default:
				fail("bad map type");
				throw null;
		}
		Object seqName = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("map_field_name", seqName);
		this.mapType = 0;
		return dst;
	}

	/**
	 * Like buildChildSpec but pops only the name; vec_id is set to an empty string.
	 */
	private void buildParentSpec() {
		if(this.hasMemberSpec) {
			fail("Multiple member specs defined");
			throw null;
		}
		this.hasMemberSpec = true;
		this.memberSpec = new Record();
		this.memberSpec.setName("ScParentSpec.ScMembershipSpec");
		this.memberSpec.setBoolean("recursive", Boolean.FALSE);
		Object val = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		this.memberSpec.setObject("vec_name", val);
		this.memberSpec.setTextValue("vec_id", new StringValue(""));
	}

	private Record buildSubObject() {
		Record dst = new Record();
		dst.setName("ScSubObjectOp.ScTestOp");
		// Aligns the operator level with the current nesting level before the inner test is read.
		this.opLevel = this.nestLevel;
		Record node = readTestOp();
		dst.setRecord("inner_op", node);
		Object src = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("field_name", src);
		return dst;
	}

	/**
	 * Puts every parse field back to its starting value; it must run before each parse so leftover
	 * stacks and flags do not carry over.
	 */
	private void reset() {
		this.name = null;
		this.startPos = 0;
		this.endPos = 0;
		this.boolValue = false;
		this.longValue = 0L;
		this.currentToken = 0;
		this.tokenFlag = false;
		this.hasDefault = false;
		this.accepted = false;
		this.opLevel = 0;
		this.nestLevel = 0;
		this.mapType = 0;
		this.valueStack = new Vector();
		this.options = new Hashtable();
		this.containerStack = new Vector();
		this.leftNode = null;
		this.memberSpec = null;
		this.hasMemberSpec = false;
		this.hasTestOp = false;
		this.line = 0;
		this.column = 0;
		this.state = 0;
	}

	/**
	 * When hasDefault is set, the default value must be on top of the stack, above the field data.
	 */
	private void addDefault(Record aRec) {
		if(this.hasDefault) {
			Object val = this.valueStack.lastElement();
			this.valueStack.removeElementAt(this.valueStack.size() - 1);
			aRec.setObject("default", val);
		} else {
			aRec.setBoolean("default", Boolean.FALSE);
		}
	}

	/**
	 * Walks frames aStart..aEnd once and reduces what it can; the end bound shrinks by the frames
	 * already removed. Returns how many frames were removed. Kind 1 opens a group, 2 closes one, 3
	 * is '|', 4 is an operand.
	 */
	private int reduceAtLevel(final Vector aStack, int aStart, int aEnd) {
		int advanced;
		int totalAdvanced = 0;
		for(int i = aStart; i <= aEnd - totalAdvanced; i++) {
			advanced = 0;
			int kind = ((Frame) aStack.elementAt(i)).kind;
			switch(kind) {
				case 1:
					advanced = reduceParentheses(aStack, i, aEnd - totalAdvanced);
					break;
				case 2:
					advanced = 0;
					break;
				case 3:
					// A '|' cannot start a level, since it has no left operand.
					if(i == aStart) {
						fail("| character in invalid location");
						throw null;
					}
					advanced = 0;
					break;
				case 4:
					advanced = reduceBinaryOp(aStack, i, aEnd - totalAdvanced);
					break;
				default:
					fail("parser error");
					throw null;
			}
			totalAdvanced += advanced;
		}
		return totalAdvanced;
	}

	// Reduces the top expression container until a single node remains and returns it
	private Record popQuery() {
		Vector expr = (Vector) this.containerStack.lastElement();
		this.containerStack.removeElementAt(this.containerStack.size() - 1);
		// Each pass must remove at least one frame, or this loop does not end; an empty container
		// gives null and leaves hasTestOp unchanged.
		while(expr.size() > 1) {
			reduceAtLevel(expr, 0, expr.size() - 1);
		}
		if(expr.size() == 0) {
			return null;
		}
		this.hasTestOp = true;
		return ((Frame) expr.elementAt(0)).node;
	}

	private int reduceBinaryOp(final Vector aStack, final int aStart, final int aEnd) {
		int advanced = 0;
		// Two adjacent operands are joined as AND. An OR is built only when an operand follows the
		// '|' and that operand is not itself followed by another operand, so AND binds tighter
		// than OR.
		if(aEnd > aStart) {
			int opKind = ((Frame) aStack.elementAt(aStart + 1)).kind;
			switch(opKind) {
				case 4:
					Record andExpr = buildLogicalOp(true, ((Frame) aStack.elementAt(aStart)).node,
							((Frame) aStack.elementAt(aStart + 1)).node);
					((Frame) aStack.elementAt(aStart)).node = andExpr;
					aStack.removeElementAt(aStart + 1);
					advanced = 1;
					break;
				case 3:
					if(aEnd > aStart + 2) {
						if((((Frame) aStack.elementAt(aStart + 2)).kind == 4)
								&& (((Frame) aStack.elementAt(aStart + 3)).kind != 4)) {
							Record orExpr = buildLogicalOp(false, ((Frame) aStack.elementAt(aStart)).node,
									((Frame) aStack.elementAt(aStart + 2)).node);
							((Frame) aStack.elementAt(aStart)).node = orExpr;
							aStack.removeElementAt(aStart + 2);
							aStack.removeElementAt(aStart + 1);
							advanced = 2;
						}
					} else {
						if(aEnd <= aStart + 1) {
							fail("| character in incorrect location");
							throw null;
						} else if(((Frame) aStack.elementAt(aStart + 2)).kind == 4) {
							Record orExpr = buildLogicalOp(false, ((Frame) aStack.elementAt(aStart)).node,
									((Frame) aStack.elementAt(aStart + 2)).node);
							((Frame) aStack.elementAt(aStart)).node = orExpr;
							aStack.removeElementAt(aStart + 2);
							aStack.removeElementAt(aStart + 1);
							advanced = 2;
						} else {
							fail("| character in incorrect location");
							throw null;
						}
					}
					break;
				case 1:
				case 2:
					break;
				default:
					fail("parser error");
					throw null;
			}
		}
		return advanced;
	}

	private int reduceParentheses(final Vector aStack, final int aStart, final int aEnd) {
		int closeParenCount = 0;
		int i = aStart;
		while(i <= aEnd) {
			if(((Frame) aStack.elementAt(i)).kind != 2) {
				i++;
			} else {
				// "(x)" is unwrapped directly by removing the two parentheses; a longer group is
				// reduced inside first.
				if(i == aStart + 2) {
					aStack.removeElementAt(i);
					aStack.removeElementAt(aStart);
					closeParenCount = 2;
				} else {
					closeParenCount = reduceAtLevel(aStack, aStart + 1, i - 1);
				}
				break;
			}
		}
		// Reached only when no closing frame was found; the two closeParenCount terms cancel, so
		// this compares i with aEnd.
		if(i > aEnd - closeParenCount + closeParenCount) {
			fail("unmatched parentheses, extra \"(\"");
			throw null;
		}
		return closeParenCount;
	}

	private Record buildLogicalOp(final boolean aIsAnd, final Record aLeft, final Record aRight) {
		Record dst = new Record();
		if(aIsAnd) {
			dst.setName("ScAndOp.ScTestOp");
		} else {
			dst.setName("ScOrOp.ScTestOp");
		}
		// The left operand is stored under "op_right" and the right one under "op_left".
		dst.setRecord("op_right", aLeft);
		dst.setRecord("op_left", aRight);
		return dst;
	}

	/**
	 * Expects reset state plus one outer container; returns null when the machine never reached
	 * its accepting action.
	 */
	private Record parseQuery(final String aQuery) {
		Vector newSubExpr = new Vector();
		this.containerStack.addElement(newSubExpr);
		this.name = aQuery;
		runStateMachine(aQuery);
		if(!this.accepted) {
			return null;
		}
		Record dst = new Record();
		dst.setName("ScQuery::TestSpec");
		Record testop;
		if(this.containerStack.size() != 1) {
			fail("invalid query syntax");
			throw null;
		}
		testop = popQuery();
		this.leftNode = testop;
		if(this.hasTestOp) {
			dst.setRecord("testop", testop);
		} else {
			dst.setNull("testop");
		}
		if(this.hasMemberSpec) {
			dst.setRecord("member_spec", this.memberSpec);
		} else {
			dst.setNull("member_spec");
		}
		Object val = this.options.get("start-index");
		if(val != null) {
			dst.setObject("resfirst", val);
		} else {
			// Default paging values when the options are absent: start at 0, and -1 for resmax.
			dst.setLong("resfirst", new Long(0L));
		}
		val = this.options.get("max-results");
		if(val != null) {
			dst.setObject("resmax", val);
		} else {
			dst.setLong("resmax", new Long(-1L));
		}
		val = this.options.get("orderby");
		if(val != null) {
			dst.setObject("order_by_fld", val);
			val = this.options.get("ascending");
			// order_ascend is written only when ascending is explicitly FALSE.
			if((val != null) && (val.equals(Boolean.FALSE))) {
				dst.setBoolean("order_ascend", Boolean.FALSE);
			}
		} else {
			dst.setNull("order_by_fld");
		}
		// After all reductions exactly one value, the type, must remain on the stack.
		if(this.valueStack.size() != 1) {
			fail("incorrect number of tokens");
			throw null;
		}
		val = this.valueStack.lastElement();
		dst.setObject("type", val);
		return dst;
	}

	/**
	 * The sizes below must match the data the fill methods write and the indices the scanner uses:
	 * 325 entries for per-state tables, 680 for per-transition tables.
	 */
	private static byte[] createActions() {
		final byte action_obj[] = new byte[545];
		ByteTable.fillTable(action_obj);
		return action_obj;
	}

	private static short[] createFinalActions() {
		final short final_tbl[] = new short[325];
		ByteTable.fillFlagTable(final_tbl);
		return final_tbl;
	}

	private static short[] createStateOffsets() {
		final short initial_tbl[] = new short[325];
		ByteTable.fillOffsetTable(initial_tbl);
		return initial_tbl;
	}

	private static short[] createTokenTable() {
		final short action_tbl[] = new short[2941];
		ByteTable.fillTransitionTable(action_tbl);
		return action_tbl;
	}

	private static short[] createRangeBase() {
		final short second_tbl[] = new short[325];
		ByteTable.fillOffsets(second_tbl);
		return second_tbl;
	}

	private static byte[] createAltRangeLength() {
		final byte alt_encoded_tbl[] = new byte[325];
		ByteTable.fillFirstTable(alt_encoded_tbl);
		return alt_encoded_tbl;
	}

	private static byte[] createRangeLength() {
		final byte encoded_tbl[] = new byte[325];
		ByteTable.fillSecondTable(encoded_tbl);
		return encoded_tbl;
	}

	private static short[] createActionIndex() {
		final short table_obj[] = new short[680];
		ByteTable.fillActionIndex(table_obj);
		return table_obj;
	}

	private static char[] createCharClasses() {
		final char char_tbl[] = new char[3638];
		CharSetTable.fillTable(char_tbl);
		return char_tbl;
	}

	private static short[] createNextState() {
		final short fourth_tbl[] = new short[680];
		ByteTable.fillNextStates(fourth_tbl);
		return fourth_tbl;
	}

}
