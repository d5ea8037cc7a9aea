/*
 * Decompresses a DEFLATE bit stream, or with the deflate64 flag the variant whose length code 285
 * carries 16 extra bits, and serves the result through the InputStream read methods. Compressed
 * bytes come from the source in large chunks into inputBuffer and reach a small bit buffer through
 * consumeBits. readBlockTables builds Huffman lookup tables with buildHuffmanTable, and
 * inflateBlock or readStoredBlock writes decoded bytes into a 64 KiB circular window. flushWindow
 * copies window bytes into the caller's array. When that array fills mid-block, the decoder
 * records where it stopped in state and the stored and copy fields, and the next read call resumes
 * from there. Decoding errors are recorded in result, read through getResult, and make every later
 * read report end of data.
 */
package com.ralrizo.deflate;

import java.io.IOException;
import java.io.InputStream;

public class InflateInputStream extends InputStream {

    /**
     * inputLength is the byte count of the last refill (-1 once the source has ended), and
     * inputLimit is three less: while inputPos is below it, four bytes remain for load32.
     */
    private int inputLength, inputLimit;

    /**
     * bitBuffer holds the next unread bits, lowest first, and keeps bitCount + 8 valid bits with
     * zeros above them, so its low byte can index an eight-bit lookup table without a refill
     * check.
     */
    private int bitBuffer;
    private byte bitCount;
    /**
     * Scratch array that read() passes to the bulk read for a single byte.
     */
    private final byte[] singleByte = new byte[1];
    /**
     * Result codes stored in result; any value other than CMP_NO_ERROR stops further decoding.
     */
    public static final int CMP_NO_ERROR = 0;
    public static final int CMP_INVALID_DICTSIZE = 1;
    public static final int CMP_INVALID_MODE = 2;
    public static final int CMP_BAD_DATA = 3;
    public static final int CMP_ABORT = 4;
    public static final int CMP_BAD_TABLE = 5;
    public static final int CMP_BAD_BLOCKTYPE = 6;
    public static final int CMP_END_CMP = 7;
    public static final int CMP_INSANE = 8;

    /**
     * Holds the literal/length lengths followed by the distance lengths of a dynamic header; 320 =
     * 288 + 32, the most literalCount (257 + 31) and distanceCount (1 + 31) can add up to.
     */
    private final byte[] codeLengths = new byte[320];
    /**
     * Eight-bit lookup for the code-length code of a dynamic header.
     */
    private final short[] codeLengthLookup = new short[256];
    /**
     * Scratch that each buildHuffmanTable call fills with every symbol's bit-reversed canonical
     * code; only the lookup tables and trees outlive a build.
     */
    private final short[] codeValues = new short[288];
    private final byte[] distanceCodeLengths = new byte[32];
    /**
     * Entries are symbols or, when negative, the complement of a node pair index in distanceTree,
     * whose pair holds the children for a 0 bit and a 1 bit.
     */
    private final short[] distanceLookup = new short[256];
    private final short[] distanceTree = new short[64];

    private final short[] literalLookup = new short[256];
    /**
     * Two slots for each of up to 288 symbols.
     */
    private final short[] literalTree = new short[576];

    private final byte[] inputBuffer = new byte[65520];

    /**
     * Circular history of decoded bytes; every position wraps at 0x10000, which covers the
     * farthest distance decodeDistance can return (65535, meaning 65536 bytes back).
     */
    private final byte[] window = new byte[65536];

    /**
     * bitMasks[n - 1] keeps the low n bits for n from 1 to 8, so each masked read takes at most
     * eight bits.
     */
    private final int[] bitMasks = new int[]{
            0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0xFF
    };

