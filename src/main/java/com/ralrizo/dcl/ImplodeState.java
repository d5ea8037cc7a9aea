package com.ralrizo.dcl;

class ImplodeState {
  ImplodeState() {
  }
  int matchDistance;
  int outPos;
  int bitPos;
  int distBits;
  int lowBitMask;
  int mode;
  int dictSize;
  byte[] distLengths = new byte[64];
  char[] distCodes = new char[64];
  byte[] litLengths = new byte[774];
  char[] litCodes = new char[774];
  int[] links = new int[518];
  char[] heads = new char[2305];
  byte[] outBuf = new byte[2050];
  /**
   * History, a 4096-byte block and 516 lookahead bytes: 4096 + 4096 + 516 = 8708, and one byte
   * more that hashing the position after the last data byte reads.
   */
  byte[] window = new byte[8709];
  char[] chain = new char[8708];

}
