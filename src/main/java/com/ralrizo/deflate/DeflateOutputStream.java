package com.ralrizo.deflate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes raw deflate data (method 8), or with standard false enhanced deflate (Deflate64, method
 * 9). The Deflate64 stream codes literals alone: with no matches it uses none of the length and
 * distance codes that Deflate64 reads differently, so it is valid for either method.
 */
public class DeflateOutputStream extends DeflaterOutputStream {
    public DeflateOutputStream(OutputStream out, int level, boolean standard) {
        super(out, new Deflater(level, true));
        if (!standard) {
            def.setStrategy(Deflater.HUFFMAN_ONLY);
        }
    }

    /**
     * Finishes the data, closes the underlying stream and frees the deflater.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            def.end();
        }
    }
}
