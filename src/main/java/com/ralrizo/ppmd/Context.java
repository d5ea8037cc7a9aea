/*
 * Views one context record inside a shared byte array for a context model that drives a range
 * coder. Byte 0 holds the state count minus one and byte 1 holds flag bits. Bytes 2–3 hold a
 * 16-bit frequency total, bytes 4–7 the offset of an array of 6-byte State records, and bytes 8–11
 * a suffix context offset, all little-endian. When there is only one state, it lives inline at
 * offset 2 and overlaps the total and the array offset. The encode and decode methods turn a
 * symbol or a coder count into lowCount, highCount and scale on model.coder, and update
 * frequencies, masks and run data on model; bumpFreq, updateFoundState and rescale keep each state
 * array ordered and bounded. cutOff and pruneTree walk successor links recursively, free units
 * through model.allocator, and return the context at offset 0 when this one is dropped.
 */
package com.ralrizo.ppmd;

@SuppressWarnings({"CloneDoesntCallSuperClone", "CloneableImplementsClone"})
class Context {
    // Shared array holding every context and state, so a write through this view is seen by every
    // other Context or State over the same bytes.
    public byte[] memory;
    // Start of this context's 12-byte record. Offset 0 is the value cutOff and pruneTree hand back
    // for a dropped context, and it is also what isRoot tests.
    public int offset;

