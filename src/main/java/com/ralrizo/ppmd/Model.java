/*
 * Predicts and codes a byte stream one symbol at a time. encodeChar and decodeChar code the symbol
 * in the current deepest context (minContext) through the range coder, and on a miss escape to
 * suffix contexts, skipping any that add no new symbols. Once the symbol is found, nextContext
 * either moves to the found state's ready successor or calls updateModel, which adds the symbol to
 * the longer contexts passed on the way and builds new ones through createSuccessors or
 * reduceOrder. Records live in the allocator's byte array and are linked by offsets, with 0
 * meaning none; successor offsets below allocator.unitsStart point into the text area rather than
 * at a context. Encoder and decoder must make the same calls in the same order so that their
 * models stay identical.
 */
package com.ralrizo.ppmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PPMd variant I revision 1 model (ZIP method 98): the context tree in the sub-allocator's
 * memory, the binary and SEE estimates, and the loop that codes one symbol at a time through the
 * range coder. Contexts and states are views ({@link Context}, {@link State}) over that memory.
 * Coding -1 as a symbol is the end marker: it escapes from every context down past the root.
 */
class Model {
    // Restoration methods when memory is full: 0 restarts the model, 1 cuts off its deepest
    // contexts.
    public static final int RESTORE_RESTART = 0;

    /**
     * Length of successorStates, the stack that createSuccessors fills with one state per suffix
     * level it climbs.
     */
    private static final int MAX_O = 64;
    /**
     * Frequencies are raised here only while below MAX_FREQ - 9 = 115, and MAX_FREQ / 4 = 31
     * limits which found states are also credited in the parent context.
     */
    private static final int MAX_FREQ = 124;
    private static final int TOT_BITS = 14;
    /**
     * Binary contexts code against a total of 1 << 14 = 16384 (encodeShift(TOT_BITS)), and binSumm
     * values are on that scale.
     */
    private static final int BIN_SCALE = 1 << TOT_BITS;

