/*
 * Decompresses DCL Implode data through a state machine driven from read. State 0 parses the
 * header and builds lookup tables, and state 1 decodes literals and back-references into a sliding
 * window. State 2 hands out a full 4096-byte block, state 3 hands out the final partial block, and
 * state 4 marks the end of the stream. The window keeps 4096 bytes of history before outPos so
 * back-references can reach output that was already returned; once a block is drained, the newer
 * bytes slide down to become the history. All decoders share one bit buffer that consumeBits
 * refills from the input.
 */
package com.ralrizo.dcl;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link ExplodeInputStream} implements decompression of the DCL Implode compression method.
 */
public class ExplodeInputStream extends InputStream {
    /**
     * 0 header pending, 1 decoding, 2 full block ready, 3 final block ready, 4 finished.
     */
    protected int      state;

    /**
     * Input stream.
     */
    private InputStream input;

    /**
     * Offset of the next byte to return within the exposed block, which starts at window[4096].
     */
    private int readPos;
    /**
     * Length of the exposed block: 4096 in state 2, the leftover count in state 3.
     */
    private int windowEnd;
    private ExplodeState decoder;

    /**
     * Construct a new input stream using the specified source stream.
     *
     * @param input        the compressed input stream.
     */
    public ExplodeInputStream(InputStream input) {
        this.input = input;
        state = 0;
    }

    /**
     * Decodes a copy distance.
     *
     * @param length the copy length; a length of 2 takes only two low bits.
     * @return the decoded distance, or 0 if the input ended.
     */
    private char decodeDistance(char length) throws IOException {
        char ret;

        // The low 8 bits of the buffer index a 256-entry table that yields a distance symbol
        // 0..63.
        char sym = (char) decoder.distanceCodeTable[decoder.bitBuffer & 0xFF];
        if (consumeBits(decoder.distanceCodeBits[sym]))
            ret = '\0';
        else {
            int value;
            // For length 2 only two low bits follow: symbol 5 with bits 0b10 gives (5<<2|2)+1 =
            // 23.
            if (length == 2) {
                /* grab two bits */
                value = (char) (((char) (sym << 2)) | (decoder.bitBuffer & 0x03));
                if (consumeBits(2))
                    return '\0';
            } else { /* grab bit count bits */
                // Otherwise distanceBits low bits follow; with 6 bits, symbol 63 and low bits 63
                // give the largest distance, 4096, which equals the history kept before outPos.
                value = (char) (((char) (sym << decoder.distanceBits)) | (decoder.bitBuffer & decoder.distanceMask));
                if (consumeBits(decoder.distanceBits))
                    return '\0';
            }
            // Adding 1 makes distances start at 1, so 0 can signal end of input.
            ret = (char) (value + 1);
        }
        return ret;
    }

    /**
     * Reads the first input block, decodes the compression header and builds the decoding tables.
     */
    private void readHeader() throws IOException {

        decoder = new ExplodeState();

        decoder.inPos = 2048;
        // The first input block is read whole; the header needs at least four bytes of it.
        decoder.inBytes = input.read(decoder.inputBuffer);
        if (decoder.inBytes < 4) {
            throw new IOException("Bad compression data");
        }

        decoder.dataType = decoder.inputBuffer[0] & 0xff; /* binary or ASCII */
        decoder.distanceBits = decoder.inputBuffer[1] & 0xff; /* number of bits in dictionary mask */
        decoder.bitBuffer = decoder.inputBuffer[2] & 0xff; /* first bits of compressed data */
        decoder.extraBits = 0;

        decoder.inPos = 3;

        if (decoder.distanceBits < 4 || decoder.distanceBits > 6)
            throw new IOException("Invalid dictionary size: " + decoder.distanceBits * 2 * 64);

        // distanceBits 4 gives mask 0x0F and 6 gives 0x3F.
        decoder.distanceMask = 0xffff >> (16 - decoder.distanceBits); // mask for the low distance bits
        switch (decoder.dataType) {
        case 0: /* binary data */
            break;
        case 1: /* entire alphabet */
            // The code lengths are copied into per-stream arrays because buildAsciiTables rewrites
            // asciiCodeBits.
            System.arraycopy(ExplodeTables.asciiCodeBits, 0, decoder.asciiCodeBits, 0, ExplodeTables.asciiCodeBits.length);
            buildAsciiTables();
            break;
        default:
            throw new IOException("Invalid mode: " + decoder.dataType);
        }

        System.arraycopy(ExplodeTables.lengthCodeBits, 0, decoder.lengthCodeBits, 0, ExplodeTables.lengthCodeBits.length);
        buildTable(16, decoder.lengthCodeBits, ExplodeTables.lengthCodes, decoder.lengthCodeTable);

        System.arraycopy(ExplodeTables.lengthExtraBits, 0, decoder.lengthExtraBits, 0, ExplodeTables.lengthExtraBits.length);
        System.arraycopy(ExplodeTables.lengthBases, 0, decoder.lengthBases, 0, ExplodeTables.lengthBases.length);

        System.arraycopy(ExplodeTables.distanceCodeBits, 0, decoder.distanceCodeBits, 0, ExplodeTables.distanceCodeBits.length);
        buildTable(64, decoder.distanceCodeBits, ExplodeTables.distanceCodes, decoder.distanceCodeTable);

        // outPos starts just after the 4096-byte history area.
        decoder.outPos = 4096;
        state = 1;
    }

