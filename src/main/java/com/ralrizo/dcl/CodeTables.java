package com.ralrizo.dcl;

/**
 * The fixed DCL implode code tables under the names ImplodeOutputStream uses: the same tables
 * that ExplodeInputStream decodes with.
 */
class CodeTables {
	static final byte[] asciiLengths = ExplodeTables.asciiCodeBits;
	static final char[] asciiCodes = ExplodeTables.asciiCodes;
	static final byte[] lengthBits = ExplodeTables.lengthCodeBits;
	static final char[] lengthCodes = ExplodeTables.lengthCodes;
	static final byte[] lengthExtraBits = ExplodeTables.lengthExtraBits;
	static final byte[] distLengths = ExplodeTables.distanceCodeBits;
	static final char[] distCodes = ExplodeTables.distanceCodes;
}
