/*
 * Turns query strings into Record trees with a table-driven scanner. runStateMachine reads the
 * input one character at a time; for each character, per-state lookup tables give a transition, a
 * next state and a list of numbered actions. Those actions put literals on valueStack, option
 * pairs in the options map, and operand, parenthesis and '|' frames into the innermost Vector on
 * containerStack. parseQuery then reduces the frames through popQuery, reduceAtLevel,
 * reduceBinaryOp and reduceParentheses into And/Or trees and wraps them in a test spec Record. All
 * parse state lives in instance fields, so buildQueryWithHints calls reset before each string, and
 * every rule broken along the way ends in fail, which throws RecordException.
 */
package app.tables;

import app.charset.CharSetTable;
import java.util.Hashtable;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Holds ten lookup arrays shared by every instance, plus per-instance state. The static arrays are
 * built once, when the class is first initialized, and are never reassigned because they are
 * final.
 * <p>
 * Table-driven scanner and expression builder for query strings: the state machine fires numbered
 * actions that push values onto valueStack and frames onto containerStack, and parseQuery
 * assembles the result Record.
 */
public class ByteTable {
  /**
   * Action lists, read through actionIndex and finalActionIndex. Each list is a count byte
   * followed by that many action codes, which runStateMachine runs in order. Offset 0 holds a
   * count of 0, so an offset of 0 runs nothing. Built by the byte overload of fillTable, 545
   * entries.
   */
  private static final byte[] actions = ByteTable.createActions();
  /**
   * For each state, the index in charClasses where that state's single characters start; its range
   * pairs follow straight after them. Each entry must equal the previous state's start plus its
   * singles count plus twice its pair count, or a search would read another state's characters.
   * Built by fillOffsets.
   */
  private static final short[] initialShorts = ByteTable.createRangeBase();
  /**
   * Characters searched by each state: first its singles as one ascending run, then its inclusive
   * low/high pairs in ascending order. Both binary searches in runStateMachine rely on that
   * ordering. Built by CharSetTable.fillTable into 3638 entries.
   */
  private static final char[] charClasses = ByteTable.createCharClasses();
  /**
   * For each state, how many single characters the first binary search covers; 0 skips that
   * search. Although the factory is named createRangeLength, the values come from fillSecondTable.
   */
  private static final byte[] encodedTable = ByteTable.createRangeLength();
  /**
   * For each state, how many inclusive range pairs the second binary search covers; 0 skips that
   * search. Filled by fillFirstTable through createAltRangeLength.
   */
  private static final byte[] altRangeLength = ByteTable.createAltRangeLength();
  /**
   * For each state, its first slot in table. A state owns singles + pairs + 1 slots in a row: one
   * per single, one per pair, and a final slot used when the character matches nothing. Built by
   * fillOffsetTable.
   */
  private static final short[] secondShorts = ByteTable.createStateOffsets();
  /**
   * Maps the slot picked by the character searches to a transition number. That number indexes
   * both fourthShorts and actionIndex, so every value here must stay below 680. Built by
   * fillTransitionIndexTable.
   */
  private static final short[] table = ByteTable.createTokenTable();
  /**
   * Next state for each transition number. Values must stay below 325, the length of the per-state
   * tables. State 0 stops the scan.
   */
  private static final short[] fourthShorts = ByteTable.createNextState();
  /**
   * For each transition number, the offset of its list in actions, or 0 when the transition runs
   * no actions. Built by the short overload of fillTable.
   */
  private static final short[] actionIndex = ByteTable.createActionIndex();
  /**
   * For each state, the offset in actions of the list run once after the scan ends in that state;
   * 0 means no final actions. Built by fillFlagTable.
   */
  private static final short[] finalActionIndex = ByteTable.createFinalActions();
  /**
   * The string being scanned, set by parseQuery; pushValue cuts string tokens out of it with
   * startPos and endPos.
   */
  private String name;
  /**
   * Index of the first character of the current string token, set to pos by action 28 and cleared
   * to 0 by action 7.
   */
  private int startPos;
  /**
   * Exclusive end of the current string token, set to pos by action 29, or to the input length by
   * final action 30.
   */
  private int endPos;
  /**
   * Literal for a Boolean token, set by actions 26 and 27 and pushed when currentToken is 20.
   */
  private boolean boolValue;
  /**
   * Number built one digit at a time by accumulateDigit; action 7 clears it to 0 before a new
   * literal starts.
   */
  private long longValue;
  /**
   * Chooses what pushValue pushes: 17 the null marker, 18 Long, 19 LongValue, 20 Boolean, 21
   * String, 22 StringValue. Any other value makes pushValue fail.
   */
  private int currentToken;
  /**
   * Sign flag for accumulateDigit. Action 31 sets it so that digits are subtracted and the number
   * comes out negative; action 7 clears it.
   */
  private boolean tokenFlag;
  /**
   * Set by action 32. It makes addDefault pop a default value for the next op built; readTestOp
   * clears it again.
   */
  private boolean hasDefault;
  /**
   * Set by action 38 during the scan. parseQuery returns null for the string unless this is true.
   */
  private boolean accepted;
  /**
   * Operand code from setOperand (3 to 12), read by readTestOp to pick which record to build and
   * then set back to 0.
   */
  private int opType;
  /**
   * Inner operand code kept while opType is 10, so a sub-object op can wrap exactly one other op.
   */
  private int nextOpType;
  /**
   * Map key mode for buildMapOp: 1, 2 or 3 from actions 39, 40 and 41; buildMapOp puts it back to
   * 0, and 0 there is rejected.
   */
  private int mapType;
  /**
   * Parsed literals in push order. pushValue adds them and the builders pop them last in first
   * out, so each builder expects its inputs in a fixed order. After a successful parse exactly one
   * value must be left.
   */
  private Vector valueStack;
  /**
   * Option pairs stored by storeLastPair; parseQuery reads only the keys start-index, max-results,
   * orderby and ascending.
   */
  private Hashtable options;
  /**
   * Stack of Vectors of Frame objects. parseQuery pushes the outer Vector, beginContainer pushes
   * nested ones, and popQuery takes the top one off and reduces it to a single node.
   */
  private Vector containerStack;
  /**
   * Test op found by popQuery for the most recently parsed string.
   */
  private Record leftNode;
  /**
   * Membership spec built by buildChildSpec or buildParentSpec; only one per string is allowed.
   */
  private Record memberSpec;
  /**
   * Set when a membership spec is built; a second child or parent spec in the same string then
   * fails.
   */
  private boolean hasMemberSpec;
  /**
   * Set by popQuery when it hands back a node; parseQuery writes the testop field only when this
   * is true.
   */
  private boolean hasTestOp;
  /**
   * Line counter kept by action 1: a newline adds one here and puts column back to 1, any other
   * character adds one to column.
   */
  private int line;
  private int column;
  /**
   * Current scanner state; runStateMachine starts at 1 and the scan stops once it becomes 0.
   */
  private int state;
  private boolean stateFlag;
  private int indexV;


  // Fills the first 325-entry lookup table with its fixed values.
  private static void fillFirstTable(byte[] ts) {
    // Entry n becomes altRangeLength[n], the number of range pairs state n searches after its
    // singles. Entry 0 belongs to state 0, which the scan loop never searches because the loop
    // stops as soon as state 0 is reached.
    ts[0] = (byte) 0;
    // State 1 has three pairs. Together with its six singles from fillSecondTable it uses 6 + 3 *
    // 2 = 12 characters, which is why initialShorts[2] is 12, and 6 + 3 + 1 = 10 slots, which is
    // why secondShorts[2] is 10.
    ts[1] = (byte) 3;
    ts[2] = (byte) 3;
    // State 3 has two pairs after its four singles: it reads charClasses[24..31] and owns slots 20
    // to 26, the last being its no-match slot.
    ts[3] = (byte) 2;
    ts[4] = (byte) 4;
    ts[5] = (byte) 3;
    ts[6] = (byte) 4;
    ts[7] = (byte) 4;
    ts[8] = (byte) 4;
    // State 9 has one pair and no singles, so only the range search runs for it:
    // charClasses[84..85], slot 65 for the pair and slot 66 when nothing matches.
    ts[9] = (byte) 1;
    ts[10] = (byte) 3;
    ts[11] = (byte) 4;
    ts[12] = (byte) 4;
    ts[13] = (byte) 4;
    ts[14] = (byte) 4;
    ts[15] = (byte) 4;
    ts[16] = (byte) 4;
    ts[17] = (byte) 4;
    ts[18] = (byte) 4;
    ts[19] = (byte) 4;
    ts[20] = (byte) 4;
    ts[21] = (byte) 3;
    ts[22] = (byte) 5;
    ts[23] = (byte) 1;
    // State 24 has no pairs, so only its single-character search runs: one single at
    // charClasses[243], slot 186 for it and slot 187 as the no-match slot.
    ts[24] = (byte) 0;
    ts[25] = (byte) 4;
    ts[26] = (byte) 4;
    ts[27] = (byte) 4;
    ts[28] = (byte) 4;
    ts[29] = (byte) 1;
    ts[30] = (byte) 1;
    ts[31] = (byte) 1;
    ts[32] = (byte) 0;
    ts[33] = (byte) 0;
    ts[34] = (byte) 0;
    ts[35] = (byte) 0;
    ts[36] = (byte) 1;
    ts[37] = (byte) 1;
    ts[38] = (byte) 1;
    ts[39] = (byte) 1;
    ts[40] = (byte) 0;
    ts[41] = (byte) 0;
    ts[42] = (byte) 0;
    ts[43] = (byte) 1;
    ts[44] = (byte) 1;
    ts[45] = (byte) 4;
    ts[46] = (byte) 1;
    ts[47] = (byte) 2;
    ts[48] = (byte) 1;
    ts[49] = (byte) 2;
    ts[50] = (byte) 3;
    ts[51] = (byte) 4;
    ts[52] = (byte) 5;
    ts[53] = (byte) 5;
    ts[54] = (byte) 5;
    ts[55] = (byte) 5;
    ts[56] = (byte) 5;
    ts[57] = (byte) 5;
    ts[58] = (byte) 5;
    ts[59] = (byte) 5;
    ts[60] = (byte) 5;
    ts[61] = (byte) 5;
    ts[62] = (byte) 5;
    ts[63] = (byte) 5;
    ts[64] = (byte) 5;
    ts[65] = (byte) 5;
    ts[66] = (byte) 5;
    ts[67] = (byte) 5;
    ts[68] = (byte) 5;
    ts[69] = (byte) 5;
    ts[70] = (byte) 4;
    ts[71] = (byte) 4;
    ts[72] = (byte) 4;
    ts[73] = (byte) 0;
    ts[74] = (byte) 4;
    ts[75] = (byte) 4;
    ts[76] = (byte) 0;
    ts[77] = (byte) 4;
    ts[78] = (byte) 2;
    ts[79] = (byte) 5;
    ts[80] = (byte) 5;
    ts[81] = (byte) 5;
    ts[82] = (byte) 5;
    ts[83] = (byte) 4;
    ts[84] = (byte) 5;
    ts[85] = (byte) 5;
    ts[86] = (byte) 5;
    ts[87] = (byte) 5;
    ts[88] = (byte) 5;
    ts[89] = (byte) 5;
    ts[90] = (byte) 3;
    ts[91] = (byte) 4;
    ts[92] = (byte) 4;
    ts[93] = (byte) 0;
    ts[94] = (byte) 0;
    ts[95] = (byte) 1;
    ts[96] = (byte) 1;
    ts[97] = (byte) 3;
    ts[98] = (byte) 5;
    ts[99] = (byte) 1;
    ts[100] = (byte) 0;
    ts[101] = (byte) 4;
    ts[102] = (byte) 4;
    ts[103] = (byte) 4;
    ts[104] = (byte) 4;
    ts[105] = (byte) 1;
    ts[106] = (byte) 1;
    ts[107] = (byte) 1;
    ts[108] = (byte) 0;
    ts[109] = (byte) 0;
    ts[110] = (byte) 0;
    ts[111] = (byte) 0;
    ts[112] = (byte) 1;
    ts[113] = (byte) 1;
    ts[114] = (byte) 1;
    ts[115] = (byte) 1;
    ts[116] = (byte) 1;
    ts[117] = (byte) 0;
    ts[118] = (byte) 0;
    ts[119] = (byte) 0;
    ts[120] = (byte) 1;
    ts[121] = (byte) 1;
    ts[122] = (byte) 4;
    ts[123] = (byte) 1;
    ts[124] = (byte) 2;
    ts[125] = (byte) 1;
    ts[126] = (byte) 2;
    ts[127] = (byte) 3;
    ts[128] = (byte) 4;
    ts[129] = (byte) 5;
    ts[130] = (byte) 5;
    ts[131] = (byte) 5;
    ts[132] = (byte) 5;
    ts[133] = (byte) 5;
    ts[134] = (byte) 5;
    ts[135] = (byte) 5;
    ts[136] = (byte) 5;
    ts[137] = (byte) 5;
    ts[138] = (byte) 5;
    ts[139] = (byte) 5;
    ts[140] = (byte) 5;
    ts[141] = (byte) 5;
    ts[142] = (byte) 5;
    ts[143] = (byte) 5;
    ts[144] = (byte) 5;
    ts[145] = (byte) 5;
    ts[146] = (byte) 5;
    ts[147] = (byte) 4;
    ts[148] = (byte) 4;
    ts[149] = (byte) 4;
    ts[150] = (byte) 0;
    ts[151] = (byte) 4;
    ts[152] = (byte) 4;
    ts[153] = (byte) 0;
    ts[154] = (byte) 4;
    ts[155] = (byte) 2;
    ts[156] = (byte) 5;
    ts[157] = (byte) 5;
    ts[158] = (byte) 5;
    ts[159] = (byte) 5;
    ts[160] = (byte) 4;
    ts[161] = (byte) 5;
    ts[162] = (byte) 5;
    ts[163] = (byte) 5;
    ts[164] = (byte) 5;
    ts[165] = (byte) 5;
    ts[166] = (byte) 5;
    ts[167] = (byte) 5;
    ts[168] = (byte) 5;
    ts[169] = (byte) 5;
    ts[170] = (byte) 4;
    ts[171] = (byte) 5;
    ts[172] = (byte) 5;
    ts[173] = (byte) 5;
    ts[174] = (byte) 5;
    ts[175] = (byte) 5;
    ts[176] = (byte) 5;
    ts[177] = (byte) 4;
    ts[178] = (byte) 0;
    ts[179] = (byte) 1;
    ts[180] = (byte) 1;
    ts[181] = (byte) 0;
    ts[182] = (byte) 1;
    ts[183] = (byte) 3;
    ts[184] = (byte) 3;
    ts[185] = (byte) 4;
    ts[186] = (byte) 4;
    ts[187] = (byte) 4;
    ts[188] = (byte) 4;
    ts[189] = (byte) 4;
    ts[190] = (byte) 4;
    ts[191] = (byte) 4;
    ts[192] = (byte) 4;
    ts[193] = (byte) 4;
    ts[194] = (byte) 4;
    ts[195] = (byte) 4;
    ts[196] = (byte) 4;
    ts[197] = (byte) 4;
    ts[198] = (byte) 4;
    ts[199] = (byte) 4;
    ts[200] = (byte) 4;
    ts[201] = (byte) 4;
    ts[202] = (byte) 4;
    ts[203] = (byte) 5;
    ts[204] = (byte) 5;
    ts[205] = (byte) 5;
    ts[206] = (byte) 4;
    ts[207] = (byte) 5;
    ts[208] = (byte) 5;
    ts[209] = (byte) 5;
    ts[210] = (byte) 5;
    ts[211] = (byte) 5;
    ts[212] = (byte) 5;
    ts[213] = (byte) 1;
    ts[214] = (byte) 0;
    ts[215] = (byte) 0;
    ts[216] = (byte) 0;
    ts[217] = (byte) 0;
    ts[218] = (byte) 0;
    ts[219] = (byte) 0;
    ts[220] = (byte) 0;
    ts[221] = (byte) 2;
    ts[222] = (byte) 4;
    ts[223] = (byte) 4;
    ts[224] = (byte) 1;
    ts[225] = (byte) 1;
    ts[226] = (byte) 3;
    ts[227] = (byte) 5;
    ts[228] = (byte) 1;
    ts[229] = (byte) 5;
    ts[230] = (byte) 5;
    ts[231] = (byte) 5;
    ts[232] = (byte) 4;
    ts[233] = (byte) 5;
    ts[234] = (byte) 5;
    ts[235] = (byte) 5;
    ts[236] = (byte) 5;
    ts[237] = (byte) 5;
    ts[238] = (byte) 5;
    ts[239] = (byte) 1;
    ts[240] = (byte) 4;
    ts[241] = (byte) 1;
    ts[242] = (byte) 2;
    ts[243] = (byte) 1;
    ts[244] = (byte) 2;
    ts[245] = (byte) 3;
    ts[246] = (byte) 4;
    ts[247] = (byte) 0;
    ts[248] = (byte) 0;
    ts[249] = (byte) 0;
    ts[250] = (byte) 1;
    ts[251] = (byte) 0;
    ts[252] = (byte) 0;
    ts[253] = (byte) 0;
    ts[254] = (byte) 0;
    ts[255] = (byte) 1;
    ts[256] = (byte) 0;
    ts[257] = (byte) 0;
    ts[258] = (byte) 0;
    ts[259] = (byte) 1;
    ts[260] = (byte) 0;
    ts[261] = (byte) 0;
    ts[262] = (byte) 0;
    ts[263] = (byte) 0;
    ts[264] = (byte) 0;
    ts[265] = (byte) 0;
    ts[266] = (byte) 0;
    ts[267] = (byte) 0;
    ts[268] = (byte) 0;
    ts[269] = (byte) 0;
    ts[270] = (byte) 0;
    ts[271] = (byte) 3;
    ts[272] = (byte) 5;
    ts[273] = (byte) 1;
    ts[274] = (byte) 5;
    ts[275] = (byte) 5;
    ts[276] = (byte) 5;
    ts[277] = (byte) 4;
    ts[278] = (byte) 5;
    ts[279] = (byte) 5;
    ts[280] = (byte) 5;
    ts[281] = (byte) 5;
    ts[282] = (byte) 5;
    ts[283] = (byte) 5;
    ts[284] = (byte) 4;
    ts[285] = (byte) 5;
    ts[286] = (byte) 1;
    ts[287] = (byte) 1;
    ts[288] = (byte) 1;
    ts[289] = (byte) 1;
    ts[290] = (byte) 2;
    ts[291] = (byte) 1;
    ts[292] = (byte) 2;
    ts[293] = (byte) 4;
    ts[294] = (byte) 5;
    ts[295] = (byte) 5;
    ts[296] = (byte) 5;
    ts[297] = (byte) 5;
    ts[298] = (byte) 5;
    ts[299] = (byte) 5;
    ts[300] = (byte) 5;
    ts[301] = (byte) 5;
    ts[302] = (byte) 5;
    ts[303] = (byte) 5;
    ts[304] = (byte) 5;
    ts[305] = (byte) 5;
    ts[306] = (byte) 5;
    ts[307] = (byte) 5;
    ts[308] = (byte) 5;
    ts[309] = (byte) 5;
    ts[310] = (byte) 5;
    ts[311] = (byte) 5;
    ts[312] = (byte) 1;
    ts[313] = (byte) 1;
    ts[314] = (byte) 1;
    ts[315] = (byte) 1;
    ts[316] = (byte) 5;
    ts[317] = (byte) 5;
    ts[318] = (byte) 5;
    ts[319] = (byte) 5;
    ts[320] = (byte) 5;
    ts[321] = (byte) 5;
    ts[322] = (byte) 5;
    ts[323] = (byte) 5;
    // State 324, the last one, has five pairs. With its ten singles it reads
    // charClasses[3617..3636] and owns slots 2924 to 2939 of table, where slot 2939 is its
    // no-match slot.
    ts[324] = (byte) 5;
  }

  // Fills the second 325-entry lookup table with its fixed values.
  private static void fillSecondTable(byte[] ts) {
    // Entry n becomes encodedTable[n], the number of single characters state n checks first. A
    // value of 0 makes runStateMachine skip straight to the range pairs.
    ts[0] = (byte) 0;
    // State 1 checks six singles, charClasses[0..5]; a match on the k-th of them picks slot k, so
    // slots 0 to 5 of table.
    ts[1] = (byte) 6;
    ts[2] = (byte) 6;
    // State 3 checks four singles starting at charClasses[24], matching slots 20 to 23.
    ts[3] = (byte) 4;
    ts[4] = (byte) 2;
    ts[5] = (byte) 8;
    ts[6] = (byte) 2;
    ts[7] = (byte) 2;
    // State 8 has no singles, only four pairs: it reads charClasses[76..83], and its pairs and
    // no-match slot take slots 60 to 64.
    ts[8] = (byte) 0;
    ts[9] = (byte) 0;
    ts[10] = (byte) 0;
    ts[11] = (byte) 3;
    ts[12] = (byte) 3;
    ts[13] = (byte) 3;
    ts[14] = (byte) 1;
    ts[15] = (byte) 3;
    ts[16] = (byte) 3;
    ts[17] = (byte) 3;
    ts[18] = (byte) 3;
    ts[19] = (byte) 3;
    ts[20] = (byte) 3;
    ts[21] = (byte) 6;
    ts[22] = (byte) 11;
    ts[23] = (byte) 8;
    ts[24] = (byte) 1;
    ts[25] = (byte) 10;
    ts[26] = (byte) 10;
    ts[27] = (byte) 2;
    ts[28] = (byte) 2;
    ts[29] = (byte) 5;
    ts[30] = (byte) 4;
    ts[31] = (byte) 4;
    ts[32] = (byte) 1;
    ts[33] = (byte) 1;
    ts[34] = (byte) 1;
    ts[35] = (byte) 1;
    ts[36] = (byte) 3;
    ts[37] = (byte) 3;
    ts[38] = (byte) 3;
    ts[39] = (byte) 3;
    ts[40] = (byte) 1;
    ts[41] = (byte) 1;
    ts[42] = (byte) 1;
    ts[43] = (byte) 3;
    ts[44] = (byte) 4;
    ts[45] = (byte) 0;
    ts[46] = (byte) 0;
    ts[47] = (byte) 5;
    ts[48] = (byte) 4;
    ts[49] = (byte) 6;
    ts[50] = (byte) 0;
    ts[51] = (byte) 4;
    ts[52] = (byte) 5;
    ts[53] = (byte) 7;
    ts[54] = (byte) 7;
    ts[55] = (byte) 7;
    ts[56] = (byte) 5;
    ts[57] = (byte) 5;
    ts[58] = (byte) 7;
    ts[59] = (byte) 7;
    ts[60] = (byte) 6;
    ts[61] = (byte) 6;
    ts[62] = (byte) 6;
    ts[63] = (byte) 6;
    ts[64] = (byte) 5;
    ts[65] = (byte) 7;
    ts[66] = (byte) 6;
    ts[67] = (byte) 6;
    ts[68] = (byte) 6;
    ts[69] = (byte) 5;
    ts[70] = (byte) 10;
    ts[71] = (byte) 11;
    ts[72] = (byte) 10;
    ts[73] = (byte) 1;
    ts[74] = (byte) 11;
    ts[75] = (byte) 10;
    ts[76] = (byte) 1;
    ts[77] = (byte) 10;
    ts[78] = (byte) 4;
    ts[79] = (byte) 9;
    ts[80] = (byte) 10;
    ts[81] = (byte) 10;
    ts[82] = (byte) 10;
    ts[83] = (byte) 1;
    ts[84] = (byte) 10;
    ts[85] = (byte) 10;
    ts[86] = (byte) 10;
    ts[87] = (byte) 10;
    ts[88] = (byte) 10;
    ts[89] = (byte) 10;
    ts[90] = (byte) 9;
    ts[91] = (byte) 2;
    ts[92] = (byte) 2;
    ts[93] = (byte) 2;
    ts[94] = (byte) 1;
    ts[95] = (byte) 3;
    ts[96] = (byte) 3;
    ts[97] = (byte) 6;
    ts[98] = (byte) 10;
    ts[99] = (byte) 8;
    ts[100] = (byte) 1;
    ts[101] = (byte) 10;
    ts[102] = (byte) 10;
    ts[103] = (byte) 2;
    ts[104] = (byte) 2;
    ts[105] = (byte) 5;
    ts[106] = (byte) 4;
    ts[107] = (byte) 4;
    ts[108] = (byte) 1;
    ts[109] = (byte) 1;
    ts[110] = (byte) 1;
    ts[111] = (byte) 1;
    ts[112] = (byte) 3;
    ts[113] = (byte) 3;
    ts[114] = (byte) 3;
    ts[115] = (byte) 3;
    ts[116] = (byte) 4;
    ts[117] = (byte) 1;
    ts[118] = (byte) 1;
    ts[119] = (byte) 1;
    ts[120] = (byte) 3;
    ts[121] = (byte) 4;
    ts[122] = (byte) 0;
    ts[123] = (byte) 0;
    ts[124] = (byte) 5;
    ts[125] = (byte) 4;
    ts[126] = (byte) 6;
    ts[127] = (byte) 0;
    ts[128] = (byte) 4;
    ts[129] = (byte) 5;
    ts[130] = (byte) 7;
    ts[131] = (byte) 7;
    ts[132] = (byte) 7;
    ts[133] = (byte) 5;
    ts[134] = (byte) 5;
    ts[135] = (byte) 7;
    ts[136] = (byte) 7;
    ts[137] = (byte) 6;
    ts[138] = (byte) 6;
    ts[139] = (byte) 6;
    ts[140] = (byte) 6;
    ts[141] = (byte) 5;
    ts[142] = (byte) 7;
    ts[143] = (byte) 6;
    ts[144] = (byte) 6;
    ts[145] = (byte) 6;
    ts[146] = (byte) 5;
    ts[147] = (byte) 10;
    ts[148] = (byte) 11;
    ts[149] = (byte) 10;
    ts[150] = (byte) 1;
    ts[151] = (byte) 11;
    ts[152] = (byte) 10;
    ts[153] = (byte) 1;
    ts[154] = (byte) 10;
    ts[155] = (byte) 4;
    ts[156] = (byte) 9;
    ts[157] = (byte) 10;
    ts[158] = (byte) 10;
    ts[159] = (byte) 10;
    ts[160] = (byte) 1;
    ts[161] = (byte) 10;
    ts[162] = (byte) 10;
    ts[163] = (byte) 10;
    ts[164] = (byte) 10;
    ts[165] = (byte) 10;
    ts[166] = (byte) 10;
    ts[167] = (byte) 11;
    ts[168] = (byte) 11;
    ts[169] = (byte) 11;
    ts[170] = (byte) 1;
    ts[171] = (byte) 11;
    ts[172] = (byte) 11;
    ts[173] = (byte) 11;
    ts[174] = (byte) 11;
    ts[175] = (byte) 11;
    ts[176] = (byte) 11;
    ts[177] = (byte) 0;
    ts[178] = (byte) 1;
    ts[179] = (byte) 0;
    ts[180] = (byte) 2;
    ts[181] = (byte) 1;
    ts[182] = (byte) 3;
    ts[183] = (byte) 0;
    ts[184] = (byte) 1;
    ts[185] = (byte) 2;
    ts[186] = (byte) 4;
    ts[187] = (byte) 4;
    ts[188] = (byte) 4;
    ts[189] = (byte) 2;
    ts[190] = (byte) 2;
    ts[191] = (byte) 4;
    ts[192] = (byte) 4;
    ts[193] = (byte) 3;
    ts[194] = (byte) 3;
    ts[195] = (byte) 3;
    ts[196] = (byte) 3;
    ts[197] = (byte) 2;
    ts[198] = (byte) 4;
    ts[199] = (byte) 3;
    ts[200] = (byte) 3;
    ts[201] = (byte) 3;
    ts[202] = (byte) 2;
    ts[203] = (byte) 12;
    ts[204] = (byte) 12;
    ts[205] = (byte) 12;
    ts[206] = (byte) 1;
    ts[207] = (byte) 12;
    ts[208] = (byte) 12;
    ts[209] = (byte) 12;
    ts[210] = (byte) 12;
    ts[211] = (byte) 12;
    ts[212] = (byte) 12;
    ts[213] = (byte) 6;
    ts[214] = (byte) 2;
    ts[215] = (byte) 2;
    ts[216] = (byte) 2;
    ts[217] = (byte) 2;
    ts[218] = (byte) 2;
    ts[219] = (byte) 2;
    ts[220] = (byte) 1;
    ts[221] = (byte) 9;
    ts[222] = (byte) 2;
    ts[223] = (byte) 2;
    ts[224] = (byte) 4;
    ts[225] = (byte) 3;
    ts[226] = (byte) 6;
    ts[227] = (byte) 4;
    ts[228] = (byte) 3;
    ts[229] = (byte) 5;
    ts[230] = (byte) 5;
    ts[231] = (byte) 5;
    ts[232] = (byte) 1;
    ts[233] = (byte) 5;
    ts[234] = (byte) 5;
    ts[235] = (byte) 5;
    ts[236] = (byte) 5;
    ts[237] = (byte) 5;
    ts[238] = (byte) 5;
    ts[239] = (byte) 3;
    ts[240] = (byte) 0;
    ts[241] = (byte) 0;
    ts[242] = (byte) 4;
    ts[243] = (byte) 3;
    ts[244] = (byte) 5;
    ts[245] = (byte) 0;
    ts[246] = (byte) 3;
    ts[247] = (byte) 2;
    ts[248] = (byte) 2;
    ts[249] = (byte) 2;
    ts[250] = (byte) 3;
    ts[251] = (byte) 1;
    ts[252] = (byte) 1;
    ts[253] = (byte) 1;
    ts[254] = (byte) 1;
    ts[255] = (byte) 3;
    ts[256] = (byte) 1;
    ts[257] = (byte) 1;
    ts[258] = (byte) 1;
    ts[259] = (byte) 3;
    ts[260] = (byte) 2;
    ts[261] = (byte) 2;
    ts[262] = (byte) 2;
    ts[263] = (byte) 2;
    ts[264] = (byte) 2;
    ts[265] = (byte) 2;
    ts[266] = (byte) 2;
    ts[267] = (byte) 2;
    ts[268] = (byte) 2;
    ts[269] = (byte) 2;
    ts[270] = (byte) 1;
    ts[271] = (byte) 6;
    ts[272] = (byte) 4;
    ts[273] = (byte) 3;
    ts[274] = (byte) 5;
    ts[275] = (byte) 5;
    ts[276] = (byte) 5;
    ts[277] = (byte) 1;
    ts[278] = (byte) 5;
    ts[279] = (byte) 5;
    ts[280] = (byte) 5;
    ts[281] = (byte) 5;
    ts[282] = (byte) 5;
    ts[283] = (byte) 5;
    ts[284] = (byte) 1;
    ts[285] = (byte) 9;
    ts[286] = (byte) 8;
    ts[287] = (byte) 4;
    ts[288] = (byte) 3;
    ts[289] = (byte) 3;
    ts[290] = (byte) 4;
    ts[291] = (byte) 3;
    ts[292] = (byte) 5;
    ts[293] = (byte) 3;
    ts[294] = (byte) 4;
    ts[295] = (byte) 6;
    ts[296] = (byte) 6;
    ts[297] = (byte) 6;
    ts[298] = (byte) 4;
    ts[299] = (byte) 4;
    ts[300] = (byte) 6;
    ts[301] = (byte) 6;
    ts[302] = (byte) 5;
    ts[303] = (byte) 5;
    ts[304] = (byte) 5;
    ts[305] = (byte) 5;
    ts[306] = (byte) 4;
    ts[307] = (byte) 6;
    ts[308] = (byte) 5;
    ts[309] = (byte) 5;
    ts[310] = (byte) 5;
    ts[311] = (byte) 4;
    ts[312] = (byte) 7;
    ts[313] = (byte) 7;
    ts[314] = (byte) 7;
    ts[315] = (byte) 7;
    ts[316] = (byte) 10;
    ts[317] = (byte) 10;
    ts[318] = (byte) 10;
    ts[319] = (byte) 10;
    ts[320] = (byte) 10;
    ts[321] = (byte) 10;
    ts[322] = (byte) 10;
    ts[323] = (byte) 10;
    // State 324 checks ten singles from charClasses[3617], slots 2924 to 2933.
    ts[324] = (byte) 10;
  }

