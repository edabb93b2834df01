package app.tables;

import java.util.Hashtable;
import java.util.Vector;

import lombok.SneakyThrows;

public class ByteTable {
    /**
     * Built once when the class loads. A failure in createEncodedBytes surfaces as an
     * initialization error on first use of the class.
     */
    private final static byte[] encodedTable = createEncodedBytes();
    /**
     * Writes 325 entries, so the array passed in needs at least that length or this throws
     * ArrayIndexOutOfBoundsException. Values start at 0 and never decrease from one index to the
     * next, and entries 0 and 1 are both 0. Keep that order when editing.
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

    private String name;
    private int startPos;
    private int endPos;
    private boolean boolValue;
    private long longValue;
    private int currentToken;
    private boolean negative;
    private boolean opFlag;
    private int opType;
    private int nextOpType;
    private int opArgument;
    private Vector valueStack;
    private Hashtable pairs;
    private Vector containerStack;
    private boolean stateFlag;

    /**
     * While a sub-object op (10) is pending, the new operand goes to nextOpType so the pending one
     * is not overwritten. In every other state it replaces opType directly.
     */
    public void setOperand(int op) {
        if (opType == 10) {
            nextOpType = op;
        } else {
            opType = op;
        }
    }

    /**
     * Token 18 pushes a plain Long and 19 pushes a LongValue from the same longValue. Token 21
     * pushes a plain String and 22 a StringValue. Consumers can tell these apart by type, so the
     * two in each pair are not interchangeable.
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
                // The text is name from startPos inclusive to endPos exclusive. It needs 0 <=
                // startPos <= endPos <= name.length(), or substring throws.
                this.valueStack.addElement(new String(this.name.substring(this.startPos, this.endPos)));
                break;
            case 22:
                this.valueStack.addElement(new StringValue(this.name.substring(this.startPos, this.endPos)));
                break;
            default:
                // fail always throws, so an unknown token pushes nothing.
                fail("Invalid variant type");
                break;
        }
    }

    /**
     * Each push* frame method appends to the newest container. Calling one before any
     * beginContainer makes lastElement throw NoSuchElementException.
     */
    public void beginContainer() {
        this.containerStack.addElement(new Vector());
    }

    /**
     * Digits are folded in with the sign already applied. In base 10 with longValue -12 and digit
     * 3, the result is -12*10-3 = -123. Subtracting for negatives lets the most negative long be
     * reached without first overflowing its positive magnitude. negative must be set before the
     * first digit arrives.
     */
    public void accumulateDigit(int value, int base) {
        if (this.negative) {
            this.longValue = (this.longValue * base) - value;
        } else {
            this.longValue = (this.longValue * base) + value;
        }
    }

    /**
     * Frame kinds are fixed here: 1 single, 2 empty, 3 group, 4 test op. Only kind 4 carries a
     * node.
     */
    public void pushSingle() {
        Frame f = new Frame();
        f.kind = 1;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    public void pushEmptyFrame() {
        Frame f = new Frame();
        f.kind = 2;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    public void pushGroup() {
        Frame f = new Frame();
        f.kind = 3;
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    public void pushTestOp() {
        Frame f = new Frame();
        f.kind = 4;
        // readTestOp consumes the current opType and resets it to 0. Calling this twice without a
        // new setOperand makes the second call fail.
        f.node = readTestOp();
        ((Vector) this.containerStack.lastElement()).addElement(f);
    }

    /**
     * The key must have been pushed before its value: the top of valueStack is taken as the value
     * and the one below it as the key. Fewer than two entries makes lastElement throw. A repeated
     * key replaces the earlier value in pairs.
     */
    public void storeLastPair() {
        Object value = this.valueStack.lastElement();
        this.valueStack.removeElementAt(this.valueStack.size() - 1);
        Object key = this.valueStack.lastElement();
        this.valueStack.removeElementAt(this.valueStack.size() - 1);
        this.pairs.put(key, value);
    }

    public Record buildQuery(String[] tokens, int count, LongValue mask, String name) {
        return buildQueryWithHints(tokens, count, mask, name, null);
    }

    public Record buildQueryWithHints(String[] tokens, int count, LongValue mask, String name, String hints) {
        Vector specs = new Vector();
        Record query = new Record();

        // Only the first count tokens are read, so count must not exceed tokens.length. Parser
        // state is reset before each token so nothing carries over between specs. A null spec is
        // dropped, which can leave test_specs empty.
        for (int i = 0; i < count; i++) {
            reset();
            Record spec = parseQuery(tokens[i]);
            if (spec != null) {
                specs.addElement(spec);
            }
        }

        // The record is always filled with these fixed defaults; only notify_mask, test_specs and
        // path come from the arguments.
        query.setName("ScQuery");
        query.setLong("chid_min", new Long(0L));
        query.setLongValue("id", new LongValue(0L));
        query.setBoolean("ignore_chid_min", new Boolean(false));
        query.setLongValue("notify_mask", mask);
        query.setObject("test_specs", specs);
        query.setTextValue("path", new StringValue(name));

        // The hints field is set only when hints are given. buildQuery passes null, so its records
        // never carry hints.
        if (hints != null) {
            query.setString("hints", hints);
        }

        return query;
    }

    public Record readTestOp() {
        Record rec;
        // Each case maps one operand code to one built record. Codes 3 to 9 pick a comparison op
        // by name; 10, 11 and 12 use their own builders, and 11 also reads opArgument.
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
                rec = buildMapOp(opArgument);
                break;
            case 12:
                rec = buildFieldsNotEqual();
                break;
            default:
                fail("Invalid op type");
                // Unreachable because fail throws, but the assignment keeps rec definitely
                // assigned for the compiler.
                rec = null;
                break;
        }

        // opFlag is kept while a sub-object (10) is open, and cleared after any other op.
        if (opType != 10) {
            opFlag = false;
        }
        // Cleared on every path, so the next op must be supplied through setOperand before another
        // read.
        opType = 0;
        return rec;
    }

    /**
     * SneakyThrows lets RecordException be thrown without a throws clause on this method or its
     * callers. Callers cannot rely on a checked-exception signature to see it.
     */
    @SneakyThrows
    public void fail(String message) {
        throw new RecordException(message);
    }

    private class EndMarker {
    }

    private class Frame {
        Record node;
        int kind;
    }
}
