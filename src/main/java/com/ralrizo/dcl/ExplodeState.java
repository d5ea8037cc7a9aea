/*
 * Holds decoder state and has no behaviour of its own. It keeps input and output positions, a bit
 * buffer, an 8708-byte window and a 2048-byte input buffer, plus byte and char tables for literal,
 * length and distance codes.
 */
package com.ralrizo.dcl;

class ExplodeState {
    ExplodeState() {
    }

    int dataType;
    int outPos;
    int distanceBits;
    int distanceMask;
    int bitBuffer;
    int extraBits;
    int inPos;
    int inBytes;

    /**
     * Same 8708 data bytes as ImplodeState.window.
     */
    byte[] window = new byte[8708];
    byte[] inputBuffer = new byte[2048];
    byte[] distanceCodeTable = new byte[256];
    byte[] lengthCodeTable = new byte[256];
    byte[] asciiTable = new byte[256];
    byte[] asciiTableShift4 = new byte[256];
    byte[] asciiTableShift6 = new byte[128];
    byte[] asciiTableShift8 = new byte[256];
    byte[] asciiCodeBits = new byte[256];
    byte[] distanceCodeBits = new byte[64];
    byte[] lengthCodeBits = new byte[16];
    byte[] lengthExtraBits = new byte[16];
    char[] lengthBases = new char[16];
}