    /**
     * Fills actionIndex: for each of the 680 transitions, where its list starts in actions. Many
     * entries share the same list, since different transitions can need the same actions.
     */
    private static void fillTable(short[] table) {
        // Transition 0 runs the list at offset 1, a single code 0, so taking it always fails with
        // a syntax error.
        table[0] = 0x0001;
        // Offset 3 is a list with one code, 1, which only moves the line and column counters; it
        // is the usual list for characters that just continue a token.
        table[1] = 0x0003;
        // Offset 409 runs four codes: 38 sets accepted, 7 clears the token fields, 28 marks
        // startPos at this character, and 1 counts it.
        table[2] = 0x0199;
        table[3] = 0x0199;
        table[4] = 0x0199;
        table[5] = 0x0199;
        // 0 means no actions. Transition 6 also leads to state 0, so taking it stops the scan
        // without an error and leaves pos short of the length.
        table[6] = 0x0000;
        // Offset 135 runs codes 7, 28 and 1: clear the token fields, mark this character as a
        // token start, count it.
        table[7] = 0x0087;
        table[8] = 0x0087;
        table[9] = 0x0087;
        table[10] = 0x0087;
        table[11] = 0x0003;
        // Offset 394 runs codes 29, 4, 8 and 1: end the token at pos, choose String, push the
        // substring, count the character.
        table[12] = 0x018a;
        // Offset 21 runs codes 7 and 1: clear the token fields and count, without marking a start.
        table[13] = 0x0015;
        table[14] = 0x0015;
        // Offset 131 runs codes 7, 22 and 1: clear the token fields, then fold this character in
        // as the first decimal digit, so longValue becomes that digit.
        table[15] = 0x0083;
        table[16] = 0x0083;
        table[17] = 0x0087;
        table[18] = 0x0087;
        table[19] = 0x0087;
        table[20] = 0x0087;
        table[21] = 0x0087;
        table[22] = 0x004e;
        table[23] = 0x0051;
        table[24] = 0x004e;
        table[25] = 0x0003;
        table[26] = 0x0003;
        table[27] = 0x00d3;
        table[28] = 0x003f;
        table[29] = 0x0045;
        table[30] = 0x0042;
        table[31] = 0x0003;
        table[32] = 0x0003;
        table[33] = 0x0003;
        table[34] = 0x0003;
        table[35] = 0x0003;
        table[36] = 0x0003;
        table[37] = 0x0003;
        table[38] = 0x0003;
        table[39] = 0x0087;
        table[40] = 0x0087;
        table[41] = 0x0087;
        table[42] = 0x0087;
        table[43] = 0x018a;
        table[44] = 0x018a;
        table[45] = 0x018a;
        table[46] = 0x0003;
        table[47] = 0x018a;
        table[48] = 0x018a;
        table[49] = 0x018a;
        table[50] = 0x018a;
        table[51] = 0x018a;
        table[52] = 0x018a;
        table[53] = 0x0003;
        table[54] = 0x0003;
        table[55] = 0x0003;
        table[56] = 0x0003;
        table[57] = 0x0003;
        table[58] = 0x0003;
        table[59] = 0x0003;
        table[60] = 0x0003;
        table[61] = 0x0030;
        table[62] = 0x00b7;
        table[63] = 0x00b7;
        table[64] = 0x016c;
        table[65] = 0x016c;
        table[66] = 0x0171;
        table[67] = 0x0171;
        table[68] = 0x0171;
        table[69] = 0x0171;
        table[70] = 0x0171;
        table[71] = 0x0003;
        table[72] = 0x0015;
        table[73] = 0x0015;
        table[74] = 0x0083;
        table[75] = 0x0083;
        table[76] = 0x0087;
        table[77] = 0x0087;
        table[78] = 0x0087;
        table[79] = 0x0087;
        table[80] = 0x0087;
        table[81] = 0x004e;
        table[82] = 0x0051;
        table[83] = 0x004e;
        table[84] = 0x0003;
        table[85] = 0x0003;
        table[86] = 0x0073;
        table[87] = 0x0103;
        table[88] = 0x0108;
        table[89] = 0x0003;
        table[90] = 0x0003;
        table[91] = 0x0015;
        table[92] = 0x0054;
        table[93] = 0x0003;
        table[94] = 0x0003;
        table[95] = 0x0003;
        table[96] = 0x0003;
        table[97] = 0x0003;
        table[98] = 0x0003;
        table[99] = 0x0003;
        table[100] = 0x00c7;
        table[101] = 0x00c7;
        table[102] = 0x0003;
        table[103] = 0x0003;
        table[104] = 0x00d7;
        table[105] = 0x0194;
        table[106] = 0x0003;
        table[107] = 0x0003;
        table[108] = 0x0003;
        table[109] = 0x0003;
        table[110] = 0x00bf;
        table[111] = 0x00bf;
        table[112] = 0x007b;
        table[113] = 0x0117;
        table[114] = 0x011c;
        table[115] = 0x00d3;
        table[116] = 0x006b;
        table[117] = 0x00ef;
        table[118] = 0x003c;
        table[119] = 0x00f4;
        table[120] = 0x0003;
        table[121] = 0x0063;
        table[122] = 0x00db;
        table[123] = 0x00e0;
        table[124] = 0x0003;
        table[125] = 0x003f;
        table[126] = 0x0045;
        table[127] = 0x0042;
        table[128] = 0x01e0;
        table[129] = 0x020c;
        table[130] = 0x0003;
        table[131] = 0x0213;
        table[132] = 0x0003;
        table[133] = 0x0003;
        table[134] = 0x0003;
        table[135] = 0x0003;
        table[136] = 0x0003;
        table[137] = 0x0003;
        table[138] = 0x0018;
        table[139] = 0x008b;
        table[140] = 0x0093;
        table[141] = 0x019e;
        table[142] = 0x01fe;
        table[143] = 0x0205;
        table[144] = 0x0003;
        table[145] = 0x0003;
        table[146] = 0x0003;
        table[147] = 0x0003;
        table[148] = 0x0180;
        table[149] = 0x01c2;
        table[150] = 0x01c8;
        table[151] = 0x0003;
        table[152] = 0x0003;
        table[153] = 0x0003;
        table[154] = 0x0176;
        table[155] = 0x01aa;
        table[156] = 0x01b0;
        table[157] = 0x001e;
        table[158] = 0x009f;
        table[159] = 0x009f;
        table[160] = 0x0130;
        table[161] = 0x0130;
        table[162] = 0x0135;
        table[163] = 0x0135;
        table[164] = 0x0135;
        table[165] = 0x0135;
        table[166] = 0x0135;
        table[167] = 0x002d;
        table[168] = 0x00b3;
        table[169] = 0x00b3;
        table[170] = 0x0162;
        table[171] = 0x0162;
        table[172] = 0x0003;
        table[173] = 0x0167;
        table[174] = 0x0167;
        table[175] = 0x0167;
        table[176] = 0x0167;
        table[177] = 0x0167;
        table[178] = 0x002a;
        table[179] = 0x00af;
        table[180] = 0x00af;
        table[181] = 0x0158;
        table[182] = 0x0158;
        table[183] = 0x015d;
        table[184] = 0x015d;
        table[185] = 0x015d;
        table[186] = 0x015d;
        table[187] = 0x015d;
        table[188] = 0x0027;
        table[189] = 0x00ab;
        table[190] = 0x00ab;
        table[191] = 0x014e;
        table[192] = 0x014e;
        table[193] = 0x0003;
        table[194] = 0x0153;
        table[195] = 0x0153;
        table[196] = 0x0153;
        table[197] = 0x0153;
        table[198] = 0x0153;
        table[199] = 0x0024;
        table[200] = 0x00a7;
        table[201] = 0x00a7;
        table[202] = 0x0144;
        table[203] = 0x0144;
        table[204] = 0x0149;
        table[205] = 0x0149;
        table[206] = 0x0149;
        table[207] = 0x0149;
        table[208] = 0x0149;
        table[209] = 0x0003;
        table[210] = 0x0021;
        table[211] = 0x00a3;
        table[212] = 0x00a3;
        table[213] = 0x013a;
        table[214] = 0x013a;
        table[215] = 0x013f;
        table[216] = 0x013f;
        table[217] = 0x013f;
        table[218] = 0x013f;
        table[219] = 0x013f;
        table[220] = 0x0087;
        table[221] = 0x0087;
        table[222] = 0x0087;
        table[223] = 0x0087;
        table[224] = 0x01da;
        table[225] = 0x01da;
        table[226] = 0x0003;
        table[227] = 0x01da;
        table[228] = 0x01da;
        table[229] = 0x01da;
        table[230] = 0x01da;
        table[231] = 0x01da;
        table[232] = 0x0003;
        table[233] = 0x0003;
        table[234] = 0x0003;
        table[235] = 0x0003;
        table[236] = 0x0003;
        table[237] = 0x0003;
        table[238] = 0x0003;
        table[239] = 0x0015;
        table[240] = 0x0003;
        table[241] = 0x0015;
        table[242] = 0x0083;
        table[243] = 0x0083;
        table[244] = 0x0087;
        table[245] = 0x0087;
        table[246] = 0x0087;
        table[247] = 0x0087;
        table[248] = 0x0087;
        table[249] = 0x004e;
        table[250] = 0x0051;
        table[251] = 0x004e;
        table[252] = 0x0003;
        table[253] = 0x0003;
        table[254] = 0x0003;
        table[255] = 0x0112;
        table[256] = 0x0126;
        table[257] = 0x0003;
        table[258] = 0x0003;
        table[259] = 0x0039;
        table[260] = 0x0003;
        table[261] = 0x0087;
        table[262] = 0x0087;
        table[263] = 0x0087;
        table[264] = 0x0087;
        table[265] = 0x018a;
        table[266] = 0x018a;
        table[267] = 0x018a;
        table[268] = 0x0003;
        table[269] = 0x018a;
        table[270] = 0x018a;
        table[271] = 0x018a;
        table[272] = 0x018a;
        table[273] = 0x018a;
        table[274] = 0x0003;
        table[275] = 0x0003;
        table[276] = 0x0003;
        table[277] = 0x0003;
        table[278] = 0x0003;
        table[279] = 0x0003;
        table[280] = 0x0003;
        table[281] = 0x0003;
        table[282] = 0x0030;
        table[283] = 0x00b7;
        table[284] = 0x00b7;
        table[285] = 0x016c;
        table[286] = 0x016c;
        table[287] = 0x0171;
        table[288] = 0x0171;
        table[289] = 0x0171;
        table[290] = 0x0171;
        table[291] = 0x0171;
        table[292] = 0x0003;
        table[293] = 0x0015;
        table[294] = 0x0015;
        table[295] = 0x0083;
        table[296] = 0x0083;
        table[297] = 0x0087;
        table[298] = 0x0087;
        table[299] = 0x0087;
        table[300] = 0x0087;
        table[301] = 0x0087;
        table[302] = 0x004e;
        table[303] = 0x0051;
        table[304] = 0x004e;
        table[305] = 0x0003;
        table[306] = 0x0003;
        table[307] = 0x0073;
        table[308] = 0x0103;
        table[309] = 0x0108;
        table[310] = 0x0003;
        table[311] = 0x0003;
        table[312] = 0x0015;
        table[313] = 0x0054;
        table[314] = 0x0003;
        table[315] = 0x0003;
        table[316] = 0x0003;
        table[317] = 0x0003;
        table[318] = 0x0003;
        table[319] = 0x0003;
        table[320] = 0x0003;
        table[321] = 0x00c7;
        table[322] = 0x00c7;
        table[323] = 0x0003;
        table[324] = 0x0003;
        table[325] = 0x00d7;
        table[326] = 0x0194;
        table[327] = 0x0003;
        table[328] = 0x0003;
        table[329] = 0x00bb;
        table[330] = 0x0003;
        table[331] = 0x0003;
        table[332] = 0x0003;
        table[333] = 0x00bf;
        table[334] = 0x00bf;
        table[335] = 0x007b;
        table[336] = 0x0117;
        table[337] = 0x011c;
        table[338] = 0x00d3;
        table[339] = 0x006b;
        table[340] = 0x00ef;
        table[341] = 0x003c;
        table[342] = 0x00f4;
        table[343] = 0x0003;
        table[344] = 0x0063;
        table[345] = 0x00db;
        table[346] = 0x00e0;
        table[347] = 0x0003;
        table[348] = 0x003f;
        table[349] = 0x0045;
        table[350] = 0x0042;
        table[351] = 0x01e0;
        table[352] = 0x020c;
        table[353] = 0x0003;
        table[354] = 0x0213;
        table[355] = 0x0003;
        table[356] = 0x0003;
        table[357] = 0x0003;
        table[358] = 0x0003;
        table[359] = 0x0003;
        table[360] = 0x0003;
        table[361] = 0x0018;
        table[362] = 0x008b;
        table[363] = 0x0093;
        table[364] = 0x019e;
        table[365] = 0x01fe;
        table[366] = 0x0205;
        table[367] = 0x0003;
        table[368] = 0x0003;
        table[369] = 0x0003;
        table[370] = 0x0003;
        table[371] = 0x0180;
        table[372] = 0x01c2;
        table[373] = 0x01c8;
        table[374] = 0x0003;
        table[375] = 0x0003;
        table[376] = 0x0003;
        table[377] = 0x0176;
        table[378] = 0x01aa;
        table[379] = 0x01b0;
        table[380] = 0x001e;
        table[381] = 0x009f;
        table[382] = 0x009f;
        table[383] = 0x0130;
        table[384] = 0x0130;
        table[385] = 0x0135;
        table[386] = 0x0135;
        table[387] = 0x0135;
        table[388] = 0x0135;
        table[389] = 0x0135;
        table[390] = 0x002d;
        table[391] = 0x00b3;
        table[392] = 0x00b3;
        table[393] = 0x0162;
        table[394] = 0x0162;
        table[395] = 0x0003;
        table[396] = 0x0167;
        table[397] = 0x0167;
        table[398] = 0x0167;
        table[399] = 0x0167;
        table[400] = 0x0167;
        table[401] = 0x002a;
        table[402] = 0x00af;
        table[403] = 0x00af;
        table[404] = 0x0158;
        table[405] = 0x0158;
        table[406] = 0x015d;
        table[407] = 0x015d;
        table[408] = 0x015d;
        table[409] = 0x015d;
        table[410] = 0x015d;
        table[411] = 0x0027;
        table[412] = 0x00ab;
        table[413] = 0x00ab;
        table[414] = 0x014e;
        table[415] = 0x014e;
        table[416] = 0x0003;
        table[417] = 0x0153;
        table[418] = 0x0153;
        table[419] = 0x0153;
        table[420] = 0x0153;
        table[421] = 0x0153;
        table[422] = 0x0024;
        table[423] = 0x00a7;
        table[424] = 0x00a7;
        table[425] = 0x0144;
        table[426] = 0x0144;
        table[427] = 0x0149;
        table[428] = 0x0149;
        table[429] = 0x0149;
        table[430] = 0x0149;
        table[431] = 0x0149;
        table[432] = 0x0003;
        table[433] = 0x0021;
        table[434] = 0x00a3;
        table[435] = 0x00a3;
        table[436] = 0x013a;
        table[437] = 0x013a;
        table[438] = 0x013f;
        table[439] = 0x013f;
        table[440] = 0x013f;
        table[441] = 0x013f;
        table[442] = 0x013f;
        table[443] = 0x0087;
        table[444] = 0x0087;
        table[445] = 0x0087;
        table[446] = 0x0087;
        table[447] = 0x01da;
        table[448] = 0x01da;
        table[449] = 0x0003;
        table[450] = 0x01da;
        table[451] = 0x01da;
        table[452] = 0x01da;
        table[453] = 0x01da;
        table[454] = 0x01da;
        table[455] = 0x0003;
        table[456] = 0x0003;
        table[457] = 0x0003;
        table[458] = 0x0003;
        table[459] = 0x0003;
        table[460] = 0x0003;
        table[461] = 0x0003;
        table[462] = 0x0003;
        table[463] = 0x0003;
        table[464] = 0x0003;
        table[465] = 0x0003;
        table[466] = 0x0003;
        table[467] = 0x0003;
        table[468] = 0x0003;
        table[469] = 0x0060;
        table[470] = 0x00d3;
        table[471] = 0x003c;
        table[472] = 0x0003;
        table[473] = 0x00fe;
        table[474] = 0x00ea;
        table[475] = 0x0003;
        table[476] = 0x003f;
        table[477] = 0x0045;
        table[478] = 0x0042;
        table[479] = 0x0003;
        table[480] = 0x01f8;
        table[481] = 0x0003;
        table[482] = 0x0003;
        table[483] = 0x0003;
        table[484] = 0x0003;
        table[485] = 0x0003;
        table[486] = 0x0003;
        table[487] = 0x009b;
        // Offset 538 is the last list in actions; its six codes run up to actions[544], the final
        // byte.
        table[488] = 0x021a;
        table[489] = 0x0003;
        table[490] = 0x0003;
        table[491] = 0x0003;
        table[492] = 0x0003;
        table[493] = 0x01d4;
        table[494] = 0x0003;
        table[495] = 0x0003;
        table[496] = 0x0003;
        table[497] = 0x01bc;
        table[498] = 0x0003;
        table[499] = 0x0003;
        table[500] = 0x0003;
        table[501] = 0x0003;
        table[502] = 0x0003;
        table[503] = 0x0003;
        table[504] = 0x0003;
        table[505] = 0x0003;
        table[506] = 0x0003;
        table[507] = 0x0003;
        table[508] = 0x0003;
        table[509] = 0x0003;
        table[510] = 0x0003;
        table[511] = 0x0003;
        table[512] = 0x0003;
        table[513] = 0x0003;
        table[514] = 0x0003;
        table[515] = 0x0015;
        table[516] = 0x0015;
        table[517] = 0x0083;
        table[518] = 0x0083;
        table[519] = 0x0015;
        table[520] = 0x0015;
        table[521] = 0x0015;
        table[522] = 0x004e;
        table[523] = 0x0051;
        table[524] = 0x004e;
        table[525] = 0x0003;
        table[526] = 0x0003;
        table[527] = 0x0073;
        table[528] = 0x0073;
        table[529] = 0x0003;
        table[530] = 0x0003;
        table[531] = 0x0003;
        table[532] = 0x0087;
        table[533] = 0x0087;
        table[534] = 0x0087;
        table[535] = 0x0087;
        table[536] = 0x018a;
        table[537] = 0x0003;
        table[538] = 0x01e6;
        table[539] = 0x0003;
        table[540] = 0x0033;
        table[541] = 0x0003;
        table[542] = 0x0003;
        table[543] = 0x0003;
        table[544] = 0x0003;
        table[545] = 0x0003;
        table[546] = 0x0003;
        table[547] = 0x0003;
        table[548] = 0x007b;
        table[549] = 0x007b;
        table[550] = 0x00d3;
        table[551] = 0x006b;
        table[552] = 0x006b;
        table[553] = 0x003c;
        table[554] = 0x0003;
        table[555] = 0x0063;
        table[556] = 0x0063;
        table[557] = 0x0003;
        table[558] = 0x003f;
        table[559] = 0x0045;
        table[560] = 0x0042;
        table[561] = 0x0003;
        table[562] = 0x0003;
        table[563] = 0x0003;
        table[564] = 0x0018;
        table[565] = 0x0018;
        table[566] = 0x0003;
        table[567] = 0x0003;
        table[568] = 0x0003;
        table[569] = 0x0003;
        table[570] = 0x0180;
        table[571] = 0x0180;
        table[572] = 0x0003;
        table[573] = 0x0003;
        table[574] = 0x0003;
        table[575] = 0x0176;
        table[576] = 0x0176;
        table[577] = 0x0003;
        table[578] = 0x0003;
        table[579] = 0x0003;
        table[580] = 0x0003;
        table[581] = 0x0003;
        table[582] = 0x0003;
        table[583] = 0x0003;
        table[584] = 0x0003;
        table[585] = 0x0003;
        table[586] = 0x0003;
        table[587] = 0x0003;
        table[588] = 0x0087;
        table[589] = 0x0087;
        table[590] = 0x0087;
        table[591] = 0x0087;
        table[592] = 0x018a;
        table[593] = 0x0003;
        table[594] = 0x01ec;
        table[595] = 0x0003;
        table[596] = 0x0036;
        table[597] = 0x0003;
        table[598] = 0x0003;
        table[599] = 0x0003;
        table[600] = 0x0003;
        table[601] = 0x0003;
        table[602] = 0x0003;
        table[603] = 0x0003;
        table[604] = 0x0003;
        table[605] = 0x018a;
        table[606] = 0x018a;
        table[607] = 0x018a;
        table[608] = 0x018a;
        table[609] = 0x018a;
        table[610] = 0x018a;
        table[611] = 0x018a;
        table[612] = 0x0003;
        table[613] = 0x0003;
        table[614] = 0x0003;
        table[615] = 0x0003;
        table[616] = 0x0003;
        table[617] = 0x010d;
        table[618] = 0x010d;
        table[619] = 0x0003;
        table[620] = 0x0003;
        table[621] = 0x0121;
        table[622] = 0x0121;
        table[623] = 0x00f9;
        table[624] = 0x00f9;
        table[625] = 0x003c;
        table[626] = 0x0003;
        table[627] = 0x00e5;
        table[628] = 0x00e5;
        table[629] = 0x0003;
        table[630] = 0x01f2;
        table[631] = 0x01f2;
        table[632] = 0x0003;
        table[633] = 0x0003;
        table[634] = 0x0003;
        table[635] = 0x0003;
        table[636] = 0x0003;
        table[637] = 0x0003;
        table[638] = 0x0003;
        table[639] = 0x0097;
        table[640] = 0x0097;
        table[641] = 0x01a4;
        table[642] = 0x01a4;
        table[643] = 0x0003;
        table[644] = 0x0003;
        table[645] = 0x0003;
        table[646] = 0x0003;
        table[647] = 0x01ce;
        table[648] = 0x01ce;
        table[649] = 0x0003;
        table[650] = 0x0003;
        table[651] = 0x0003;
        table[652] = 0x01b6;
        table[653] = 0x01b6;
        table[654] = 0x005a;
        table[655] = 0x005a;
        table[656] = 0x005a;
        table[657] = 0x005a;
        table[658] = 0x005a;
        table[659] = 0x005a;
        table[660] = 0x0003;
        table[661] = 0x005d;
        table[662] = 0x005d;
        table[663] = 0x005d;
        table[664] = 0x005d;
        table[665] = 0x005d;
        table[666] = 0x005d;
        table[667] = 0x0057;
        table[668] = 0x0057;
        table[669] = 0x0057;
        table[670] = 0x0057;
        table[671] = 0x0057;
        table[672] = 0x0057;
        table[673] = 0x0003;
        table[674] = 0x0003;
        table[675] = 0x0003;
        table[676] = 0x0003;
        table[677] = 0x0003;
        table[678] = 0x0003;
        // Transition 679, the last one, only counts the character through offset 3.
        table[679] = 0x0003;
    }