    /**
     * Build a decoding bit table.
     *
     * @param size     the number of elements to process.
     * @param bits     the element containing the encoded bit count.
     * @param codes    the element containing the code.
     * @param ret      the output table to fill.
     */
    private void buildTable(int size, byte bits[], char codes[], byte ret[]) {

        // Codes are read LSB-first, so every byte whose low bits match a code decodes to the same
        // symbol: a 3-bit code 0b101 fills entries 5, 13, 21 and so on up to 253.
        int j, k;
        for (j = size - 1; j >= 0; j--) {
            k = 1 << (bits[j] & 0xff);
            int n = (codes[j]) & 0xff;
            do {
                ret[n] = (byte) j;
                n += k;
            } while (n < 0x100);
        }
    }

    /**
     * Drops bits from the bit buffer, refilling it from the input as needed.
     *
     * @return true if the input ended.
     */
    private boolean consumeBits(int bitCount) throws IOException {

        // The buffer holds 8 + extraBits valid bits, so lookups on its low 8 bits see real data;
        // when enough spare bits exist they are simply shifted out.
        if (bitCount <= decoder.extraBits) {
            decoder.bitBuffer >>= bitCount;
            decoder.extraBits -= bitCount;
            return false;
        } else {
            // Otherwise the spare bits are dropped, the next byte goes above bit 8, and the rest
            // is shifted out: with extraBits 3 and bitCount 5, the buffer shifts by 3, gains a
            // byte, shifts by 2 and keeps 6 spare bits.
            decoder.bitBuffer >>= decoder.extraBits;
            // When the block is used up the next one is read into inputBuffer; -1 from the input
            // ends decoding.
            if (decoder.inPos == decoder.inBytes) {
                decoder.inPos = 2048;
                decoder.inBytes = input.read(decoder.inputBuffer);
                if (decoder.inBytes == -1) {
                    return true;
                }
                decoder.inPos = 0;
            }
            decoder.bitBuffer |= ((decoder.inputBuffer[decoder.inPos] & 0xff) << 8);
            decoder.inPos++;
            decoder.bitBuffer >>= (bitCount - decoder.extraBits);
            decoder.extraBits = 8 - (bitCount - decoder.extraBits);
            return false;
        }
    }

    private void decodeData() throws IOException {
        int val;

        while (true) {
            // Values 0..255 are literal bytes and 256..772 are length codes.
            val = decodeLiteral();
            // 773 and above: end of data or error
            if (val >= 773)
                break;
            if (val < 0x100) {
                decoder.window[decoder.outPos++] = (byte) val;
            } else {
                char length;
                // Length is value minus 254, so value 256 means a 2-byte copy.
                length = (char) (val - 0xfe);
                char distance = decodeDistance(length);
                if (distance == '\0') {
                    // A zero distance means the input ran out; 774 routes to the end-of-data path.
                    val = 774;
                    break;
                }
                // Copies byte by byte so overlapping copies work: distance 1 with length 5 repeats
                // the last byte five times.
                do {
                    byte tmp = decoder.window[decoder.outPos - distance];
                    decoder.window[decoder.outPos++] = tmp;
                    length--;
                } while (length != 0);
            }

            // A copy can run past 8192; read keeps those extra bytes when it slides the window.
            if (decoder.outPos >= 8192) {
                state = 2;
                readPos = 0;
                windowEnd = 4096;
                break;
            }

        }

        // On the end marker or an error, the bytes decoded since the last slide become the final
        // block.
        if (val >= 773) {
            state = 3;
            readPos = 0;
            windowEnd = decoder.outPos - 4096;
        }
    }

