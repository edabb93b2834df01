package app.tables;

/**
 * Holds fixed lookup data that is built once per class load; nothing in this class changes after
 * initialization apart from arrays passed in to be filled.
 */
public class ByteTable {
    /**
     * This runs during class initialization. If createCharClasses throws, the class fails to
     * initialize and every later use of ByteTable fails with it.
     */
    private static final char[] charClasses = createCharClasses();

    // Fills the table with its precomputed entries.
    private static void fillTable3(short[] table) {
        // Writes every index from 0 through 2940 in order, so the array passed in must have a
        // length of at least 2941. A shorter array throws ArrayIndexOutOfBoundsException partway
        // through, and the entries already written stay written. Indexes past 2940 are never
        // touched. The caller's array is changed in place and nothing is returned. The largest
        // value stored is 679, well inside the short range, so no entry overflows or turns
        // negative. Many runs of entries repeat earlier runs with only one or two values changed.
        // Each copy is written out in full, so editing one run does not change the others.
        table[0] = 1;
        table[1] = 1;
        table[2] = 3;
        table[3] = 2;
        table[4] = 4;
        table[5] = 5;
        table[6] = 1;
        table[7] = 2;

        table[8] = 2;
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
        table[19] = 6;
        table[20] = 8;
        table[21] = 7;
        table[22] = 9;
        table[23] = 10;

        table[24] = 7;
        table[25] = 7;
        table[26] = 6;
        table[27] = 12;
        table[28] = 11;
        table[29] = 11;
        table[30] = 11;
        table[31] = 11;

        table[32] = 11;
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
        table[2939] = 6;
        // This is the last index written and one of only two entries set to 0; the other is index
        // 9. Growing the table means adding assignments after this one, and callers must then
        // supply a longer array.
        table[2940] = 0;
    }
}
