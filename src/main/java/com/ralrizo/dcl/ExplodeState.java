package com.ralrizo.dcl;

class ExplodeState {
    ExplodeState() {
    }

    int inPos;
    int outPos;
    int bitCount;
    int bitBuffer;
    int literalBits;
    int distanceBits;
    int mode;
    int dictionarySize;

    /**
     * Same 8708 data bytes as ImplodeState.window.
     */
    byte[] window = new byte[8708];
    /**
     * Same 2048 bytes that ImplodeOutputStream.flushBuffer writes at a time.
     */
    byte[] inputBuffer = new byte[2048];
    byte[] litLengthTable = new byte[256];
    byte[] litCodeTable = new byte[256];
    byte[] litSymbolTable = new byte[256];
    byte[] distLengthTable = new byte[256];
    byte[] distTable = new byte[128];
    byte[] lenTable = new byte[256];
    byte[] symbolTable = new byte[256];
    byte[] codeLengths = new byte[64];
    byte[] lengthBase = new byte[16];
    byte[] lengthExtra = new byte[16];
    char[] lengthCodes = new char[16];
}