    // Writes the fixed entries of this part of the table into the given array.
    private static void fillNextStateTable(short[] table) {
        // Entry n is the state entered after transition n. Transitions 0 and 6 both lead to state
        // 0, which ends the scan.
        table[0] = 0x0000;
        // Transition 1, chosen by state 1 for slots 0, 1 and 6, moves to state 2.
        table[1] = 0x0002;
        // Transition 2, chosen by state 1 for slots 3, 7 and 8, moves to state 285 and runs the
        // list at offset 409, which sets accepted.
        table[2] = 0x011d;
        table[3] = 0x013c;
        table[4] = 0x013f;
        table[5] = 0x0143;
        table[6] = 0x0000;
        table[7] = 0x0004;
        table[8] = 0x000b;
        table[9] = 0x000f;
        table[10] = 0x0013;
        table[11] = 0x0004;
        table[12] = 0x0005;
        table[13] = 0x0006;
        table[14] = 0x0009;
        table[15] = 0x0124;
        table[16] = 0x0122;
        table[17] = 0x0126;
        table[18] = 0x0127;
        table[19] = 0x012e;
        table[20] = 0x0133;
        table[21] = 0x0134;
        table[22] = 0x0007;
        table[23] = 0x011f;
        table[24] = 0x0008;
        table[25] = 0x0007;
        table[26] = 0x0008;
        table[27] = 0x0122;
        table[28] = 0x0125;
        table[29] = 0x0125;
        table[30] = 0x0125;
        table[31] = 0x000c;
        table[32] = 0x000d;
        table[33] = 0x000e;
        table[34] = 0x0010;
        table[35] = 0x0011;
        table[36] = 0x0012;
        table[37] = 0x0014;
        table[38] = 0x0015;
        table[39] = 0x0016;
        table[40] = 0x00cb;
        table[41] = 0x00cf;
        table[42] = 0x00d3;
        table[43] = 0x0017;
        table[44] = 0x0018;
        table[45] = 0x004e;
        table[46] = 0x0016;
        table[47] = 0x0046;
        table[48] = 0x0047;
        table[49] = 0x0049;
        table[50] = 0x004a;
        table[51] = 0x005a;
        table[52] = 0x004c;
        table[53] = 0x0017;
        table[54] = 0x0018;
        table[55] = 0x0046;
        table[56] = 0x0047;
        table[57] = 0x0049;
        table[58] = 0x004a;
        table[59] = 0x004c;
        table[60] = 0x0019;
        table[61] = 0x001a;
        table[62] = 0x001b;
        table[63] = 0x002e;
        table[64] = 0x0031;
        table[65] = 0x002f;
        table[66] = 0x0034;
        table[67] = 0x0035;
        table[68] = 0x003c;
        table[69] = 0x0041;
        table[70] = 0x0042;
        table[71] = 0x001a;
        table[72] = 0x001b;
        table[73] = 0x002e;
        table[74] = 0x0031;
        table[75] = 0x002f;
        table[76] = 0x0034;
        table[77] = 0x0035;
        table[78] = 0x003c;
        table[79] = 0x0041;
        table[80] = 0x0042;
        table[81] = 0x001c;
        table[82] = 0x001d;
        table[83] = 0x002d;
        table[84] = 0x001c;
        table[85] = 0x002d;
        table[86] = 0x001e;
        table[87] = 0x001f;
        table[88] = 0x0139;
        table[89] = 0x002c;
        table[90] = 0x001e;
        table[91] = 0x001f;
        table[92] = 0x0139;
        table[93] = 0x001f;
        table[94] = 0x0020;
        table[95] = 0x0028;
        table[96] = 0x0021;
        table[97] = 0x0022;
        table[98] = 0x0023;
        table[99] = 0x0024;
        table[100] = 0x0025;
        table[101] = 0x0026;
        table[102] = 0x0025;
        table[103] = 0x0026;
        table[104] = 0x0027;
        table[105] = 0x0139;
        table[106] = 0x0027;
        table[107] = 0x0029;
        table[108] = 0x002a;
        table[109] = 0x002b;
        table[110] = 0x0025;
        table[111] = 0x0026;
        table[112] = 0x001e;
        table[113] = 0x001f;
        table[114] = 0x0139;
        table[115] = 0x002f;
        table[116] = 0x001e;
        table[117] = 0x001f;
        table[118] = 0x002f;
        table[119] = 0x0139;
        table[120] = 0x0030;
        table[121] = 0x001e;
        table[122] = 0x001f;
        table[123] = 0x0139;
        table[124] = 0x0032;
        table[125] = 0x0033;
        table[126] = 0x0033;
        table[127] = 0x0033;
        table[128] = 0x001e;
        table[129] = 0x001f;
        table[130] = 0x0034;
        table[131] = 0x0139;
        table[132] = 0x0036;
        table[133] = 0x003b;
        table[134] = 0x0037;
        table[135] = 0x003a;
        table[136] = 0x0038;
        table[137] = 0x0039;
        table[138] = 0x001e;
        table[139] = 0x001f;
        table[140] = 0x0139;
        table[141] = 0x001e;
        table[142] = 0x001f;
        table[143] = 0x0139;
        table[144] = 0x003d;
        table[145] = 0x003e;
        table[146] = 0x003f;
        table[147] = 0x0040;
        table[148] = 0x001e;
        table[149] = 0x001f;
        table[150] = 0x0139;
        table[151] = 0x0043;
        table[152] = 0x0044;
        table[153] = 0x0045;
        table[154] = 0x001e;
        table[155] = 0x001f;
        table[156] = 0x0139;
        table[157] = 0x001a;
        table[158] = 0x001b;
        table[159] = 0x002e;
        table[160] = 0x0031;
        table[161] = 0x002f;
        table[162] = 0x0034;
        table[163] = 0x0035;
        table[164] = 0x003c;
        table[165] = 0x0041;
        table[166] = 0x0042;
        table[167] = 0x001a;
        table[168] = 0x001b;
        table[169] = 0x002e;
        table[170] = 0x0031;
        table[171] = 0x002f;
        table[172] = 0x0048;
        table[173] = 0x0034;
        table[174] = 0x0035;
        table[175] = 0x003c;
        table[176] = 0x0041;
        table[177] = 0x0042;
        table[178] = 0x001a;
        table[179] = 0x001b;
        table[180] = 0x002e;
        table[181] = 0x0031;
        table[182] = 0x002f;
        table[183] = 0x0034;
        table[184] = 0x0035;
        table[185] = 0x003c;
        table[186] = 0x0041;
        table[187] = 0x0042;
        table[188] = 0x001a;
        table[189] = 0x001b;
        table[190] = 0x002e;
        table[191] = 0x0031;
        table[192] = 0x002f;
        table[193] = 0x004b;
        table[194] = 0x0034;
        table[195] = 0x0035;
        table[196] = 0x003c;
        table[197] = 0x0041;
        table[198] = 0x0042;
        table[199] = 0x001a;
        table[200] = 0x001b;
        table[201] = 0x002e;
        table[202] = 0x0031;
        table[203] = 0x002f;
        table[204] = 0x0034;
        table[205] = 0x0035;
        table[206] = 0x003c;
        table[207] = 0x0041;
        table[208] = 0x0042;
        table[209] = 0x004d;
        table[210] = 0x001a;
        table[211] = 0x001b;
        table[212] = 0x002e;
        table[213] = 0x0031;
        table[214] = 0x002f;
        table[215] = 0x0034;
        table[216] = 0x0035;
        table[217] = 0x003c;
        table[218] = 0x0041;
        table[219] = 0x0042;
        table[220] = 0x004f;
        table[221] = 0x0050;
        table[222] = 0x0054;
        table[223] = 0x0058;
        table[224] = 0x0017;
        table[225] = 0x0018;
        table[226] = 0x004f;
        table[227] = 0x0046;
        table[228] = 0x0047;
        table[229] = 0x0049;
        table[230] = 0x004a;
        table[231] = 0x004c;
        table[232] = 0x0051;
        table[233] = 0x0052;
        table[234] = 0x0053;
        table[235] = 0x0055;
        table[236] = 0x0056;
        table[237] = 0x0057;
        table[238] = 0x0059;
        table[239] = 0x005b;
        table[240] = 0x00b2;
        table[241] = 0x00b3;
        table[242] = 0x00b6;
        table[243] = 0x00b4;
        table[244] = 0x00b9;
        table[245] = 0x00ba;
        table[246] = 0x00c1;
        table[247] = 0x00c6;
        table[248] = 0x00c7;
        table[249] = 0x005c;
        table[250] = 0x005d;
        table[251] = 0x00b1;
        table[252] = 0x005c;
        table[253] = 0x00b1;
        table[254] = 0x005e;
        table[255] = 0x005f;
        table[256] = 0x005f;
        table[257] = 0x005f;
        table[258] = 0x0060;
        table[259] = 0x0061;
        table[260] = 0x0061;
        table[261] = 0x0062;
        table[262] = 0x00a7;
        table[263] = 0x00ab;
        table[264] = 0x00af;
        table[265] = 0x0063;
        table[266] = 0x0064;
        table[267] = 0x009b;
        table[268] = 0x0062;
        table[269] = 0x0093;
        table[270] = 0x0094;
        table[271] = 0x0096;
        table[272] = 0x0097;
        table[273] = 0x0099;
        table[274] = 0x0063;
        table[275] = 0x0064;
        table[276] = 0x0093;
        table[277] = 0x0094;
        table[278] = 0x0096;
        table[279] = 0x0097;
        table[280] = 0x0099;
        table[281] = 0x0065;
        table[282] = 0x0066;
        table[283] = 0x0067;
        table[284] = 0x007b;
        table[285] = 0x007e;
        table[286] = 0x007c;
        table[287] = 0x0081;
        table[288] = 0x0082;
        table[289] = 0x0089;
        table[290] = 0x008e;
        table[291] = 0x008f;
        table[292] = 0x0066;
        table[293] = 0x0067;
        table[294] = 0x007b;
        table[295] = 0x007e;
        table[296] = 0x007c;
        table[297] = 0x0081;
        table[298] = 0x0082;
        table[299] = 0x0089;
        table[300] = 0x008e;
        table[301] = 0x008f;
        table[302] = 0x0068;
        table[303] = 0x0069;
        table[304] = 0x007a;
        table[305] = 0x0068;
        table[306] = 0x007a;
        table[307] = 0x006a;
        table[308] = 0x006b;
        table[309] = 0x0074;
        table[310] = 0x0079;
        table[311] = 0x006a;
        table[312] = 0x006b;
        table[313] = 0x0074;
        table[314] = 0x006b;
        table[315] = 0x006c;
        table[316] = 0x0075;
        table[317] = 0x006d;
        table[318] = 0x006e;
        table[319] = 0x006f;
        table[320] = 0x0070;
        table[321] = 0x0071;
        table[322] = 0x0072;
        table[323] = 0x0071;
        table[324] = 0x0072;
        table[325] = 0x0073;
        table[326] = 0x0074;
        table[327] = 0x0073;
        table[328] = 0x0074;
        table[329] = 0x0139;
        table[330] = 0x0076;
        table[331] = 0x0077;
        table[332] = 0x0078;
        table[333] = 0x0071;
        table[334] = 0x0072;
        table[335] = 0x006a;
        table[336] = 0x006b;
        table[337] = 0x0074;
        table[338] = 0x007c;
        table[339] = 0x006a;
        table[340] = 0x006b;
        table[341] = 0x007c;
        table[342] = 0x0074;
        table[343] = 0x007d;
        table[344] = 0x006a;
        table[345] = 0x006b;
        table[346] = 0x0074;
        table[347] = 0x007f;
        table[348] = 0x0080;
        table[349] = 0x0080;
        table[350] = 0x0080;
        table[351] = 0x006a;
        table[352] = 0x006b;
        table[353] = 0x0081;
        table[354] = 0x0074;
        table[355] = 0x0083;
        table[356] = 0x0088;
        table[357] = 0x0084;
        table[358] = 0x0087;
        table[359] = 0x0085;
        table[360] = 0x0086;
        table[361] = 0x006a;
        table[362] = 0x006b;
        table[363] = 0x0074;
        table[364] = 0x006a;
        table[365] = 0x006b;
        table[366] = 0x0074;
        table[367] = 0x008a;
        table[368] = 0x008b;
        table[369] = 0x008c;
        table[370] = 0x008d;
        table[371] = 0x006a;
        table[372] = 0x006b;
        table[373] = 0x0074;
        table[374] = 0x0090;
        table[375] = 0x0091;
        table[376] = 0x0092;
        table[377] = 0x006a;
        table[378] = 0x006b;
        table[379] = 0x0074;
        table[380] = 0x0066;
        table[381] = 0x0067;
        table[382] = 0x007b;
        table[383] = 0x007e;
        table[384] = 0x007c;
        table[385] = 0x0081;
        table[386] = 0x0082;
        table[387] = 0x0089;
        table[388] = 0x008e;
        table[389] = 0x008f;
        table[390] = 0x0066;
        table[391] = 0x0067;
        table[392] = 0x007b;
        table[393] = 0x007e;
        table[394] = 0x007c;
        table[395] = 0x0095;
        table[396] = 0x0081;
        table[397] = 0x0082;
        table[398] = 0x0089;
        table[399] = 0x008e;
        table[400] = 0x008f;
        table[401] = 0x0066;
        table[402] = 0x0067;
        table[403] = 0x007b;
        table[404] = 0x007e;
        table[405] = 0x007c;
        table[406] = 0x0081;
        table[407] = 0x0082;
        table[408] = 0x0089;
        table[409] = 0x008e;
        table[410] = 0x008f;
        table[411] = 0x0066;
        table[412] = 0x0067;
        table[413] = 0x007b;
        table[414] = 0x007e;
        table[415] = 0x007c;
        table[416] = 0x0098;
        table[417] = 0x0081;
        table[418] = 0x0082;
        table[419] = 0x0089;
        table[420] = 0x008e;
        table[421] = 0x008f;
        table[422] = 0x0066;
        table[423] = 0x0067;
        table[424] = 0x007b;
        table[425] = 0x007e;
        table[426] = 0x007c;
        table[427] = 0x0081;
        table[428] = 0x0082;
        table[429] = 0x0089;
        table[430] = 0x008e;
        table[431] = 0x008f;
        table[432] = 0x009a;
        table[433] = 0x0066;
        table[434] = 0x0067;
        table[435] = 0x007b;
        table[436] = 0x007e;
        table[437] = 0x007c;
        table[438] = 0x0081;
        table[439] = 0x0082;
        table[440] = 0x0089;
        table[441] = 0x008e;
        table[442] = 0x008f;
        table[443] = 0x009c;
        table[444] = 0x009d;
        table[445] = 0x00a1;
        table[446] = 0x00a5;
        table[447] = 0x0063;
        table[448] = 0x0064;
        table[449] = 0x009c;
        table[450] = 0x0093;
        table[451] = 0x0094;
        table[452] = 0x0096;
        table[453] = 0x0097;
        table[454] = 0x0099;
        table[455] = 0x009e;
        table[456] = 0x009f;
        table[457] = 0x00a0;
        table[458] = 0x00a2;
        table[459] = 0x00a3;
        table[460] = 0x00a4;
        table[461] = 0x00a6;
        table[462] = 0x00a8;
        table[463] = 0x00a9;
        table[464] = 0x00aa;
        table[465] = 0x00ac;
        table[466] = 0x00ad;
        table[467] = 0x00ae;
        table[468] = 0x00b0;
        table[469] = 0x005f;
        table[470] = 0x00b4;
        table[471] = 0x00b4;
        table[472] = 0x00b5;
        table[473] = 0x005f;
        table[474] = 0x005f;
        table[475] = 0x00b7;
        table[476] = 0x00b8;
        table[477] = 0x00b8;
        table[478] = 0x00b8;
        table[479] = 0x00b9;
        table[480] = 0x005f;
        table[481] = 0x00bb;
        table[482] = 0x00c0;
        table[483] = 0x00bc;
        table[484] = 0x00bf;
        table[485] = 0x00bd;
        table[486] = 0x00be;
        table[487] = 0x005f;
        table[488] = 0x005f;
        table[489] = 0x00c2;
        table[490] = 0x00c3;
        table[491] = 0x00c4;
        table[492] = 0x00c5;
        table[493] = 0x005f;
        table[494] = 0x00c8;
        table[495] = 0x00c9;
        table[496] = 0x00ca;
        table[497] = 0x005f;
        table[498] = 0x00cc;
        table[499] = 0x00cd;
        table[500] = 0x00ce;
        table[501] = 0x00d0;
        table[502] = 0x00d1;
        table[503] = 0x00d2;
        table[504] = 0x00d4;
        table[505] = 0x00d5;
        table[506] = 0x00d6;
        table[507] = 0x0104;
        table[508] = 0x00d7;
        table[509] = 0x00d8;
        table[510] = 0x00d9;
        table[511] = 0x00da;
        table[512] = 0x00db;
        table[513] = 0x00dc;
        table[514] = 0x00dd;
        table[515] = 0x00de;
        table[516] = 0x00f1;
        table[517] = 0x00f4;
        table[518] = 0x00f2;
        table[519] = 0x00f7;
        table[520] = 0x00fb;
        table[521] = 0x0100;
        table[522] = 0x00df;
        table[523] = 0x00e0;
        table[524] = 0x00f0;
        table[525] = 0x00df;
        table[526] = 0x00f0;
        table[527] = 0x00e1;
        table[528] = 0x00e2;
        table[529] = 0x00ef;
        table[530] = 0x00e1;
        table[531] = 0x00e2;
        table[532] = 0x00e3;
        table[533] = 0x00e5;
        table[534] = 0x00e9;
        table[535] = 0x00ed;
        table[536] = 0x00e4;
        table[537] = 0x00e3;
        table[538] = 0x0139;
        table[539] = 0x00e4;
        table[540] = 0x0139;
        table[541] = 0x00e6;
        table[542] = 0x00e7;
        table[543] = 0x00e8;
        table[544] = 0x00ea;
        table[545] = 0x00eb;
        table[546] = 0x00ec;
        table[547] = 0x00ee;
        table[548] = 0x00e1;
        table[549] = 0x00e2;
        table[550] = 0x00f2;
        table[551] = 0x00e1;
        table[552] = 0x00e2;
        table[553] = 0x00f2;
        table[554] = 0x00f3;
        table[555] = 0x00e1;
        table[556] = 0x00e2;
        table[557] = 0x00f5;
        table[558] = 0x00f6;
        table[559] = 0x00f6;
        table[560] = 0x00f6;
        table[561] = 0x00f8;
        table[562] = 0x00f9;
        table[563] = 0x00fa;
        table[564] = 0x00e1;
        table[565] = 0x00e2;
        table[566] = 0x00fc;
        table[567] = 0x00fd;
        table[568] = 0x00fe;
        table[569] = 0x00ff;
        table[570] = 0x00e1;
        table[571] = 0x00e2;
        table[572] = 0x0101;
        table[573] = 0x0102;
        table[574] = 0x0103;
        table[575] = 0x00e1;
        table[576] = 0x00e2;
        table[577] = 0x0105;
        table[578] = 0x0106;
        table[579] = 0x0107;
        table[580] = 0x0108;
        table[581] = 0x0109;
        table[582] = 0x010a;
        table[583] = 0x010b;
        table[584] = 0x010c;
        table[585] = 0x010d;
        table[586] = 0x010e;
        table[587] = 0x010f;
        table[588] = 0x0110;
        table[589] = 0x0112;
        table[590] = 0x0116;
        table[591] = 0x011a;
        table[592] = 0x0111;
        table[593] = 0x0110;
        table[594] = 0x0139;
        table[595] = 0x0111;
        table[596] = 0x0139;
        table[597] = 0x0113;
        table[598] = 0x0114;
        table[599] = 0x0115;
        table[600] = 0x0117;
        table[601] = 0x0118;
        table[602] = 0x0119;
        table[603] = 0x011b;
        table[604] = 0x011d;
        table[605] = 0x011e;
        table[606] = 0x0003;
        table[607] = 0x0138;
        table[608] = 0x013a;
        table[609] = 0x0015;
        table[610] = 0x00d5;
        table[611] = 0x013b;
        table[612] = 0x011e;
        table[613] = 0x0003;
        table[614] = 0x0138;
        table[615] = 0x013a;
        table[616] = 0x013b;
        table[617] = 0x0120;
        table[618] = 0x0003;
        table[619] = 0x0121;
        table[620] = 0x0120;
        table[621] = 0x0120;
        table[622] = 0x0003;
        table[623] = 0x0120;
        table[624] = 0x0003;
        table[625] = 0x0122;
        table[626] = 0x0123;
        table[627] = 0x0120;
        table[628] = 0x0003;
        table[629] = 0x000a;
        table[630] = 0x0120;
        table[631] = 0x0003;
        table[632] = 0x0126;
        table[633] = 0x0128;
        table[634] = 0x012d;
        table[635] = 0x0129;
        table[636] = 0x012c;
        table[637] = 0x012a;
        table[638] = 0x012b;
        table[639] = 0x0120;
        table[640] = 0x0003;
        table[641] = 0x0120;
        table[642] = 0x0003;
        table[643] = 0x012f;
        table[644] = 0x0130;
        table[645] = 0x0131;
        table[646] = 0x0132;
        table[647] = 0x0120;
        table[648] = 0x0003;
        table[649] = 0x0135;
        table[650] = 0x0136;
        table[651] = 0x0137;
        table[652] = 0x0120;
        table[653] = 0x0003;
        table[654] = 0x0139;
        table[655] = 0x0003;
        table[656] = 0x0138;
        table[657] = 0x013a;
        table[658] = 0x0015;
        table[659] = 0x013b;
        table[660] = 0x0139;
        table[661] = 0x0139;
        table[662] = 0x0003;
        table[663] = 0x0138;
        table[664] = 0x013a;
        table[665] = 0x0015;
        table[666] = 0x013b;
        table[667] = 0x0139;
        table[668] = 0x0003;
        table[669] = 0x0138;
        table[670] = 0x013a;
        table[671] = 0x0015;
        table[672] = 0x013b;
        table[673] = 0x013d;
        table[674] = 0x013e;
        table[675] = 0x011c;
        table[676] = 0x0140;
        table[677] = 0x0141;
        table[678] = 0x0142;
        // 324 is the highest state used; any larger value would index past the 325-entry per-state
        // tables.
        table[679] = 0x0144;

    }

	// Stack frame: temporary staging slot for building expression trees
	private class Frame {
		/**
		 * Test op carried by a kind 4 frame; the marker kinds leave it null.
		 */
		Record node;
		/**
		 * 1 opens a parenthesised group, 2 closes it, 3 is a '|' separator, 4 carries a test op;
		 * reduceAtLevel and reduceBinaryOp dispatch on this.
		 */
		int kind;
	}

	// Sentinel placed on the value stack for a null field value
	private class EndMarker {
	}

