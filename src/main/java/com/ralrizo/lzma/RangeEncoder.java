package com.ralrizo.lzma;

/**
 * The LZMA range encoder and its price tables, as lzma-java's SDK encoder provides them.
 */
class RangeEncoder extends lzma.sdk.rangecoder.Encoder {
}