    private char decodeLiteral() throws IOException {
        char ret;

        // Bit 0 of the buffer is a flag: 1 starts a length code, 0 a literal.
        if ((decoder.bitBuffer & 1) != 0) { /* length code */
            if (consumeBits(1))
                ret = (char) 773;
            else {
                int idx = (char) decoder.lengthCodeTable[decoder.bitBuffer & 0xFF];
                if (consumeBits(decoder.lengthCodeBits[idx]))
                    ret = (char) 773;
                else {
                    // Length codes with extra bits add those bits to a base taken from
                    // lengthBases.
                    if ((decoder.lengthExtraBits[idx] & 0xFF) != 0) {
                        int extraBits = decoder.lengthExtraBits[idx];
                        char extra = (char) (decoder.bitBuffer & ((1 << extraBits) - 1));

                        if (consumeBits(decoder.lengthExtraBits[idx]) == true && idx + extra != 270) {
                            ret = (char) 773;
                            return ret;
                        }

                        idx = (char) (decoder.lengthBases[idx] + extra);
                    }
                    // Adding 0x100 lifts lengths above the literal range.
                    idx = (idx + 0x100);
                    ret = (char) idx;
                }
            }
        } else /* literal byte */ {
            if (consumeBits(1))
                ret = (char) 773;
            else if (decoder.dataType == 0) {
                // In binary mode the literal is the next 8 raw bits.
                char value;
                value = (char) (decoder.bitBuffer & 0xff);
                if (consumeBits(8))
                    ret = (char) 773;
                else
                    ret = value;
            } else {
                char tmp;
                // In ASCII mode an 8-bit lookup decodes short codes directly. A 0xFF entry marks a
                // longer code, resolved through asciiTableShift4 or asciiTableShift6 after
                // dropping 4 or 6 bits. An all-zero low byte is resolved through asciiTableShift8
                // after dropping 8 bits.
                if ((decoder.bitBuffer & 0xFF) != 0) {
                    tmp = (char) (decoder.asciiTable[decoder.bitBuffer & 0xFF] & 0xff);
                    if (tmp == 0xFF) {
                        if ((decoder.bitBuffer & 0x3F) != 0) {
                            if (consumeBits(4))
                                return (char) 773;
                            tmp = (char) (decoder.asciiTableShift4[decoder.bitBuffer & 0xFF] & 0xFF);
                        } else {
                            if (consumeBits(6))
                                return (char) 773;
                            tmp = (char) (decoder.asciiTableShift6[decoder.bitBuffer & 0x7F] & 0xFF);
                        }
                    }
                } else {
                    if (consumeBits(8))
                        return (char) 773;
                    tmp = (char) (decoder.asciiTableShift8[decoder.bitBuffer & 0xFF] & 0xFF);
                }
                // Only the remaining code bits are dropped, because buildAsciiTables already
                // reduced asciiCodeBits by the bits consumed before the second lookup.
                if (consumeBits(decoder.asciiCodeBits[tmp]))
                    ret = (char) 773;
                else
                    ret = tmp;
            }
        }
        return ret;
    }

