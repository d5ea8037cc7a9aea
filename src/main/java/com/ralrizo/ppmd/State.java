/*
 * Mutable cursor over 6-byte state records in a shared byte array: byte 0 is the symbol, byte 1
 * the frequency, and bytes 2–5 a little-endian successor context offset. next, previous and
 * advance move this object in record-sized steps and throw IndexOutOfBoundsException when the new
 * offset leaves the array. copy gives an independent cursor, and so does stateAt for any index
 * other than 0.
 */
package com.ralrizo.ppmd;

@SuppressWarnings({"CloneDoesntCallSuperClone", "CloneableImplementsClone"})
class State {
    public byte[] memory;
    public int offset;

    public State(byte[] pc, int startOffset) {
        if (startOffset < 0 || startOffset >= pc.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + startOffset);
        }
        memory = pc;
        offset = startOffset;
    }

    // Get symbol from state
    public int getSymbol() {
        return memory[offset] & 0xFF;
    }

    // Set symbol of state
    public void setSymbol(int sym) {
        memory[offset] = (byte) (sym & 0xFF);
    }
	
    // Set pSuc Pointer
    public void setSuccessor(Context pSuc) {
        setSuccessorOffset(pSuc.offset);
    }
	
    // Get state frequency
    public int getFreq() {
        return memory[offset + 1] & 0xFF;
    }
	
    // Set state frequency
    public void setFreq(int freq) {
        memory[offset + 1] = (byte) (freq & 0xFF);
    }
	
    // Get the successor context
    public Context getSuccessor() {
        return new Context(memory, getSuccessorOffset());
    }
	
    // Set pSuc Pointer
    public void setSuccessorOffset(int val) {
        // Only the value is range-checked; Context uses 0 as the no-successor link.
        if (val < 0 || val >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + val);
        }
        memory[offset + 2] = (byte) (val & 0xFF);
        memory[offset + 3] = (byte) (val >>> 8);
        memory[offset + 4] = (byte) (val >>> 16);
        memory[offset + 5] = (byte) (val >>> 24);
    }
	
    // Get the successor context offset
    public int getSuccessorOffset() {
        return (memory[offset + 2] & 0xFF) | (memory[offset + 3] & 0xFF) << 8 | (memory[offset + 4] & 0xFF) << 16 | (memory[offset + 5] & 0xFF) << 24;
    }


    // Index 0 returns this object itself, not a copy, so moving the result also moves this cursor.
    // Other indexes make a new cursor checked only by the constructor.
    public State stateAt(int index) {
        return index == 0 ? this : new State(memory, offset + (index * 0x06));
    }
	
    public State advance(int count) {
        // The offset is changed before the check, as in next and previous, so after an exception
        // this cursor stays at the out-of-range offset.
        offset = offset + count * 6;
        if (offset < 0 || offset >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + offset);
        }
        return this;
    }
	
    public boolean isBase() {
        return offset == 0;
    }

    // Compares offsets only, like hashCode, ignoring which array is viewed.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof State){
            return ((State)obj).offset == offset;
        }
        else{
            return super.equals(obj);
        }
    }

    public State next() {
        offset += 6;
        if (offset < 0 || offset >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + offset);
        }
        return this;
    }
	
    public State previous() {
        offset -= 6;
        if (offset < 0 || offset >= memory.length) {
            throw new IndexOutOfBoundsException("Invalid index: " + offset);
        }
        return this;
    }

    public State copy() {
        return new State(memory, offset);
    }
	
    @Override
    public int hashCode() {
        return offset;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
	
}
