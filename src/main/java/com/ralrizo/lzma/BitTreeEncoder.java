package com.ralrizo.lzma;

import java.io.IOException;

/**
 * lzma-java's bit-tree encoder, with its static reverse coding of a tree stored inside a shared
 * probability array (the distance footers) under the names LZMAOutputStream calls.
 */
class BitTreeEncoder extends lzma.sdk.rangecoder.BitTreeEncoder {
	BitTreeEncoder(int numBitLevels) {
		super(numBitLevels);
	}
	
	static void reverseEncodeAt(short[] models, int startIndex, RangeEncoder rangeEncoder, int numBitLevels, int symbol) throws IOException {
		reverseEncode(models, startIndex, rangeEncoder, numBitLevels, symbol);
	}
	
	static int reverseGetPriceAt(short[] models, int startIndex, int numBitLevels, int symbol) {
		return reverseGetPrice(models, startIndex, numBitLevels, symbol);
	}
}