    // Only offset itself is range-checked here. Offset 0 is accepted because it serves as the
    // no-context value.
    public Context(byte[] memoryBlock, int offset) {
        if (offset < 0 || offset >= memoryBlock.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + offset);
        }
        memory = memoryBlock;
        this.offset = offset;
    }
    
    // The stored value is the number of states minus one, so 0 means the single inline state and
    // 0xFF means 256 states; the loops in shrinkStats and the escape paths count numStats + 1
    // states.
    public int getNumStats() {
        return memory[offset] & 0xFF;
    }

    public void setNumStats(int val) {
        memory[offset] = (byte) (val & 0xFF);
    }

    // Decodes in a context whose only state is inline, using a 14-bit binary split: the adaptive
    // probability newBound out of 16384 belongs to the symbol, and the rest belongs to escape.
    public void decodeBinSymbol(Model model) {
        State symbolState = getOneState();
        byte savedBits = model.qTable[symbolState.getFreq()-1];
        // Partial binSumm column: prevSuccess plus a bucket chosen by the suffix's state count.
        // The flags byte and a run bit are added where the cell is indexed.
        int orderPred_HB = model.prevSuccess + model.ns2BsIndex[getSuffix().getNumStats()];
        // runLength >>> 26 & 0x20 moves the sign bit of runLength to bit 5, so the column grows by
        // 32 only while runLength is negative. For example, runLength -1 gives 0x3F & 0x20 = 0x20,
        // and runLength 5 gives 0.
        int newBound = model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)];
        
        // A shifted coder value below newBound selects the symbol range [0, newBound); anything
        // else selects the escape range [newBound, 16384).
        if (model.coder.getCurrentShiftCount(14) < newBound) {
            model.foundState.offset = symbolState.offset;
            // The frequency grows by one per hit and stops at 196.
            symbolState.setFreq(symbolState.getFreq() + (symbolState.getFreq() < 196 ? 1 : 0));
			
            model.coder.lowCount = 0;
            model.coder.highCount = newBound;
            // The cell is raised toward 16384 before runLength++ below. Incrementing runLength
            // first could flip its sign bit and so update a different cell.
            model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] += (short) (128 - Model.getMean(newBound, 7, 2));
            model.prevSuccess = 1;
            model.runLength++;
        }
        else {
            model.coder.lowCount = newBound;
            model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] -= (short) Model.getMean(newBound, 7, 2);
            model.coder.highCount = 1 << 14;
            // This reads the cell after the decrement above, and its top bits (value >>> 10) index
            // expEscape, so the two statements must stay in this order.
            model.initEsc = Model.expEscape[model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] >>> 10];
            // Masks the one symbol for the masked search that follows. numMasked 0 then stands for
            // one masked symbol under the count-minus-one convention.
            model.charMask[symbolState.getSymbol()] = model.escCount;
            model.prevSuccess = 0;
            model.numMasked = 0;
            // A foundState offset of 0 records that no symbol was found in this context.
            model.foundState.offset = 0;
        }
    }

    // Encoder counterpart of decodeBinSymbol: it picks the symbol or escape range by comparing the
    // stored symbol directly. It then applies the same updates, so encoder and decoder keep
    // identical binSumm, frequency and run state.
    public void encodeBinSymbol(Model model, int symbol) {
        State symbolState = getOneState();
        byte savedBits = model.qTable[symbolState.getFreq()-1];
        int orderPred_HB = model.prevSuccess + model.ns2BsIndex[getSuffix().getNumStats()];
        int newBound = model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)];
        
        if (symbolState.getSymbol() == symbol) {
            model.foundState.offset = symbolState.offset;
            symbolState.setFreq(symbolState.getFreq() + (symbolState.getFreq() < 196 ? 1 : 0));
			
            model.coder.lowCount = 0;
            model.coder.highCount = newBound;
            model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] += (short) (128 - Model.getMean(newBound, 7, 2));
            model.prevSuccess = 1;
            model.runLength++;
        }
        else {
            model.coder.lowCount = newBound;
            model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] -= (short) Model.getMean(newBound, 7, 2);
            model.coder.highCount = 1 << 14;
            model.initEsc = Model.expEscape[model.binSumm[savedBits][orderPred_HB + getFlags() + (model.runLength >>> 26 & 0x20)] >>> 10];
            model.charMask[symbolState.getSymbol()] = model.escCount;
            model.prevSuccess = 0;
            model.numMasked = 0;
            model.foundState.offset = 0;
        }
    }
            
    // Re-fits the stats array to numStats + 1 states and rebuilds the total. numStats must be at
    // least 1, since the do-while counts down from it. With halve set, each frequency is
    // halved rounding up, e.g. 7 becomes 4; otherwise frequencies are kept.
    public void shrinkStats(Model model, int oldUnits, boolean halve) {
        int freq;
		
        int numStats = getNumStats();
        int f0 = halve ? 1 : 0;

        // The new array size in units is (numStats + 2) >>> 1; for example, numStats 3 (four
        // states) gives 2. shrinkUnits returns the offset where the states now live, and that
        // offset is stored before anything is read from them.
        State newStats = new State(memory, model.allocator.shrinkUnits(getStatsOffset(), oldUnits, ((numStats + 2) >>> 1)));

        setStats(newStats);
        // Flag 0x08 is rebuilt from the symbols and is set if any symbol is 0x40 or above. 0x10 is
        // always kept, and 0x04 only with halve set.
        setFlags((newStats.getSymbol() >= 0x40 ? 8 : 0) + (getFlags() & (0x10 + (halve ? 0x04 : 0))));

        // Frequency left over for the escape
        int escFreq = getSummFreq() - newStats.getFreq();
        // Operator precedence makes this (freq + f0) >>> f0. The total is rebuilt from scratch,
        // starting with the first state.
        freq = newStats.getFreq() + f0 >>> f0;
        newStats.setFreq(freq);
        setSummFreq(freq);
        do {
            // next() moves newStats itself. escFreq subtracts each frequency before it is halved,
            // so escFreq ends as the old escape share.
            escFreq -= newStats.next().getFreq();
            freq = newStats.getFreq() + f0 >>> f0;
            newStats.setFreq(freq);
            setSummFreq(freq + getSummFreq());
            // ORs 0x08 in directly, so the flag set above accumulates over every remaining symbol.
            memory[offset + 1] |= (byte) (newStats.getSymbol() >= 0x40 ? 8 : 0);
        }
        while (--numStats != 0);
		
        // The escape share is halved the same way and added last; for example, escFreq 5 with
        // halve set adds 3.
        setSummFreq((escFreq + f0 >>> f0) + getSummFreq());
    }

    public void setSuffix(Context c) {
        setSuffix(c.offset);
    }

    public void setStats(State s) {
        setStatsOffset(s.offset);
    }

    // Flag bits used here: 0x04 is set by rescale, 0x08 when a symbol is 0x40 or above, and 0x10
    // is carried through shrinking. The whole byte is also added into the SEE and binSumm column
    // indexes.
    public int getFlags() {
        return memory[offset + 1] & 0xFF;
    }

    public void setFlags(int val) {
        memory[offset + 1] = (byte) (val & 0xFF);
    }

    // Decodes in a multi-state context. scale is the stored total, and the states are scanned in
    // array order, accumulating frequencies until the running sum passes the coder count. A count
    // beyond every state is the escape.
    public void decodeSymbol(Model model) {
        State symbolState = getStats();
        int f0 = symbolState.getFreq();
        model.coder.scale = getSummFreq();

        int count = model.coder.getCurrentCount();
        int hiCount;


        // First-state hit: prevSuccess becomes 1 when that state holds at least half the total,
        // for example freq 30 out of total 50.
        if (count < (hiCount = f0)) {
            model.coder.highCount = hiCount;
            model.prevSuccess = 2 * model.coder.highCount >= model.coder.scale ? 1 : 0;

            model.foundState.offset = symbolState.offset;
            // Adds 4 to both the state and the total. Above 124 the context is rescaled before
            // lowCount is set; rescale does not touch the coder fields.
            symbolState.setFreq(hiCount += 4);
            setSummFreq(getSummFreq() + 4);
            model.runLength += model.prevSuccess;
            if (hiCount > 4 * 31) {
                rescale(model);
            }
            model.coder.lowCount = 0;
            return;
        }

        int numStats = getNumStats();
        model.prevSuccess = 0;

        // Each step moves symbolState itself. hiCount is the cumulative sum, so the found symbol's
        // range is [hiCount - f0, hiCount).
        for (;;) {
            symbolState.next();
            f0 = symbolState.getFreq();
            hiCount += f0;
            if (hiCount > count) {
                model.coder.highCount = hiCount;
                model.coder.lowCount = model.coder.highCount - f0;
                break;
            }

            // After numStats further states the array is exhausted. The escape range becomes [sum
            // of all frequencies, scale), and every symbol of the context is masked by stamping
            // charMask with escCount while walking back to the first state.
            if (--numStats == 0) {
                model.coder.lowCount = hiCount;
                model.charMask[symbolState.getSymbol()] = model.escCount;
                // numMasked takes this context's count minus one, matching the numStats
                // convention.
                numStats = model.numMasked = getNumStats();
                model.foundState.offset = 0;
                do {
                    symbolState.previous();
                    model.charMask[symbolState.getSymbol()] = model.escCount;
                }
                while (--numStats != 0);
                model.coder.highCount = model.coder.scale;
                return;
            }
        }

        // A symbol found after the first state leaves prevSuccess at 0, and bumpFreq does the
        // increment and reordering.
        bumpFreq(model, symbolState);
    }
    
    // Encoder counterpart of decodeSymbol. The wanted symbol's range runs from the sum of the
    // frequencies before it to that sum plus its own. When the symbol is absent, the same escape
    // and masking apply.
    public void encodeSymbol(Model model, int symbol) {
        int hiCount;

        State symbolState = getStats();

        int sym = symbolState.getSymbol();

        model.coder.scale = getSummFreq();

        if (sym == symbol) {
            model.coder.highCount = symbolState.getFreq();
            model.prevSuccess = 2 * model.coder.highCount >= model.coder.scale ? 1 : 0;

            model.foundState.offset = symbolState.offset;
            model.foundState.setFreq(model.foundState.getFreq() + 4);
            setSummFreq(getSummFreq() + 4);
            model.runLength += model.prevSuccess;
            if (symbolState.getFreq() > 4 * 31) {
                rescale(model);
            }
            model.coder.lowCount = 0;
            return;
        }

        hiCount = symbolState.getFreq();

        int numStats = getNumStats();

        model.prevSuccess = 0;

        for (;;) {
            symbolState.next();

            if (symbolState.getSymbol() == symbol) {
                model.coder.lowCount = hiCount;
                model.coder.highCount = model.coder.lowCount + symbolState.getFreq();
                break;
            }

            hiCount += symbolState.getFreq();
            if (--numStats == 0) {
                model.coder.lowCount = hiCount;
                model.charMask[symbolState.getSymbol()] = model.escCount;
                numStats = model.numMasked = getNumStats();
                model.foundState.offset = 0;
                do {
                    symbolState.previous();
                    model.charMask[symbolState.getSymbol()] = model.escCount;
                }
                while (--numStats != 0);

                model.coder.highCount = model.coder.scale;
                return;
            }
        }

        bumpFreq(model, symbolState);
    }
    
    // Adds 4 to the found state and the total, then swaps it with its predecessor when it now
    // ranks higher, keeping the array roughly in descending order. stateAt(0) is symbolState
    // itself and previous() moves it, so foundState follows the swapped record. The 124 limit is
    // tested only on this swap path.
    public void bumpFreq(Model model, State symbolState) {
        model.foundState.offset = symbolState.offset;
        model.foundState.setFreq(model.foundState.getFreq() + 4);
        setSummFreq(getSummFreq() + 4);
        if (symbolState.stateAt(0).getFreq() > symbolState.stateAt(-1).getFreq()) {
            Model.swapStates(symbolState.stateAt(0), symbolState.stateAt(-1));
            model.foundState.offset = symbolState.previous().offset;
            if (symbolState.getFreq() > 4 * 31) {
                rescale(model);
            }
        }
    }

    // Writes the same bytes 4–7 as setStatsOffset, which are also the successor field of the
    // inline single state at offset + 2.
    public void setSuccessor(Context pSuc) {
        if (pSuc.offset < 0 || pSuc.offset >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + pSuc.offset);
        }
        memory[offset + 4] = (byte) (pSuc.offset & 0xFF);
        memory[offset + 5] = (byte) (pSuc.offset >>> 8);
        memory[offset + 6] = (byte) (pSuc.offset >>> 16);
        memory[offset + 7] = (byte) (pSuc.offset >>> 24);
    }

    // 16-bit little-endian total in bytes 2–3. These bytes are shared with the inline state's
    // symbol and frequency.
    public int getSummFreq() {
        return (memory[offset + 2] & 0xFF) | (memory[offset + 3] & 0xFF) << 8;
    }

    public void setSummFreq(int val) {
        memory[offset + 2] = (byte) (val & 0xFF);
        memory[offset + 3] = (byte) (val >>> 8);
    }

    // Decodes after an escape, skipping every symbol whose charMask equals escCount. getSee first
    // sets scale to the SEE escape estimate, and the unmasked states' frequencies are added to it.
    // The coder count then picks either one of those states or a further escape.
    public void decodeSymbolMasked(Model model) {
        SeeContext psee2c = getSee(model);

        // Both values use the count-minus-one form, so their difference is the unmasked count; for
        // example, numStats 4 and numMasked 1 leave 3 unmasked states.
        int i = getNumStats() - model.numMasked;

        State freqData = getStats();

        int j = 0, hi_cnt = 0;

        // Collect the states that are not masked
        freqData.previous();
        // Stepping back one record first lets the first next() land on state 0. That step throws
        // when the stats offset is below 6.
        for (;;) {
            freqData.next();
            if (model.charMask[freqData.getSymbol()] != model.escCount) {
                hi_cnt += freqData.getFreq();
                // copy() stores a separate cursor, because freqData keeps moving.
                model.stateBuffer[j++] = freqData.copy();
                if (--i == 0) {
                    break;
                }
            }
        }

        // scale now covers the SEE estimate plus all unmasked frequencies.
        model.coder.scale += hi_cnt;

        int count = model.coder.getCurrentCount();

        freqData = model.stateBuffer[0].copy();
        j = 0;

        // Example: buffered frequencies 5, 3, 2 and count 6 stop at the second state, giving
        // lowCount 5 and highCount 8.
        if (count < hi_cnt) {
            i = freqData.getFreq();
            hi_cnt = i;

            while (i <= count) {
                j++;
                freqData = model.stateBuffer[j].copy();
                hi_cnt += freqData.getFreq();
                i = hi_cnt;
            }

            model.coder.highCount = hi_cnt;
            model.coder.lowCount = model.coder.highCount - freqData.getFreq();

            // Only the found path calls update(); the escape path instead adds scale to summ.
            psee2c.update();

            updateFoundState(model, freqData);
        }
        else {
            // Escape: the range is [hi_cnt, scale). Every collected state is masked, and numMasked
            // becomes this context's full count minus one.
            model.coder.lowCount = hi_cnt;
            model.coder.highCount = model.coder.scale;
            i = getNumStats() - model.numMasked;
            model.numMasked = getNumStats();

            do {
                model.charMask[model.stateBuffer[j].getSymbol()] = model.escCount;
                j++;
            }
            while (--i != 0);

            // The mask keeps summ within its 16-bit range.
            psee2c.summ = (psee2c.summ + model.coder.scale) & 0xffff;
        }
    }

    // Encoder counterpart of decodeSymbolMasked. It marks each unmasked state as masked while
    // passing it, including the wanted one. updateFoundState then increments escCount, which voids
    // those marks for later symbols.
    public void encodeSymbolMasked(Model model, int symbol) {
        SeeContext psee2c = getSee(model);

        int i = getNumStats() - model.numMasked;
        int hi_cnt = 0;

        State freqData = getStats();

        freqData.previous();
        for (;;) {
            freqData.next();
			
            int sym = freqData.getSymbol();
            if (model.charMask[sym] != model.escCount) {
                model.charMask[sym] = model.escCount;
                if (sym == symbol) {
                    break;
                }
                hi_cnt += freqData.getFreq();
                // All unmasked states were passed without a match: their sum is added to the SEE
                // estimate, and the escape range is [hi_cnt, scale).
                if (--i == 0) {
                    model.coder.lowCount = hi_cnt;
                    model.coder.scale += model.coder.lowCount;
                    model.coder.highCount = model.coder.scale;
                    psee2c.summ = (psee2c.summ + model.coder.scale) & 0xffff;
                    model.numMasked = getNumStats();
                    return;
                }
            }
        }

        model.coder.lowCount = hi_cnt;
        hi_cnt += freqData.getFreq();
        model.coder.highCount = hi_cnt;
        State p = freqData.copy();
        // Add the frequencies of the remaining unmasked states
        while (--i != 0) {
            do {
                p.next();
            }
            while (model.charMask[p.getSymbol()] == model.escCount);
            hi_cnt += p.getFreq();
        }
        model.coder.scale += hi_cnt;
        psee2c.update();

        updateFoundState(model, freqData);
    }

    // Adds 4 to the found state and the total, with no reordering, and rescales above 124. It then
    // increments escCount, which voids every charMask entry at once, and resets runLength to
    // initRunLength.
    public void updateFoundState(Model model, State ptr) {
        model.foundState.offset = ptr.offset;
        model.foundState.setFreq(model.foundState.getFreq() + 4);
        setSummFreq(getSummFreq() + 4);
        if ((ptr.getFreq() > 124)) {
            rescale(model);
        }

        model.escCount++;
        model.runLength = model.initRunLength;
    }

    // Picks the SEE context that estimates the escape frequency after masking, and sets
    // coder.scale to its mean; reading the mean also decays its summ. The row is qTable[numStats +
    // 2] - 3. The column adds 1 when the total exceeds 11 per state, 2 when twice numStats is
    // below the suffix's numStats plus numMasked, and the raw flags byte. For example, numStats 3
    // with total 50 > 44 contributes the 1.
    public SeeContext getSee(Model model) {
        int i;
        SeeContext psee2c;
        int nonMask = getNumStats();	//aka NS

        if (nonMask != 0xFF) {
            i = nonMask + 2;

            Context suffix = getSuffix();
            int suffixStats = suffix.getNumStats();
            int hash = model.qTable[i] - 3;

            int shift = (getSummFreq() > 11 * (nonMask + 1) ? 1 : 0);
            int dfBits = getFlags();

            psee2c = model.see2Contexts[hash][shift + 2 * (nonMask * 2 < suffixStats + model.numMasked ? 1 : 0) + dfBits];

            model.coder.scale = psee2c.getMean();
		
        }
        else {
            // 0xFF stats use the dummy SEE context
            psee2c = model.dummySee2Context;
            model.coder.scale = 1;
        }

        return psee2c;
    }

    // Recursively compacts the successor tree up to maxOrder, relocating each state array with
    // moveUnitsUp and dropping states whose successor offset is below unitsStart. A single-state
    // context is freed when its successor is below unitsStart, or when it loses its successor
    // beyond order 9. A multi-state context is freed when no states remain. A freed context is
    // replaced by the offset-0 context, which the caller stores as its successor.
    public Context cutOff(Model model, int order) {
        Context result = this;

        if (getNumStats() == 0) { // Just one symbol, stored inside the context
            State oneState = getOneState();
			
            if (oneState.getSuccessorOffset() >= model.allocator.unitsStart) {

                // Recursion stops at maxOrder, where the link is cleared instead.
                if (order < model.maxOrder) {
                    Context nextOneState = oneState.getSuccessor().cutOff(model, order + 1);
                    oneState.setSuccessor(nextOneState);
                }
                else {
                    oneState.setSuccessorOffset(0);
                }
			
                if ((oneState.getSuccessorOffset() == 0) && order > 9) {
                    model.allocator.specialFreeUnit(offset);

                    result = new Context(memory, 0);
                }
            }
            else {
                model.allocator.specialFreeUnit(offset);

                result = new Context(memory, 0);
            }
        }
        else {  // Context has more than one symbol. Points to array of symbol structs.
            // The formula gives two states per unit; for example, numStats 4 (five states) needs 3
            // units.
            int units = getNumStats() + 2 >>>1;

            State comboState = new State(memory, model.allocator.moveUnitsUp(getStatsOffset(), units));
            setStats(comboState);

            int stateNum = getNumStats();
            // Walks from the last state back to the first, so removed states can be swapped to the
            // tail while stateNum, the last kept index, shrinks.
            State symbolStates = getStats().advance(stateNum);

            do {

                if (symbolStates.getSuccessorOffset() >= model.allocator.unitsStart) {	  // successor is a real context

                    if (order < model.maxOrder) {
                        Context nextSymbolState = symbolStates.getSuccessor().cutOff(model, order + 1);
                        symbolStates.setSuccessor(nextSymbolState);
					
                    }
                    else {
                        // Beyond the maximum order: drop the successor
                        symbolStates.setSuccessorOffset(0);
                    }
                }
                else { // Successor is not a real context: move the state to the end and drop it
				
                    symbolStates.setSuccessorOffset(0);
                    // Swaps with the last kept state. That state was already visited, so no state
                    // is skipped.
                    Model.swapStates(symbolStates, getStats().stateAt(stateNum));
                    stateNum--;
                }
			
                symbolStates.previous();
            }
            // Loop while the state pointer has not passed the first state
            while (symbolStates.offset >= getStatsOffset()); 

            // Order 0 keeps all its states even when they lost their successors. Elsewhere
            // stateNum is the new count minus one, and -1 means no states are left.
            if ((stateNum != getNumStats()) && (order != 0)) {
                setNumStats(stateNum);

                State stats = getStats();

                // No states are left, so both the array and this context are freed.
                if (stateNum < 0) { 		    
                    model.allocator.freeUnits(stats.offset, units);
                    model.allocator.specialFreeUnit(offset);
                    result = new Context(memory, 0);
                }
                else if (stateNum == 0) {
                    // One state is left. Flags are rebuilt while stats still points at the array,
                    // then the state is copied inline over bytes 2–7, and only after that is the
                    // array freed.
                    int oldFlags = getFlags();

                    setFlags((0x10 & oldFlags) + (stats.getSymbol() >= 0x40 ? 8 : 0));

                    Model.copyState(getOneState(), stats);

                    model.allocator.freeUnits(stats.offset, units);
                    // The frequency is scaled down to (freq + 11) >>> 3; for example, 29 becomes
                    // 5.
                    setFreq(getOneStateFreq() + 11 >>> 3);
                }
                else {
                    int oldStateSum = getSummFreq();
			
                    // Halving is chosen when the total exceeds 16 per kept index; for example,
                    // stateNum 3 with total 70 > 48 halves.
                    shrinkStats(model, units, (oldStateSum > stateNum * 16 ? true : false));
                }
            }
        }

        return result;
    }

    public State getStats() {
        return new State(memory, getStatsOffset());
    }

    public void setStatsOffset(int val) {
        if (val < 0 || val >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + val);
        }
        memory[offset + 4] = (byte) (val & 0xFF);
        memory[offset + 5] = (byte) (val >>> 8);
        memory[offset + 6] = (byte) (val >>> 16);
        memory[offset + 7] = (byte) (val >>> 24);
    }

    public int getStatsOffset() {
        return (memory[offset + 4] & 0xFF) | (memory[offset + 5] & 0xFF) << 8 | (memory[offset + 6] & 0xFF) << 16 | (memory[offset + 7] & 0xFF) << 24;
    }

    // Recursively clears successor links that are at or beyond maxOrder or below unitsStart. Only
    // a single-state context can be freed, and only when its link is gone and its suffix has one
    // state or flags 0xFF; in that case it returns the offset-0 context. Multi-state contexts
    // always keep their states.
    public Context pruneTree(Model model, int order) {

        Context result = this;

        if (getNumStats() == 0) {// Just one symbol, stored inside the context
            State oneState = getOneState();
			
            if (oneState.getSuccessorOffset() >= model.allocator.unitsStart && order < model.maxOrder) {
                Context nextOneState = oneState.getSuccessor().pruneTree(model, order + 1);
                oneState.setSuccessor(nextOneState);
            }
            else {
                oneState.setSuccessorOffset(0);
            }

            if (oneState.getSuccessorOffset() == 0 && (getSuffix().getNumStats() == 0 || getSuffix().getFlags() == 0xFF)) {
                model.allocator.freeUnits(offset, 1);

                result = new Context(memory, 0);
            }
        }
        else { // Context has more than one symbol. Points to array of symbol structs.

            // Starts at the last state and walks back to the first, as cutOff does, but without
            // moving or removing any state.
            State symbolStates = getStats().advance(getNumStats());

            do {
                if (symbolStates.getSuccessorOffset() >= model.allocator.unitsStart && order < model.maxOrder) {
                    Context nextSymbolState = symbolStates.getSuccessor().pruneTree(model, order + 1);
                    symbolStates.setSuccessor(nextSymbolState);
                }
                else {
                    symbolStates.setSuccessorOffset(0);
                }

                symbolStates.previous();
            }
            while (symbolStates.offset >= getStatsOffset());
        }

        return result;
    }

    // Moves the found state to the front, then halves every frequency and re-sorts the states in
    // descending order by insertion. It drops trailing zero-frequency states and halves the escape
    // share of the total. With adder 1 the halving rounds up, so a frequency of 1 stays 1; with
    // adder 0 it becomes 0 and is removed.
    public void rescale(Model model) {

        int savNumStats = getNumStats();
        int i = savNumStats;

        // Move the found state to the front of the array
        State fProbSym = model.foundState.copy();
        while (fProbSym.offset != getStatsOffset()) {
            Model.swapStates(fProbSym.stateAt(0), fProbSym.stateAt(-1));
            fProbSym.previous();
        }

        // Increase the frequency of the top state and the total
        int frqhi = fProbSym.getFreq();
        int summhi = getSummFreq();

        fProbSym.setFreq(frqhi += 4);
        setSummFreq(summhi += 4);
        // summFreq starts as the total minus the top state. Once each remaining state's original
        // frequency is subtracted, it holds only the escape share.
        int summFreq = summhi - frqhi;

        // Halve the frequencies, rounding up when an adder is in effect
        int adder = (model.orderFall != 0 || model.restoreMethod > 2) ? 1 : 0;
        fProbSym.setFreq(frqhi = frqhi + adder >>> 1);
        setSummFreq(summhi = frqhi);

        do {
            // next() moves fProbSym forward. The subtracted value is the frequency before halving.
            summFreq -= (frqhi = fProbSym.next().getFreq());
            fProbSym.setFreq(frqhi + adder >>> 1);
            setSummFreq(summhi += fProbSym.getFreq());

            // Keep the states sorted by descending frequency
            if ((fProbSym.stateAt(0).getFreq()) > (fProbSym.stateAt(-1).getFreq())) {

                // Insertion step: the halved record is saved, and earlier records shift one slot
                // back until one with a frequency at least as large is reached; the record is then
                // placed there. fProbSym stays at its slot, so the outer walk continues.
                State ps1 = fProbSym.copy();
                int symDataFreq = ps1.getFreq();
                int symDataSymbol = ps1.getSymbol();
                Context pucNextContext = ps1.getSuccessor();
                do {

                    Model.copyState(ps1.stateAt(0), ps1.stateAt(-1));
                }
                while (symDataFreq > ps1.previous().stateAt(-1).getFreq());
                ps1.setSymbol(symDataSymbol);
                ps1.setFreq(symDataFreq);
                ps1.setSuccessor(pucNextContext);
            }
            i = i - 1;
        }
        while (i != 0);

        // Examine and remove any 0 frequency symbols from end of symbol array
        if (fProbSym.getFreq() == 0) {
            // fProbSym is on the last state. i counts the zero-frequency run at the tail, and each
            // such state adds 1 back to the escape share.
            i = 0;
            do {
                i++;
            }
            while (fProbSym.previous().getFreq() == 0);

            summFreq += i;

            // cp is the old array size in units, needed to free or shrink the array.
            int cp = getNumStats() + 2 >>> 1;
            savNumStats = getNumStats() - (byte) i;
            setNumStats(savNumStats);

            // Only one state is left, so it moves inline. Symbol, frequency and successor are read
            // before freeUnits and before setSymbol, because setSymbol overwrites the bytes that
            // held the total and the array offset.
            if (getNumStats() == 0) {
                fProbSym = getStats();
                frqhi = fProbSym.getSymbol();
                int freq = fProbSym.getFreq();
                Context sucN = fProbSym.getSuccessor();
                // Rounded-up ratio of the state's frequency to the escape share, capped at 41; for
                // example, freq 10 and summFreq 4 give (20 + 3) / 4 = 5.
                freq = 2 * freq + summFreq - 1;
                freq = freq / summFreq;
				
                if (freq > 41) {
                    freq = 41;
                }

                model.allocator.freeUnits(fProbSym.offset, cp);

                setSymbol(frqhi);
                setFreq(freq);
                setSuccessor(sucN);

                setFlags((0x10 & getFlags()) + ((frqhi >= 0x40) ? 8 : 0));
                model.foundState = getOneState();
                return;
            }

            // Shrink the state array to the remaining symbols
            int reallocedAddress = model.allocator.shrinkUnits(getStatsOffset(), cp, ((getNumStats() + 2) >>> 1));
            setStats(new State(memory, reallocedAddress));

            // Recompute the 0x08 flag from the remaining symbols
            memory[offset + 1] &= 0xFF - 0x08;
            int stateNum = getNumStats();
            fProbSym = getStats();
 				
            memory[offset + 1] |= (byte) ((fProbSym.getSymbol() >= 0x40) ? 8 : 0);
            do {
                memory[offset + 1] |= (byte) ((fProbSym.next().getSymbol() >= 0x40) ? 8 : 0);
            }
            while (--stateNum != 0);
        }

        // Adds the escape share halved and rounded up; for example, 7 adds 4.
        setSummFreq(summFreq - (summFreq >>> 1) + getSummFreq());

        // Flag 0x04 is set on every rescale that does not end with a single state.
        memory[offset + 1] |= 4;

        model.foundState = getStats(); // Reset the found state to the first state
    }
	
    // Set the suffix context offset
    public void setSuffix(int val) {
        if (val < 0 || val >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + val);
        }
        memory[offset + 8] = (byte) (val & 0xFF);
        memory[offset + 9] = (byte) (val >>> 8);
        memory[offset + 10] = (byte) (val >>> 16);
        memory[offset + 11] = (byte) (val >>> 24);
    }

    public Context getSuffix() {
        return new Context(memory, getSuffixOffset());
    }

    // Set the symbol of the single state stored in the context
    public void setSymbol(int sym) {
        memory[offset + 2] = (byte) (sym & 0xFF);
    }

    public int getSuffixOffset() {
        return (memory[offset + 8] & 0xFF) | (memory[offset + 9] & 0xFF) << 8 | (memory[offset + 10] & 0xFF) << 16 | (memory[offset + 11] & 0xFF) << 24;
    }

    // Set the frequency of the single state stored in the context
    public void setFreq(int freq) {
        memory[offset + 3] = (byte) (freq & 0xFF);
    }

    // The inline state starts at offset + 2, so its symbol, frequency and successor share bytes
    // with the total and the array offset. It is used when numStats is 0.
    public State getOneState() {
        // Ctx array has a single symbol
        return new State(memory, offset + 2);
    }

    @Override
    public int hashCode() {
        // Equality and hash depend only on offset, not on which memory array is viewed.
        return offset;
    }
	
    public int getOneStateFreq() {
        return memory[offset + 3] & 0xFF;
    }
	
    public boolean isRoot() {
        return offset == 0;
    }
	
    // Returns a new view of the same record sharing memory; changing its offset leaves this view
    // unchanged.
    public Context duplicate() {
        return new Context(memory, offset);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Context){
            return ((Context)obj).offset == offset;
        }
        return super.equals(obj);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns duplicate() and never calls super.clone(), so this method raises no
        // CloneNotSupportedException.
        return duplicate();
    }

}