    /**
     * Order in which a dynamic header sends the 3-bit lengths of the 19 code-length symbols.
     */
    private final byte[] codeLengthOrder = new byte[]{
            16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    private InputStream source;
    private int inputPos;
    /**
     * Next write position in window.
     */
    private int windowPos;
    private int result;
    /**
     * 0 while the source has data; afterwards counts refill attempts.
     */
    private int endOfInputCount;
    private final boolean deflate64;
    
    // State for resuming decompression
    private int state;
    /**
     * True until the first read primes the bit buffer.
     */
    private boolean firstRead;
    /**
     * Final-block bit of the current block; once set, the decode loop stops after this block.
     */
    private boolean lastBlock;
    /**
     * Next window byte not yet handed to the caller; it returns to 0 when the flushed range is
     * used up.
     */
    private int windowReadPos;
    /**
     * Destination of the current read call: bytesCopied counts bytes placed from outputOffset on,
     * up to outputLength.
     */
    private int bytesCopied;
    private int outputLength;
    private byte[] outputBuffer;
    private int outputOffset;
    
    // State for stored block resumption
    private int storedRemaining; // remaining bytes in stored block
    
    // State for length/distance resumption
    private int pendingLength; // pending length for resumption
    private int copyWindowPos; // position in window for copy
    private int copyReadPos; // read position for copy
    private int copyRemaining; // remaining bytes for current copy

    /**
     * Nothing is read here; the source is first touched by the first read call.
     */
    public InflateInputStream(InputStream source, boolean deflate64) {

        this.source = source;

        inputPos = 0;
        windowPos = 0;
        result = CMP_NO_ERROR;
        endOfInputCount = 0;

        this.deflate64 = deflate64;
        
        // Initialize resumption state
        this.state = STATE_READ_HEADER;
        this.firstRead = true;
        this.lastBlock = false;
        this.windowReadPos = 0;
        this.bytesCopied = 0;
        this.outputLength = 0;
        this.outputBuffer = null;
        this.outputOffset = 0;
        this.storedRemaining = 0;
        this.pendingLength = 0;
        this.copyWindowPos = 0;
        this.copyReadPos = 0;
        this.copyRemaining = 0;
    }

    /**
     * Little-endian load of buf[a] to buf[a + 3]; consumeBits shifts it left by 8, so only the
     * first three bytes survive.
     */
    protected static int load32(byte[] buf, int a) {
        return (buf[a] & 0xFF) | (buf[a + 1] & 0xFF) << 8 | (buf[a + 2] & 0xFF) << 16 | (buf[a + 3] & 0xFF) << 24;
    }

    /**
     * Takes 1 to 8 bits with the first-arrived bit lowest.
     */
    private int readBits(int bits) throws IOException {
        int value = bitBuffer & bitMasks[bits - 1];
        consumeBits(bits);
        return value;
    }

    /**
     * Refills inputBuffer from position 0; after the source has returned -1 it no longer reads and
     * only counts the attempt, which decodeLiteral uses to stop after more than six.
     */
    private void fillInput() throws IOException {
        if (endOfInputCount != 0) {
            ++endOfInputCount;
        } else {
            int bytesRead;
            bytesRead = source.read(inputBuffer, 0, inputBuffer.length);
            if (bytesRead == -1)
                endOfInputCount++;

            inputPos = 0;
            inputLength = bytesRead;
            inputLimit = inputLength - 3;
        }
    }

    /**
     * Builds decoding tables for the canonical code given by bitLengths[0..maxLeaf): codes are
     * assigned per length, bit-reversed because bits are taken from the low end, then spread over
     * the 256-entry lookup, with codes longer than 8 bits continuing into tree. Returns true with
     * result CMP_BAD_TABLE when the lengths over-subscribe the code, or leave it incomplete with
     * more than one code.
     */
    private boolean buildHuffmanTable(int maxLeaf, byte[] bitLengths, short[] lookup, short[] tree) {
        short[] bitCountPerLength = new short[17];
        short[] nextCodes = new short[18];

        int treeIndex;
        for (int i = 0; i < 17; i++) {
            bitCountPerLength[i] = 0;
        }
        // Index 0 collects unused symbols and is ignored afterwards.
        for (int i = 0; i < maxLeaf; i++) {
            bitCountPerLength[bitLengths[i]]++;
        }

        // nextCodes[n] becomes the first code of length n, since the first code of length n + 1 is
        // (first of length n + count of length n) << 1; lengths {2, 1, 3, 3} give nextCodes[2] = 2
        // and nextCodes[3] = 6, so the codes are 10, 0, 110 and 111.
        nextCodes[1] = 0;
        for (int i = 1; i <= 15; i++) {
            nextCodes[i + 1] = (short) (nextCodes[i] + bitCountPerLength[i] << 1);
        }

        // unusedCodes counts the codes of the current length still free; negative means the
        // lengths ask for more codes than exist. A single code, or none, may leave space unused.
        int unusedCodes = 1;
        int totalCodes = 0;
        for (int i = 1; i <= 15; i++) {
            unusedCodes <<= 1;
            unusedCodes -= bitCountPerLength[i];
            if (unusedCodes < 0) {
                result = CMP_BAD_TABLE;
                return true;
            }
            totalCodes += bitCountPerLength[i];
        }
        if (unusedCodes > 0 && totalCodes > 1) {
            result = CMP_BAD_TABLE;
            return true;
        }

        for (int i = 0; i < maxLeaf; i++) {
            if (bitLengths[i] != 0) {
                codeValues[i] = nextCodes[bitLengths[i]]++;
            } else {
                codeValues[i] = 0;
            }
        }

        // reverse the bit order of every code
        for (int i = 0; i < maxLeaf; i++) {
            int bitCount = bitLengths[i];
            if (bitCount > 1) {
                int reversed = 0;
                int code = codeValues[i];
                int power = 1 << (bitLengths[i] - 1);

                // Each pass moves the code's current top bit into the top bit of reversed while
                // earlier bits shift down: length 3, code 110 gives 011.
                do {
                    reversed = reversed >>> 1 | code & power;
                    code <<= 1;
                } while (--bitCount > 0);

                codeValues[i] = (short) (reversed & 0xFFFF);
           }
        }

        // Zero marks an empty slot, which looks like symbol 0, so decodeLiteral rejects a direct
        // hit on a symbol whose code length is 0.
        for (int i = 0; i < 256; i++) {
            lookup[i] = 0;
        }

        treeIndex = 0;
        for (int i = maxLeaf - 1; i >= 0; i--) {
            byte bitCount = bitLengths[i];
            short value;

            if (bitCount != 0) {
                if (bitCount <= 8) {
                    int codeValue;
                    // A code fills every slot whose low bitCount bits equal it: code 3 of length 3
                    // fills slots 3, 11, 19, up to 251.
                    int totalBits = 1 << bitCount;

                    codeValue = codeValues[i];
                    do {
                        lookup[codeValue] = (short) (i & 0xFFFF);
                        codeValue += totalBits;
                    } while (codeValue < 256);
                } else {
                    // Longer codes start at the slot of their low eight bits and walk one tree
                    // level per further bit, creating a node pair at treeIndex wherever a slot is
                    // still 0; a node is stored as the complement of its pair index, which is
                    // negative.
                    int codeValue = codeValues[i] & 0xFF;
                    int bitMask = 0x100;

                    short[] p = lookup;
                    for (int bitsRead = 8; bitsRead < bitLengths[i]; ++bitsRead) {
                        value = p[codeValue];
                        if (value == 0) {
                            tree[treeIndex + 1] = 0;
                            tree[treeIndex] = 0;
                            p[codeValue] = (short) (treeIndex ^ 0xFFFF);
                            treeIndex += 2;
                        }
                        // A 1 bit leads to the second slot of the pair, a 0 bit to the first.
                        if ((codeValues[i] & bitMask) != 0) {
                            codeValue = ~p[codeValue] + 1; // since ~value = -value - 1
                            p = tree;
                        } else {
                            codeValue = ~p[codeValue];
                            p = tree;
                        }
                        bitMask <<= 1;
                    }
                    p[codeValue] = (short) (i & 0xFFFF);
                }
            }
        }

        return false;
    }

    /**
     * With finalData, or when windowPos is 0, the range to copy runs from windowReadPos to the end
     * of the window at 0x10000, which is how a wrapped window is emptied; otherwise it stops at
     * windowPos.
     */
    private boolean flushWindow(boolean finalData) {
        // Returns false once the output buffer is full or the window state is invalid
        if (state == STATE_READ_HEADER || windowReadPos != 0) {
            int windowEnd = windowPos;
            if (finalData || windowEnd != 0 || endOfInputCount == 0) {
                if (windowEnd == 0 || finalData) {
                    windowEnd = 0x10000;
                }

                if (windowPos < 0 || windowEnd <= windowReadPos || outputLength <= bytesCopied) {
                    result = CMP_INSANE;
                    return false;
                }

                // With 1000 bytes left in the range and room for 300, 300 are copied,
                // windowReadPos moves on by 300 and the call returns false.
                int outputRemaining = outputLength - bytesCopied;
                int windowRemaining = windowEnd - windowReadPos;
                int bytesToCopy = windowRemaining >= outputRemaining ? outputRemaining : windowRemaining;

                System.arraycopy(window, windowReadPos, outputBuffer, outputOffset + bytesCopied, bytesToCopy);
                windowReadPos += bytesToCopy;
                if (windowReadPos >= windowEnd) {
                    windowReadPos = 0;
                }
                bytesCopied += bytesToCopy;
                
                // The output buffer has been filled
                if (bytesToCopy >= outputRemaining) {
                    return false;
                }
            }
        } else if (outputLength - bytesCopied <= 0) {
            return false;
        }
        return true;
    }

    private int readBit() throws IOException {
        int value = bitBuffer & 1;
        consumeBits(1);
        return value;
    }

    /**
     * Drops bits from the low end. Without enough spare bits, the byte left after shifting out
     * bitCount bits gets three input bytes above it, or one near the end of a refill, and the rest
     * of the request is shifted off. Example: bitCount 2 and consumeBits(5) shift 2, load 24 bits
     * to make 32, shift 3 more and leave bitCount 21, that is 29 valid bits.
     */
    private void consumeBits(int bits) throws IOException {
        if (bits <= bitCount) {
            bitBuffer >>>= bits;
            bitCount -= (byte) (bits & 0xFF);
        } else {
            bitBuffer >>>= bitCount;
            if (inputPos >= inputLimit) {
                if (inputPos >= inputLength) {
                    fillInput();
                }
                // a refill of one to three bytes is also taken a byte at a time
                if (inputPos < inputLength && inputPos >= inputLimit) {
                    // One byte makes 16 valid bits, so this path holds only when bits - bitCount
                    // is at most 8.
                    bitBuffer |= (inputBuffer[inputPos++] & 0xFF) << 8;
                    bitBuffer >>>= (bits - bitCount);
                    bitCount = (byte) ((8 - (bits - bitCount)) & 0xFF);
                    return;
                }
            }
            // Shifting left by 8 keeps three of the four loaded bytes, so inputPos advances by 3.
            bitBuffer |= load32(inputBuffer, inputPos) << 8;
            inputPos += 3;
            bitBuffer >>>= (bits - bitCount);
            bitCount = (byte) ((24 - (bits - bitCount)) & 0xFF);
        }
    }

    /**
     * Copies an uncompressed block from inputBuffer into the window in chunks bounded by the input
     * on hand and the space before the window's end. If a wrap fills the caller's buffer it saves
     * the remaining length in storedRemaining with state STORED_DATA, and the next call enters the
     * resume branch and skips the header. Returns true only on a length mismatch.
     */
    private boolean readStoredBlock() throws IOException {
        int blockLength, complement;
        
        if (state == STATE_STORED_DATA) {
            // Resume copying stored data
            state = STATE_READ_HEADER;
            blockLength = storedRemaining;
            if (inputPos >= inputLength) {
                fillInput();
                if (inputPos >= inputLength) {
                    // the input ended inside the block
                    if (blockLength != 0)
                        result = CMP_END_CMP;
                    bitBuffer = readInputByte();
                    bitCount = 0;
                    return false;
                }
            }
        } else {
            // First time or fresh start - read block header
            if ((bitCount & 7) != 0) {
                // Dropping bitCount & 7 bits leaves a whole number of bytes in bitBuffer, so LEN
                // starts on a byte boundary.
                consumeBits((bitCount & 7));
            }

            // bitCount is now 0, 8 or 16, meaning 8, 16 or 24 buffered bits: with 24, LEN is the
            // low 16 and NLEN's low byte is buffered; with 16, LEN is the whole buffer; with 8,
            // LEN's high byte and both NLEN bytes come from the input.
            if (bitCount >= 16) {
                blockLength = bitBuffer & 0xFFFF;

                complement = bitBuffer >>> 16;
                complement |= readInputByte() << 8;
            } else {
                if (bitCount >= 8)
                    blockLength = bitBuffer;
                else {
                    blockLength = bitBuffer;
                    blockLength |= readInputByte() << 8;
                }
                complement = readInputByte();
                complement |= readInputByte() << 8;
            }

            // NLEN must be the ones' complement of LEN: LEN 0x0005 needs NLEN 0xFFFA.
            if (blockLength != ((~complement) & 0xFFFF)) {
                result = CMP_BAD_TABLE;
                return true;
            }
        }

        while (blockLength != 0) {
            int wanted = blockLength;
            int remaining = inputLength - inputPos;
            wanted = wanted < remaining ? wanted : remaining;
            remaining = 0x10000 - windowPos;
            wanted = wanted < remaining ? wanted : remaining;

            System.arraycopy(inputBuffer, inputPos, window, windowPos, wanted);
            blockLength -= wanted;
            inputPos += wanted;
            windowPos += wanted;

            // A full window wraps to 0 and is flushed to its end before newer bytes overwrite it.
            if (windowPos == 0x10000) {
                windowPos = 0;
                if (!flushWindow(true)) {
                    // Output buffer full, save position for resumption
                    state = STATE_STORED_DATA;
                    storedRemaining = blockLength;
                    return false;
                }
            }

            if (inputPos >= inputLength) {
                fillInput();
                if (inputPos >= inputLength) {
                    // the input ended inside the block
                    if (blockLength != 0)
                        result = CMP_END_CMP;
                    break;
                }
            }
        }

        // Bit reading restarts with the byte after the block, in the same form as the first read:
        // bitCount 0 with eight bits loaded.
        bitBuffer = readInputByte();
        bitCount = 0;
        return false;
    }

    private int readInputByte() throws IOException {
        if (inputPos >= inputLength) {
            fillInput();
        }
        return (inputBuffer[inputPos++] & 0xFF);
    }

    /**
     * Reads the 2-bit block type and builds the literal/length and distance tables for it,
     * returning true with result set on a bad table or the reserved type 3. The caller sends type
     * 0 to readStoredBlock, so the last branch handles type 2, whose lengths come from the dynamic
     * header.
     */
    private boolean readBlockTables() throws IOException {
        byte[] bitLengthMap = new byte[19];

        int type = readBits(2);

        // Fixed lengths: 8 bits for symbols 0-143, 9 for 144-255, 7 for 256-279, 8 for 280-287,
        // and 5 for all 32 distance codes.
        if (type == 1) {
            // static tree
            for (int i = 0; i < 144; i++)
                codeLengths[i] = 8;
            for (int i = 144; i < 256; i++)
                codeLengths[i] = 9;
            for (int i = 256; i < 280; i++)
                codeLengths[i] = 7;
            for (int i = 280; i < 288; i++)
                codeLengths[i] = 8;
            for (int i = 0; i < 32; i++)
                distanceCodeLengths[i] = 5;

            if (buildHuffmanTable(288, codeLengths, literalLookup, literalTree) ||
                    buildHuffmanTable(32, distanceCodeLengths, distanceLookup, distanceTree)) {
                return true;
            }
        } else if (type == 3) { // reserved
            result = CMP_BAD_BLOCKTYPE;
            return true;
        } else {
            int literalCount = 257 + readBits(5);
            int distanceCount = 1+ readBits(5);
            int lengthCount;

            for (int i = 0; i < 19; i++) {
                bitLengthMap[i] = 0;
            }

            // The loop runs treeCount + 1 times, reading 4 to 19 lengths; symbols never sent keep
            // length 0.
            int treeCount = 3 + readBits(4);

            lengthCount = 0;
            while (lengthCount <= treeCount) {
                bitLengthMap[codeLengthOrder[lengthCount++]] = (byte) (readBits(3) & 0xFF);
            }

            // Code-length lengths come from 3-bit fields, at most 7, so the tree branch is never
            // reached and null is passed for it.
            if (buildHuffmanTable(19, bitLengthMap, codeLengthLookup, null)) {
                return true;
            }

            // Both length sets arrive as one run, so a repeat may cross from literal lengths into
            // distance lengths.
            lengthCount = 0;
            while (lengthCount < literalCount + distanceCount) {
                int repeatCount;
                short tableValue;

                // Symbol 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes
                // 11-138 zeros; others are one length.
                tableValue = codeLengthLookup[bitBuffer & 0xFF];
                consumeBits(bitLengthMap[tableValue]);
                switch (tableValue) {
                    case 17:
                        repeatCount = 3 + readBits(3);
                        tableValue = 0;
                        break;
                    case 18:
                        repeatCount = 11 + readBits(7);
                        tableValue = 0;
                        break;
                    case 16:
                        if (lengthCount == 0) {
                            result = CMP_BAD_TABLE;
                            return true;
                        }
                        repeatCount = 3 + readBits(2);
                        tableValue = codeLengths[lengthCount - 1];
                        break;
                    default:
                        repeatCount = 1;
                        break;
                }

                // A run reaching past literalCount + distanceCount is rejected before any entry is
                // written.
                if (lengthCount + repeatCount > literalCount + distanceCount) {
                    result = CMP_BAD_TABLE;
                    return true;
                }
                do {
                    codeLengths[lengthCount++] = (byte) (tableValue & 0xFF);
                } while (--repeatCount != 0);
            }

            System.arraycopy(codeLengths, literalCount, distanceCodeLengths, 0, distanceCount);

            if (buildHuffmanTable(literalCount, codeLengths, literalLookup, literalTree)
                    || buildHuffmanTable(distanceCount, distanceCodeLengths, distanceLookup, distanceTree)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Decodes symbols until end-of-block 256: literals go into the window, and length/distance
     * pairs copy earlier window bytes forward. Each time windowPos wraps the window is flushed; if
     * the caller's buffer is full it sets FULL_WINDOW or COPY_LENGTH_DIST and returns, and the
     * next call first finishes what was pending.
     */
    private void inflateBlock() throws IOException {
        int token;
        int length, distance, windowDistance;
        int start, destination;

        // Handle resumption from FULL_WINDOW state
        if (state == STATE_FULL_WINDOW) {
            // The literal that filled the window was already written, so decoding just continues.
            state = STATE_READ_HEADER;
        } else if (state == STATE_COPY_LENGTH_DIST) {
            // Resume copying from saved position
            state = STATE_READ_HEADER;
            int srcPos = copyReadPos;
            int dstPos = copyWindowPos;
            int remaining = copyRemaining;
            
            while (remaining != 0) {
                window[dstPos++] = window[srcPos++];
                
                if (dstPos >= 0x10000) {
                    if (!flushWindow(true)) {
                        // Output buffer full, save position and return
                        state = STATE_COPY_LENGTH_DIST;
                        copyWindowPos = 0;
                        copyReadPos = srcPos >= 0x10000 ? 0 : srcPos;
                        // The byte just written counts, so one less remains.
                        copyRemaining = remaining - 1;
                        return;
                    }
                    dstPos = 0;
                }
                if (srcPos >= 0x10000) {
                    srcPos = 0;
                }
                remaining--;
            }
            windowPos = dstPos;
        }

        while (true) {
            token = decodeLiteral();
            if (state != STATE_READ_HEADER) return; // decodeLiteral is waiting for the window to be flushed
            if (token == 256) {
                break;
            }
            if (token < 256) {
                window[windowPos++] = (byte) token;
                if (windowPos >= 0x10000) {
                    windowPos = 0;
                    if (!flushWindow(true)) {
                        state = STATE_FULL_WINDOW;
                        return;
                    }
                }
                continue;
            }

            // Length symbols arrive as 257 + (length - 3), so subtracting 254 yields the length:
            // 257 becomes 3 and 512 becomes 258.
            token -= 254;

            distance = decodeDistance();
            // The distance value is one less than the distance; below 0 the source wraps to the
            // window's end: windowPos 10 with value 19 gives -10, which becomes 65526.
            windowDistance = windowPos - distance - 1;
            if (windowDistance < 0)
                windowDistance += 0x10000;

            length = token;
            destination = windowPos;
            start = windowDistance;
            // Copying byte by byte lets an overlap repeat freshly written bytes: value 0 (distance
            // 1) with length 5 writes the previous byte five times.
            do {
                window[destination++] = window[start++];
                if (destination >= 0x10000) {
                    if (!flushWindow(true)) {
                        // Output buffer full, save position for resumption
                        state = STATE_COPY_LENGTH_DIST;
                        copyWindowPos = 0;
                        copyReadPos = start >= 0x10000 ? 0 : start;
                        // The byte just copied counts, so length - 1 remain.
                        copyRemaining = length - 1;
                        return;
                    }
                    destination = 0;
                }
                if (start >= 0x10000) {
                    start = 0;
                }
            } while (--length != 0);
            windowPos = destination;
        }
    }

    // State machine states
    private static final int STATE_READ_HEADER = 0;
    /**
     * The states are distinct bits so inflate can test several at once with a mask.
     */
    private static final int STATE_FLUSH = 1;
    private static final int STATE_STORED_DATA = 2;
    private static final int STATE_PENDING_LENGTH = 4;
    private static final int STATE_FULL_WINDOW = 8;
    private static final int STATE_COPY_LENGTH_DIST = 16;

    /**
     * Returns literals and end-of-block 256 as they are, and length symbols as 257 + (length - 3)
     * after their extra bits. Returns 256 with CMP_END_CMP when the code cannot be decoded or the
     * input has been exhausted too long.
     */
    private int decodeLiteral() throws IOException {
        int token;

        if (state == STATE_PENDING_LENGTH) {
            // resume a zero-length code once the window has been flushed
            state = STATE_READ_HEADER;

            // After a successful flush windowPos restarts at 0 and the buffered bits above the low
            // byte are dropped, as when the flush succeeds at once.
            token = pendingLength;
            windowPos = 0;

            consumeBits(bitCount);

            return token + 257;
        }

        if (endOfInputCount > 6) {
            // too many reads on end of input; flush and exit
            result = CMP_END_CMP;
            return 256;
        }

        // Negative entries lead into literalTree, walked with the next eight bits one at a time,
        // lowest first; more than eight levels ends decoding.
        token = literalLookup[bitBuffer & 0xFF];
        if (token < 0) {
            consumeBits(8);
            int bits = bitBuffer & 0xFF;
            int depth = 0;
            do {
                token = literalTree[~token | (bits & 1)];
                if (++depth > 8) {
                    result = CMP_END_CMP;
                    return 256;
                }
                bits >>>= 1;
            } while (token < 0);
            // Only the tree steps are consumed here; the first eight bits already went.
            consumeBits(depth);
        } else {
            if (codeLengths[token] == 0) {
                result = CMP_END_CMP;
                return 256;
            }
            consumeBits(codeLengths[token]);
        }

        if (token == 285) {
            // length code 285: a fixed length of 258, or in deflate64 16 extra bits
            if (!deflate64) {
                token = 512;
            }
            else {
                // The 16 extra bits arrive low byte first.
                int extraLength = bitBuffer & 0xff;

                consumeBits(8);
                extraLength |= (bitBuffer & 0xFF) << 8;

                consumeBits(8);

                if (extraLength == 0) {
                    // zero length: flush the current window first
                    if (!flushWindow(false)) {
                        state = STATE_PENDING_LENGTH;
                        pendingLength = extraLength;
                        return 0;
                    }
                    // windowPos restarts at 0 and every buffered bit above the low byte is
                    // discarded.
                    windowPos = 0;

                    consumeBits(bitCount);
                }
                token = extraLength + 257;
            }
        } else if (token >= 265) {
            // Codes 265-284 carry (code - 261) / 4 extra bits over a base of (4 + low two bits) <<
            // extraBits: code 269 gives 2 bits over base 16, so 273-276 after adding 257, lengths
            // 19-22.
            token -= 257;

            int extraBits = (token / 4) - 1;
            token = (4 + (token & 3)) << extraBits;
            token += (bitBuffer & bitMasks[extraBits - 1]);
            token += 257;
            consumeBits(extraBits);
        }
        return token;
    }

    private int decodeDistance() throws IOException {
        int token;
        int extraBits;

        token = distanceLookup[bitBuffer & 0xFF];
        if (token < 0) {
            consumeBits(8);
            int depth = 0;
            int bits = bitBuffer & 0xFF;

            do {
                token = distanceTree[(~token) | (bits & 1)];
                depth++;
                bits >>>= 1;
            } while (token < 0);

            consumeBits(depth);
        } else {
            consumeBits(distanceCodeLengths[token]);
        }

        // Values 0-3 are distances 1-4 less one; higher codes carry code / 2 - 1 extra bits over
        // (2 + low bit) << extraBits: code 6 gives 2 bits over base 8, values 8-11, distances
        // 9-12.
        if (token >= 4) {
            extraBits = (token / 2) - 1;
            if (extraBits <= 8) {
                token = (2 + (token & 1)) << extraBits;
                token += (bitBuffer & bitMasks[extraBits - 1]);
                consumeBits(extraBits);
            } else {
                // Nine or more extra bits (code 20 and above) are read as a low byte and then the
                // rest, since one mask covers at most eight bits.
                int low = bitBuffer & 0xFF;
                consumeBits(8);

                int extra = low + ((bitBuffer & bitMasks[extraBits - 1 - 8]) << 8);
                consumeBits(extraBits - 8);

                token = (2 + (token & 1)) << extraBits;
                token += extra;
            }
        }

        return token;
    }

    /**
     * Closes the source as well.
     */
    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * read reports end of data both at the real end and after an error, so this code tells them
     * apart.
     */
    public int getResult() {
        return result;
    }

    @Override
    public int read() throws IOException {
        return read(singleByte, 0, 1) <= 0 ? -1 : singleByte[0] & 0xFF;
    }

    /**
     * Inflates up to count bytes into buffer; -1 once the data has ended.
     */
    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // A zero from inflate with a nonzero count becomes -1; a zero count returns 0.
        int n = inflate(buffer, offset, count);
        return n == 0 && count > 0 ? -1 : n;
    }

    // Returns 0 once the data has ended.
    private int inflate(byte[] buffer, int offset, int count) throws IOException {
        if (count == 0 || result != CMP_NO_ERROR)
            return 0;

        // The caller's buffer is kept in fields so flushWindow can fill it from anywhere in the
        // decoder. Window bytes left when the previous call's buffer filled go out first; states
        // entered after a wrap flush up to the window's end.
        bytesCopied = 0;
        outputLength = count;
        outputBuffer = buffer;
        outputOffset = offset;

        // Try to flush any pending window data from previous call
        if (state != STATE_READ_HEADER && windowReadPos > 0
                && (!flushWindow((state & (STATE_STORED_DATA | STATE_FULL_WINDOW | STATE_COPY_LENGTH_DIST)) != 0)
                || state == STATE_FLUSH)) {
            // Output buffer full or final flush still in progress, wait for next read call
            if (state == STATE_FLUSH && windowReadPos == 0)
                state = STATE_READ_HEADER;
            return bytesCopied;
        }

        // The first call primes bitBuffer with one byte and bitCount 0, the form consumeBits
        // expects.
        if (firstRead) {
            firstRead = false;
            fillInput();
            if (inputPos == inputLength)
                return 0;
            bitBuffer = inputBuffer[inputPos++] & 0xFF;
            bitCount = 0;
        }

        do {
            switch (state) {
                case STATE_PENDING_LENGTH:
                case STATE_FULL_WINDOW:
                case STATE_COPY_LENGTH_DIST:
                    inflateBlock();
                    break;
                case STATE_STORED_DATA:
                    // Resume stored block copy
                    readStoredBlock();
                    break;
                default:
                    if (lastBlock)
                        return bytesCopied;
                    // The final-block bit comes first, then two type bits; type 0 is handled here
                    // as a stored block, other types go to readBlockTables, which reads the type
                    // bits itself.
                    lastBlock = readBit() != 0;
                    if ((bitBuffer & 3) == 0) {
                        consumeBits(2);
                        readStoredBlock();
                    } else {
                        if (readBlockTables())
                            break;

                        inflateBlock();
                    }
                    break;
            }
            // Any state other than READ_HEADER means the caller's buffer filled mid-block.
            if (state != STATE_READ_HEADER)
                return bytesCopied; // window full, return what we have
            if (lastBlock || result != CMP_NO_ERROR)
                break;
        } while (true);
        
        // After the final block, window bytes up to windowPos still go out; if they do not fit,
        // state FLUSH makes later calls only flush.
        if (lastBlock) {
            if (result != CMP_NO_ERROR)
                return 0;
            // End of stream - flush remaining window content
            if (!flushWindow(false) && windowReadPos > 0) {
                state = STATE_FLUSH;
            } else {
                state = STATE_READ_HEADER;
            }
        }
        return bytesCopied;
    }
}
