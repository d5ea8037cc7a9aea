package com.ralrizo.ppmd;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link PPMDInputStream} decodes PPMd variant I revision 1 data (ZIP method 98). The two-byte
 * method header has been read by the caller; the stream ends at the PPMd end marker. The header's
 * restoration method is not handed in, so the model restarts when its memory is full.
 */
public class PPMDInputStream extends InputStream {
    private final InputStream input;
    private final int memMB;
    private final int order;
    private Model model;
    private boolean finished;

    /**
     * Construct a new input stream using the specified source stream.
     *
     * @param input the compressed input stream, positioned after the method header.
     * @param memMB the model memory in megabytes.
     * @param order the model order.
     */
    public PPMDInputStream(InputStream input, int memMB, int order) {
        this.input = input;
        this.memMB = memMB;
        this.order = order;
    }

    @Override
    public int read() throws IOException {
        if (finished) {
            return -1;
        }
        if (model == null) {
            model = new Model(memMB, order, Model.RESTORE_RESTART);
            model.startDecoding(input);
        }
        int c;
        try {
            c = model.decodeChar();
        }
        catch (RuntimeException e) {
            // Bad data can lead the model to offsets outside its memory.
            throw new IOException("Bad PPMd data", e);
        }
        if (c < 0) {
            finished = true;
            model = null;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        model = null;
        input.close();
    }
}