	/**
	 * Scans aInput once from left to right, running each transition's actions, then runs the final
	 * actions of the state it ends in. The result is true only when every character was consumed;
	 * a move into state 0 stops early and leaves pos below the length. Action side effects go into
	 * the instance fields, so reset and parseQuery's setup must come first, and action code 0
	 * throws through fail.
	 */
	private boolean runStateMachine(final String aInput) {
		int pos;
		// Read at pos by both searches and by the digit and line-count actions.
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
		// An empty string skips the loop: state stays 1, whose finalActionIndex entry is 0, so
		// nothing is pushed, accepted stays false and pos == len gives true.
		if((len != 0) && (this.state != 0)) {
			do {	// Main character loop
				// Example for state 1: offset and baseOff both start at 0, because
				// initialShorts[1] and secondShorts[1] are 0.
				offset = ByteTable.initialShorts[this.state];
				baseOff = ByteTable.secondShorts[this.state];
				// Each state lists single characters first, then inclusive pairs of range bounds,
				// in charClasses from initialShorts[state]; a character matching neither selects the
				// slot just past both lists.
				search: {
					// Check single characters
					count = ByteTable.encodedTable[this.state];
					// With no singles, offset still points at the state's first pair and baseOff
					// at its first slot.
					if(count > 0) {
						base = offset;
						low = offset;
						high = offset + count - 1;
						while(high >= low) {
							// Plain midpoint is enough here, because the singles form one sorted
							// run with no pairing to respect.
							i = low + ((high - low) >> 1);
							// The character sorts below this single, so only the lower half can
							// hold it.
							if(str[pos] < ByteTable.charClasses[i]) {
								high = i - 1;
								continue;
							}
							// Not below and not above means equal. The slot is the single's
							// position in the run, so in state 1 the first single picks slot 0.
							if(str[pos] <= ByteTable.charClasses[i]) {
								// Found index
								baseOff += i - base;
								break search;
							}
							// Above this single: search the upper half.
							low = i + 1;
						}
						// Advance past the single characters
						baseOff += count;
						// No single matched: step past them so both indexes point at the pairs. In
						// state 1 baseOff and offset both become 6.
						offset += count;
					}
					// Check double-character ranges
					count = ByteTable.altRangeLength[this.state];
					if(count > 0) {
						low = offset;
						// high is the low bound of the last pair, offset + 2 * count - 2; the
						// search moves two entries at a time so it always stays on a pair's low
						// bound.
						high = offset + (count << 1) - 2;
						while(high >= low) {
							// Get the middle of the range
							i = (((high - low) >> 1) & ~1) + low;
							// The midpoint above is rounded to an even distance from low, and low
							// starts at offset and moves by 2, so i is a low bound and i + 1 its
							// high bound.
							if(str[pos] < ByteTable.charClasses[i]) {
								high = i - 2;
								continue;
							}
							// At or above the low bound and at or below the high bound: the
							// character is inside this pair.
							if(str[pos] <= ByteTable.charClasses[i + 1]) {
								// Found index
								count = (i - offset) >> 1;
								// count now holds the pair number. In state 1 a character inside
								// the pair at charClasses[8..9] gives (8 - 6) >> 1 = 1.
								break;
							}
							// Above this pair's high bound: continue with the pairs above it.
							low = i + 2;
						}
						// After a match this adds the pair number; with no match count still holds
						// the number of pairs, which lands on the no-match slot. State 1: 0 + 6 +
						// 1 = 7 for its second pair, 0 + 6 + 3 = 9 when nothing matches.
						baseOff += count;
					}
				}
				// Select state
				i = ByteTable.table[baseOff];
				// In state 1, slot 7 holds transition 2 and slot 9 transition 0; fourthShorts
				// turns those into states 285 and 0.
				this.state = ByteTable.fourthShorts[i];
				// Perform actions
				if(ByteTable.actionIndex[i] != 0) {
					// Transition 2 runs the list at offset 409 (accept, clear, mark start, count).
					// Transition 0 runs offset 1, a single code 0, so a character matching nothing
					// in state 1 fails with a syntax error.
					baseOff = ByteTable.actionIndex[i];
					// The first byte of a list is how many codes follow; baseOff then walks over
					// them one by one.
					count = ByteTable.actions[baseOff++];
					while(count-- > 0) {
						i = ByteTable.actions[baseOff++];
						// Codes without a case below, such as 30, have no effect during the scan;
						// 30 is handled only among the final actions.
						switch(i) {
							// Perform action
							case 36:
								// Code 36 adds a closing frame (kind 2) to the innermost
								// container.
								pushEmptyFrame();
								break;
							// Perform action
							case 37:
								// Code 37 moves the top two values off valueStack into options as
								// a key and value.
								storeLastPair();
								break;
							// Perform action
							case 22:
								// Code 22 folds in a decimal digit: the character minus '0' gives
								// its value, 0 to 9 for '0' to '9'.
								accumulateDigit(str[pos] - '0', 10);
								break;
							// Perform action
							case 26:
								// Code 26 sets the Boolean literal to true; the push comes from a
								// later code 8.
								boolValue = true;
								break;
							// Perform action
							case 27:
								// Code 27 sets the Boolean literal to false.
								boolValue = false;
								break;
							// Perform action
							case 21:
								// Code 21 opens a nested frame container; only buildMapOp, through
								// popQuery, takes it off again.
								beginContainer();
								break;
							// Perform action
							case 39:
								// Code 39: map keyed by a key name taken from valueStack.
								mapType = 1;
								break;
							// Perform action
							case 28:
								// Code 28: the current character is the first one of a string
								// token.
								startPos = pos;
								break;
							// Perform action
							case 35:
								// Code 35 adds an opening frame (kind 1) to the innermost
								// container.
								pushSingle();
								break;
							// Perform action
							case 1:
								// Code 1 keeps line and column for the character just read: a
								// newline starts a new line at column 1, anything else moves one
								// column on.
								if(str[pos] == '\n') {
									line++;
									column = 1;
								} else {
									column++;
								}
								break;
							// Perform action
							case 34:
								// Code 34 adds a '|' frame (kind 3) to the innermost container.
								pushGroup();
								break;
							// Perform action
							case 33:
								// Code 33 builds the test op at once from opType and the values
								// now on valueStack, so every literal it needs must already be
								// pushed.
								pushTestOp();
								break;
							// Perform action
							case 8:
								// Code 8 pushes the current literal according to currentToken.
								pushValue();
								break;
							// Perform action
							case 40:
								// Code 40: map without any key name.
								mapType = 2;
								break;
							// Perform action
							case 12:
								// Code 12 picks operand 6, which readTestOp builds as a
								// greater-than comparison.
								setOperand(6);
								break;
							// Perform action
							case 10:
								// Code 10 picks operand 4, a case-insensitive comparison.
								setOperand(4);
								break;
							// Perform action
							case 23:
								// Code 23 folds in a digit '0' to '9' in base 16.
								accumulateDigit(str[pos] - '0', 16);
								break;
							// Perform action
							case 17:
								// Code 17 picks operand 11, a map op.
								setOperand(11);
								break;
							// Perform action
							case 16:
								// Code 16 picks operand 10, a sub-object op, after which
								// setOperand routes the next code into nextOpType.
								setOperand(10);
								break;
							// Perform action
							case 15:
								// Code 15 picks operand 9, not-equal.
								setOperand(9);
								break;
							// Perform action
							case 11:
								// Code 11 picks operand 5, greater-than-or-equal.
								setOperand(5);
								break;
							// Perform action
							case 7:
								// Code 7 clears the token fields before a new literal.
								// currentToken 17 means a value pushed before any type code is the
								// null marker.
								startPos = 0;
								endPos = 0;
								longValue = 0L;
								tokenFlag = false;
								boolValue = false;
								currentToken = 17;
								break;
							// Perform action
							case 29:
								// Code 29: the token ends before the current character.
								endPos = pos;
								break;
							// Perform action
							case 13:
								// Code 13 picks operand 7, less-than-or-equal.
								setOperand(7);
								break;
							// Perform action
							case 24:
								// Code 24 reads a lower-case hex letter: 'c' gives 'c' + 10 - 'a'
								// = 12.
								accumulateDigit(str[pos] + 10 - 'a', 16);
								break;
							// Perform action
							case 9:
								// Code 9 picks operand 3, equality.
								setOperand(3);
								break;
							// Perform action
							case 5:
								// Code 5: the next push is a StringValue cut from name.
								currentToken = 22;
								break;
							// Perform action
							case 2:
								// Code 2: the next push is a LongValue of longValue.
								currentToken = 19;
								break;
							// Perform action
							case 14:
								// Code 14 picks operand 8, less-than.
								setOperand(8);
								break;
							// Perform action
							case 19:
								// Code 19 builds the child membership spec from the top two
								// values.
								buildChildSpec();
								break;
							// Perform action
							case 3:
								// Code 3: the next push is a Long of longValue.
								currentToken = 18;
								break;
							// Perform action
							case 18:
								// Code 18 picks operand 12, which compares two fields.
								setOperand(12);
								break;
							// Perform action
							case 25:
								// Code 25 reads an upper-case hex letter: 'C' gives 'C' + 10 - 'A'
								// = 12.
								accumulateDigit(str[pos] + 10 - 'A', 16);
								break;
							// Perform action
							case 6:
								// Code 6: the next push is a Boolean of boolValue.
								currentToken = 20;
								break;
							// Perform action
							case 20:
								// Code 20 builds the parent membership spec from the top value.
								buildParentSpec();
								break;
							// Perform action
							case 4:
								// Code 4: the next push is a String cut from name.
								currentToken = 21;
								break;
							// Perform action
							case 32:
								// Code 32: the next op built takes a default value from the top of
								// valueStack.
								hasDefault = true;
								break;
							// Perform action
							case 31:
								// Code 31: digits that follow are subtracted, giving a negative
								// number.
								tokenFlag = true;
								break;
							// Perform action
							case 41:
								// Code 41: map keyed by a key field name taken from valueStack.
								mapType = 3;
								break;
							// Perform action
							case 38:
								// Code 38 marks the string as accepted, which parseQuery requires
								// before building anything.
								accepted = true;
								break;
							case 0:
								// Code 0 rejects the character; fail throws RecordException, so
								// the parse ends here.
								fail("Syntax Error");
								throw null;
						}
					}
				}
				// pos moves on only while the state is nonzero. Stopping in state 0 leaves pos on
				// the character that led there, so the result is false; reaching len ends the loop
				// with pos == len.
				if((this.state != 0) && (++pos != len)) {
					continue;
				}
				break;
			} while(true);
		}
		// Perform final actions
		baseOff = ByteTable.finalActionIndex[this.state];
		// Example: ending in state 4 uses offset 207, whose three codes set endPos to the input
		// length, choose String and push the trailing token. Ending in state 0 uses offset 0, a
		// count of 0, so nothing runs.
		count = ByteTable.actions[baseOff++];	// Get number actions
		while(count-- > 0) {
			// Perform all actions
			i = ByteTable.actions[baseOff++];
			// Only the codes below are run at the end of input; 30 closes a string token that
			// reaches the last character.
			switch(i) {
				case 36:
					pushEmptyFrame();
					break;
				case 37:
					storeLastPair();
					break;
				case 30:
					// The token runs to the end of the input, so its exclusive end is the length.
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
		// True when the loop consumed every character, or when the input was empty.
		return pos == len;
	}

	/**
	 * Builds a child membership spec from the top two values: vec_name from the top and vec_id
	 * from the one beneath, so vec_id must have been pushed first. A stack ending [.., 7, "v"]
	 * gives vec_id 7 and vec_name "v". Vector.lastElement throws NoSuchElementException if either
	 * value is missing.
	 */
	private void buildChildSpec() {
		if(this.hasMemberSpec) {
			fail("Multiple member specs defined");
			throw null;
		}
		// The flag is set before the pops; a second call in the same string fails at the check
		// above.
		this.hasMemberSpec = true;
		this.memberSpec = new Record();
		this.memberSpec.setName("ScChildSpec.ScMembershipSpec");
		// The membership is always non-recursive here.
		this.memberSpec.setBoolean("recursive", Boolean.FALSE);
		Object val = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		this.memberSpec.setObject("vec_name", val);
		val = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		this.memberSpec.setObject("vec_id", val);
	}

	/**
	 * Builds a comparison op named aFieldOp. Values come off the top in the order default (only
	 * when hasDefault), value, fname, so they must have been pushed as fname, value, default. With
	 * ["age", 30L] and no default the record gets fname "age", value 30 and default false. A null
	 * marker in either slot becomes an explicit null field.
	 */
	private Record buildField(final String aFieldOp) {
		Record dst = new Record();
		dst.setName(aFieldOp);
		// The default sits on top of the other two values, so it is taken first.
		addDefault(dst);
		Object fieldData = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		// EndMarker stands for a literal with no type code; it becomes a null field instead of an
		// object.
		if(fieldData instanceof EndMarker) {
			dst.setNull("value");
		} else {
			dst.setObject("value", fieldData);
		}
		// The field name lies under the value, so it was pushed first.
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
	 * Builds an op comparing two fields: the top value is field_right and the one beneath
	 * field_left, with a default above both when hasDefault is set. Stack ["a", "b"] gives
	 * field_left "a" and field_right "b".
	 */
	private Record buildFieldsNotEqual() {
		Record dst = new Record();
		dst.setName("ScFieldsNotEqualOp.ScTestOp");
		// Called first because any default was pushed last and sits above both field names.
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
	 * Builds a map op whose entry test is the reduced contents of the nested container opened by
	 * action 21. aType picks how the key is given: 1 pops a key name, 2 uses none, 3 pops a key
	 * field name. The map field name lies under any key, so with mode 1 and stack ["items", "k"]
	 * the record gets map_key_name "k" and map_field_name "items".
	 */
	private Record buildMapOp(final int aType) {
		Record dst = new Record();
		dst.setName("ScMapOp.ScTestOp");
		// With only the outer container there is no nested entry test to take, so the query is
		// rejected.
		if(this.containerStack.size() <= 1) {
			fail("query syntax error");
			throw null;
		}
		// popQuery removes and reduces the nested container before any value is popped, so its
		// frames never mix with the outer expression.
		dst.setRecord("map_entry_op", popQuery());
		switch(aType) {
			case 1:
				// Mode 1: the key name is on top of the map field name.
				Object key = this.valueStack.lastElement();
				this.valueStack.removeElementAt(this.valueStack.size() - 1);
				dst.setObject("map_key_name", key);
				dst.setNumber("mode", new LongValue(1L));
				dst.setString("map_key_field_name", "");
				break;
			case 2:
				// Mode 2 pops nothing and writes both key fields as empty strings.
				dst.setNumber("mode", new LongValue(2L));
				dst.setString("map_key_name", "");
				dst.setString("map_key_field_name", "");
				break;
			case 3:
				// Mode 3: a key field name is on top instead of a key name.
				Object name = this.valueStack.lastElement();
				this.valueStack.removeElementAt(this.valueStack.size() - 1);
				dst.setObject("map_key_field_name", name);
				dst.setNumber("mode", new LongValue(3L));
				dst.setString("map_key_name", "");
				break;
			default:
				// mapType 0, meaning no map mode code ran since the last map op, is rejected here.
				fail("bad map type");
				throw null;
		}
		// Taken last because it was pushed before any key.
		Object seqName = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("map_field_name", seqName);
		// Cleared so the next map op must choose its mode again.
		this.mapType = 0;
		return dst;
	}

	/**
	 * Builds a parent membership spec from the top value only: vec_name is popped and vec_id is an
	 * empty StringValue. Like buildChildSpec, it fails if a spec already exists.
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

	/**
	 * Wraps one inner op in a sub-object op. The inner op is built first and consumes the values
	 * on top of valueStack; the field name lies beneath them, so it must have been pushed before
	 * the inner op's values.
	 */
	private Record buildSubObject() {
		Record dst = new Record();
		dst.setName("ScSubObjectOp.ScTestOp");
		// The pending inner operand becomes the op read next.
		this.opType = this.nextOpType;
		// readTestOp builds the inner op from those values and sets opType back to 0.
		dst.setRecord("inner_op", readTestOp());
		// Now the top value is the field name, since the inner op's values have been taken.
		Object src = this.valueStack.lastElement();
		this.valueStack.removeElementAt(this.valueStack.size() - 1);
		dst.setObject("field_name", src);
		return dst;
	}

	/**
	 * Puts every per-parse field back to its starting value and creates new stacks and a new
	 * options map, so nothing from one string reaches the next. buildQueryWithHints calls it
	 * before every string.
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
		this.opType = 0;
		this.nextOpType = 0;
		this.mapType = 0;
		// New objects rather than cleared ones, so records built from an earlier string keep their
		// values.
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
	 * Writes the 'default' field. When hasDefault is set the top value is popped into it,
	 * otherwise it is Boolean.FALSE and the stack is left as it was. Callers must call this before
	 * popping their own values, because the default was pushed last.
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
	 * Runs one reduction pass over the frames from aStart to aEnd and returns how many frames were
	 * removed. Op frames try to combine with their right neighbour, opening frames reduce their
	 * group, closing frames wait, and a '|' in first place fails. A return of 0 means nothing
	 * could be reduced.
	 */
	private int reduceAtLevel(final Vector aStack, int aStart, int aEnd) {
		int advanced;
		int totalAdvanced = 0;
		// The bound shrinks by the frames already removed, so i never reads past the end of the
		// shortened Vector.
		for(int i = aStart; i <= aEnd - totalAdvanced; i++) {
			advanced = 0;
			int kind = ((Frame) aStack.elementAt(i)).kind;
			switch(kind) {
				case 1:
					// An opening frame reduces its own group and reports how many frames went
					// away.
					advanced = reduceParentheses(aStack, i, aEnd - totalAdvanced);
					break;
				case 2:
					// A closing frame is left for the reduceParentheses call of its opening frame.
					advanced = 0;
					break;
				case 3:
					// A '|' cannot start a level: at the front of the expression or straight after
					// '(' it has no left operand.
					if(i == aStart) {
						fail("| character in invalid location");
						throw null;
					}
					advanced = 0;
					break;
				case 4:
					// An op frame tries to join the frames that follow it.
					advanced = reduceBinaryOp(aStack, i, aEnd - totalAdvanced);
					break;
				default:
					fail("parser error");
					throw null;
			}
			// Adding the removed count moves the loop bound down as the Vector shrinks.
			totalAdvanced += advanced;
		}
		// popQuery treats 0 as no progress and rejects the query.
		return totalAdvanced;
	}

	// Reduces the top expression container until a single node remains and returns it
	private Record popQuery() {
		// The Vector is taken off the stack before reducing, so containerStack is one shorter even
		// if reduction then fails.
		Vector expr = (Vector) this.containerStack.lastElement();
		this.containerStack.removeElementAt(this.containerStack.size() - 1);
		// Each pass must remove at least one frame, or the query is rejected; an empty container
		// gives null and leaves hasTestOp unchanged.
		while(expr.size() > 1) {
			// Each pass goes over the whole remaining Vector, from index 0 to the end.
			if(reduceAtLevel(expr, 0, expr.size() - 1) == 0) {
				fail("query syntax error");
				throw null;
			}
		}
		if(expr.size() == 0) {
			return null;
		}
		this.hasTestOp = true;
		// The single frame left holds the whole expression in its node.
		return ((Frame) expr.elementAt(0)).node;
	}

	/**
	 * Called at an op frame. Two neighbouring op frames become an And at once; op, '|', op becomes
	 * an Or only when that second op is not followed by another op, otherwise it waits a pass so
	 * the And on its right is built first. [a, |, b, c]: pass one makes And(b, c), pass two makes
	 * Or(a, And(b, c)). So And binds tighter than Or.
	 */
	private int reduceBinaryOp(final Vector aStack, final int aStart, final int aEnd) {
		int advanced = 0;
		// When the op frame is the last in range there is nothing to combine with.
		if(aEnd > aStart) {
			int opKind = ((Frame) aStack.elementAt(aStart + 1)).kind;
			switch(opKind) {
				case 4:
					// Adjacent ops mean And: the left frame keeps the result and the right frame
					// is removed.
					Record andExpr = buildLogicalOp(true, ((Frame) aStack.elementAt(aStart)).node,
							((Frame) aStack.elementAt(aStart + 1)).node);
					((Frame) aStack.elementAt(aStart)).node = andExpr;
					aStack.removeElementAt(aStart + 1);
					advanced = 1;
					break;
				case 3:
					// At least one frame follows the op after the '|'.
					if(aEnd > aStart + 2) {
						// aEnd > aStart + 2 makes sure aStart + 3 exists. An op there means the
						// right operand is still part of an And, so the Or is left for a later
						// pass.
						if((((Frame) aStack.elementAt(aStart + 2)).kind == 4)
								&& (((Frame) aStack.elementAt(aStart + 3)).kind != 4)) {
							Record orExpr = buildLogicalOp(false, ((Frame) aStack.elementAt(aStart)).node,
									((Frame) aStack.elementAt(aStart + 2)).node);
							((Frame) aStack.elementAt(aStart)).node = orExpr;
							// The higher index is removed first so the lower one still points at
							// the '|' frame.
							aStack.removeElementAt(aStart + 2);
							aStack.removeElementAt(aStart + 1);
							// Two frames removed: the '|' and the right operand.
							advanced = 2;
						}
					} else {
						// Here only the '|' follows the op, so the Or has no right operand.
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
							// '|' followed by a parenthesis frame instead of an op is rejected.
							fail("| character in incorrect location");
							throw null;
						}
					}
					break;
				case 1:
				// A parenthesis frame next to the op is left for its own turn in reduceAtLevel.
				case 2:
					break;
				default:
					fail("parser error");
					throw null;
			}
		}
		return advanced;
	}

	/**
	 * Called at an opening frame. Finds the first closing frame from aStart on. With exactly one
	 * frame between them, both markers are removed and 2 is returned: [(, a, )] becomes [a].
	 * Otherwise one reduceAtLevel pass runs over the group, closing frame included, and the
	 * markers stay for a later pass. With no closing frame in range the query is rejected.
	 */
	private int reduceParentheses(final Vector aStack, final int aStart, final int aEnd) {
		int closeParenCount = 0;
		int i = aStart;
		// Skips every frame that is not a closing frame.
		while(i <= aEnd) {
			if(((Frame) aStack.elementAt(i)).kind != 2) {
				i++;
			} else {
				// One frame between the markers means the group is fully reduced.
				if(i == aStart + 2) {
					// The closing frame has the higher index, so it is removed first and the
					// opening index stays valid.
					aStack.removeElementAt(i);
					aStack.removeElementAt(aStart);
					closeParenCount = 2;
				} else {
					// Reduces the inside once; a nested opening frame recurses back into this
					// method.
					closeParenCount = reduceAtLevel(aStack, aStart + 1, i);
				}
				break;
			}
		}
		// i passes aEnd only when the loop ran out without finding a closing frame.
		if(i > aEnd - closeParenCount + closeParenCount) {
			fail("unmatched parentheses, extra \"(\"");
			throw null;
		}
		return closeParenCount;
	}

	/**
	 * Builds an And or an Or record from two nodes; aIsAnd chooses the record name.
	 */
	private Record buildLogicalOp(final boolean aIsAnd, final Record aLeft, final Record aRight) {
		Record dst = new Record();
		if(aIsAnd) {
			dst.setName("ScAndOp.ScTestOp");
		} else {
			dst.setName("ScOrOp.ScTestOp");
		}
		dst.setRecord("op_right", aLeft);
		dst.setRecord("op_left", aRight);
		return dst;
	}

	/**
	 * Parses one query string into a test spec, or returns null if the scan never set accepted.
	 * Reduces the outer container into the test op, adds the membership spec, result paging and
	 * ordering from options, and takes the one value left on valueStack as the type. A broken rule
	 * at any step throws through fail instead of returning.
	 */
	private Record parseQuery(final String aQuery) {
		Vector newSubExpr = new Vector();
		// The outer container that top-level frames go into; it must be the only one left after
		// the scan.
		this.containerStack.addElement(newSubExpr);
		// pushValue cuts string tokens from name, so it must be set before scanning.
		this.name = aQuery;
		runStateMachine(aQuery);
		// Only the accepted flag, set by action 38, decides whether a spec is built.
		if(!this.accepted) {
			return null;
		}
		Record dst = new Record();
		dst.setName("ScQuery::TestSpec");
		Record testop;
		// More than one container means a nested container from action 21 was not taken by
		// buildMapOp.
		if(this.containerStack.size() != 1) {
			fail("invalid query syntax");
			throw null;
		}
		// An empty outer container gives null here and leaves hasTestOp false, so testop is
		// written as null below.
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
		// start-index becomes resfirst; without it resfirst is 0.
		Object val = this.options.get("start-index");
		if(val != null) {
			dst.setObject("resfirst", val);
		} else {
			dst.setLong("resfirst", new Long(0L));
		}
		// max-results becomes resmax; without it resmax is -1.
		val = this.options.get("max-results");
		if(val != null) {
			dst.setObject("resmax", val);
		} else {
			dst.setLong("resmax", new Long(-1L));
		}
		val = this.options.get("orderby");
		// order_ascend is written only when ascending is Boolean.FALSE; any other value or none
		// leaves the field unset.
		if(val != null) {
			dst.setObject("order_by_fld", val);
			val = this.options.get("ascending");
			if((val != null) && (val.equals(Boolean.FALSE))) {
				dst.setBoolean("order_ascend", Boolean.FALSE);
			}
		} else {
			dst.setNull("order_by_fld");
		}
		// Every builder must have consumed its own values, leaving exactly one, which becomes the
		// type.
		if(this.valueStack.size() != 1) {
			fail("incorrect number of tokens");
			throw null;
		}
		val = this.valueStack.lastElement();
		dst.setObject("type", val);
		return dst;
	}

	/**
	 * Creates the 545-byte actions array through the byte overload of fillTable.
	 */
	private static byte[] createActions() {
		final byte action_obj[] = new byte[545];
		ByteTable.fillTable(action_obj);
		return action_obj;
	}

	/**
	 * Creates finalActionIndex, one entry per state.
	 */
	private static short[] createFinalActions() {
		final short final_tbl[] = new short[325];
		ByteTable.fillFlagTable(final_tbl);
		return final_tbl;
	}

	/**
	 * Creates secondShorts, the first slot of each state in table.
	 */
	private static short[] createStateOffsets() {
		final short initial_tbl[] = new short[325];
		ByteTable.fillOffsetTable(initial_tbl);
		return initial_tbl;
	}

	/**
	 * Creates the 2941-entry slot-to-transition table.
	 */
	private static short[] createTokenTable() {
		final short action_tbl[] = new short[2941];
		ByteTable.fillTransitionIndexTable(action_tbl);
		return action_tbl;
	}

	/**
	 * Creates initialShorts, the start of each state's characters in charClasses.
	 */
	private static short[] createRangeBase() {
		final short second_tbl[] = new short[325];
		ByteTable.fillOffsets(second_tbl);
		return second_tbl;
	}

	/**
	 * Creates altRangeLength, the range pair count per state.
	 */
	private static byte[] createAltRangeLength() {
		final byte alt_encoded_tbl[] = new byte[325];
		ByteTable.fillFirstTable(alt_encoded_tbl);
		return alt_encoded_tbl;
	}

	/**
	 * Creates encodedTable, the single character count per state.
	 */
	private static byte[] createRangeLength() {
		final byte encoded_tbl[] = new byte[325];
		ByteTable.fillSecondTable(encoded_tbl);
		return encoded_tbl;
	}

	/**
	 * Creates actionIndex through the short overload of fillTable, so the same name fills a
	 * different array than createActions.
	 */
	private static short[] createActionIndex() {
		final short table_obj[] = new short[680];
		ByteTable.fillTable(table_obj);
		return table_obj;
	}

	/**
	 * Its contents come from CharSetTable.fillTable; runStateMachine needs each state's part
	 * sorted as described for charClasses.
	 */
	private static char[] createCharClasses() {
		final char char_tbl[] = new char[3638];
		CharSetTable.fillTable(char_tbl);
		return char_tbl;
	}

	/**
	 * Creates fourthShorts, the next state for each transition.
	 */
	private static short[] createNextState() {
		final short fourth_tbl[] = new short[680];
		ByteTable.fillNextStateTable(fourth_tbl);
		return fourth_tbl;
	}


	//Fill the particular part of table with its fixed byte values
	private static void fillTable(byte[] tArray){
		// A count of 0 at offset 0, so an actionIndex or finalActionIndex of 0 runs nothing.
		tArray[0] = 0;
		// Offset 1: one code, 0, the syntax error.
		tArray[1] = 1;
		tArray[2] = 0;
		// Offset 3: one code, 1, which only counts the character.
		tArray[3] = 1;
		tArray[4] = 1;
		// Offset 5: one code, 8, pushing whatever currentToken selects.
		tArray[5] = 1;
		tArray[6] = 8;
		// Offset 7: one code, 36, adding a closing frame.
		tArray[7] = 1;
		tArray[8] = 36;
		// Offset 9: code 2 then 8, pushing longValue as a LongValue.
		tArray[9] = 2;
		tArray[10] = 2;
		tArray[11] = 8;
		// Offset 12: code 3 then 8, pushing longValue as a Long.
		tArray[12] = 2;
		tArray[13] = 3;
		tArray[14] = 8;
		// Offset 15: code 4 then 8, pushing a String from startPos to endPos.
		tArray[15] = 2;
		tArray[16] = 4;
		tArray[17] = 8;
		// Offset 18: code 5 then 8, pushing a StringValue.
		tArray[18] = 2;
		tArray[19] = 5;
		tArray[20] = 8;
		tArray[21] = 2;
		tArray[22] = 7;
		tArray[23] = 1;
		tArray[24] = 2;
		tArray[25] = 8;
		tArray[26] = 1;
		// Offset 27: code 8 then 37, pushing a value and at once storing it with the key beneath
		// it as an option.
		tArray[27] = 2;
		tArray[28] = 8;
		tArray[29] = 37;
		// Offset 30: code 9 then 1, choosing equality as the operand and counting the character.
		tArray[30] = 2;
		tArray[31] = 9;
		tArray[32] = 1;
		tArray[33] = 2;
		tArray[34] = 10;
		tArray[35] = 1;
		tArray[36] = 2;
		tArray[37] = 11;
		tArray[38] = 1;
		tArray[39] = 2;
		tArray[40] = 12;
		tArray[41] = 1;
		tArray[42] = 2;
		tArray[43] = 13;
		tArray[44] = 1;
		tArray[45] = 2;
		tArray[46] = 14;
		tArray[47] = 1;
		tArray[48] = 2;
		tArray[49] = 15;
		tArray[50] = 1;
		// Offset 51: code 19 then 1, building the child membership spec.
		tArray[51] = 2;
		tArray[52] = 19;
		tArray[53] = 1;
		tArray[54] = 2;
		tArray[55] = 20;
		tArray[56] = 1;
		// Offset 57: code 21 then 1, opening a nested container.
		tArray[57] = 2;
		tArray[58] = 21;
		tArray[59] = 1;
		// Offset 60: code 22 then 1, adding a decimal digit to the running number.
		tArray[60] = 2;
		tArray[61] = 22;
		tArray[62] = 1;
		tArray[63] = 2;
		tArray[64] = 23;
		tArray[65] = 1;
		tArray[66] = 2;
		tArray[67] = 24;
		tArray[68] = 1;
		tArray[69] = 2;
		tArray[70] = 25;
		tArray[71] = 1;
		// Offset 72: code 26 then 6, setting true and choosing Boolean; the push is left to a
		// later list.
		tArray[72] = 2;
		tArray[73] = 26;
		tArray[74] = 6;
		tArray[75] = 2;
		tArray[76] = 27;
		tArray[77] = 6;
		// Offset 78: code 28 then 1, marking a token start.
		tArray[78] = 2;
		tArray[79] = 28;
		tArray[80] = 1;
		tArray[81] = 2;
		tArray[82] = 29;
		tArray[83] = 1;
		// Offset 84: code 33 then 1, building the test op from the values pushed so far.
		tArray[84] = 2;
		tArray[85] = 33;
		tArray[86] = 1;
		tArray[87] = 2;
		tArray[88] = 34;
		tArray[89] = 1;
		// Offset 90: code 35 then 1, adding an opening frame.
		tArray[90] = 2;
		tArray[91] = 35;
		tArray[92] = 1;
		tArray[93] = 2;
		tArray[94] = 36;
		tArray[95] = 1;
		tArray[96] = 2;
		tArray[97] = 40;
		tArray[98] = 1;
		// Offset 99: codes 2, 8 and 1, pushing a LongValue and counting.
		tArray[99] = 3;
		tArray[100] = 2;
		tArray[101] = 8;
		tArray[102] = 1;
		tArray[103] = 3;
		tArray[104] = 2;
		tArray[105] = 8;
		tArray[106] = 37;
		tArray[107] = 3;
		tArray[108] = 3;
		tArray[109] = 8;
		tArray[110] = 1;
		tArray[111] = 3;
		tArray[112] = 3;
		tArray[113] = 8;
		tArray[114] = 37;
		tArray[115] = 3;
		tArray[116] = 4;
		tArray[117] = 8;
		tArray[118] = 1;
		tArray[119] = 3;
		tArray[120] = 4;
		tArray[121] = 8;
		tArray[122] = 37;
		tArray[123] = 3;
		tArray[124] = 5;
		tArray[125] = 8;
		tArray[126] = 1;
		tArray[127] = 3;
		tArray[128] = 5;
		tArray[129] = 8;
		tArray[130] = 37;
		// Offset 131: codes 7, 22 and 1, starting a new number with its first decimal digit.
		tArray[131] = 3;
		tArray[132] = 7;
		tArray[133] = 22;
		tArray[134] = 1;
		tArray[135] = 3;
		tArray[136] = 7;
		tArray[137] = 28;
		tArray[138] = 1;
		tArray[139] = 3;
		tArray[140] = 8;
		tArray[141] = 7;
		tArray[142] = 1;
		tArray[143] = 3;
		tArray[144] = 8;
		tArray[145] = 30;
		tArray[146] = 4;
		// Offset 147: codes 8, 33 and 1, pushing the literal that just ended and then building the
		// op that uses it.
		tArray[147] = 3;
		tArray[148] = 8;
		tArray[149] = 33;
		tArray[150] = 1;
		tArray[151] = 3;
		tArray[152] = 8;
		tArray[153] = 37;
		tArray[154] = 1;
		tArray[155] = 3;
		tArray[156] = 8;
		tArray[157] = 39;
		tArray[158] = 1;
		tArray[159] = 3;
		tArray[160] = 9;
		tArray[161] = 7;
		tArray[162] = 1;
		tArray[163] = 3;
		tArray[164] = 10;
		tArray[165] = 7;
		tArray[166] = 1;
		tArray[167] = 3;
		tArray[168] = 11;
		tArray[169] = 7;
		tArray[170] = 1;
		tArray[171] = 3;
		tArray[172] = 12;
		tArray[173] = 7;
		tArray[174] = 1;
		tArray[175] = 3;
		tArray[176] = 13;
		tArray[177] = 7;
		tArray[178] = 1;
		tArray[179] = 3;
		tArray[180] = 14;
		tArray[181] = 7;
		tArray[182] = 1;
		tArray[183] = 3;
		tArray[184] = 15;
		tArray[185] = 7;
		tArray[186] = 1;
		tArray[187] = 3;
		tArray[188] = 17;
		tArray[189] = 33;
		tArray[190] = 1;
		tArray[191] = 3;
		tArray[192] = 26;
		tArray[193] = 6;
		tArray[194] = 1;
		// Offset 195: codes 26, 6 and 8, pushing Boolean.TRUE.
		tArray[195] = 3;
		tArray[196] = 26;
		tArray[197] = 6;
		tArray[198] = 8;
		tArray[199] = 3;
		tArray[200] = 27;
		tArray[201] = 6;
		tArray[202] = 1;
		tArray[203] = 3;
		tArray[204] = 27;
		tArray[205] = 6;
		tArray[206] = 8;
		tArray[207] = 3;
		tArray[208] = 30;
		tArray[209] = 4;
		tArray[210] = 8;
		// Offset 211: codes 31, 22 and 1, setting the minus sign before the first digit, so digit
		// d gives 0 * 10 - d = -d.
		tArray[211] = 3;
		tArray[212] = 31;
		tArray[213] = 22;
		tArray[214] = 1;
		// Offset 215: codes 32, 8 and 1, marking that a default follows and pushing it.
		tArray[215] = 3;
		tArray[216] = 32;
		tArray[217] = 8;
		tArray[218] = 1;
		tArray[219] = 4;
		tArray[220] = 2;
		tArray[221] = 8;
		tArray[222] = 7;
		tArray[223] = 1;
		tArray[224] = 4;
		tArray[225] = 2;
		tArray[226] = 8;
		tArray[227] = 33;
		tArray[228] = 1;
		tArray[229] = 4;
		tArray[230] = 2;
		tArray[231] = 8;
		tArray[232] = 37;
		tArray[233] = 1;
		tArray[234] = 4;
		tArray[235] = 2;
		tArray[236] = 8;
		tArray[237] = 39;
		tArray[238] = 1;
		tArray[239] = 4;
		tArray[240] = 3;
		tArray[241] = 8;
		tArray[242] = 7;
		tArray[243] = 1;
		tArray[244] = 4;
		tArray[245] = 3;
		tArray[246] = 8;
		tArray[247] = 33;
		tArray[248] = 1;
		tArray[249] = 4;
		tArray[250] = 3;
		tArray[251] = 8;
		tArray[252] = 37;
		tArray[253] = 1;
		tArray[254] = 4;
		tArray[255] = 3;
		tArray[256] = 8;
		tArray[257] = 39;
		tArray[258] = 1;
		tArray[259] = 4;
		tArray[260] = 4;
		tArray[261] = 8;
		tArray[262] = 7;
		tArray[263] = 1;
		tArray[264] = 4;
		tArray[265] = 4;
		tArray[266] = 8;
		tArray[267] = 33;
		tArray[268] = 1;
		tArray[269] = 4;
		tArray[270] = 4;
		tArray[271] = 8;
		tArray[272] = 37;
		tArray[273] = 1;
		tArray[274] = 4;
		tArray[275] = 4;
		tArray[276] = 8;
		tArray[277] = 39;
		tArray[278] = 1;
		tArray[279] = 4;
		tArray[280] = 5;
		tArray[281] = 8;
		tArray[282] = 7;
		tArray[283] = 1;
		tArray[284] = 4;
		tArray[285] = 5;
		tArray[286] = 8;
		tArray[287] = 33;
		tArray[288] = 1;
		tArray[289] = 4;
		tArray[290] = 5;
		tArray[291] = 8;
		tArray[292] = 37;
		tArray[293] = 1;
		tArray[294] = 4;
		tArray[295] = 5;
		tArray[296] = 8;
		tArray[297] = 39;
		tArray[298] = 1;
		tArray[299] = 4;
		tArray[300] = 8;
		tArray[301] = 30;
		tArray[302] = 4;
		tArray[303] = 37;
		tArray[304] = 4;
		tArray[305] = 9;
		tArray[306] = 7;
		tArray[307] = 22;
		tArray[308] = 1;
		tArray[309] = 4;
		tArray[310] = 9;
		tArray[311] = 7;
		tArray[312] = 28;
		tArray[313] = 1;
		tArray[314] = 4;
		tArray[315] = 10;
		tArray[316] = 7;
		tArray[317] = 22;
		tArray[318] = 1;
		tArray[319] = 4;
		tArray[320] = 10;
		tArray[321] = 7;
		tArray[322] = 28;
		tArray[323] = 1;
		tArray[324] = 4;
		tArray[325] = 11;
		tArray[326] = 7;
		tArray[327] = 22;
		tArray[328] = 1;
		tArray[329] = 4;
		tArray[330] = 11;
		tArray[331] = 7;
		tArray[332] = 28;
		tArray[333] = 1;
		tArray[334] = 4;
		tArray[335] = 12;
		tArray[336] = 7;
		tArray[337] = 22;
		tArray[338] = 1;
		tArray[339] = 4;
		tArray[340] = 12;
		tArray[341] = 7;
		tArray[342] = 28;
		tArray[343] = 1;
		tArray[344] = 4;
		tArray[345] = 13;
		tArray[346] = 7;
		tArray[347] = 22;
		tArray[348] = 1;
		tArray[349] = 4;
		tArray[350] = 13;
		tArray[351] = 7;
		tArray[352] = 28;
		tArray[353] = 1;
		tArray[354] = 4;
		tArray[355] = 14;
		tArray[356] = 7;
		tArray[357] = 22;
		tArray[358] = 1;
		tArray[359] = 4;
		tArray[360] = 14;
		tArray[361] = 7;
		tArray[362] = 28;
		tArray[363] = 1;
		tArray[364] = 4;
		tArray[365] = 15;
		tArray[366] = 7;
		tArray[367] = 22;
		tArray[368] = 1;
		tArray[369] = 4;
		tArray[370] = 15;
		tArray[371] = 7;
		tArray[372] = 28;
		tArray[373] = 1;
		tArray[374] = 4;
		tArray[375] = 26;
		tArray[376] = 6;
		tArray[377] = 8;
		tArray[378] = 1;
		tArray[379] = 4;
		tArray[380] = 26;
		tArray[381] = 6;
		tArray[382] = 8;
		tArray[383] = 37;
		tArray[384] = 4;
		tArray[385] = 27;
		tArray[386] = 6;
		tArray[387] = 8;
		tArray[388] = 1;
		tArray[389] = 4;
		tArray[390] = 27;
		tArray[391] = 6;
		tArray[392] = 8;
		tArray[393] = 37;
		tArray[394] = 4;
		tArray[395] = 29;
		tArray[396] = 4;
		tArray[397] = 8;
		tArray[398] = 1;
		// Offset 399: codes 30, 4, 8 and 37, used at end of input: end the token at the input
		// length, push it as a String and store it as an option value.
		tArray[399] = 4;
		tArray[400] = 30;
		tArray[401] = 4;
		tArray[402] = 8;
		tArray[403] = 37;
		tArray[404] = 4;
		tArray[405] = 32;
		tArray[406] = 8;
		tArray[407] = 33;
		tArray[408] = 1;
		// Offset 409: codes 38, 7, 28 and 1, accepting the string and starting a token at this
		// character.
		tArray[409] = 4;
		tArray[410] = 38;
		tArray[411] = 7;
		tArray[412] = 28;
		tArray[413] = 1;
		// Offset 414: codes 8, 29, 4, 18 and 1. The pending value is pushed first, then the next
		// token is ended and typed as String, and operand 12 is chosen.
		tArray[414] = 5;
		tArray[415] = 8;
		tArray[416] = 29;
		tArray[417] = 4;
		tArray[418] = 18;
		tArray[419] = 1;
		tArray[420] = 5;
		tArray[421] = 8;
		tArray[422] = 29;
		tArray[423] = 4;
		tArray[424] = 37;
		tArray[425] = 1;
		tArray[426] = 5;
		tArray[427] = 26;
		tArray[428] = 6;
		tArray[429] = 8;
		tArray[430] = 7;
		tArray[431] = 1;
		tArray[432] = 5;
		tArray[433] = 26;
		tArray[434] = 6;
		tArray[435] = 8;
		tArray[436] = 33;
		tArray[437] = 1;
		tArray[438] = 5;
		tArray[439] = 26;
		tArray[440] = 6;
		tArray[441] = 8;
		tArray[442] = 37;
		tArray[443] = 1;
		tArray[444] = 5;
		tArray[445] = 26;
		tArray[446] = 6;
		tArray[447] = 8;
		tArray[448] = 39;
		tArray[449] = 1;
		tArray[450] = 5;
		tArray[451] = 27;
		tArray[452] = 6;
		tArray[453] = 8;
		tArray[454] = 7;
		tArray[455] = 1;
		tArray[456] = 5;
		tArray[457] = 27;
		tArray[458] = 6;
		tArray[459] = 8;
		tArray[460] = 33;
		tArray[461] = 1;
		tArray[462] = 5;
		tArray[463] = 27;
		tArray[464] = 6;
		tArray[465] = 8;
		tArray[466] = 37;
		tArray[467] = 1;
		tArray[468] = 5;
		tArray[469] = 27;
		tArray[470] = 6;
		tArray[471] = 8;
		tArray[472] = 39;
		tArray[473] = 1;
		tArray[474] = 5;
		tArray[475] = 29;
		tArray[476] = 4;
		tArray[477] = 8;
		tArray[478] = 16;
		tArray[479] = 1;
		tArray[480] = 5;
		tArray[481] = 29;
		tArray[482] = 4;
		tArray[483] = 8;
		tArray[484] = 18;
		tArray[485] = 1;
		tArray[486] = 5;
		tArray[487] = 29;
		tArray[488] = 4;
		tArray[489] = 8;
		tArray[490] = 19;
		tArray[491] = 1;
		tArray[492] = 5;
		tArray[493] = 29;
		tArray[494] = 4;
		tArray[495] = 8;
		tArray[496] = 20;
		tArray[497] = 1;
		tArray[498] = 5;
		tArray[499] = 29;
		tArray[500] = 4;
		tArray[501] = 8;
		tArray[502] = 37;
		tArray[503] = 1;
		tArray[504] = 5;
		tArray[505] = 29;
		tArray[506] = 4;
		tArray[507] = 8;
		tArray[508] = 41;
		tArray[509] = 1;
		tArray[510] = 6;
		tArray[511] = 8;
		tArray[512] = 29;
		tArray[513] = 4;
		tArray[514] = 18;
		tArray[515] = 7;
		tArray[516] = 1;
		tArray[517] = 6;
		tArray[518] = 8;
		tArray[519] = 29;
		tArray[520] = 4;
		tArray[521] = 18;
		tArray[522] = 33;
		tArray[523] = 1;
		// Offset 524: codes 29, 4, 8, 18, 7 and 1: end and push a String, choose operand 12, then
		// clear the token fields for the next literal.
		tArray[524] = 6;
		tArray[525] = 29;
		tArray[526] = 4;
		tArray[527] = 8;
		tArray[528] = 18;
		tArray[529] = 7;
		tArray[530] = 1;
		tArray[531] = 6;
		tArray[532] = 29;
		tArray[533] = 4;
		tArray[534] = 8;
		tArray[535] = 18;
		tArray[536] = 33;
		tArray[537] = 1;
		tArray[538] = 6;
		tArray[539] = 29;
		tArray[540] = 4;
		tArray[541] = 8;
		tArray[542] = 41;
		tArray[543] = 39;
		// Last byte of the list at offset 538.
		tArray[544] = 1;
	}
	/**
	 * Fills finalActionIndex: for each state, the offset in actions of the list run once when the
	 * input ends in that state.
	 */
	private static void fillFlagTable (short[] t)
	{
		// States 0 to 3 have no end actions, so an input ending in state 1, including an empty
		// one, pushes nothing.
		t[0] = 0;
		t[1] = 0;
		t[2] = 0;
		t[3] = 0;
		// State 4 uses offset 207: end the token at the input length, choose String, push it.
		t[4] = 207;
		t[5] = 0;
		t[6] = 0;
		t[7] = 0;
		t[8] = 0;
		t[9] = 0;
		t[10] = 0;
		t[11] = 207;
		t[12] = 207;
		t[13] = 207;
		t[14] = 0;
		t[15] = 207;
		t[16] = 207;
		t[17] = 207;
		t[18] = 207;
		t[19] = 207;
		t[20] = 207;
		t[21] = 0;
		t[22] = 207;
		t[23] = 0;
		t[24] = 0;
		t[25] = 0;
		t[26] = 0;
		t[27] = 0;
		t[28] = 0;
		// State 29 uses offset 15: choose String and push, with endPos left where the scan put it.
		t[29] = 15;
		t[30] = 0;
		t[31] = 0;
		t[32] = 0;
		t[33] = 0;
		t[34] = 0;
		t[35] = 0;
		// State 36 uses offset 75: set false and choose Boolean, without pushing.
		t[36] = 75;
		t[37] = 0;
		t[38] = 0;
		t[39] = 0;
		t[40] = 0;
		t[41] = 0;
		t[42] = 0;
		// State 43 uses offset 72: set true and choose Boolean, without pushing.
		t[43] = 72;
		t[44] = 18;
		t[45] = 0;
		t[46] = 0;
		// States 47 to 49 use offset 12, pushing the number as a Long.
		t[47] = 12;
		t[48] = 12;
		t[49] = 12;
		t[50] = 0;
		// State 51 uses offset 9, pushing the number as a LongValue.
		t[51] = 9;
		t[52] = 207;
		t[53] = 207;
		t[54] = 207;
		t[55] = 207;
		// State 56 uses offset 5: push with whatever token type is already chosen.
		t[56] = 5;
		// State 57 uses offset 143: push, then end a token at the input length and choose String.
		t[57] = 143;
		t[58] = 207;
		t[59] = 207;
		t[60] = 207;
		t[61] = 207;
		t[62] = 207;
		t[63] = 207;
		// State 64 uses offset 203: push Boolean.FALSE.
		t[64] = 203;
		t[65] = 207;
		t[66] = 207;
		t[67] = 207;
		t[68] = 207;
		// State 69 uses offset 195: push Boolean.TRUE.
		t[69] = 195;
		t[70] = 0;
		t[71] = 0;
		t[72] = 0;
		t[73] = 0;
		t[74] = 0;
		t[75] = 0;
		t[76] = 0;
		t[77] = 0;
		t[78] = 0;
		t[79] = 207;
		t[80] = 207;
		t[81] = 207;
		t[82] = 207;
		t[83] = 0;
		t[84] = 207;
		t[85] = 207;
		t[86] = 207;
		t[87] = 207;
		t[88] = 207;
		t[89] = 207;
		t[90] = 0;
		t[91] = 0;
		t[92] = 0;
		t[93] = 15;
		t[94] = 18;
		t[95] = 0;
		t[96] = 0;
		t[97] = 0;
		t[98] = 207;
		t[99] = 0;
		t[100] = 0;
		t[101] = 0;
		t[102] = 0;
		t[103] = 0;
		t[104] = 0;
		t[105] = 15;
		t[106] = 0;
		t[107] = 0;
		t[108] = 0;
		t[109] = 0;
		t[110] = 0;
		t[111] = 0;
		t[112] = 75;
		t[113] = 0;
		t[114] = 0;
		t[115] = 0;
		t[116] = 0;
		t[117] = 0;
		t[118] = 0;
		t[119] = 0;
		t[120] = 72;
		t[121] = 18;
		t[122] = 0;
		t[123] = 0;
		t[124] = 12;
		t[125] = 12;
		t[126] = 12;
		t[127] = 0;
		t[128] = 9;
		t[129] = 207;
		t[130] = 207;
		t[131] = 207;
		t[132] = 207;
		t[133] = 5;
		t[134] = 143;
		t[135] = 207;
		t[136] = 207;
		t[137] = 207;
		t[138] = 207;
		t[139] = 207;
		t[140] = 207;
		t[141] = 203;
		t[142] = 207;
		t[143] = 207;
		t[144] = 207;
		t[145] = 207;
		t[146] = 195;
		t[147] = 0;
		t[148] = 0;
		t[149] = 0;
		t[150] = 0;
		t[151] = 0;
		t[152] = 0;
		t[153] = 0;
		t[154] = 0;
		t[155] = 0;
		t[156] = 207;
		t[157] = 207;
		t[158] = 207;
		t[159] = 207;
		t[160] = 0;
		t[161] = 207;
		t[162] = 207;
		t[163] = 207;
		t[164] = 207;
		t[165] = 207;
		t[166] = 207;
		t[167] = 207;
		t[168] = 207;
		t[169] = 207;
		t[170] = 0;
		t[171] = 207;
		t[172] = 207;
		t[173] = 207;
		t[174] = 207;
		t[175] = 207;
		t[176] = 207;
		t[177] = 0;
		t[178] = 0;
		t[179] = 0;
		t[180] = 12;
		t[181] = 12;
		t[182] = 12;
		t[183] = 0;
		t[184] = 9;
		t[185] = 207;
		t[186] = 207;
		t[187] = 207;
		t[188] = 207;
		t[189] = 5;
		t[190] = 207;
		t[191] = 207;
		t[192] = 207;
		t[193] = 207;
		t[194] = 207;
		t[195] = 207;
		t[196] = 207;
		t[197] = 203;
		t[198] = 207;
		t[199] = 207;
		t[200] = 207;
		t[201] = 207;
		t[202] = 195;
		t[203] = 207;
		t[204] = 207;
		t[205] = 207;
		t[206] = 0;
		t[207] = 207;
		t[208] = 207;
		t[209] = 207;
		t[210] = 207;
		t[211] = 207;
		t[212] = 207;
		t[213] = 0;
		t[214] = 0;
		t[215] = 0;
		t[216] = 0;
		t[217] = 0;
		t[218] = 0;
		t[219] = 0;
		t[220] = 0;
		t[221] = 0;
		t[222] = 0;
		t[223] = 0;
		t[224] = 15;
		t[225] = 0;
		t[226] = 0;
		t[227] = 207;
		t[228] = 0;
		t[229] = 207;
		t[230] = 207;
		t[231] = 207;
		t[232] = 0;
		t[233] = 207;
		t[234] = 207;
		t[235] = 207;
		t[236] = 207;
		t[237] = 207;
		t[238] = 207;
		t[239] = 18;
		t[240] = 0;
		t[241] = 0;
		t[242] = 12;
		t[243] = 12;
		t[244] = 12;
		t[245] = 0;
		t[246] = 9;
		t[247] = 0;
		t[248] = 0;
		t[249] = 0;
		t[250] = 5;
		t[251] = 0;
		t[252] = 0;
		t[253] = 0;
		t[254] = 0;
		t[255] = 203;
		t[256] = 0;
		t[257] = 0;
		t[258] = 0;
		t[259] = 195;
		t[260] = 0;
		t[261] = 0;
		t[262] = 0;
		t[263] = 0;
		t[264] = 0;
		t[265] = 0;
		t[266] = 0;
		t[267] = 0;
		t[268] = 0;
		t[269] = 0;
		t[270] = 0;
		t[271] = 0;
		t[272] = 207;
		t[273] = 0;
		t[274] = 207;
		t[275] = 207;
		t[276] = 207;
		t[277] = 0;
		t[278] = 207;
		t[279] = 207;
		t[280] = 207;
		t[281] = 207;
		t[282] = 207;
		t[283] = 207;
		t[284] = 0;
		t[285] = 207;
		t[286] = 0;
		// State 287 uses offset 119: push a String and store it as an option value.
		t[287] = 119;
		t[288] = 0;
		// State 289 uses offset 127: push a StringValue and store it as an option value.
		t[289] = 127;
		// States 290 to 292 use offset 111: push a Long and store it as an option value.
		t[290] = 111;
		t[291] = 111;
		t[292] = 111;
		// State 293 uses offset 103: push a LongValue and store it as an option value.
		t[293] = 103;
		// State 294 uses offset 399: close the token at the input length, push a String, store it
		// as an option.
		t[294] = 399;
		t[295] = 399;
		t[296] = 399;
		t[297] = 399;
		// State 298 uses offset 27: push and store as an option value.
		t[298] = 27;
		t[299] = 299;
		t[300] = 399;
		t[301] = 399;
		t[302] = 399;
		t[303] = 399;
		t[304] = 399;
		t[305] = 399;
		t[306] = 389;
		t[307] = 399;
		t[308] = 399;
		t[309] = 399;
		t[310] = 399;
		t[311] = 379;
		t[312] = 0;
		t[313] = 0;
		// State 314 uses offset 7, adding a closing frame when the input ends there.
		t[314] = 7;
		t[315] = 0;
		t[316] = 207;
		t[317] = 207;
		t[318] = 207;
		t[319] = 207;
		t[320] = 207;
		t[321] = 207;
		t[322] = 207;
		t[323] = 207;
		t[324] = 207;
	}

	/**
	 * Fills secondShorts: the first slot in table for each state. Each entry is the previous one
	 * plus that state's singles, pairs and one no-match slot.
	 */
	private static void fillOffsetTable (short[] t)
	{
		// States 0 and 1 both start at slot 0; state 0 owns only slot 0 but is never searched.
		t[0] = 0;
		t[1] = 0;
		// 0 + 6 singles + 3 pairs + 1 no-match slot = 10 for state 2.
		t[2] = 10;
		// 10 + 6 + 3 + 1 = 20 for state 3.
		t[3] = 20;
		t[4] = 27;
		t[5] = 34;
		t[6] = 46;
		t[7] = 53;
		t[8] = 60;
		t[9] = 65;
		// State 9 has no singles and one pair: 65 + 0 + 1 + 1 = 67.
		t[10] = 67;
		t[11] = 71;
		t[12] = 79;
		t[13] = 87;
		t[14] = 95;
		t[15] = 101;
		t[16] = 109;
		t[17] = 117;
		t[18] = 125;
		t[19] = 133;
		t[20] = 141;
		t[21] = 149;
		t[22] = 159;
		t[23] = 176;
		t[24] = 186;
		// State 24 has one single and no pairs: 186 + 1 + 0 + 1 = 188.
		t[25] = 188;
		t[26] = 203;
		t[27] = 218;
		t[28] = 225;
		t[29] = 232;
		t[30] = 239;
		t[31] = 245;
		t[32] = 251;
		t[33] = 253;
		t[34] = 255;
		t[35] = 257;
		t[36] = 259;
		t[37] = 264;
		t[38] = 269;
		t[39] = 274;
		t[40] = 279;
		t[41] = 281;
		t[42] = 283;
		t[43] = 285;
		t[44] = 290;
		t[45] = 296;
		t[46] = 301;
		t[47] = 303;
		t[48] = 311;
		t[49] = 317;
		t[50] = 326;
		t[51] = 330;
		t[52] = 339;
		t[53] = 350;
		t[54] = 363;
		t[55] = 376;
		t[56] = 389;
		t[57] = 400;
		t[58] = 411;
		t[59] = 424;
		t[60] = 437;
		t[61] = 449;
		t[62] = 461;
		t[63] = 473;
		t[64] = 485;
		t[65] = 496;
		t[66] = 509;
		t[67] = 521;
		t[68] = 533;
		t[69] = 545;
		t[70] = 556;
		t[71] = 571;
		t[72] = 587;
		t[73] = 602;
		t[74] = 604;
		t[75] = 620;
		t[76] = 635;
		t[77] = 637;
		t[78] = 652;
		t[79] = 659;
		t[80] = 674;
		t[81] = 690;
		t[82] = 706;
		t[83] = 722;
		t[84] = 728;
		t[85] = 744;
		t[86] = 760;
		t[87] = 776;
		t[88] = 792;
		t[89] = 808;
		t[90] = 824;
		t[91] = 837;
		t[92] = 844;
		t[93] = 851;
		t[94] = 854;
		t[95] = 856;
		t[96] = 861;
		t[97] = 866;
		t[98] = 876;
		t[99] = 892;
		t[100] = 902;
		t[101] = 904;
		t[102] = 919;
		t[103] = 934;
		t[104] = 941;
		t[105] = 948;
		t[106] = 955;
		t[107] = 961;
		t[108] = 967;
		t[109] = 969;
		t[110] = 971;
		t[111] = 973;
		t[112] = 975;
		t[113] = 980;
		t[114] = 985;
		t[115] = 990;
		t[116] = 995;
		t[117] = 1001;
		t[118] = 1003;
		t[119] = 1005;
		t[120] = 1007;
		t[121] = 1012;
		t[122] = 1018;
		t[123] = 1023;
		t[124] = 1025;
		t[125] = 1033;
		t[126] = 1039;
		t[127] = 1048;
		t[128] = 1052;
		t[129] = 1061;
		t[130] = 1072;
		t[131] = 1085;
		t[132] = 1098;
		t[133] = 1111;
		t[134] = 1122;
		t[135] = 1133;
		t[136] = 1146;
		t[137] = 1159;
		t[138] = 1171;
		t[139] = 1183;
		t[140] = 1195;
		t[141] = 1207;
		t[142] = 1218;
		t[143] = 1231;
		t[144] = 1243;
		t[145] = 1255;
		t[146] = 1267;
		t[147] = 1278;
		t[148] = 1293;
		t[149] = 1309;
		t[150] = 1324;
		t[151] = 1326;
		t[152] = 1342;
		t[153] = 1357;
		t[154] = 1359;
		t[155] = 1374;
		t[156] = 1381;
		t[157] = 1396;
		t[158] = 1412;
		t[159] = 1428;
		t[160] = 1444;
		t[161] = 1450;
		t[162] = 1466;
		t[163] = 1482;
		t[164] = 1498;
		t[165] = 1514;
		t[166] = 1530;
		t[167] = 1546;
		t[168] = 1563;
		t[169] = 1580;
		t[170] = 1597;
		t[171] = 1603;
		t[172] = 1620;
		t[173] = 1637;
		t[174] = 1654;
		t[175] = 1671;
		t[176] = 1688;
		t[177] = 1705;
		t[178] = 1710;
		t[179] = 1712;
		t[180] = 1714;
		t[181] = 1718;
		t[182] = 1720;
		t[183] = 1725;
		t[184] = 1729;
		t[185] = 1734;
		t[186] = 1741;
		t[187] = 1750;
		t[188] = 1759;
		t[189] = 1768;
		t[190] = 1775;
		t[191] = 1782;
		t[192] = 1791;
		t[193] = 1800;
		t[194] = 1808;
		t[195] = 1816;
		t[196] = 1824;
		t[197] = 1832;
		t[198] = 1839;
		t[199] = 1848;
		t[200] = 1856;
		t[201] = 1864;
		t[202] = 1872;
		t[203] = 1879;
		t[204] = 1897;
		t[205] = 1915;
		t[206] = 1933;
		t[207] = 1939;
		t[208] = 1957;
		t[209] = 1975;
		t[210] = 1993;
		t[211] = 2011;
		t[212] = 2029;
		t[213] = 2047;
		t[214] = 2055;
		t[215] = 2058;
		t[216] = 2061;
		t[217] = 2064;
		t[218] = 2067;
		t[219] = 2070;
		t[220] = 2073;
		t[221] = 2075;
		t[222] = 2087;
		t[223] = 2094;
		t[224] = 2101;
		t[225] = 2107;
		t[226] = 2112;
		t[227] = 2122;
		t[228] = 2132;
		t[229] = 2137;
		t[230] = 2148;
		t[231] = 2159;
		t[232] = 2170;
		t[233] = 2176;
		t[234] = 2187;
		t[235] = 2198;
		t[236] = 2209;
		t[237] = 2220;
		t[238] = 2231;
		t[239] = 2242;
		t[240] = 2247;
		t[241] = 2252;
		t[242] = 2254;
		t[243] = 2261;
		t[244] = 2266;
		t[245] = 2274;
		t[246] = 2278;
		t[247] = 2286;
		t[248] = 2289;
		t[249] = 2292;
		t[250] = 2295;
		t[251] = 2300;
		t[252] = 2302;
		t[253] = 2304;
		t[254] = 2306;
		t[255] = 2308;
		t[256] = 2313;
		t[257] = 2315;
		t[258] = 2317;
		t[259] = 2319;
		t[260] = 2324;
		t[261] = 2327;
		t[262] = 2330;
		t[263] = 2333;
		t[264] = 2336;
		t[265] = 2339;
		t[266] = 2342;
		t[267] = 2345;
		t[268] = 2348;
		t[269] = 2351;
		t[270] = 2354;
		t[271] = 2356;
		t[272] = 2366;
		t[273] = 2376;
		t[274] = 2381;
		t[275] = 2392;
		t[276] = 2403;
		t[277] = 2414;
		t[278] = 2420;
		t[279] = 2431;
		t[280] = 2442;
		t[281] = 2453;
		t[282] = 2464;
		t[283] = 2475;
		t[284] = 2486;
		t[285] = 2492;
		t[286] = 2507;
		t[287] = 2517;
		t[288] = 2523;
		t[289] = 2528;
		t[290] = 2533;
		t[291] = 2540;
		t[292] = 2545;
		t[293] = 2553;
		t[294] = 2561;
		t[295] = 2571;
		t[296] = 2583;
		t[297] = 2595;
		t[298] = 2607;
		t[299] = 2617;
		t[300] = 2627;
		t[301] = 2639;
		t[302] = 2651;
		t[303] = 2662;
		t[304] = 2673;
		t[305] = 2684;
		t[306] = 2695;
		t[307] = 2705;
		t[308] = 2717;
		t[309] = 2728;
		t[310] = 2739;
		t[311] = 2750;
		t[312] = 2760;
		t[313] = 2769;
		t[314] = 2778;
		t[315] = 2787;
		t[316] = 2796;
		t[317] = 2812;
		t[318] = 2828;
		t[319] = 2844;
		t[320] = 2860;
		t[321] = 2876;
		t[322] = 2892;
		t[323] = 2908;
		// State 324 starts at 2924; its 10 singles, 5 pairs and no-match slot fill 2924 to 2939.
		t[324] = 2924;
	}

    // Fills the table with its precomputed entries.
    private static void fillTransitionIndexTable(short[] table) {
        // Slots 0 to 9 belong to state 1: six singles at 0 to 5, three pairs at 6 to 8, and the
        // no-match slot 9.
        table[0] = 1;
        table[1] = 1;
        table[2] = 3;
        table[3] = 2;
        table[4] = 4;
        table[5] = 5;
        table[6] = 1;
        table[7] = 2;

        // Slot 8 is state 1's third pair, sending it along transition 2 as well.
        table[8] = 2;
        // State 1's no-match slot uses transition 0, whose only action is the syntax error.
        table[9] = 0;
        table[10] = 1;
        table[11] = 1;
        table[12] = 3;
        table[13] = 2;
        table[14] = 4;
        table[15] = 5;

        table[16] = 1;
        table[17] = 2;
        table[18] = 2;
        // State 2's no-match slot uses transition 6: state 0 with no actions, so the scan stops
        // without an error and returns false.
        table[19] = 6;
        table[20] = 8;
        table[21] = 7;
        table[22] = 9;
        table[23] = 10;

        // State 3's no-match slot, also transition 6.
        table[24] = 7;
        table[25] = 7;
        table[26] = 6;
        table[27] = 12;
        table[28] = 11;
        table[29] = 11;
        table[30] = 11;
        table[31] = 11;

        table[32] = 11;
        // State 4's no-match slot, also transition 6.
        table[33] = 6;
        table[34] = 13;
        table[35] = 14;
        table[36] = 15;
        table[37] = 18;
        table[38] = 17;
        table[39] = 19;

        table[40] = 20;
        table[41] = 21;
        table[42] = 16;
        table[43] = 17;
        table[44] = 17;
        table[45] = 6;
        table[46] = 23;
        table[47] = 24;

        table[48] = 6;
        table[49] = 6;
        table[50] = 6;
        table[51] = 6;
        table[52] = 22;
        table[53] = 23;
        table[54] = 26;
        table[55] = 6;

        table[56] = 6;
        table[57] = 6;
        table[58] = 6;
        table[59] = 25;
        table[60] = 6;
        table[61] = 6;
        table[62] = 6;
        table[63] = 6;

        table[64] = 25;
        table[65] = 27;
        table[66] = 6;
        table[67] = 28;
        table[68] = 29;
        table[69] = 30;
        table[70] = 6;
        table[71] = 12;

        table[72] = 31;
        table[73] = 11;
        table[74] = 11;
        table[75] = 11;
        table[76] = 11;
        table[77] = 11;
        table[78] = 6;
        table[79] = 12;

        table[80] = 32;
        table[81] = 11;
        table[82] = 11;
        table[83] = 11;
        table[84] = 11;
        table[85] = 11;
        table[86] = 6;
        table[87] = 12;

        table[88] = 33;
        table[89] = 11;
        table[90] = 11;
        table[91] = 11;
        table[92] = 11;
        table[93] = 11;
        table[94] = 6;
        table[95] = 11;

        table[96] = 11;
        table[97] = 11;
        table[98] = 11;
        table[99] = 11;
        table[100] = 6;
        table[101] = 12;
        table[102] = 11;
        table[103] = 34;

        table[104] = 11;
        table[105] = 11;
        table[106] = 11;
        table[107] = 11;
        table[108] = 6;
        table[109] = 12;
        table[110] = 11;
        table[111] = 35;

        table[112] = 11;
        table[113] = 11;
        table[114] = 11;
        table[115] = 11;
        table[116] = 6;
        table[117] = 12;
        table[118] = 11;
        table[119] = 36;

        table[120] = 11;
        table[121] = 11;
        table[122] = 11;
        table[123] = 11;
        table[124] = 6;
        table[125] = 12;
        table[126] = 11;
        table[127] = 33;

        table[128] = 11;
        table[129] = 11;
        table[130] = 11;
        table[131] = 11;
        table[132] = 6;
        table[133] = 12;
        table[134] = 11;
        table[135] = 37;

        table[136] = 11;
        table[137] = 11;
        table[138] = 11;
        table[139] = 11;
        table[140] = 6;
        table[141] = 12;
        table[142] = 11;
        table[143] = 36;

        table[144] = 11;
        table[145] = 11;
        table[146] = 11;
        table[147] = 11;
        table[148] = 6;
        table[149] = 38;
        table[150] = 38;
        table[151] = 40;

        table[152] = 39;
        table[153] = 41;
        table[154] = 42;
        table[155] = 38;
        table[156] = 39;
        table[157] = 39;
        table[158] = 6;
        table[159] = 43;

        table[160] = 43;
        table[161] = 44;
        table[162] = 45;
        table[163] = 47;
        table[164] = 48;
        table[165] = 49;
        table[166] = 50;
        table[167] = 46;

        table[168] = 51;
        table[169] = 52;
        table[170] = 43;
        table[171] = 46;
        table[172] = 46;
        table[173] = 46;
        table[174] = 46;
        table[175] = 6;

        table[176] = 53;
        table[177] = 53;
        table[178] = 54;
        table[179] = 55;
        table[180] = 56;
        table[181] = 57;
        table[182] = 58;
        table[183] = 59;

        table[184] = 53;
        table[185] = 6;
        table[186] = 60;
        table[187] = 6;
        table[188] = 61;
        table[189] = 61;
        table[190] = 62;
        table[191] = 63;

        table[192] = 64;
        table[193] = 67;
        table[194] = 66;
        table[195] = 68;
        table[196] = 69;
        table[197] = 70;
        table[198] = 61;
        table[199] = 65;

        table[200] = 66;
        table[201] = 66;
        table[202] = 6;
        table[203] = 71;
        table[204] = 71;
        table[205] = 72;
        table[206] = 73;
        table[207] = 74;

        table[208] = 77;
        table[209] = 76;
        table[210] = 78;
        table[211] = 79;
        table[212] = 80;
        table[213] = 71;
        table[214] = 75;
        table[215] = 76;

        table[216] = 76;
        table[217] = 6;
        table[218] = 82;
        table[219] = 83;
        table[220] = 6;
        table[221] = 6;
        table[222] = 6;
        table[223] = 6;

        table[224] = 81;
        table[225] = 82;
        table[226] = 85;
        table[227] = 6;
        table[228] = 6;
        table[229] = 6;
        table[230] = 6;
        table[231] = 84;

        table[232] = 86;
        table[233] = 86;
        table[234] = 87;
        table[235] = 88;
        table[236] = 89;
        table[237] = 86;
        table[238] = 6;
        table[239] = 90;

        table[240] = 90;
        table[241] = 91;
        table[242] = 92;
        table[243] = 90;
        table[244] = 6;
        table[245] = 93;
        table[246] = 93;
        table[247] = 94;

        table[248] = 95;
        table[249] = 93;
        table[250] = 6;
        table[251] = 96;
        table[252] = 6;
        table[253] = 97;
        table[254] = 6;
        table[255] = 98;

        table[256] = 6;
        table[257] = 99;
        table[258] = 6;
        table[259] = 100;
        table[260] = 100;
        table[261] = 101;
        table[262] = 100;
        table[263] = 6;

        table[264] = 102;
        table[265] = 102;
        table[266] = 103;
        table[267] = 102;
        table[268] = 6;
        table[269] = 104;
        table[270] = 104;
        table[271] = 105;

        table[272] = 104;
        table[273] = 6;
        table[274] = 106;
        table[275] = 106;
        table[276] = 92;
        table[277] = 106;
        table[278] = 6;
        table[279] = 107;

        table[280] = 6;
        table[281] = 108;
        table[282] = 6;
        table[283] = 109;
        table[284] = 6;
        table[285] = 110;
        table[286] = 110;
        table[287] = 111;

        table[288] = 110;
        table[289] = 6;
        table[290] = 112;
        table[291] = 112;
        table[292] = 113;
        table[293] = 114;
        table[294] = 112;
        table[295] = 6;

        table[296] = 6;
        table[297] = 6;
        table[298] = 6;
        table[299] = 6;
        table[300] = 84;
        table[301] = 115;
        table[302] = 6;
        table[303] = 116;

        table[304] = 116;
        table[305] = 117;
        table[306] = 119;
        table[307] = 120;
        table[308] = 116;
        table[309] = 118;
        table[310] = 6;
        table[311] = 121;

        table[312] = 121;
        table[313] = 122;
        table[314] = 123;
        table[315] = 121;
        table[316] = 6;
        table[317] = 116;
        table[318] = 116;
        table[319] = 117;

        table[320] = 119;
        table[321] = 120;
        table[322] = 124;
        table[323] = 116;
        table[324] = 118;
        table[325] = 6;
        table[326] = 125;
        table[327] = 126;

        table[328] = 127;
        table[329] = 6;
        table[330] = 121;
        table[331] = 121;
        table[332] = 122;
        table[333] = 123;
        table[334] = 121;
        table[335] = 125;

        table[336] = 126;
        table[337] = 127;
        table[338] = 6;
        table[339] = 128;
        table[340] = 128;
        table[341] = 129;
        table[342] = 131;
        table[343] = 130;

        table[344] = 128;
        table[345] = 130;
        table[346] = 130;
        table[347] = 130;
        table[348] = 130;
        table[349] = 6;
        table[350] = 128;
        table[351] = 128;

        table[352] = 129;
        table[353] = 132;
        table[354] = 131;
        table[355] = 130;
        table[356] = 133;
        table[357] = 128;
        table[358] = 130;
        table[359] = 130;

        table[360] = 130;
        table[361] = 130;
        table[362] = 6;
        table[363] = 128;
        table[364] = 128;
        table[365] = 129;
        table[366] = 134;
        table[367] = 131;

        table[368] = 130;
        table[369] = 135;
        table[370] = 128;
        table[371] = 130;
        table[372] = 130;
        table[373] = 130;
        table[374] = 130;
        table[375] = 6;

        table[376] = 128;
        table[377] = 128;
        table[378] = 129;
        table[379] = 136;
        table[380] = 131;
        table[381] = 130;
        table[382] = 137;
        table[383] = 128;

        table[384] = 130;
        table[385] = 130;
        table[386] = 130;
        table[387] = 130;
        table[388] = 6;
        table[389] = 138;
        table[390] = 138;
        table[391] = 139;

        table[392] = 140;
        table[393] = 130;
        table[394] = 138;
        table[395] = 130;
        table[396] = 130;
        table[397] = 130;
        table[398] = 130;
        table[399] = 6;

        table[400] = 141;
        table[401] = 141;
        table[402] = 142;
        table[403] = 143;
        table[404] = 130;
        table[405] = 141;
        table[406] = 130;
        table[407] = 130;

        table[408] = 130;
        table[409] = 130;
        table[410] = 6;
        table[411] = 128;
        table[412] = 128;
        table[413] = 129;
        table[414] = 137;
        table[415] = 131;

        table[416] = 130;
        table[417] = 137;
        table[418] = 128;
        table[419] = 130;
        table[420] = 130;
        table[421] = 130;
        table[422] = 130;
        table[423] = 6;

        table[424] = 128;
        table[425] = 128;
        table[426] = 129;
        table[427] = 135;
        table[428] = 131;
        table[429] = 130;
        table[430] = 135;
        table[431] = 128;

        table[432] = 130;
        table[433] = 130;
        table[434] = 130;
        table[435] = 130;
        table[436] = 6;
        table[437] = 128;
        table[438] = 128;
        table[439] = 129;

        table[440] = 131;
        table[441] = 130;
        table[442] = 144;
        table[443] = 128;
        table[444] = 130;
        table[445] = 130;
        table[446] = 130;
        table[447] = 130;

        table[448] = 6;
        table[449] = 128;
        table[450] = 128;
        table[451] = 129;
        table[452] = 131;
        table[453] = 130;
        table[454] = 145;
        table[455] = 128;

        table[456] = 130;
        table[457] = 130;
        table[458] = 130;
        table[459] = 130;
        table[460] = 6;
        table[461] = 128;
        table[462] = 128;
        table[463] = 129;

        table[464] = 131;
        table[465] = 130;
        table[466] = 146;
        table[467] = 128;
        table[468] = 130;
        table[469] = 130;
        table[470] = 130;
        table[471] = 130;

        table[472] = 6;
        table[473] = 128;
        table[474] = 128;
        table[475] = 129;
        table[476] = 131;
        table[477] = 130;
        table[478] = 147;
        table[479] = 128;

        table[480] = 130;
        table[481] = 130;
        table[482] = 130;
        table[483] = 130;
        table[484] = 6;
        table[485] = 148;
        table[486] = 148;
        table[487] = 149;

        table[488] = 150;
        table[489] = 130;
        table[490] = 148;
        table[491] = 130;
        table[492] = 130;
        table[493] = 130;
        table[494] = 130;
        table[495] = 6;

        table[496] = 128;
        table[497] = 128;
        table[498] = 129;
        table[499] = 133;
        table[500] = 131;
        table[501] = 130;
        table[502] = 133;
        table[503] = 128;

        table[504] = 130;
        table[505] = 130;
        table[506] = 130;
        table[507] = 130;
        table[508] = 6;
        table[509] = 128;
        table[510] = 128;
        table[511] = 129;

        table[512] = 131;
        table[513] = 130;
        table[514] = 151;
        table[515] = 128;
        table[516] = 130;
        table[517] = 130;
        table[518] = 130;
        table[519] = 130;

        table[520] = 6;
        table[521] = 128;
        table[522] = 128;
        table[523] = 129;
        table[524] = 131;
        table[525] = 130;
        table[526] = 152;
        table[527] = 128;

        table[528] = 130;
        table[529] = 130;
        table[530] = 130;
        table[531] = 130;
        table[532] = 6;
        table[533] = 128;
        table[534] = 128;
        table[535] = 129;

        table[536] = 131;
        table[537] = 130;
        table[538] = 153;
        table[539] = 128;
        table[540] = 130;
        table[541] = 130;
        table[542] = 130;
        table[543] = 130;

        table[544] = 6;
        table[545] = 154;
        table[546] = 154;
        table[547] = 155;
        table[548] = 156;
        table[549] = 130;
        table[550] = 154;
        table[551] = 130;

        table[552] = 130;
        table[553] = 130;
        table[554] = 130;
        table[555] = 6;
        table[556] = 157;
        table[557] = 157;
        table[558] = 158;
        table[559] = 159;

        table[560] = 160;
        table[561] = 163;
        table[562] = 162;
        table[563] = 164;
        table[564] = 165;
        table[565] = 166;
        table[566] = 157;
        table[567] = 161;

        table[568] = 162;
        table[569] = 162;
        table[570] = 6;
        table[571] = 167;
        table[572] = 167;
        table[573] = 168;
        table[574] = 169;
        table[575] = 170;

        table[576] = 172;
        table[577] = 174;
        table[578] = 173;
        table[579] = 175;
        table[580] = 176;
        table[581] = 177;
        table[582] = 167;
        table[583] = 171;

        table[584] = 173;
        table[585] = 173;
        table[586] = 6;
        table[587] = 178;
        table[588] = 178;
        table[589] = 179;
        table[590] = 180;
        table[591] = 181;

        table[592] = 184;
        table[593] = 183;
        table[594] = 185;
        table[595] = 186;
        table[596] = 187;
        table[597] = 178;
        table[598] = 182;
        table[599] = 183;

        table[600] = 183;
        table[601] = 6;
        table[602] = 55;
        table[603] = 6;
        table[604] = 188;
        table[605] = 188;
        table[606] = 189;
        table[607] = 190;

        table[608] = 191;
        table[609] = 193;
        table[610] = 195;
        table[611] = 194;
        table[612] = 196;
        table[613] = 197;
        table[614] = 198;
        table[615] = 188;

        table[616] = 192;
        table[617] = 194;
        table[618] = 194;
        table[619] = 6;
        table[620] = 199;
        table[621] = 199;
        table[622] = 200;
        table[623] = 201;

        table[624] = 202;
        table[625] = 205;
        table[626] = 204;
        table[627] = 206;
        table[628] = 207;
        table[629] = 208;
        table[630] = 199;
        table[631] = 203;

        table[632] = 204;
        table[633] = 204;
        table[634] = 6;
        table[635] = 209;
        table[636] = 6;
        table[637] = 210;
        table[638] = 210;
        table[639] = 211;

        table[640] = 212;
        table[641] = 213;
        table[642] = 216;
        table[643] = 215;
        table[644] = 217;
        table[645] = 218;
        table[646] = 219;
        table[647] = 210;

        table[648] = 214;
        table[649] = 215;
        table[650] = 215;
        table[651] = 6;
        table[652] = 221;
        table[653] = 220;
        table[654] = 222;
        table[655] = 223;

        table[656] = 220;
        table[657] = 220;
        table[658] = 6;
        table[659] = 224;
        table[660] = 224;
        table[661] = 225;
        table[662] = 227;
        table[663] = 228;

        table[664] = 229;
        table[665] = 230;
        table[666] = 226;
        table[667] = 231;
        table[668] = 224;
        table[669] = 226;
        table[670] = 226;
        table[671] = 226;

        table[672] = 226;
        table[673] = 6;
        table[674] = 224;
        table[675] = 224;
        table[676] = 225;
        table[677] = 227;
        table[678] = 228;
        table[679] = 229;

        table[680] = 230;
        table[681] = 232;
        table[682] = 226;
        table[683] = 231;
        table[684] = 224;
        table[685] = 226;
        table[686] = 226;
        table[687] = 226;

        table[688] = 226;
        table[689] = 6;
        table[690] = 224;
        table[691] = 224;
        table[692] = 225;
        table[693] = 227;
        table[694] = 228;
        table[695] = 229;

        table[696] = 230;
        table[697] = 233;
        table[698] = 226;
        table[699] = 231;
        table[700] = 224;
        table[701] = 226;
        table[702] = 226;
        table[703] = 226;

        table[704] = 226;
        table[705] = 6;
        table[706] = 224;
        table[707] = 224;
        table[708] = 225;
        table[709] = 227;
        table[710] = 228;
        table[711] = 229;

        table[712] = 230;
        table[713] = 234;
        table[714] = 226;
        table[715] = 231;
        table[716] = 224;
        table[717] = 226;
        table[718] = 226;
        table[719] = 226;

        table[720] = 226;
        table[721] = 6;
        table[722] = 226;
        table[723] = 226;
        table[724] = 226;
        table[725] = 226;
        table[726] = 226;
        table[727] = 6;

        table[728] = 224;
        table[729] = 224;
        table[730] = 225;
        table[731] = 227;
        table[732] = 228;
        table[733] = 229;
        table[734] = 230;
        table[735] = 226;

        table[736] = 235;
        table[737] = 231;
        table[738] = 224;
        table[739] = 226;
        table[740] = 226;
        table[741] = 226;
        table[742] = 226;
        table[743] = 6;

        table[744] = 224;
        table[745] = 224;
        table[746] = 225;
        table[747] = 227;
        table[748] = 228;
        table[749] = 229;
        table[750] = 230;
        table[751] = 226;

        table[752] = 236;
        table[753] = 231;
        table[754] = 224;
        table[755] = 226;
        table[756] = 226;
        table[757] = 226;
        table[758] = 226;
        table[759] = 6;

        table[760] = 224;
        table[761] = 224;
        table[762] = 225;
        table[763] = 227;
        table[764] = 228;
        table[765] = 229;
        table[766] = 230;
        table[767] = 226;

        table[768] = 237;
        table[769] = 231;
        table[770] = 224;
        table[771] = 226;
        table[772] = 226;
        table[773] = 226;
        table[774] = 226;
        table[775] = 6;

        table[776] = 224;
        table[777] = 224;
        table[778] = 225;
        table[779] = 227;
        table[780] = 228;
        table[781] = 229;
        table[782] = 230;
        table[783] = 226;

        table[784] = 234;
        table[785] = 231;
        table[786] = 224;
        table[787] = 226;
        table[788] = 226;
        table[789] = 226;
        table[790] = 226;
        table[791] = 6;

        table[792] = 224;
        table[793] = 224;
        table[794] = 225;
        table[795] = 227;
        table[796] = 228;
        table[797] = 229;
        table[798] = 230;
        table[799] = 226;

        table[800] = 238;
        table[801] = 231;
        table[802] = 224;
        table[803] = 226;
        table[804] = 226;
        table[805] = 226;
        table[806] = 226;
        table[807] = 6;

        table[808] = 224;
        table[809] = 224;
        table[810] = 225;
        table[811] = 227;
        table[812] = 228;
        table[813] = 229;
        table[814] = 230;
        table[815] = 226;

        table[816] = 237;
        table[817] = 231;
        table[818] = 224;
        table[819] = 226;
        table[820] = 226;
        table[821] = 226;
        table[822] = 226;
        table[823] = 6;

        table[824] = 239;
        table[825] = 240;
        table[826] = 241;
        table[827] = 242;
        table[828] = 245;
        table[829] = 244;
        table[830] = 246;
        table[831] = 247;

        table[832] = 248;
        table[833] = 243;
        table[834] = 244;
        table[835] = 244;
        table[836] = 6;
        table[837] = 250;
        table[838] = 251;
        table[839] = 6;

        table[840] = 6;
        table[841] = 6;
        table[842] = 6;
        table[843] = 249;
        table[844] = 250;
        table[845] = 253;
        table[846] = 6;
        table[847] = 6;

        table[848] = 6;
        table[849] = 6;
        table[850] = 252;
        table[851] = 254;
        table[852] = 255;
        table[853] = 6;
        table[854] = 256;
        table[855] = 6;

        table[856] = 257;
        table[857] = 257;
        table[858] = 258;
        table[859] = 257;
        table[860] = 6;
        table[861] = 258;
        table[862] = 258;
        table[863] = 259;

        table[864] = 258;
        table[865] = 6;
        table[866] = 260;
        table[867] = 260;
        table[868] = 262;
        table[869] = 261;
        table[870] = 263;
        table[871] = 264;

        table[872] = 260;
        table[873] = 261;
        table[874] = 261;
        table[875] = 6;
        table[876] = 265;
        table[877] = 265;
        table[878] = 266;
        table[879] = 267;

        table[880] = 269;
        table[881] = 270;
        table[882] = 271;
        table[883] = 272;
        table[884] = 268;
        table[885] = 273;
        table[886] = 265;
        table[887] = 268;

        table[888] = 268;
        table[889] = 268;
        table[890] = 268;
        table[891] = 6;
        table[892] = 274;
        table[893] = 274;
        table[894] = 275;
        table[895] = 276;

        table[896] = 277;
        table[897] = 278;
        table[898] = 279;
        table[899] = 280;
        table[900] = 274;
        table[901] = 6;
        table[902] = 281;
        table[903] = 6;

        table[904] = 282;
        table[905] = 282;
        table[906] = 283;
        table[907] = 284;
        table[908] = 285;
        table[909] = 288;
        table[910] = 287;
        table[911] = 289;

        table[912] = 290;
        table[913] = 291;
        table[914] = 282;
        table[915] = 286;
        table[916] = 287;
        table[917] = 287;
        table[918] = 6;
        table[919] = 292;

        table[920] = 292;
        table[921] = 293;
        table[922] = 294;
        table[923] = 295;
        table[924] = 298;
        table[925] = 297;
        table[926] = 299;
        table[927] = 300;

        table[928] = 301;
        table[929] = 292;
        table[930] = 296;
        table[931] = 297;
        table[932] = 297;
        table[933] = 6;
        table[934] = 303;
        table[935] = 304;

        table[936] = 6;
        table[937] = 6;
        table[938] = 6;
        table[939] = 6;
        table[940] = 302;
        table[941] = 303;
        table[942] = 306;
        table[943] = 6;

        table[944] = 6;
        table[945] = 6;
        table[946] = 6;
        table[947] = 305;
        table[948] = 307;
        table[949] = 307;
        table[950] = 308;
        table[951] = 309;

        table[952] = 310;
        table[953] = 307;
        table[954] = 6;
        table[955] = 311;
        table[956] = 311;
        table[957] = 312;
        table[958] = 313;
        table[959] = 311;

        table[960] = 6;
        table[961] = 314;
        table[962] = 314;
        table[963] = 315;
        table[964] = 316;
        table[965] = 314;
        table[966] = 6;
        table[967] = 317;

        table[968] = 6;
        table[969] = 318;
        table[970] = 6;
        table[971] = 319;
        table[972] = 6;
        table[973] = 320;
        table[974] = 6;
        table[975] = 321;

        table[976] = 321;
        table[977] = 322;
        table[978] = 321;
        table[979] = 6;
        table[980] = 323;
        table[981] = 323;
        table[982] = 324;
        table[983] = 323;

        table[984] = 6;
        table[985] = 325;
        table[986] = 325;
        table[987] = 326;
        table[988] = 325;
        table[989] = 6;
        table[990] = 327;
        table[991] = 327;

        table[992] = 313;
        table[993] = 327;
        table[994] = 6;
        table[995] = 328;
        table[996] = 328;
        table[997] = 260;
        table[998] = 329;
        table[999] = 328;

        table[1000] = 6;
        table[1001] = 330;
        table[1002] = 6;
        table[1003] = 331;
        table[1004] = 6;
        table[1005] = 332;
        table[1006] = 6;
        table[1007] = 333;

        table[1008] = 333;
        table[1009] = 334;
        table[1010] = 333;
        table[1011] = 6;
        table[1012] = 335;
        table[1013] = 335;
        table[1014] = 336;
        table[1015] = 337;

        table[1016] = 335;
        table[1017] = 6;
        table[1018] = 6;
        table[1019] = 6;
        table[1020] = 6;
        table[1021] = 6;
        table[1022] = 305;
        table[1023] = 338;

        table[1024] = 6;
        table[1025] = 339;
        table[1026] = 339;
        table[1027] = 340;
        table[1028] = 342;
        table[1029] = 343;
        table[1030] = 339;
        table[1031] = 341;

        table[1032] = 6;
        table[1033] = 344;
        table[1034] = 344;
        table[1035] = 345;
        table[1036] = 346;
        table[1037] = 344;
        table[1038] = 6;
        table[1039] = 339;

        table[1040] = 339;
        table[1041] = 340;
        table[1042] = 342;
        table[1043] = 343;
        table[1044] = 347;
        table[1045] = 339;
        table[1046] = 341;
        table[1047] = 6;

        table[1048] = 348;
        table[1049] = 349;
        table[1050] = 350;
        table[1051] = 6;
        table[1052] = 344;
        table[1053] = 344;
        table[1054] = 345;
        table[1055] = 346;

        table[1056] = 344;
        table[1057] = 348;
        table[1058] = 349;
        table[1059] = 350;
        table[1060] = 6;
        table[1061] = 351;
        table[1062] = 351;
        table[1063] = 352;

        table[1064] = 354;
        table[1065] = 353;
        table[1066] = 351;
        table[1067] = 353;
        table[1068] = 353;
        table[1069] = 353;
        table[1070] = 353;
        table[1071] = 6;

        table[1072] = 351;
        table[1073] = 351;
        table[1074] = 352;
        table[1075] = 355;
        table[1076] = 354;
        table[1077] = 353;
        table[1078] = 356;
        table[1079] = 351;

        table[1080] = 353;
        table[1081] = 353;
        table[1082] = 353;
        table[1083] = 353;
        table[1084] = 6;
        table[1085] = 351;
        table[1086] = 351;
        table[1087] = 352;

        table[1088] = 357;
        table[1089] = 354;
        table[1090] = 353;
        table[1091] = 358;
        table[1092] = 351;
        table[1093] = 353;
        table[1094] = 353;
        table[1095] = 353;

        table[1096] = 353;
        table[1097] = 6;
        table[1098] = 351;
        table[1099] = 351;
        table[1100] = 352;
        table[1101] = 359;
        table[1102] = 354;
        table[1103] = 353;

        table[1104] = 360;
        table[1105] = 351;
        table[1106] = 353;
        table[1107] = 353;
        table[1108] = 353;
        table[1109] = 353;
        table[1110] = 6;
        table[1111] = 361;

        table[1112] = 361;
        table[1113] = 362;
        table[1114] = 363;
        table[1115] = 353;
        table[1116] = 361;
        table[1117] = 353;
        table[1118] = 353;
        table[1119] = 353;

        table[1120] = 353;
        table[1121] = 6;
        table[1122] = 364;
        table[1123] = 364;
        table[1124] = 365;
        table[1125] = 366;
        table[1126] = 353;
        table[1127] = 364;

        table[1128] = 353;
        table[1129] = 353;
        table[1130] = 353;
        table[1131] = 353;
        table[1132] = 6;
        table[1133] = 351;
        table[1134] = 351;
        table[1135] = 352;

        table[1136] = 360;
        table[1137] = 354;
        table[1138] = 353;
        table[1139] = 360;
        table[1140] = 351;
        table[1141] = 353;
        table[1142] = 353;
        table[1143] = 353;

        table[1144] = 353;
        table[1145] = 6;
        table[1146] = 351;
        table[1147] = 351;
        table[1148] = 352;
        table[1149] = 358;
        table[1150] = 354;
        table[1151] = 353;

        table[1152] = 358;
        table[1153] = 351;
        table[1154] = 353;
        table[1155] = 353;
        table[1156] = 353;
        table[1157] = 353;
        table[1158] = 6;
        table[1159] = 351;

        table[1160] = 351;
        table[1161] = 352;
        table[1162] = 354;
        table[1163] = 353;
        table[1164] = 367;
        table[1165] = 351;
        table[1166] = 353;
        table[1167] = 353;

        table[1168] = 353;
        table[1169] = 353;
        table[1170] = 6;
        table[1171] = 351;
        table[1172] = 351;
        table[1173] = 352;
        table[1174] = 354;
        table[1175] = 353;

        table[1176] = 368;
        table[1177] = 351;
        table[1178] = 353;
        table[1179] = 353;
        table[1180] = 353;
        table[1181] = 353;
        table[1182] = 6;
        table[1183] = 351;

        table[1184] = 351;
        table[1185] = 352;
        table[1186] = 354;
        table[1187] = 353;
        table[1188] = 369;
        table[1189] = 351;
        table[1190] = 353;
        table[1191] = 353;

        table[1192] = 353;
        table[1193] = 353;
        table[1194] = 6;
        table[1195] = 351;
        table[1196] = 351;
        table[1197] = 352;
        table[1198] = 354;
        table[1199] = 353;

        table[1200] = 370;
        table[1201] = 351;
        table[1202] = 353;
        table[1203] = 353;
        table[1204] = 353;
        table[1205] = 353;
        table[1206] = 6;
        table[1207] = 371;

        table[1208] = 371;
        table[1209] = 372;
        table[1210] = 373;
        table[1211] = 353;
        table[1212] = 371;
        table[1213] = 353;
        table[1214] = 353;
        table[1215] = 353;

        table[1216] = 353;
        table[1217] = 6;
        table[1218] = 351;
        table[1219] = 351;
        table[1220] = 352;
        table[1221] = 356;
        table[1222] = 354;
        table[1223] = 353;

        table[1224] = 356;
        table[1225] = 351;
        table[1226] = 353;
        table[1227] = 353;
        table[1228] = 353;
        table[1229] = 353;
        table[1230] = 6;
        table[1231] = 351;

        table[1232] = 351;
        table[1233] = 352;
        table[1234] = 354;
        table[1235] = 353;
        table[1236] = 374;
        table[1237] = 351;
        table[1238] = 353;
        table[1239] = 353;

        table[1240] = 353;
        table[1241] = 353;
        table[1242] = 6;
        table[1243] = 351;
        table[1244] = 351;
        table[1245] = 352;
        table[1246] = 354;
        table[1247] = 353;

        table[1248] = 375;
        table[1249] = 351;
        table[1250] = 353;
        table[1251] = 353;
        table[1252] = 353;
        table[1253] = 353;
        table[1254] = 6;
        table[1255] = 351;

        table[1256] = 351;
        table[1257] = 352;
        table[1258] = 354;
        table[1259] = 353;
        table[1260] = 376;
        table[1261] = 351;
        table[1262] = 353;
        table[1263] = 353;

        table[1264] = 353;
        table[1265] = 353;
        table[1266] = 6;
        table[1267] = 377;
        table[1268] = 377;
        table[1269] = 378;
        table[1270] = 379;
        table[1271] = 353;

        table[1272] = 377;
        table[1273] = 353;
        table[1274] = 353;
        table[1275] = 353;
        table[1276] = 353;
        table[1277] = 6;
        table[1278] = 380;
        table[1279] = 380;

        table[1280] = 381;
        table[1281] = 382;
        table[1282] = 383;
        table[1283] = 386;
        table[1284] = 385;
        table[1285] = 387;
        table[1286] = 388;
        table[1287] = 389;

        table[1288] = 380;
        table[1289] = 384;
        table[1290] = 385;
        table[1291] = 385;
        table[1292] = 6;
        table[1293] = 390;
        table[1294] = 390;
        table[1295] = 391;

        table[1296] = 392;
        table[1297] = 393;
        table[1298] = 395;
        table[1299] = 397;
        table[1300] = 396;
        table[1301] = 398;
        table[1302] = 399;
        table[1303] = 400;

        table[1304] = 390;
        table[1305] = 394;
        table[1306] = 396;
        table[1307] = 396;
        table[1308] = 6;
        table[1309] = 401;
        table[1310] = 401;
        table[1311] = 402;

        table[1312] = 403;
        table[1313] = 404;
        table[1314] = 407;
        table[1315] = 406;
        table[1316] = 408;
        table[1317] = 409;
        table[1318] = 410;
        table[1319] = 401;

        table[1320] = 405;
        table[1321] = 406;
        table[1322] = 406;
        table[1323] = 6;
        table[1324] = 276;
        table[1325] = 6;
        table[1326] = 411;
        table[1327] = 411;

        table[1328] = 412;
        table[1329] = 413;
        table[1330] = 414;
        table[1331] = 416;
        table[1332] = 418;
        table[1333] = 417;
        table[1334] = 419;
        table[1335] = 420;

        table[1336] = 421;
        table[1337] = 411;
        table[1338] = 415;
        table[1339] = 417;
        table[1340] = 417;
        table[1341] = 6;
        table[1342] = 422;
        table[1343] = 422;

        table[1344] = 423;
        table[1345] = 424;
        table[1346] = 425;
        table[1347] = 428;
        table[1348] = 427;
        table[1349] = 429;
        table[1350] = 430;
        table[1351] = 431;

        table[1352] = 422;
        table[1353] = 426;
        table[1354] = 427;
        table[1355] = 427;
        table[1356] = 6;
        table[1357] = 432;
        table[1358] = 6;
        table[1359] = 433;

        table[1360] = 433;
        table[1361] = 434;
        table[1362] = 435;
        table[1363] = 436;
        table[1364] = 439;
        table[1365] = 438;
        table[1366] = 440;
        table[1367] = 441;

        table[1368] = 442;
        table[1369] = 433;
        table[1370] = 437;
        table[1371] = 438;
        table[1372] = 438;
        table[1373] = 6;
        table[1374] = 444;
        table[1375] = 443;

        table[1376] = 445;
        table[1377] = 446;
        table[1378] = 443;
        table[1379] = 443;
        table[1380] = 6;
        table[1381] = 447;
        table[1382] = 447;
        table[1383] = 448;

        table[1384] = 450;
        table[1385] = 451;
        table[1386] = 452;
        table[1387] = 453;
        table[1388] = 449;
        table[1389] = 454;
        table[1390] = 447;
        table[1391] = 449;

        table[1392] = 449;
        table[1393] = 449;
        table[1394] = 449;
        table[1395] = 6;
        table[1396] = 447;
        table[1397] = 447;
        table[1398] = 448;
        table[1399] = 450;

        table[1400] = 451;
        table[1401] = 452;
        table[1402] = 453;
        table[1403] = 455;
        table[1404] = 449;
        table[1405] = 454;
        table[1406] = 447;
        table[1407] = 449;

        table[1408] = 449;
        table[1409] = 449;
        table[1410] = 449;
        table[1411] = 6;
        table[1412] = 447;
        table[1413] = 447;
        table[1414] = 448;
        table[1415] = 450;

        table[1416] = 451;
        table[1417] = 452;
        table[1418] = 453;
        table[1419] = 456;
        table[1420] = 449;
        table[1421] = 454;
        table[1422] = 447;
        table[1423] = 449;

        table[1424] = 449;
        table[1425] = 449;
        table[1426] = 449;
        table[1427] = 6;
        table[1428] = 447;
        table[1429] = 447;
        table[1430] = 448;
        table[1431] = 450;

        table[1432] = 451;
        table[1433] = 452;
        table[1434] = 453;
        table[1435] = 457;
        table[1436] = 449;
        table[1437] = 454;
        table[1438] = 447;
        table[1439] = 449;

        table[1440] = 449;
        table[1441] = 449;
        table[1442] = 449;
        table[1443] = 6;
        table[1444] = 449;
        table[1445] = 449;
        table[1446] = 449;
        table[1447] = 449;

        table[1448] = 449;
        table[1449] = 6;
        table[1450] = 447;
        table[1451] = 447;
        table[1452] = 448;
        table[1453] = 450;
        table[1454] = 451;
        table[1455] = 452;

        table[1456] = 453;
        table[1457] = 449;
        table[1458] = 458;
        table[1459] = 454;
        table[1460] = 447;
        table[1461] = 449;
        table[1462] = 449;
        table[1463] = 449;

        table[1464] = 449;
        table[1465] = 6;
        table[1466] = 447;
        table[1467] = 447;
        table[1468] = 448;
        table[1469] = 450;
        table[1470] = 451;
        table[1471] = 452;

        table[1472] = 453;
        table[1473] = 449;
        table[1474] = 459;
        table[1475] = 454;
        table[1476] = 447;
        table[1477] = 449;
        table[1478] = 449;
        table[1479] = 449;

        table[1480] = 449;
        table[1481] = 6;
        table[1482] = 447;
        table[1483] = 447;
        table[1484] = 448;
        table[1485] = 450;
        table[1486] = 451;
        table[1487] = 452;

        table[1488] = 453;
        table[1489] = 449;
        table[1490] = 460;
        table[1491] = 454;
        table[1492] = 447;
        table[1493] = 449;
        table[1494] = 449;
        table[1495] = 449;

        table[1496] = 449;
        table[1497] = 6;
        table[1498] = 447;
        table[1499] = 447;
        table[1500] = 448;
        table[1501] = 450;
        table[1502] = 451;
        table[1503] = 452;

        table[1504] = 453;
        table[1505] = 449;
        table[1506] = 457;
        table[1507] = 454;
        table[1508] = 447;
        table[1509] = 449;
        table[1510] = 449;
        table[1511] = 449;

        table[1512] = 449;
        table[1513] = 6;
        table[1514] = 447;
        table[1515] = 447;
        table[1516] = 448;
        table[1517] = 450;
        table[1518] = 451;
        table[1519] = 452;

        table[1520] = 453;
        table[1521] = 449;
        table[1522] = 461;
        table[1523] = 454;
        table[1524] = 447;
        table[1525] = 449;
        table[1526] = 449;
        table[1527] = 449;

        table[1528] = 449;
        table[1529] = 6;
        table[1530] = 447;
        table[1531] = 447;
        table[1532] = 448;
        table[1533] = 450;
        table[1534] = 451;
        table[1535] = 452;

        table[1536] = 453;
        table[1537] = 449;
        table[1538] = 460;
        table[1539] = 454;
        table[1540] = 447;
        table[1541] = 449;
        table[1542] = 449;
        table[1543] = 449;

        table[1544] = 449;
        table[1545] = 6;
        table[1546] = 265;
        table[1547] = 265;
        table[1548] = 266;
        table[1549] = 267;
        table[1550] = 269;
        table[1551] = 270;

        table[1552] = 271;
        table[1553] = 272;
        table[1554] = 462;
        table[1555] = 268;
        table[1556] = 273;
        table[1557] = 265;
        table[1558] = 268;
        table[1559] = 268;

        table[1560] = 268;
        table[1561] = 268;
        table[1562] = 6;
        table[1563] = 265;
        table[1564] = 265;
        table[1565] = 266;
        table[1566] = 267;
        table[1567] = 269;

        table[1568] = 270;
        table[1569] = 271;
        table[1570] = 272;
        table[1571] = 463;
        table[1572] = 268;
        table[1573] = 273;
        table[1574] = 265;
        table[1575] = 268;

        table[1576] = 268;
        table[1577] = 268;
        table[1578] = 268;
        table[1579] = 6;
        table[1580] = 265;
        table[1581] = 265;
        table[1582] = 266;
        table[1583] = 267;

        table[1584] = 269;
        table[1585] = 270;
        table[1586] = 271;
        table[1587] = 272;
        table[1588] = 464;
        table[1589] = 268;
        table[1590] = 273;
        table[1591] = 265;

        table[1592] = 268;
        table[1593] = 268;
        table[1594] = 268;
        table[1595] = 268;
        table[1596] = 6;
        table[1597] = 268;
        table[1598] = 268;
        table[1599] = 268;

        table[1600] = 268;
        table[1601] = 268;
        table[1602] = 6;
        table[1603] = 265;
        table[1604] = 265;
        table[1605] = 266;
        table[1606] = 267;
        table[1607] = 269;

        table[1608] = 270;
        table[1609] = 271;
        table[1610] = 272;
        table[1611] = 268;
        table[1612] = 465;
        table[1613] = 273;
        table[1614] = 265;
        table[1615] = 268;

        table[1616] = 268;
        table[1617] = 268;
        table[1618] = 268;
        table[1619] = 6;
        table[1620] = 265;
        table[1621] = 265;
        table[1622] = 266;
        table[1623] = 267;

        table[1624] = 269;
        table[1625] = 270;
        table[1626] = 271;
        table[1627] = 272;
        table[1628] = 268;
        table[1629] = 466;
        table[1630] = 273;
        table[1631] = 265;

        table[1632] = 268;
        table[1633] = 268;
        table[1634] = 268;
        table[1635] = 268;
        table[1636] = 6;
        table[1637] = 265;
        table[1638] = 265;
        table[1639] = 266;

        table[1640] = 267;
        table[1641] = 269;
        table[1642] = 270;
        table[1643] = 271;
        table[1644] = 272;
        table[1645] = 268;
        table[1646] = 467;
        table[1647] = 273;

        table[1648] = 265;
        table[1649] = 268;
        table[1650] = 268;
        table[1651] = 268;
        table[1652] = 268;
        table[1653] = 6;
        table[1654] = 265;
        table[1655] = 265;

        table[1656] = 266;
        table[1657] = 267;
        table[1658] = 269;
        table[1659] = 270;
        table[1660] = 271;
        table[1661] = 272;
        table[1662] = 268;
        table[1663] = 464;

        table[1664] = 273;
        table[1665] = 265;
        table[1666] = 268;
        table[1667] = 268;
        table[1668] = 268;
        table[1669] = 268;
        table[1670] = 6;
        table[1671] = 265;

        table[1672] = 265;
        table[1673] = 266;
        table[1674] = 267;
        table[1675] = 269;
        table[1676] = 270;
        table[1677] = 271;
        table[1678] = 272;
        table[1679] = 268;

        table[1680] = 468;
        table[1681] = 273;
        table[1682] = 265;
        table[1683] = 268;
        table[1684] = 268;
        table[1685] = 268;
        table[1686] = 268;
        table[1687] = 6;

        table[1688] = 265;
        table[1689] = 265;
        table[1690] = 266;
        table[1691] = 267;
        table[1692] = 269;
        table[1693] = 270;
        table[1694] = 271;
        table[1695] = 272;

        table[1696] = 268;
        table[1697] = 467;
        table[1698] = 273;
        table[1699] = 265;
        table[1700] = 268;
        table[1701] = 268;
        table[1702] = 268;
        table[1703] = 268;

        table[1704] = 6;
        table[1705] = 6;
        table[1706] = 6;
        table[1707] = 6;
        table[1708] = 6;
        table[1709] = 252;
        table[1710] = 469;
        table[1711] = 6;

        table[1712] = 470;
        table[1713] = 6;
        table[1714] = 472;
        table[1715] = 473;
        table[1716] = 471;
        table[1717] = 6;
        table[1718] = 474;
        table[1719] = 6;

        table[1720] = 472;
        table[1721] = 475;
        table[1722] = 473;
        table[1723] = 471;
        table[1724] = 6;
        table[1725] = 476;
        table[1726] = 477;
        table[1727] = 478;

        table[1728] = 6;
        table[1729] = 474;
        table[1730] = 476;
        table[1731] = 477;
        table[1732] = 478;
        table[1733] = 6;
        table[1734] = 479;
        table[1735] = 480;

        table[1736] = 479;
        table[1737] = 479;
        table[1738] = 479;
        table[1739] = 479;
        table[1740] = 6;
        table[1741] = 481;
        table[1742] = 479;
        table[1743] = 482;

        table[1744] = 480;
        table[1745] = 479;
        table[1746] = 479;
        table[1747] = 479;
        table[1748] = 479;
        table[1749] = 6;
        table[1750] = 483;
        table[1751] = 479;

        table[1752] = 484;
        table[1753] = 480;
        table[1754] = 479;
        table[1755] = 479;
        table[1756] = 479;
        table[1757] = 479;
        table[1758] = 6;
        table[1759] = 485;

        table[1760] = 479;
        table[1761] = 486;
        table[1762] = 480;
        table[1763] = 479;
        table[1764] = 479;
        table[1765] = 479;
        table[1766] = 479;
        table[1767] = 6;

        table[1768] = 479;
        table[1769] = 487;
        table[1770] = 479;
        table[1771] = 479;
        table[1772] = 479;
        table[1773] = 479;
        table[1774] = 6;
        table[1775] = 479;

        table[1776] = 488;
        table[1777] = 479;
        table[1778] = 479;
        table[1779] = 479;
        table[1780] = 479;
        table[1781] = 6;
        table[1782] = 486;
        table[1783] = 479;

        table[1784] = 486;
        table[1785] = 480;
        table[1786] = 479;
        table[1787] = 479;
        table[1788] = 479;
        table[1789] = 479;
        table[1790] = 6;
        table[1791] = 484;

        table[1792] = 479;
        table[1793] = 484;
        table[1794] = 480;
        table[1795] = 479;
        table[1796] = 479;
        table[1797] = 479;
        table[1798] = 479;
        table[1799] = 6;

        table[1800] = 479;
        table[1801] = 489;
        table[1802] = 480;
        table[1803] = 479;
        table[1804] = 479;
        table[1805] = 479;
        table[1806] = 479;
        table[1807] = 6;

        table[1808] = 479;
        table[1809] = 490;
        table[1810] = 480;
        table[1811] = 479;
        table[1812] = 479;
        table[1813] = 479;
        table[1814] = 479;
        table[1815] = 6;

        table[1816] = 479;
        table[1817] = 491;
        table[1818] = 480;
        table[1819] = 479;
        table[1820] = 479;
        table[1821] = 479;
        table[1822] = 479;
        table[1823] = 6;

        table[1824] = 479;
        table[1825] = 492;
        table[1826] = 480;
        table[1827] = 479;
        table[1828] = 479;
        table[1829] = 479;
        table[1830] = 479;
        table[1831] = 6;

        table[1832] = 479;
        table[1833] = 493;
        table[1834] = 479;
        table[1835] = 479;
        table[1836] = 479;
        table[1837] = 479;
        table[1838] = 6;
        table[1839] = 482;

        table[1840] = 479;
        table[1841] = 482;
        table[1842] = 480;
        table[1843] = 479;
        table[1844] = 479;
        table[1845] = 479;
        table[1846] = 479;
        table[1847] = 6;

        table[1848] = 479;
        table[1849] = 494;
        table[1850] = 480;
        table[1851] = 479;
        table[1852] = 479;
        table[1853] = 479;
        table[1854] = 479;
        table[1855] = 6;

        table[1856] = 479;
        table[1857] = 495;
        table[1858] = 480;
        table[1859] = 479;
        table[1860] = 479;
        table[1861] = 479;
        table[1862] = 479;
        table[1863] = 6;

        table[1864] = 479;
        table[1865] = 496;
        table[1866] = 480;
        table[1867] = 479;
        table[1868] = 479;
        table[1869] = 479;
        table[1870] = 479;
        table[1871] = 6;

        table[1872] = 479;
        table[1873] = 497;
        table[1874] = 479;
        table[1875] = 479;
        table[1876] = 479;
        table[1877] = 479;
        table[1878] = 6;
        table[1879] = 43;

        table[1880] = 43;
        table[1881] = 44;
        table[1882] = 45;
        table[1883] = 47;
        table[1884] = 48;
        table[1885] = 49;
        table[1886] = 50;
        table[1887] = 498;

        table[1888] = 46;
        table[1889] = 51;
        table[1890] = 52;
        table[1891] = 43;
        table[1892] = 46;
        table[1893] = 46;
        table[1894] = 46;
        table[1895] = 46;

        table[1896] = 6;
        table[1897] = 43;
        table[1898] = 43;
        table[1899] = 44;
        table[1900] = 45;
        table[1901] = 47;
        table[1902] = 48;
        table[1903] = 49;

        table[1904] = 50;
        table[1905] = 499;
        table[1906] = 46;
        table[1907] = 51;
        table[1908] = 52;
        table[1909] = 43;
        table[1910] = 46;
        table[1911] = 46;

        table[1912] = 46;
        table[1913] = 46;
        table[1914] = 6;
        table[1915] = 43;
        table[1916] = 43;
        table[1917] = 44;
        table[1918] = 45;
        table[1919] = 47;

        table[1920] = 48;
        table[1921] = 49;
        table[1922] = 50;
        table[1923] = 500;
        table[1924] = 46;
        table[1925] = 51;
        table[1926] = 52;
        table[1927] = 43;

        table[1928] = 46;
        table[1929] = 46;
        table[1930] = 46;
        table[1931] = 46;
        table[1932] = 6;
        table[1933] = 46;
        table[1934] = 46;
        table[1935] = 46;

        table[1936] = 46;
        table[1937] = 46;
        table[1938] = 6;
        table[1939] = 43;
        table[1940] = 43;
        table[1941] = 44;
        table[1942] = 45;
        table[1943] = 47;

        table[1944] = 48;
        table[1945] = 49;
        table[1946] = 50;
        table[1947] = 46;
        table[1948] = 501;
        table[1949] = 51;
        table[1950] = 52;
        table[1951] = 43;

        table[1952] = 46;
        table[1953] = 46;
        table[1954] = 46;
        table[1955] = 46;
        table[1956] = 6;
        table[1957] = 43;
        table[1958] = 43;
        table[1959] = 44;

        table[1960] = 45;
        table[1961] = 47;
        table[1962] = 48;
        table[1963] = 49;
        table[1964] = 50;
        table[1965] = 46;
        table[1966] = 502;
        table[1967] = 51;

        table[1968] = 52;
        table[1969] = 43;
        table[1970] = 46;
        table[1971] = 46;
        table[1972] = 46;
        table[1973] = 46;
        table[1974] = 6;
        table[1975] = 43;

        table[1976] = 43;
        table[1977] = 44;
        table[1978] = 45;
        table[1979] = 47;
        table[1980] = 48;
        table[1981] = 49;
        table[1982] = 50;
        table[1983] = 46;

        table[1984] = 503;
        table[1985] = 51;
        table[1986] = 52;
        table[1987] = 43;
        table[1988] = 46;
        table[1989] = 46;
        table[1990] = 46;
        table[1991] = 46;

        table[1992] = 6;
        table[1993] = 43;
        table[1994] = 43;
        table[1995] = 44;
        table[1996] = 45;
        table[1997] = 47;
        table[1998] = 48;
        table[1999] = 49;

        table[2000] = 50;
        table[2001] = 46;
        table[2002] = 500;
        table[2003] = 51;
        table[2004] = 52;
        table[2005] = 43;
        table[2006] = 46;
        table[2007] = 46;

        table[2008] = 46;
        table[2009] = 46;
        table[2010] = 6;
        table[2011] = 43;
        table[2012] = 43;
        table[2013] = 44;
        table[2014] = 45;
        table[2015] = 47;

        table[2016] = 48;
        table[2017] = 49;
        table[2018] = 50;
        table[2019] = 46;
        table[2020] = 504;
        table[2021] = 51;
        table[2022] = 52;
        table[2023] = 43;

        table[2024] = 46;
        table[2025] = 46;
        table[2026] = 46;
        table[2027] = 46;
        table[2028] = 6;
        table[2029] = 43;
        table[2030] = 43;
        table[2031] = 44;

        table[2032] = 45;
        table[2033] = 47;
        table[2034] = 48;
        table[2035] = 49;
        table[2036] = 50;
        table[2037] = 46;
        table[2038] = 503;
        table[2039] = 51;

        table[2040] = 52;
        table[2041] = 43;
        table[2042] = 46;
        table[2043] = 46;
        table[2044] = 46;
        table[2045] = 46;
        table[2046] = 6;
        table[2047] = 505;

        table[2048] = 505;
        table[2049] = 506;
        table[2050] = 507;
        table[2051] = 506;
        table[2052] = 507;
        table[2053] = 505;
        table[2054] = 6;
        table[2055] = 508;

        table[2056] = 508;
        table[2057] = 6;
        table[2058] = 509;
        table[2059] = 509;
        table[2060] = 6;
        table[2061] = 510;
        table[2062] = 510;
        table[2063] = 6;

        table[2064] = 511;
        table[2065] = 511;
        table[2066] = 6;
        table[2067] = 512;
        table[2068] = 512;
        table[2069] = 6;
        table[2070] = 513;
        table[2071] = 513;

        table[2072] = 6;
        table[2073] = 514;
        table[2074] = 6;
        table[2075] = 514;
        table[2076] = 514;
        table[2077] = 515;
        table[2078] = 516;
        table[2079] = 517;

        table[2080] = 519;
        table[2081] = 520;
        table[2082] = 519;
        table[2083] = 521;
        table[2084] = 514;
        table[2085] = 518;
        table[2086] = 6;
        table[2087] = 523;

        table[2088] = 524;
        table[2089] = 6;
        table[2090] = 6;
        table[2091] = 6;
        table[2092] = 6;
        table[2093] = 522;
        table[2094] = 523;
        table[2095] = 526;

        table[2096] = 6;
        table[2097] = 6;
        table[2098] = 6;
        table[2099] = 6;
        table[2100] = 525;
        table[2101] = 527;
        table[2102] = 527;
        table[2103] = 528;

        table[2104] = 529;
        table[2105] = 527;
        table[2106] = 6;
        table[2107] = 530;
        table[2108] = 530;
        table[2109] = 531;
        table[2110] = 530;
        table[2111] = 6;

        table[2112] = 531;
        table[2113] = 531;
        table[2114] = 533;
        table[2115] = 532;
        table[2116] = 534;
        table[2117] = 535;
        table[2118] = 531;
        table[2119] = 532;

        table[2120] = 532;
        table[2121] = 6;
        table[2122] = 536;
        table[2123] = 536;
        table[2124] = 537;
        table[2125] = 538;
        table[2126] = 536;
        table[2127] = 537;

        table[2128] = 537;
        table[2129] = 537;
        table[2130] = 537;
        table[2131] = 6;
        table[2132] = 539;
        table[2133] = 539;
        table[2134] = 540;
        table[2135] = 539;

        table[2136] = 6;
        table[2137] = 536;
        table[2138] = 536;
        table[2139] = 541;
        table[2140] = 537;
        table[2141] = 538;
        table[2142] = 536;
        table[2143] = 537;

        table[2144] = 537;
        table[2145] = 537;
        table[2146] = 537;
        table[2147] = 6;
        table[2148] = 536;
        table[2149] = 536;
        table[2150] = 542;
        table[2151] = 537;

        table[2152] = 538;
        table[2153] = 536;
        table[2154] = 537;
        table[2155] = 537;
        table[2156] = 537;
        table[2157] = 537;
        table[2158] = 6;
        table[2159] = 536;

        table[2160] = 536;
        table[2161] = 543;
        table[2162] = 537;
        table[2163] = 538;
        table[2164] = 536;
        table[2165] = 537;
        table[2166] = 537;
        table[2167] = 537;

        table[2168] = 537;
        table[2169] = 6;
        table[2170] = 537;
        table[2171] = 537;
        table[2172] = 537;
        table[2173] = 537;
        table[2174] = 537;
        table[2175] = 6;

        table[2176] = 536;
        table[2177] = 536;
        table[2178] = 537;
        table[2179] = 544;
        table[2180] = 538;
        table[2181] = 536;
        table[2182] = 537;
        table[2183] = 537;

        table[2184] = 537;
        table[2185] = 537;
        table[2186] = 6;
        table[2187] = 536;
        table[2188] = 536;
        table[2189] = 537;
        table[2190] = 545;
        table[2191] = 538;

        table[2192] = 536;
        table[2193] = 537;
        table[2194] = 537;
        table[2195] = 537;
        table[2196] = 537;
        table[2197] = 6;
        table[2198] = 536;
        table[2199] = 536;

        table[2200] = 537;
        table[2201] = 546;
        table[2202] = 538;
        table[2203] = 536;
        table[2204] = 537;
        table[2205] = 537;
        table[2206] = 537;
        table[2207] = 537;

        table[2208] = 6;
        table[2209] = 536;
        table[2210] = 536;
        table[2211] = 537;
        table[2212] = 543;
        table[2213] = 538;
        table[2214] = 536;
        table[2215] = 537;

        table[2216] = 537;
        table[2217] = 537;
        table[2218] = 537;
        table[2219] = 6;
        table[2220] = 536;
        table[2221] = 536;
        table[2222] = 537;
        table[2223] = 547;

        table[2224] = 538;
        table[2225] = 536;
        table[2226] = 537;
        table[2227] = 537;
        table[2228] = 537;
        table[2229] = 537;
        table[2230] = 6;
        table[2231] = 536;

        table[2232] = 536;
        table[2233] = 537;
        table[2234] = 546;
        table[2235] = 538;
        table[2236] = 536;
        table[2237] = 537;
        table[2238] = 537;
        table[2239] = 537;

        table[2240] = 537;
        table[2241] = 6;
        table[2242] = 548;
        table[2243] = 548;
        table[2244] = 549;
        table[2245] = 548;
        table[2246] = 6;
        table[2247] = 6;

        table[2248] = 6;
        table[2249] = 6;
        table[2250] = 6;
        table[2251] = 525;
        table[2252] = 550;
        table[2253] = 6;
        table[2254] = 551;
        table[2255] = 551;

        table[2256] = 552;
        table[2257] = 554;
        table[2258] = 551;
        table[2259] = 553;
        table[2260] = 6;
        table[2261] = 555;
        table[2262] = 555;
        table[2263] = 556;

        table[2264] = 555;
        table[2265] = 6;
        table[2266] = 551;
        table[2267] = 551;
        table[2268] = 552;
        table[2269] = 554;
        table[2270] = 557;
        table[2271] = 551;

        table[2272] = 553;
        table[2273] = 6;
        table[2274] = 558;
        table[2275] = 559;
        table[2276] = 560;
        table[2277] = 6;
        table[2278] = 555;
        table[2279] = 555;

        table[2280] = 556;
        table[2281] = 555;
        table[2282] = 558;
        table[2283] = 559;
        table[2284] = 560;
        table[2285] = 6;
        table[2286] = 561;
        table[2287] = 561;

        table[2288] = 6;
        table[2289] = 562;
        table[2290] = 562;
        table[2291] = 6;
        table[2292] = 563;
        table[2293] = 563;
        table[2294] = 6;
        table[2295] = 564;

        table[2296] = 564;
        table[2297] = 565;
        table[2298] = 564;
        table[2299] = 6;
        table[2300] = 566;
        table[2301] = 6;
        table[2302] = 567;
        table[2303] = 6;

        table[2304] = 568;
        table[2305] = 6;
        table[2306] = 569;
        table[2307] = 6;
        table[2308] = 570;
        table[2309] = 570;
        table[2310] = 571;
        table[2311] = 570;

        table[2312] = 6;
        table[2313] = 572;
        table[2314] = 6;
        table[2315] = 573;
        table[2316] = 6;
        table[2317] = 574;
        table[2318] = 6;
        table[2319] = 575;

        table[2320] = 575;
        table[2321] = 576;
        table[2322] = 575;
        table[2323] = 6;
        table[2324] = 577;
        table[2325] = 577;
        table[2326] = 6;
        table[2327] = 578;

        table[2328] = 578;
        table[2329] = 6;
        table[2330] = 579;
        table[2331] = 579;
        table[2332] = 6;
        table[2333] = 580;
        table[2334] = 580;
        table[2335] = 6;

        table[2336] = 581;
        table[2337] = 581;
        table[2338] = 6;
        table[2339] = 582;
        table[2340] = 582;
        table[2341] = 6;
        table[2342] = 583;
        table[2343] = 583;

        table[2344] = 6;
        table[2345] = 584;
        table[2346] = 584;
        table[2347] = 6;
        table[2348] = 585;
        table[2349] = 585;
        table[2350] = 6;
        table[2351] = 586;

        table[2352] = 586;
        table[2353] = 6;
        table[2354] = 587;
        table[2355] = 6;
        table[2356] = 587;
        table[2357] = 587;
        table[2358] = 589;
        table[2359] = 588;

        table[2360] = 590;
        table[2361] = 591;
        table[2362] = 587;
        table[2363] = 588;
        table[2364] = 588;
        table[2365] = 6;
        table[2366] = 592;
        table[2367] = 592;

        table[2368] = 593;
        table[2369] = 594;
        table[2370] = 592;
        table[2371] = 593;
        table[2372] = 593;
        table[2373] = 593;
        table[2374] = 593;
        table[2375] = 6;

        table[2376] = 595;
        table[2377] = 595;
        table[2378] = 596;
        table[2379] = 595;
        table[2380] = 6;
        table[2381] = 592;
        table[2382] = 592;
        table[2383] = 597;

        table[2384] = 593;
        table[2385] = 594;
        table[2386] = 592;
        table[2387] = 593;
        table[2388] = 593;
        table[2389] = 593;
        table[2390] = 593;
        table[2391] = 6;

        table[2392] = 592;
        table[2393] = 592;
        table[2394] = 598;
        table[2395] = 593;
        table[2396] = 594;
        table[2397] = 592;
        table[2398] = 593;
        table[2399] = 593;

        table[2400] = 593;
        table[2401] = 593;
        table[2402] = 6;
        table[2403] = 592;
        table[2404] = 592;
        table[2405] = 599;
        table[2406] = 593;
        table[2407] = 594;

        table[2408] = 592;
        table[2409] = 593;
        table[2410] = 593;
        table[2411] = 593;
        table[2412] = 593;
        table[2413] = 6;
        table[2414] = 593;
        table[2415] = 593;

        table[2416] = 593;
        table[2417] = 593;
        table[2418] = 593;
        table[2419] = 6;
        table[2420] = 592;
        table[2421] = 592;
        table[2422] = 593;
        table[2423] = 600;

        table[2424] = 594;
        table[2425] = 592;
        table[2426] = 593;
        table[2427] = 593;
        table[2428] = 593;
        table[2429] = 593;
        table[2430] = 6;
        table[2431] = 592;

        table[2432] = 592;
        table[2433] = 593;
        table[2434] = 601;
        table[2435] = 594;
        table[2436] = 592;
        table[2437] = 593;
        table[2438] = 593;
        table[2439] = 593;

        table[2440] = 593;
        table[2441] = 6;
        table[2442] = 592;
        table[2443] = 592;
        table[2444] = 593;
        table[2445] = 602;
        table[2446] = 594;
        table[2447] = 592;

        table[2448] = 593;
        table[2449] = 593;
        table[2450] = 593;
        table[2451] = 593;
        table[2452] = 6;
        table[2453] = 592;
        table[2454] = 592;
        table[2455] = 593;

        table[2456] = 599;
        table[2457] = 594;
        table[2458] = 592;
        table[2459] = 593;
        table[2460] = 593;
        table[2461] = 593;
        table[2462] = 593;
        table[2463] = 6;

        table[2464] = 592;
        table[2465] = 592;
        table[2466] = 593;
        table[2467] = 603;
        table[2468] = 594;
        table[2469] = 592;
        table[2470] = 593;
        table[2471] = 593;

        table[2472] = 593;
        table[2473] = 593;
        table[2474] = 6;
        table[2475] = 592;
        table[2476] = 592;
        table[2477] = 593;
        table[2478] = 602;
        table[2479] = 594;

        table[2480] = 592;
        table[2481] = 593;
        table[2482] = 593;
        table[2483] = 593;
        table[2484] = 593;
        table[2485] = 6;
        table[2486] = 604;
        table[2487] = 604;

        table[2488] = 604;
        table[2489] = 604;
        table[2490] = 604;
        table[2491] = 6;
        table[2492] = 605;
        table[2493] = 605;
        table[2494] = 606;
        table[2495] = 607;

        table[2496] = 608;
        table[2497] = 609;
        table[2498] = 604;
        table[2499] = 610;
        table[2500] = 611;
        table[2501] = 605;
        table[2502] = 604;
        table[2503] = 604;

        table[2504] = 604;
        table[2505] = 604;
        table[2506] = 6;
        table[2507] = 612;
        table[2508] = 612;
        table[2509] = 613;
        table[2510] = 614;
        table[2511] = 615;

        table[2512] = 38;
        table[2513] = 505;
        table[2514] = 616;
        table[2515] = 612;
        table[2516] = 6;
        table[2517] = 617;
        table[2518] = 617;
        table[2519] = 618;

        table[2520] = 619;
        table[2521] = 617;
        table[2522] = 6;
        table[2523] = 620;
        table[2524] = 620;
        table[2525] = 613;
        table[2526] = 620;
        table[2527] = 6;

        table[2528] = 621;
        table[2529] = 621;
        table[2530] = 622;
        table[2531] = 621;
        table[2532] = 6;
        table[2533] = 623;
        table[2534] = 623;
        table[2535] = 624;

        table[2536] = 626;
        table[2537] = 623;
        table[2538] = 625;
        table[2539] = 6;
        table[2540] = 627;
        table[2541] = 627;
        table[2542] = 628;
        table[2543] = 627;

        table[2544] = 6;
        table[2545] = 623;
        table[2546] = 623;
        table[2547] = 624;
        table[2548] = 626;
        table[2549] = 629;
        table[2550] = 623;
        table[2551] = 625;

        table[2552] = 6;
        table[2553] = 627;
        table[2554] = 627;
        table[2555] = 628;
        table[2556] = 627;
        table[2557] = 28;
        table[2558] = 29;
        table[2559] = 30;

        table[2560] = 6;
        table[2561] = 630;
        table[2562] = 630;
        table[2563] = 631;
        table[2564] = 632;
        table[2565] = 630;
        table[2566] = 632;
        table[2567] = 632;

        table[2568] = 632;
        table[2569] = 632;
        table[2570] = 6;
        table[2571] = 630;
        table[2572] = 630;
        table[2573] = 631;
        table[2574] = 633;
        table[2575] = 632;

        table[2576] = 634;
        table[2577] = 630;
        table[2578] = 632;
        table[2579] = 632;
        table[2580] = 632;
        table[2581] = 632;
        table[2582] = 6;
        table[2583] = 630;

        table[2584] = 630;
        table[2585] = 631;
        table[2586] = 635;
        table[2587] = 632;
        table[2588] = 636;
        table[2589] = 630;
        table[2590] = 632;
        table[2591] = 632;

        table[2592] = 632;
        table[2593] = 632;
        table[2594] = 6;
        table[2595] = 630;
        table[2596] = 630;
        table[2597] = 631;
        table[2598] = 637;
        table[2599] = 632;

        table[2600] = 638;
        table[2601] = 630;
        table[2602] = 632;
        table[2603] = 632;
        table[2604] = 632;
        table[2605] = 632;
        table[2606] = 6;
        table[2607] = 639;

        table[2608] = 639;
        table[2609] = 640;
        table[2610] = 632;
        table[2611] = 639;
        table[2612] = 632;
        table[2613] = 632;
        table[2614] = 632;
        table[2615] = 632;

        table[2616] = 6;
        table[2617] = 641;
        table[2618] = 641;
        table[2619] = 642;
        table[2620] = 632;
        table[2621] = 641;
        table[2622] = 632;
        table[2623] = 632;

        table[2624] = 632;
        table[2625] = 632;
        table[2626] = 6;
        table[2627] = 630;
        table[2628] = 630;
        table[2629] = 631;
        table[2630] = 638;
        table[2631] = 632;

        table[2632] = 638;
        table[2633] = 630;
        table[2634] = 632;
        table[2635] = 632;
        table[2636] = 632;
        table[2637] = 632;
        table[2638] = 6;
        table[2639] = 630;

        table[2640] = 630;
        table[2641] = 631;
        table[2642] = 636;
        table[2643] = 632;
        table[2644] = 636;
        table[2645] = 630;
        table[2646] = 632;
        table[2647] = 632;

        table[2648] = 632;
        table[2649] = 632;
        table[2650] = 6;
        table[2651] = 630;
        table[2652] = 630;
        table[2653] = 631;
        table[2654] = 632;
        table[2655] = 643;

        table[2656] = 630;
        table[2657] = 632;
        table[2658] = 632;
        table[2659] = 632;
        table[2660] = 632;
        table[2661] = 6;
        table[2662] = 630;
        table[2663] = 630;

        table[2664] = 631;
        table[2665] = 632;
        table[2666] = 644;
        table[2667] = 630;
        table[2668] = 632;
        table[2669] = 632;
        table[2670] = 632;
        table[2671] = 632;

        table[2672] = 6;
        table[2673] = 630;
        table[2674] = 630;
        table[2675] = 631;
        table[2676] = 632;
        table[2677] = 645;
        table[2678] = 630;
        table[2679] = 632;

        table[2680] = 632;
        table[2681] = 632;
        table[2682] = 632;
        table[2683] = 6;
        table[2684] = 630;
        table[2685] = 630;
        table[2686] = 631;
        table[2687] = 632;

        table[2688] = 646;
        table[2689] = 630;
        table[2690] = 632;
        table[2691] = 632;
        table[2692] = 632;
        table[2693] = 632;
        table[2694] = 6;
        table[2695] = 647;

        table[2696] = 647;
        table[2697] = 648;
        table[2698] = 632;
        table[2699] = 647;
        table[2700] = 632;
        table[2701] = 632;
        table[2702] = 632;
        table[2703] = 632;

        table[2704] = 6;
        table[2705] = 630;
        table[2706] = 630;
        table[2707] = 631;
        table[2708] = 634;
        table[2709] = 632;
        table[2710] = 634;
        table[2711] = 630;

        table[2712] = 632;
        table[2713] = 632;
        table[2714] = 632;
        table[2715] = 632;
        table[2716] = 6;
        table[2717] = 630;
        table[2718] = 630;
        table[2719] = 631;

        table[2720] = 632;
        table[2721] = 649;
        table[2722] = 630;
        table[2723] = 632;
        table[2724] = 632;
        table[2725] = 632;
        table[2726] = 632;
        table[2727] = 6;

        table[2728] = 630;
        table[2729] = 630;
        table[2730] = 631;
        table[2731] = 632;
        table[2732] = 650;
        table[2733] = 630;
        table[2734] = 632;
        table[2735] = 632;

        table[2736] = 632;
        table[2737] = 632;
        table[2738] = 6;
        table[2739] = 630;
        table[2740] = 630;
        table[2741] = 631;
        table[2742] = 632;
        table[2743] = 651;

        table[2744] = 630;
        table[2745] = 632;
        table[2746] = 632;
        table[2747] = 632;
        table[2748] = 632;
        table[2749] = 6;
        table[2750] = 652;
        table[2751] = 652;

        table[2752] = 653;
        table[2753] = 632;
        table[2754] = 652;
        table[2755] = 632;
        table[2756] = 632;
        table[2757] = 632;
        table[2758] = 632;
        table[2759] = 6;

        table[2760] = 654;
        table[2761] = 654;
        table[2762] = 655;
        table[2763] = 656;
        table[2764] = 657;
        table[2765] = 658;
        table[2766] = 659;
        table[2767] = 654;

        table[2768] = 6;
        table[2769] = 660;
        table[2770] = 660;
        table[2771] = 613;
        table[2772] = 614;
        table[2773] = 615;
        table[2774] = 38;
        table[2775] = 616;

        table[2776] = 660;
        table[2777] = 6;
        table[2778] = 661;
        table[2779] = 661;
        table[2780] = 662;
        table[2781] = 663;
        table[2782] = 664;
        table[2783] = 665;

        table[2784] = 666;
        table[2785] = 661;
        table[2786] = 6;
        table[2787] = 667;
        table[2788] = 667;
        table[2789] = 668;
        table[2790] = 669;
        table[2791] = 670;

        table[2792] = 671;
        table[2793] = 672;
        table[2794] = 667;
        table[2795] = 6;
        table[2796] = 605;
        table[2797] = 605;
        table[2798] = 606;
        table[2799] = 607;

        table[2800] = 608;
        table[2801] = 673;
        table[2802] = 609;
        table[2803] = 604;
        table[2804] = 610;
        table[2805] = 611;
        table[2806] = 605;
        table[2807] = 604;

        table[2808] = 604;
        table[2809] = 604;
        table[2810] = 604;
        table[2811] = 6;
        table[2812] = 605;
        table[2813] = 605;
        table[2814] = 606;
        table[2815] = 607;

        table[2816] = 608;
        table[2817] = 674;
        table[2818] = 609;
        table[2819] = 604;
        table[2820] = 610;
        table[2821] = 611;
        table[2822] = 605;
        table[2823] = 604;

        table[2824] = 604;
        table[2825] = 604;
        table[2826] = 604;
        table[2827] = 6;
        table[2828] = 605;
        table[2829] = 605;
        table[2830] = 606;
        table[2831] = 607;

        table[2832] = 608;
        table[2833] = 675;
        table[2834] = 609;
        table[2835] = 604;
        table[2836] = 610;
        table[2837] = 611;
        table[2838] = 605;
        table[2839] = 604;

        table[2840] = 604;
        table[2841] = 604;
        table[2842] = 604;
        table[2843] = 6;
        table[2844] = 605;
        table[2845] = 605;
        table[2846] = 606;
        table[2847] = 607;

        table[2848] = 608;
        table[2849] = 609;
        table[2850] = 604;
        table[2851] = 676;
        table[2852] = 610;
        table[2853] = 611;
        table[2854] = 605;
        table[2855] = 604;

        table[2856] = 604;
        table[2857] = 604;
        table[2858] = 604;
        table[2859] = 6;
        table[2860] = 605;
        table[2861] = 605;
        table[2862] = 606;
        table[2863] = 607;

        table[2864] = 608;
        table[2865] = 609;
        table[2866] = 604;
        table[2867] = 677;
        table[2868] = 610;
        table[2869] = 611;
        table[2870] = 605;
        table[2871] = 604;

        table[2872] = 604;
        table[2873] = 604;
        table[2874] = 604;
        table[2875] = 6;
        table[2876] = 605;
        table[2877] = 605;
        table[2878] = 606;
        table[2879] = 607;

        table[2880] = 608;
        table[2881] = 609;
        table[2882] = 604;
        table[2883] = 678;
        table[2884] = 610;
        table[2885] = 611;
        table[2886] = 605;
        table[2887] = 604;

        table[2888] = 604;
        table[2889] = 604;
        table[2890] = 604;
        table[2891] = 6;
        table[2892] = 605;
        table[2893] = 605;
        table[2894] = 606;
        table[2895] = 607;

        table[2896] = 608;
        table[2897] = 609;
        table[2898] = 604;
        table[2899] = 675;
        table[2900] = 610;
        table[2901] = 611;
        table[2902] = 605;
        table[2903] = 604;

        table[2904] = 604;
        table[2905] = 604;
        table[2906] = 604;
        table[2907] = 6;
        table[2908] = 605;
        table[2909] = 605;
        table[2910] = 606;
        table[2911] = 607;

        table[2912] = 608;
        table[2913] = 609;
        table[2914] = 604;
        table[2915] = 679;
        table[2916] = 610;
        table[2917] = 611;
        table[2918] = 605;
        table[2919] = 604;

        table[2920] = 604;
        table[2921] = 604;
        table[2922] = 604;
        table[2923] = 6;
        table[2924] = 605;
        table[2925] = 605;
        table[2926] = 606;
        table[2927] = 607;

        table[2928] = 608;
        table[2929] = 609;
        table[2930] = 604;
        table[2931] = 678;
        table[2932] = 610;
        table[2933] = 611;
        table[2934] = 605;
        table[2935] = 604;

        table[2936] = 604;
        table[2937] = 604;
        table[2938] = 604;
        // Slot 2939, state 324's no-match slot, also stops the scan through transition 6.
        table[2939] = 6;
        table[2940] = 0;
    }

    /**
     * Fills initialShorts: the start of each state's characters in charClasses. Each entry is the
     * previous one plus that state's singles plus twice its pairs; state 1 starts at 0 and state 2
     * at 0 + 6 + 3 * 2 = 12.
     */
    private static void fillOffsets(short[] table) {
/* 0 */   table[0] =0;
/* 1 */   table[1] =0;
/* 2 */   table[2] =12;
/* 3 */   table[3] =24;
/* 4 */   table[4] =32;
/* 5 */   table[5] =42;
/* 6 */   table[6] =56;
/* 7 */   table[7] =66;
/* 8 */   table[8] =76;
/* 9 */   table[9] =84;
/* 10 */ table[10] =86;
/* 11 */ table[11] =92;
/* 12 */ table[12] =103;
/* 13 */ table[13] =114;
/* 14 */ table[14] =125;
/* 15 */ table[15] =134;
/* 16 */ table[16] =145;
/* 17 */ table[17] =156;
/* 18 */ table[18] =167;
/* 19 */ table[19] =178;
/* 20 */ table[20] =189;
/* 21 */ table[21] =200;
/* 22 */ table[22] =212;
/* 23 */ table[23] =233;
/* 24 */ table[24] =243;
/* 25 */ table[25] =244;
/* 26 */ table[26] =262;
/* 27 */ table[27] =280;
/* 28 */ table[28] =290;
/* 29 */ table[29] =300;
/* 30 */ table[30] =307;
/* 31 */ table[31] =313;
/* 32 */ table[32] =319;
/* 33 */ table[33] =320;
/* 34 */ table[34] =321;
/* 35 */ table[35] =322;
/* 36 */ table[36] =323;
/* 37 */ table[37] =328;
/* 38 */ table[38] =333;
/* 39 */ table[39] =338;
/* 40 */ table[40] =343;
/* 41 */ table[41] =344;
/* 42 */ table[42] =345;
/* 43 */ table[43] =346;
/* 44 */ table[44] =351;
/* 45 */ table[45] =357;
/* 46 */ table[46] =365;
/* 47 */ table[47] =367;
/* 48 */ table[48] =376;
/* 49 */ table[49] =382;
/* 50 */ table[50] =392;
/* 51 */ table[51] =398;
/* 52 */ table[52] =410;
/* 53 */ table[53] =425;
/* 54 */ table[54] =442;
/* 55 */ table[55] =459;
/* 56 */ table[56] =476;
/* 57 */ table[57] =491;
/* 58 */ table[58] =506;
/* 59 */ table[59] =523;
/* 60 */ table[60] =540;
/* 61 */ table[61] =556;
/* 62 */ table[62] =572;
/* 63 */ table[63] =588;
/* 64 */ table[64] =604;
/* 65 */ table[65] =619;
/* 66 */ table[66] =636;
/* 67 */ table[67] =652;
/* 68 */ table[68] =668;
/* 69 */ table[69] =684;
/* 70 */ table[70] =699;
/* 71 */ table[71] =717;
/* 72 */ table[72] =736;
/* 73 */ table[73] =754;
/* 74 */ table[74] =755;
/* 75 */ table[75] =774;
/* 76 */ table[76] =792;
/* 77 */ table[77] =793;
/* 78 */ table[78] =811;
/* 79 */ table[79] =819;
/* 80 */ table[80] =838;
/* 81 */ table[81] =858;
/* 82 */ table[82] =878;
/* 83 */ table[83] =898;
/* 84 */ table[84] =907;
/* 85 */ table[85] =927;
/* 86 */ table[86] =947;
/* 87 */ table[87] =967;
/* 88 */ table[88] =987;
/* 89 */ table[89] =1007;
/* 90 */ table[90] =1027;
/* 91 */ table[91] =1042;
/* 92 */ table[92] =1052;
/* 93 */ table[93] =1062;
/* 94 */ table[94] =1064;
/* 95 */ table[95] =1065;
/* 96 */ table[96] =1070;
/* 97 */ table[97] =1075;
/* 98 */ table[98] =1087;
/* 99 */ table[99] =1107;
/* 100 */ table[100] =1117;
/* 101 */ table[101] =1118;
/* 102 */ table[102] =1136;
/* 103 */ table[103] =1154;
/* 104 */ table[104] =1164;
/* 105 */ table[105] =1174;
/* 106 */ table[106] =1181;
/* 107 */ table[107] =1187;
/* 108 */ table[108] =1193;
/* 109 */ table[109] =1194;
/* 110 */ table[110] =1195;
/* 111 */ table[111] =1196;
/* 112 */ table[112] =1197;
/* 113 */ table[113] =1202;
/* 114 */ table[114] =1207;
/* 115 */ table[115] =1212;
/* 116 */ table[116] =1217;
/* 117 */ table[117] =1223;
/* 118 */ table[118] =1224;
/* 119 */ table[119] =1225;
/* 120 */ table[120] =1226;
/* 121 */ table[121] =1231;
/* 122 */ table[122] =1237;
/* 123 */ table[123] =1245;
/* 124 */ table[124] =1247;
/* 125 */ table[125] =1256;
/* 126 */ table[126] =1262;
/* 127 */ table[127] =1272;
/* 128 */ table[128] =1278;
/* 129 */ table[129] =1290;
/* 130 */ table[130] =1305;
/* 131 */ table[131] =1322;
/* 132 */ table[132] =1339;
/* 133 */ table[133] =1356;
/* 134 */ table[134] =1371;
/* 135 */ table[135] =1386;
/* 136 */ table[136] =1403;
/* 137 */ table[137] =1420;
/* 138 */ table[138] =1436;
/* 139 */ table[139] =1452;
/* 140 */ table[140] =1468;
/* 141 */ table[141] =1484;
/* 142 */ table[142] =1499;
/* 143 */ table[143] =1516;
/* 144 */ table[144] =1532;
/* 145 */ table[145] =1548;
/* 146 */ table[146] =1564;
/* 147 */ table[147] =1579;
/* 148 */ table[148] =1597;
/* 149 */ table[149] =1616;
/* 150 */ table[150] =1634;
/* 151 */ table[151] =1635;
/* 152 */ table[152] =1654;
/* 153 */ table[153] =1672;
/* 154 */ table[154] =1673;
/* 155 */ table[155] =1691;
/* 156 */ table[156] =1699;
/* 157 */ table[157] =1718;
/* 158 */ table[158] =1738;
/* 159 */ table[159] =1758;
/* 160 */ table[160] =1778;
/* 161 */ table[161] =1787;
/* 162 */ table[162] =1807;
/* 163 */ table[163] =1827;
/* 164 */ table[164] =1847;
/* 165 */ table[165] =1867;
/* 166 */ table[166] =1887;
/* 167 */ table[167] =1907;
/* 168 */ table[168] =1928;
/* 169 */ table[169] =1949;
/* 170 */ table[170] =1970;
/* 171 */ table[171] =1979;
/* 172 */ table[172] =2000;
/* 173 */ table[173] =2021;
/* 174 */ table[174] =2042;
/* 175 */ table[175] =2063;
/* 176 */ table[176] =2084;
/* 177 */ table[177] =2105;
/* 178 */ table[178] =2113;
/* 179 */ table[179] =2114;
/* 180 */ table[180] =2116;
/* 181 */ table[181] =2120;
/* 182 */ table[182] =2121;
/* 183 */ table[183] =2126;
/* 184 */ table[184] =2132;
/* 185 */ table[185] =2139;
/* 186 */ table[186] =2149;
/* 187 */ table[187] =2161;
/* 188 */ table[188] =2173;
/* 189 */ table[189] =2185;
/* 190 */ table[190] =2195;
/* 191 */ table[191] =2205;
/* 192 */ table[192] =2217;
/* 193 */ table[193] =2229;
/* 194 */ table[194] =2240;
/* 195 */ table[195] =2251;
/* 196 */ table[196] =2262;
/* 197 */ table[197] =2273;
/* 198 */ table[198] =2283;
/* 199 */ table[199] =2295;
/* 200 */ table[200] =2306;
/* 201 */ table[201] =2317;
/* 202 */ table[202] =2328;
/* 203 */ table[203] =2338;
/* 204 */ table[204] =2360;
/* 205 */ table[205] =2382;
/* 206 */ table[206] =2404;
/* 207 */ table[207] =2413;
/* 208 */ table[208] =2435;
/* 209 */ table[209] =2457;
/* 210 */ table[210] =2479;
/* 211 */ table[211] =2501;
/* 212 */ table[212] =2523;
/* 213 */ table[213] =2545;
/* 214 */ table[214] =2553;
/* 215 */ table[215] =2555;
/* 216 */ table[216] =2557;
/* 217 */ table[217] =2559;
/* 218 */ table[218] =2561;
/* 219 */ table[219] =2563;
/* 220 */ table[220] =2565;
/* 221 */ table[221] =2566;
/* 222 */ table[222] =2579;
/* 223 */ table[223] =2589;
/* 224 */ table[224] =2599;
/* 225 */ table[225] =2605;
/* 226 */ table[226] =2610;
/* 227 */ table[227] =2622;
/* 228 */ table[228] =2636;
/* 229 */ table[229] =2641;
/* 230 */ table[230] =2656;
/* 231 */ table[231] =2671;
/* 232 */ table[232] =2686;
/* 233 */ table[233] =2695;
/* 234 */ table[234] =2710;
/* 235 */ table[235] =2725;
/* 236 */ table[236] =2740;
/* 237 */ table[237] =2755;
/* 238 */ table[238] =2770;
/* 239 */ table[239] =2785;
/* 240 */ table[240] =2790;
/* 241 */ table[241] =2798;
/* 242 */ table[242] =2800;
/* 243 */ table[243] =2808;
/* 244 */ table[244] =2813;
/* 245 */ table[245] =2822;
/* 246 */ table[246] =2828;
/* 247 */ table[247] =2839;
/* 248 */ table[248] =2841;
/* 249 */ table[249] =2843;
/* 250 */ table[250] =2845;
/* 251 */ table[251] =2850;
/* 252 */ table[252] =2851;
/* 253 */ table[253] =2852;
/* 254 */ table[254] =2853;
/* 255 */ table[255] =2854;
/* 256 */ table[256] =2859;
/* 257 */ table[257] =2860;
/* 258 */ table[258] =2861;
/* 259 */ table[259] =2862;
/* 260 */ table[260] =2867;
/* 261 */ table[261] =2869;
/* 262 */ table[262] =2871;
/* 263 */ table[263] =2873;
/* 264 */ table[264] =2875;
/* 265 */ table[265] =2877;
/* 266 */ table[266] =2879;
/* 267 */ table[267] =2881;
/* 268 */ table[268] =2883;
/* 269 */ table[269] =2885;
/* 270 */ table[270] =2887;
/* 271 */ table[271] =2888;
/* 272 */ table[272] =2900;
/* 273 */ table[273] =2914;
/* 274 */ table[274] =2919;
/* 275 */ table[275] =2934;
/* 276 */ table[276] =2949;
/* 277 */ table[277] =2964;
/* 278 */ table[278] =2973;
/* 279 */ table[279] =2988;
/* 280 */ table[280] =3003;
/* 281 */ table[281] =3018;
/* 282 */ table[282] =3033;
/* 283 */ table[283] =3048;
/* 284 */ table[284] =3063;
/* 285 */ table[285] =3072;
/* 286 */ table[286] =3091;
/* 287 */ table[287] =3101;
/* 288 */ table[288] =3107;
/* 289 */ table[289] =3112;
/* 290 */ table[290] =3117;
/* 291 */ table[291] =3125;
/* 292 */ table[292] =3130;
/* 293 */ table[293] =3139;
/* 294 */ table[294] =3150;
/* 295 */ table[295] =3164;
/* 296 */ table[296] =3180;
/* 297 */ table[297] =3196;
/* 298 */ table[298] =3212;
/* 299 */ table[299] =3226;
/* 300 */ table[300] =3240;
/* 301 */ table[301] =3256;
/* 302 */ table[302] =3272;
/* 303 */ table[303] =3287;
/* 304 */ table[304] =3302;
/* 305 */ table[305] =3317;
/* 306 */ table[306] =3332;
/* 307 */ table[307] =3346;
/* 308 */ table[308] =3362;
/* 309 */ table[309] =3377;
/* 310 */ table[310] =3392;
/* 311 */ table[311] =3407;
/* 312 */ table[312] =3421;
/* 313 */ table[313] =3430;
/* 314 */ table[314] =3439;
/* 315 */ table[315] =3448;
/* 316 */ table[316] =3457;
/* 317 */ table[317] =3477;
/* 318 */ table[318] =3497;
/* 319 */ table[319] =3517;
/* 320 */ table[320] =3537;
/* 321 */ table[321] =3557;
/* 322 */ table[322] =3577;
/* 323 */ table[323] =3597;
/* 324 */ table[324] =3617;
}

    /**
     * Records the operand code for the op about to be built. While a sub-object (10) is pending,
     * the code goes to nextOpType instead, so opType keeps 10 and buildSubObject can later build
     * the inner op; a second code here replaces the first.
     */
    public void setOperand(int op) {
        if (opType == 10) {
            nextOpType = op;
        } else {
            opType = op;
        }
    }

    /**
     * Pushes the current literal in the form currentToken selects. Numbers come from longValue,
     * Booleans from boolValue, strings from name between startPos and endPos; 17 pushes the null
     * marker that builders turn into a null field.
     */
    public void pushValue() {
        switch (this.currentToken) {
            case 17:
                this.valueStack.addElement(new EndMarker());
                break;
            case 18:
                this.valueStack.addElement(new Long(this.longValue));
                break;
            case 19:
                this.valueStack.addElement(new LongValue(this.longValue));
                break;
            case 20:
                this.valueStack.addElement(new Boolean(this.boolValue));
                break;
            case 21:
                // substring(startPos, endPos) copies the marked token: startPos 3 and endPos 7
                // give the four characters at 3 to 6. name must be set and 0 <= startPos <= endPos
                // <= its length, or substring throws.
                this.valueStack.addElement(new String(this.name.substring(this.startPos, this.endPos)));
                break;
            case 22:
                this.valueStack.addElement(new StringValue(this.name.substring(this.startPos, this.endPos)));
                break;
            default:
                // fail throws, so nothing is pushed for an unknown token type.
                fail("Invalid variant type");
                break;
        }
    }

    /**
     * Starts a nested frame list; frames built from now on go into it until popQuery takes it off.
     */
    public void beginContainer() {
        this.containerStack.addElement(new Vector());
    }

    /**
     * Digits are folded in with the sign already applied. In base 10 with longValue -12 and digit
     * 3, the result is -12*10-3 = -123. Subtracting for negatives lets the most negative long be
     * reached without first overflowing its positive magnitude. tokenFlag (the sign) must be set
     * before the first digit arrives.
     */
    public void accumulateDigit(int value, int base) {
        if (this.tokenFlag) {
            this.longValue = (this.longValue * base) - value;
        } else {
            this.longValue = (this.longValue * base) + value;
        }
    }

    /**
     * Adds an opening frame (kind 1) to the innermost container.
     */
    public void pushSingle() {
        Frame f = new Frame();
        f.kind = 1;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    /**
     * Adds a closing frame (kind 2) to the innermost container.
     */
    public void pushEmptyFrame() {
        Frame f = new Frame();
        f.kind = 2;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    /**
     * Adds a '|' frame (kind 3) to the innermost container.
     */
    public void pushGroup() {
        Frame f = new Frame();
        f.kind = 3;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    /**
     * Builds the test op now from opType and the values on valueStack and adds it as a kind 4
     * frame, so operator and operands must all be known before this runs.
     */
    public void pushTestOp() {
        Frame f = new Frame();
        f.kind = 4;
        f.node = readTestOp();
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    /**
     * The key must have been pushed before its value: the top of valueStack is taken as the value
     * and the one below it as the key. Fewer than two entries makes lastElement throw. A repeated
     * key replaces the earlier value in options.
     */
    public void storeLastPair() {
        Object value = this.valueStack.lastElement();
        this.valueStack.removeElementAt(this.valueStack.size() - 1);
        Object key = this.valueStack.lastElement();
        this.valueStack.removeElementAt(this.valueStack.size() - 1);
        this.options.put(key, value);
    }

    /**
     * Same as buildQueryWithHints with no hints, so no hints field is written.
     */
    public Record buildQuery(String[] tokens, int count, LongValue mask, String name) {
        return buildQueryWithHints(tokens, count, mask, name, null);
    }

    /**
     * Parses the first count strings, each from a fresh reset, and gathers the test specs of those
     * that were accepted into one ScQuery record with fixed header fields. A fail in any string
     * throws and no record is returned.
     */
    public Record buildQueryWithHints(String[] tokens, int count, LongValue mask, String name, String hints) {
        Vector specs = new Vector();
        Record query = new Record();

        // tokens must hold at least count entries; a count of 0 gives an empty spec list.
        for (int i = 0; i < count; i++) {
            reset();
            Record spec = parseQuery(tokens[i]);
            // A string that never reached accept gives null and is left out, so test_specs can be
            // shorter than count.
            if (spec != null) {
                specs.addElement(spec);
            }
        }

        query.setName("ScQuery");
        query.setLong("chid_min", new Long(0L));
        query.setNumber("id", new LongValue(0L));
        query.setBoolean("ignore_chid_min", new Boolean(false));
        // The mask is stored as given.
        query.setNumber("notify_mask", mask);
        query.setObject("test_specs", specs);
        query.setTextValue("path", new StringValue(name));

        // hints is written only when supplied.
        if (hints != null) {
            query.setString("hints", hints);
        }

        return query;
    }

    /**
     * Builds the record for the current opType from the values on valueStack. Every op code
     * consumes its own values, so callers must push them first; an opType of 0 or out of range
     * fails.
     */
    public Record readTestOp() {
        Record rec;
        // Each case maps one operand code to one built record. Codes 3 to 9 pick a comparison op
        // by name; 10, 11 and 12 use their own builders, and 11 also reads mapType.
        switch (opType) {
            case 3:
                rec = buildField("ScEqualOp.ScTestOp");
                break;
            case 4:
                rec = buildField("ScCaselessCompareOp.ScTestOp");
                break;
            case 5:
                rec = buildField("ScGreaterThanEqualOp.ScTestOp");
                break;
            case 6:
                rec = buildField("ScGreaterThanOp.ScTestOp");
                break;
            case 7:
                rec = buildField("ScLessThanEqualOp.ScTestOp");
                break;
            case 8:
                rec = buildField("ScLessThanOp.ScTestOp");
                break;
            case 9:
                rec = buildField("ScNotEqualOp.ScTestOp");
                break;
            case 10:
                rec = buildSubObject();
                break;
            case 11:
                rec = buildMapOp(mapType);
                break;
            case 12:
                rec = buildFieldsNotEqual();
                break;
            default:
                fail("Invalid op type");
                rec = null;
                break;
        }

        // hasDefault is kept while a sub-object (10) is open, and cleared after any other op.
        if (opType != 10) {
            // Cleared so a default flag set for one op does not reach the next.
            hasDefault = false;
        }
        // Set back to 0 so the next op needs its own setOperand; without one, this method fails.
        opType = 0;
        return rec;
    }

    @SneakyThrows
    public void fail(String message) {
        throw new RecordException(message);
    }
}