    public static final int[] expEscape = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};
    private static final int[] initBinEsc = {0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051};

    public final byte[] qTable = new byte[260];
    public final byte[] ns2BsIndex = new byte[256];
    /**
     * One row for each qTable value 0 to 24, as filled by restartModel.
     */
    public final short[][] binSumm = new short[25][64];
    public final SeeContext[][] see2Contexts = new SeeContext[24][32];
    public final SeeContext dummySee2Context = new SeeContext();
    public final byte[] charMask = new byte[256];
    public final State[] stateBuffer = new State[256];
    public final RangeCoder coder = new RangeCoder();
    public final SubAllocator allocator;

    /**
     * Set by the Context coding methods to the coded state; an offset of 0 after a coding step
     * marks an escape.
     */
    public State foundState;
    public int maxOrder;
    public int restoreMethod;
    /**
     * Starts at maxOrder, rises by one for each escape and in reduceOrder, and falls by one in
     * updateModel; nextContext follows a ready successor only when it is 0.
     */
    public int orderFall;
    public int initEsc;
    public int prevSuccess;
    public int numMasked;
    public int runLength;
    public int initRunLength;
    public byte escCount;

    /**
     * The allocator's own array, so offsets from the allocator index it directly.
     */
    private final byte[] memory;
    private Context minContext;
    private Context maxContext;
    private final State[] successorStates = new State[MAX_O];

    public Model(int memMB, int maxOrder, int restoreMethod) {
        // memMB << 20 turns megabytes into bytes, e.g. 16 gives 16777216.
        allocator = new SubAllocator(memMB << 20);
        memory = allocator.memory;
        this.maxOrder = maxOrder;
        this.restoreMethod = restoreMethod;

        int i, k, m, step;
        for (i = 0; i < 5; i++) {
            qTable[i] = (byte) i;
        }
        // After the identity part 0..4, each value m repeats over a run one longer than the last:
        // 5 at index 5, 6 at 6..7, 7 at 8..10, and so on.
        for (m = 5, k = step = 1; i < 260; i++) {
            qTable[i] = (byte) m;
            if (--k == 0) {
                k = ++step;
                m++;
            }
        }
        // Buckets a symbol count into 0, 2, 4 or 6: counts 0 and 1 each get their own bucket, 2 to
        // 10 share one, and 11 and up share the last.
        ns2BsIndex[0] = 2 * 0;
        ns2BsIndex[1] = 2 * 1;
        for (i = 2; i < 11; i++) {
            ns2BsIndex[i] = 2 * 2;
        }
        for (; i < 256; i++) {
            ns2BsIndex[i] = 2 * 3;
        }
        for (i = 0; i < 24; i++) {
            for (k = 0; k < 32; k++) {
                see2Contexts[i][k] = new SeeContext();
            }
        }
        // Never updated: shift stays at 7.
        dummySee2Context.shift = 7;
        dummySee2Context.count = 64;

        // restartModel builds the root as maxContext, so coding starts at the root.
        restartModel();
        minContext = maxContext;
    }

    /**
     * Divides summ by 2^shift, rounding by adding 2^(shift - round) first: summ 100, shift 4,
     * round 2 gives (100 + 4) >>> 4 = 6.
     */
    public static int getMean(int summ, int shift, int round) {
        return (summ + (1 << (shift - round))) >>> shift;
    }

    /**
     * State records are 6 bytes. Swapping the bytes rather than the view objects leaves each view
     * at its own offset, so the callers' positions stay valid.
     */
    public static void swapStates(State s1, State s2) {
        for (int i = 0; i < 6; i++) {
            byte b = s1.memory[s1.offset + i];
            s1.memory[s1.offset + i] = s2.memory[s2.offset + i];
            s2.memory[s2.offset + i] = b;
        }
    }

    public static void copyState(State dest, State src) {
        System.arraycopy(src.memory, src.offset, dest.memory, dest.offset, 6);
    }

    /**
     * Each call makes a new view, so contexts are compared by offset, never by identity.
     */
    private Context context(int offset) {
        return new Context(memory, offset);
    }

    // An empty heap with the root context: all 256 symbols at frequency 1.
    private void restartModel() {
        int i, k, m;

        for (i = 0; i < 256; i++) {
            charMask[i] = 0;
        }
        escCount = 1;
        allocator.init();
        orderFall = maxOrder;
        // E.g. maxOrder 6 gives -7; any order of 12 or more gives -13.
        runLength = initRunLength = -(maxOrder < 12 ? maxOrder : 12) - 1;
        prevSuccess = 0;

        maxContext = context(allocator.allocContext());
        maxContext.setSuffix(0);
        // numStats holds the symbol count minus one, so 255 means 256 symbols and 0 marks a
        // single-state context.
        maxContext.setNumStats(255);
        maxContext.setFlags(0);
        maxContext.setSummFreq(256 + 1);
        // One unit holds two 6-byte states, so 256 states need 128 units.
        foundState = new State(memory, allocator.allocUnits(256 / 2));
        maxContext.setStats(foundState);
        for (i = 0; i < 256; i++) {
            State s = foundState.stateAt(i);
            s.setSymbol(i);
            s.setFreq(1);
            s.setSuccessorOffset(0);
        }

        // For each bucket m, i stops one past the last index whose qTable value is m. Each of the
        // 8 values is stored at columns k, k + 8, ..., k + 56; e.g. m = 0 stops at i = 1, giving
        // BIN_SCALE - initBinEsc[k] / 2.
        for (i = m = 0; m < 25; m++) {
            while (qTable[i] == m) {
                i++;
            }
            for (k = 0; k < 8; k++) {
                short val = (short) (BIN_SCALE - initBinEsc[k] / (i + 1));
                for (int r = 0; r < 64; r += 8) {
                    binSumm[m][k + r] = val;
                }
            }
        }
        // Same scan shifted by 3: m = 0 ends at i = 1 and inits with 7, m = 1 with 9, m = 2 with
        // 11, and m = 3 (qTable 6 spans indices 6 and 7) with 15.
        for (i = m = 0; m < 24; m++) {
            while (qTable[i + 3] == m + 3) {
                i++;
            }
            for (k = 0; k < 32; k++) {
                see2Contexts[m][k].init(2 * i + 5);
            }
        }
    }

    private void clearMask() {
        escCount = 1;
        for (int i = 0; i < 256; i++) {
            charMask[i] = 0;
        }
    }

    public void startDecoding(InputStream in) throws IOException {
        coder.initDecoder(in);
    }

    public void startEncoding(OutputStream out) {
        coder.initEncoder(out);
    }

    public void flushEncoder() throws IOException {
        coder.flush();
    }

    /**
     * Decodes one symbol.
     *
     * @return the symbol, or -1 at the end marker.
     */
    public int decodeChar() throws IOException {
        if (minContext.getNumStats() != 0) {
            minContext.decodeSymbol(this);
        }
        else {
            minContext.decodeBinSymbol(this);
        }
        // Narrows the coder to the subrange the model chose, either the symbol's or the escape's.
        coder.removeSubrange();
        // Each escape normalizes first, then climbs to the next suffix. Passing the root, which
        // has no suffix, is the end marker, because -1 matches no symbol in any context.
        while (foundState.offset == 0) {
            coder.decoderNormalize();
            do {
                orderFall++;
                if (minContext.getSuffixOffset() == 0) {
                    return -1;
                }
                minContext = minContext.getSuffix();
            }
            while (minContext.getNumStats() == numMasked);
            minContext.decodeSymbolMasked(this);
            coder.removeSubrange();
        }
        int symbol = foundState.getSymbol();
        nextContext();
        coder.decoderNormalize();
        return symbol;
    }

    /**
     * Encodes one symbol; -1 encodes the end marker.
     */
    public void encodeChar(int symbol) throws IOException {
        if (minContext.getNumStats() != 0) {
            minContext.encodeSymbol(this, symbol);
            coder.encode();
        }
        else {
            minContext.encodeBinSymbol(this, symbol);
            // A binary context's total is a power of two, so the range is shifted rather than
            // divided by scale.
            coder.encodeShift(TOT_BITS);
        }
        while (foundState.offset == 0) {
            coder.encoderNormalize();
            do {
                orderFall++;
                if (minContext.getSuffixOffset() == 0) {
                    return;
                }
                minContext = minContext.getSuffix();
            }
            while (minContext.getNumStats() == numMasked);
            minContext.encodeSymbolMasked(this, symbol);
            coder.encode();
        }
        nextContext();
        coder.encoderNormalize();
    }

    // After a symbol: follow the found state's successor when it is a real context at the top
    // order, else update the model.
    private void nextContext() {
        // Offsets below unitsStart are text positions, not contexts, so such a successor still has
        // to be built by updateModel.
        if (orderFall == 0 && foundState.getSuccessorOffset() >= allocator.unitsStart) {
            maxContext = foundState.getSuccessor();
        }
        else {
            updateModel();
            if (escCount == 0) {
                clearMask();
            }
        }
        minContext = maxContext;
    }

    // Builds the chain of one-state contexts for the found symbol, from the contexts whose
    // successor is still the text position upBranch. Returns the new context, or 0 when memory is
    // full.
    private int createSuccessors(boolean skip, State s1, Context c) {
        int upBranch = foundState.getSuccessorOffset();
        int symbol = foundState.getSymbol();
        State[] ps = successorStates;
        int numPs = 0;

        if (!skip) {
            // A copy, because views move with next(), and foundState must not shift this entry.
            ps[numPs++] = foundState.copy();
        }
        while (c.getSuffixOffset() != 0) {
            State s;
            c = c.getSuffix();
            // s1 is the state that updateModel already found in the parent, which saves a search.
            if (s1 != null) {
                s = s1;
                s1 = null;
            }
            else if (c.getNumStats() != 0) {
                s = c.getStats();
                while (s.getSymbol() != symbol) {
                    s.next();
                }
                if (s.getFreq() < MAX_FREQ - 9) {
                    s.setFreq(s.getFreq() + 1);
                    c.setSummFreq(c.getSummFreq() + 1);
                }
            }
            else {
                s = c.getOneState();
                // A single state is credited only when its suffix is also single-state, up to 24.
                if (c.getSuffix().getNumStats() == 0 && s.getFreq() < 24) {
                    s.setFreq(s.getFreq() + 1);
                }
            }
            // A successor other than upBranch is an existing deeper context, which becomes the
            // base for the new chain.
            if (s.getSuccessorOffset() != upBranch) {
                c = s.getSuccessor();
                break;
            }
            ps[numPs++] = s;
        }
        if (numPs == 0) {
            return c.offset;
        }

        // The text byte at upBranch is the symbol that followed this one, which each new context
        // predicts.
        int upSymbol = memory[upBranch] & 0xFF;
        int flags = (symbol >= 0x40 ? 0x10 : 0) + (upSymbol >= 0x40 ? 0x08 : 0);
        int upFreq;
        if (c.getNumStats() == 0) {
            upFreq = c.getOneStateFreq();
        }
        else {
            State s = c.getStats();
            while (s.getSymbol() != upSymbol) {
                s.next();
            }
            int cf = s.getFreq() - 1;
            int s0 = c.getSummFreq() - c.getNumStats() - cf;
            // cf = 4, s0 = 20 gives 1; cf = 10, s0 = 20 gives 2 (2cf <= s0 and 5cf > s0); cf = 30,
            // s0 = 20 gives 1 + 67 / 20 = 4.
            upFreq = 1 + ((2 * cf <= s0) ? (5 * cf > s0 ? 1 : 0) : ((cf + 2 * s0 - 3) / s0));
        }

        // States are popped last pushed first, so each new context's suffix is the one built just
        // before it. Each holds one state whose successor is the next text position.
        do {
            int offset = allocator.allocContext();
            if (offset == 0) {
                return 0;
            }
            Context c1 = context(offset);
            c1.setNumStats(0);
            c1.setFlags(flags);
            State one = c1.getOneState();
            one.setSymbol(upSymbol);
            one.setFreq(upFreq);
            one.setSuccessorOffset(upBranch + 1);
            c1.setSuffix(c);
            ps[--numPs].setSuccessor(c1);
            c = c1;
        }
        while (numPs != 0);
        return c.offset;
    }

    // The found state has no successor: it and the suffix states without one point at the text,
    // and the first suffix state with a successor gives the context to continue in. Returns 0
    // when memory is full.
    private int reduceOrder(State s1, Context c) {
        State s = null;
        Context c1 = c;
        int upBranch = allocator.text;
        int symbol = foundState.getSymbol();

        // The found state now points at the current text position, to be turned into a context
        // later.
        foundState.setSuccessorOffset(upBranch);
        orderFall++;
        for (;;) {
            if (s1 != null) {
                c = c.getSuffix();
                s = s1;
                s1 = null;
            }
            else {
                if (c.getSuffixOffset() == 0) {
                    return c.offset;
                }
                c = c.getSuffix();
                if (c.getNumStats() != 0) {
                    s = c.getStats();
                    while (s.getSymbol() != symbol) {
                        s.next();
                    }
                    if (s.getFreq() < MAX_FREQ - 9) {
                        // Credited by 2 here, against 1 in createSuccessors.
                        s.setFreq(s.getFreq() + 2);
                        c.setSummFreq(c.getSummFreq() + 2);
                    }
                }
                else {
                    s = c.getOneState();
                    if (s.getFreq() < 32) {
                        s.setFreq(s.getFreq() + 1);
                    }
                }
            }
            if (s.getSuccessorOffset() != 0) {
                break;
            }
            s.setSuccessorOffset(upBranch);
            orderFall++;
        }

        // A successor at or below upBranch is still a text position. createSuccessors reads
        // foundState, so s stands in for it while the chain is built, and foundState is restored
        // afterwards.
        if (s.getSuccessorOffset() <= upBranch) {
            State saved = foundState;
            foundState = s;
            s.setSuccessorOffset(createSuccessors(false, null, c));
            foundState = saved;
        }
        if (orderFall == 1 && c1.offset == maxContext.offset) {
            foundState.setSuccessorOffset(s.getSuccessorOffset());
            allocator.text--;
        }
        return s.getSuccessorOffset();
    }

    // Adds the found symbol to every context from maxContext down to minContext and moves to the
    // next context, creating it when needed.
    private void updateModel() {
        State s = null;
        Context c = maxContext;
        int fFreq = foundState.getFreq();
        int fSymbol = foundState.getSymbol();
        int fSuccessor = foundState.getSuccessorOffset();

        // A rarely seen symbol (freq below 31) is also credited in the parent context. If its
        // count now ties or beats the state before it, it moves one place forward.
        if (fFreq < MAX_FREQ / 4 && minContext.getSuffixOffset() != 0) {
            Context pc = minContext.getSuffix();
            if (pc.getNumStats() != 0) {
                s = pc.getStats();
                if (s.getSymbol() != fSymbol) {
                    do {
                        s.next();
                    }
                    while (s.getSymbol() != fSymbol);
                    if (s.getFreq() >= s.stateAt(-1).getFreq()) {
                        swapStates(s, s.stateAt(-1));
                        s.previous();
                    }
                }
                if (s.getFreq() < MAX_FREQ - 9) {
                    s.setFreq(s.getFreq() + 2);
                    pc.setSummFreq(pc.getSummFreq() + 2);
                }
            }
            else {
                s = pc.getOneState();
                if (s.getFreq() < 32) {
                    s.setFreq(s.getFreq() + 1);
                }
            }
        }

        // At the top order the successor is a text position (nextContext found no context), so
        // contexts are built from it; skip leaves foundState off the chain.
        if (orderFall == 0 && fSuccessor != 0) {
            int successor = createSuccessors(true, s, minContext);
            foundState.setSuccessorOffset(successor);
            if (successor == 0) {
                restoreModel(c);
                return;
            }
            maxContext = context(successor);
            return;
        }

        // Records the symbol in the text area; the new position is what the new states will point
        // to.
        memory[allocator.text++] = (byte) fSymbol;
        int successor = allocator.text;
        // The text area reaching the units area means memory is full.
        if (allocator.text >= allocator.unitsStart) {
            restoreModel(c);
            return;
        }

        // No successor: reduceOrder finds one. A text position: createSuccessors turns it into
        // contexts. Either can return 0 when memory is full.
        if (fSuccessor == 0) {
            fSuccessor = reduceOrder(s, minContext);
        }
        else if (fSuccessor < allocator.unitsStart) {
            fSuccessor = createSuccessors(false, s, minContext);
        }
        if (fSuccessor == 0) {
            restoreModel(c);
            return;
        }

        if (--orderFall == 0) {
            successor = fSuccessor;
            allocator.text -= maxContext.offset != minContext.offset ? 1 : 0;
        }

        int ns = minContext.getNumStats();
        int s0 = minContext.getSummFreq() - ns - fFreq;
        int flag = fSymbol >= 0x40 ? 0x08 : 0;
        // Every context from maxContext down to minContext (but not minContext itself) lacked the
        // symbol and gets a new state for it.
        for (; c.offset != minContext.offset; c = c.getSuffix()) {
            int ns1 = c.getNumStats();
            if (ns1 != 0) {
                // An odd numStats means an even count of states, which fills its units. E.g. ns1 =
                // 3 is 4 states in 2 units, which are expanded before a fifth is added.
                if ((ns1 & 1) != 0) {
                    int stats = allocator.expandUnits(c.getStatsOffset(), (ns1 + 1) >>> 1);
                    if (stats == 0) {
                        restoreModel(c);
                        return;
                    }
                    c.setStatsOffset(stats);
                }
                // A context with far fewer symbols than minContext (3·ns1 + 1 < ns) gets one more
                // unit of total.
                c.setSummFreq(c.getSummFreq() + (3 * ns1 + 1 < ns ? 1 : 0));
            }
            else {
                int stats = allocator.allocUnits(1);
                if (stats == 0) {
                    restoreModel(c);
                    return;
                }
                State first = new State(memory, stats);
                copyState(first, c.getOneState());
                c.setStatsOffset(stats);
                int freq = first.getFreq();
                // The moved state's count is doubled below 30 and otherwise set to 120: 10 becomes
                // 20, and 30 becomes 120.
                first.setFreq(freq < MAX_FREQ / 4 - 1 ? freq * 2 : MAX_FREQ - 4);
                c.setSummFreq(first.getFreq() + initEsc + (ns > 2 ? 1 : 0));
            }

            // Scales the found frequency by this context's share. E.g. fFreq 2, summFreq 10, s0
            // 20: cf = 64 and sf = 30; 64 < 180, so cf = 1 + 1 + 0 = 2 and summFreq grows by 4.
            int cf = 2 * fFreq * (c.getSummFreq() + 6);
            int sf = s0 + c.getSummFreq();
            if (cf < 6 * sf) {
                cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
                c.setSummFreq(c.getSummFreq() + 4);
            }
            else {
                cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
                c.setSummFreq(c.getSummFreq() + cf);
            }
            // The new state goes right after the existing ns1 + 1 states.
            State added = c.getStats().advance(ns1 + 1);
            added.setSuccessorOffset(successor);
            added.setSymbol(fSymbol);
            added.setFreq(cf);
            c.setFlags(c.getFlags() | flag);
            c.setNumStats(ns1 + 1);
        }
        maxContext = context(fSuccessor);
    }

    // Memory is full. Undoes the symbols just added above c1, then restarts the model or, with
    // the cut-off method while at least half the memory is in use, drops the deepest contexts
    // until a quarter is free.
    private void restoreModel(Context c1) {
        Context c;
        // Resetting text discards every text position that states may still hold.
        allocator.text = allocator.heapStart;
        // Contexts above c1 received the new symbol as their last state, and it is removed here.
        for (c = maxContext; c.offset != c1.offset; c = c.getSuffix()) {
            int ns = c.getNumStats() - 1;
            c.setNumStats(ns);
            if (ns == 0) {
                State s = c.getStats();
                c.setFlags((c.getFlags() & 0x10) + (s.getSymbol() >= 0x40 ? 0x08 : 0));
                copyState(c.getOneState(), s);
                allocator.specialFreeUnit(s.offset);
                // Shift binds looser than +, so this is (f + 11) >>> 3; e.g. 20 becomes 3.
                c.setFreq(c.getOneStateFreq() + 11 >>> 3);
            }
            else {
                c.shrinkStats(this, (ns + 3) >>> 1, false);
            }
        }
        for (; c.offset != minContext.offset; c = c.getSuffix()) {
            if (c.getNumStats() == 0) {
                // Halves a single state's count, rounding up: 7 becomes 4.
                c.setFreq(c.getOneStateFreq() - (c.getOneStateFreq() >>> 1));
            }
            else {
                c.setSummFreq(c.getSummFreq() + 4);
                if (c.getSummFreq() > 128 + 4 * c.getNumStats()) {
                    c.shrinkStats(this, (c.getNumStats() + 2) >>> 1, true);
                }
            }
        }

        // Even with the cut-off method, a model using less than half of memory is simply
        // restarted.
        if (restoreMethod == RESTORE_RESTART || allocator.getUsedMemory() < (allocator.size >>> 1)) {
            restartModel();
            // Leaves escCount at 0 so that nextContext clears the mask before the next symbol.
            escCount = 0;
        }
        else {
            while (maxContext.getSuffixOffset() != 0) {
                maxContext = maxContext.getSuffix();
            }
            // Cut-off starts from the root, so it works on the whole tree.
            do {
                maxContext.cutOff(this, 0);
                allocator.expandTextArea();
            }
            while (allocator.getUsedMemory() > 3 * (allocator.size >>> 2));
            allocator.glueCount = 0;
            orderFall = maxOrder;
        }
    }
}
