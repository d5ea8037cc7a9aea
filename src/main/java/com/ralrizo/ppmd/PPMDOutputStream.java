package com.ralrizo.ppmd;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link PPMDOutputStream} encodes data with PPMd variant I revision 1 (ZIP method 98), restoration
 * method 0 (restart). The caller writes the two-byte method header first; close() encodes the end
 * marker, flushes the coder and closes the target stream.
 */
public class PPMDOutputStream extends OutputStream {
    private final OutputStream output;
    private Model model;

    /**
     * Construct a new output stream writing to the specified stream.
     *
     * @param output the target stream.
     * @param memMB  the model memory in megabytes.
     * @param order  the model order.
     */
    public PPMDOutputStream(OutputStream output, int memMB, int order) {
        this.output = output;
        model = new Model(memMB, order, Model.RESTORE_RESTART);
        model.startEncoding(output);
    }

    @Override
    public void write(int b) throws IOException {
        model.encodeChar(b & 0xFF);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            model.encodeChar(b[off + i] & 0xFF);
        }
    }

    @Override
    public void close() throws IOException {
        if (model != null) {
            model.encodeChar(-1);
            model.flushEncoder();
            model = null;
            output.close();
        }
    }
}