    private void buildAsciiTables() {
        int count;
        for (count = 0xff; count >= 0; count--) {
            int step = 1;
            // Codes of up to 8 bits fill asciiTable directly, repeating every 2^bits entries as in
            // buildTable.
            if (decoder.asciiCodeBits[count] <= 8) {
                int offset = decoder.asciiCodeBits[count];
                step <<= offset;
                offset = ExplodeTables.asciiCodes[count];
                do {
                    decoder.asciiTable[offset] = (byte) count;
                    offset += step;
                } while (offset < 0x100);
            } else if ((ExplodeTables.asciiCodes[count] & 0xFF) != 0) {
                // Longer codes with a nonzero low byte mark that byte with 0xFF. They fill the
                // shift-4 table if any of the low 6 bits are set, otherwise the 128-entry shift-6
                // table.
                decoder.asciiTable[ExplodeTables.asciiCodes[count] & 0xff] = (byte) 0xFF;
                if ((ExplodeTables.asciiCodes[count] & 0x3F) != 0) {
                    decoder.asciiCodeBits[count] -= 4;
                    int offset = decoder.asciiCodeBits[count];
                    step <<= offset;
                    offset = ExplodeTables.asciiCodes[count] >> 4;
                    do {
                        decoder.asciiTableShift4[offset] = (byte) count;
                        offset += step;
                    } while (offset < 0x100);
                } else {
                    decoder.asciiCodeBits[count] -= 6;
                    int offset = decoder.asciiCodeBits[count];
                    step <<= offset;
                    offset = ExplodeTables.asciiCodes[count] >> 6;
                    do {
                        decoder.asciiTableShift6[offset] = (byte) count;
                        offset += step;
                    } while (offset < 0x80);
                }
            } else {
                // Codes whose low byte is zero use the shift-8 table.
                decoder.asciiCodeBits[count] -= 8;
                int offset = decoder.asciiCodeBits[count];
                step <<= offset;
                offset = ExplodeTables.asciiCodes[count] >> 8;
                do {
                    decoder.asciiTableShift8[offset] = (byte) count;
                    offset += step;
                } while (offset < 0x100);
            }
        }
    }

    @Override
    public int available() throws IOException {
        switch (state) {
        case 0:
            return 1;
        case 1:
            return 1;
        case 2:
        case 3:
            // In the block states, returns the bytes left in the block, at least 1; before
            // decoding it returns 1, and after the end 0.
            return Math.max(1, windowEnd - readPos);
        default:
            return 0;
        }
    }

    /**
     * Close the stream.
     *
     * @throws IOException if an error occurs during closing.
     */
    @Override
    public void close() throws IOException {
        // Closes the source stream as well.
        input.close();
    }

    /**
     * Read a single byte from the stream.
     *
     * @return the byte read, zero-extended, or -1 if EOF was reached.
     * @throws IOException if an error occurs during reading.
     */
    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int read = read(buf, 0, 1);
        // Masks the byte to 0..255; -1 passes through at end of stream.
        return read > 0 ? buf[0] & 0xFF : read;
    }

    /**
     * Read a block of data from the stream.
     *
     * @return the number of bytes read, or -1 if EOF was reached.
     * @throws IOException if an error occurs during reading.
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int total = 0;
        int bytesRead = 0;
        // Steps the state machine until the request is filled or the stream is finished; states 0
        // and 1 produce no output by themselves.
        while (length > 0 && state != 4) {

            switch (state) {
            case 0: // header
                readHeader();
                break;
            case 1: // decoding
                decodeData();
                break;
            case 2: // window full
                bytesRead = Math.min(length, windowEnd - readPos);
                if (bytesRead > 0) {
                    System.arraycopy(decoder.window, readPos + 4096, buf, offset, bytesRead);
                    offset += bytesRead;
                    length -= bytesRead;
                    total += bytesRead;
                    readPos += bytesRead;
                }

                // When the block is drained, the last 4096 bytes and any overflow past 8192 slide
                // to the window start as history, and decoding resumes.
                if (readPos == windowEnd) {
                    System.arraycopy(decoder.window, 4096, decoder.window, 0, decoder.outPos - 4096);
                    decoder.outPos -= 4096;
                    readPos = windowEnd = 0;
                    state = 1;
                }

                break;
            case 3: // end of data
                bytesRead = Math.min(length, windowEnd - readPos);
                // With no bytes left in the final block, the stream is marked finished.
                if (bytesRead == 0) {
                    state = 4;
                    break;
                }

                System.arraycopy(decoder.window, readPos + 4096, buf, offset, bytesRead);
                offset += bytesRead;
                length -= bytesRead;
                total += bytesRead;
                readPos += bytesRead;
                break;
            }
        }

        // A request for zero bytes returns 0; -1 comes only when bytes were wanted and none were
        // produced.
        return total == 0 && length > 0 ? -1 : total;
    }
}
