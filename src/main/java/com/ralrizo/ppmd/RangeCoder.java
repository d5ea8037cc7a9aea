package com.ralrizo.ppmd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The carryless range coder of PPMd variant I. low, range and code are unsigned 32-bit values held
 * in ints. The model sets lowCount, highCount and scale for each symbol; the same fields serve the
 * decoder and the encoder.
 */
class RangeCoder {
    private static final int TOP = 1 << 24;
    private static final int BOT = 1 << 15;

    public int lowCount;
    public int highCount;
    public int scale;

    private int low;
    private int range;
    private int code;
    private InputStream input;
    private OutputStream output;

    public void initDecoder(InputStream in) throws IOException {
        input = in;
        low = 0;
        code = 0;
        range = -1;
        for (int i = 0; i < 4; i++) {
            code = (code << 8) | readByte();
        }
    }

    public void initEncoder(OutputStream out) {
        output = out;
        low = 0;
        range = -1;
    }

    private int readByte() throws IOException {
        int b = input.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of PPMd data");
        }
        return b;
    }

    // Divides the range by scale and returns the count the code stands for.
    public int getCurrentCount() {
        range = Integer.divideUnsigned(range, scale);
        return Integer.divideUnsigned(code - low, range);
    }

    // The same for a total of 1 << shift.
    public int getCurrentShiftCount(int shift) {
        range >>>= shift;
        return Integer.divideUnsigned(code - low, range);
    }

    // Decoder side: narrows to [lowCount, highCount) of the range already divided.
    public void removeSubrange() {
        low += range * lowCount;
        range *= highCount - lowCount;
    }

    // Encoder side: narrows to [lowCount, highCount) out of scale.
    public void encode() {
        range = Integer.divideUnsigned(range, scale);
        removeSubrange();
    }

    // Encoder side: narrows to [lowCount, highCount) out of 1 << shift.
    public void encodeShift(int shift) {
        range >>>= shift;
        removeSubrange();
    }

    // Shifts a byte out while the top byte of low is settled, or while the range is too small, in
    // which case it is cut so that low + range ends on a multiple of BOT.
    private boolean mustShift() {
        if (Integer.compareUnsigned(low ^ (low + range), TOP) < 0) {
            return true;
        }
        if (Integer.compareUnsigned(range, BOT) < 0) {
            range = -low & (BOT - 1);
            return true;
        }
        return false;
    }

    public void decoderNormalize() throws IOException {
        while (mustShift()) {
            code = (code << 8) | readByte();
            range <<= 8;
            low <<= 8;
        }
    }

    public void encoderNormalize() throws IOException {
        while (mustShift()) {
            output.write(low >>> 24);
            range <<= 8;
            low <<= 8;
        }
    }

    public void flush() throws IOException {
        for (int i = 0; i < 4; i++) {
            output.write(low >>> 24);
            low <<= 8;
        }
    }
}
