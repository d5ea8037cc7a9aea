package com.ralrizo.ppmd;

/**
 * The memory of a model: one byte array, addressed by offsets, offset 0 standing for null. The
 * text area grows up from heapStart; units of 12 bytes are handed out from loUnit up (state
 * arrays) and from hiUnit down (contexts), and once those meet, from the free lists or from below
 * unitsStart. A free block holds a stamp (-1), the next free block and its unit count.
 */
class SubAllocator {
    static final int UNIT_SIZE = 12;
    static final int N_INDEXES = 4 + 4 + 4 + 26;
    private static final int EMPTY_NODE = -1;

    // Block sizes in units by list index: 1-4, 6-12 by 2, 15-24 by 3, 28-128 by 4.
    private static final int[] indx2Units = new int[N_INDEXES];
    private static final int[] units2Indx = new int[128];

    static {
        for (int i = 0, k = 0; i < N_INDEXES; i++) {
            int step = i >= 12 ? 4 : (i >>> 2) + 1;
            do {
                units2Indx[k++] = i;
            }
            while (--step != 0);
            indx2Units[i] = k;
        }
    }

    public final byte[] memory;
    public final int size;
    public final int heapStart = 1;

    public int text;
    public int unitsStart;
    public int loUnit;
    public int hiUnit;
    public int glueCount;

    private final int[] freeList = new int[N_INDEXES];
    private final int[] stamps = new int[N_INDEXES];

    public SubAllocator(int size) {
        this.size = size;
        memory = new byte[heapStart + size + UNIT_SIZE];
    }

    // Empties the heap: the text area takes the first eighth, the units the rest.
    public void init() {
        for (int i = 0; i < N_INDEXES; i++) {
            freeList[i] = 0;
            stamps[i] = 0;
        }
        text = heapStart;
        hiUnit = text + size;
        loUnit = unitsStart = hiUnit - size / 8 / UNIT_SIZE * 7 * UNIT_SIZE;
        glueCount = 0;
    }

    private int getInt(int offset) {
        return (memory[offset] & 0xFF) | (memory[offset + 1] & 0xFF) << 8 | (memory[offset + 2] & 0xFF) << 16 | (memory[offset + 3] & 0xFF) << 24;
    }

    private void setInt(int offset, int val) {
        memory[offset] = (byte) val;
        memory[offset + 1] = (byte) (val >>> 8);
        memory[offset + 2] = (byte) (val >>> 16);
        memory[offset + 3] = (byte) (val >>> 24);
    }

    private void insertNode(int node, int indx) {
        setInt(node, EMPTY_NODE);
        setInt(node + 4, freeList[indx]);
        setInt(node + 8, indx2Units[indx]);
        freeList[indx] = node;
        stamps[indx]++;
    }

    private int removeNode(int indx) {
        int node = freeList[indx];
        freeList[indx] = getInt(node + 4);
        stamps[indx]--;
        return node;
    }

    // Keeps the first units of a block for list newIndx and frees the rest.
    private void splitBlock(int ptr, int oldIndx, int newIndx) {
        int nu = indx2Units[oldIndx] - indx2Units[newIndx];
        ptr += indx2Units[newIndx] * UNIT_SIZE;
        int i = units2Indx[nu - 1];
        if (indx2Units[i] != nu) {
            int k = indx2Units[--i];
            insertNode(ptr + k * UNIT_SIZE, nu - k - 1);
        }
        insertNode(ptr, i);
    }

    // Joins neighbouring free blocks and sorts them into the lists again. A zero stamp at loUnit
    // stops a run there; the root context at the top of the heap stops the rest.
    private void glueFreeBlocks() {
        int head = 0;
        int prev = -1; // -1: the next kept block becomes head, else its offset goes to prev + 4

        glueCount = 1 << 13;
        for (int i = 0; i < N_INDEXES; i++) {
            stamps[i] = 0;
        }
        if (loUnit != hiUnit) {
            setInt(loUnit, 0);
        }

        for (int i = 0; i < N_INDEXES; i++) {
            int next = freeList[i];
            freeList[i] = 0;
            while (next != 0) {
                int node = next;
                int nu = getInt(node + 8);
                if (nu != 0) {
                    if (prev < 0) {
                        head = node;
                    }
                    else {
                        setInt(prev + 4, node);
                    }
                    prev = node;
                    int node2;
                    while (getInt(node2 = node + nu * UNIT_SIZE) == EMPTY_NODE) {
                        nu += getInt(node2 + 8);
                        setInt(node2 + 8, 0);
                    }
                    setInt(node + 8, nu);
                }
                next = getInt(node + 4);
            }
        }
        if (prev < 0) {
            head = 0;
        }
        else {
            setInt(prev + 4, 0);
        }

        while (head != 0) {
            int node = head;
            head = getInt(node + 4);
            int nu = getInt(node + 8);
            if (nu == 0) {
                continue;
            }
            for (; nu > 128; nu -= 128, node += 128 * UNIT_SIZE) {
                insertNode(node, N_INDEXES - 1);
            }
            int i = units2Indx[nu - 1];
            if (indx2Units[i] != nu) {
                int k = indx2Units[--i];
                insertNode(node + k * UNIT_SIZE, nu - k - 1);
            }
            insertNode(node, i);
        }
    }

    // Takes a block from a larger list, or the units below unitsStart; 0 when memory is full.
    private int allocUnitsRare(int indx) {
        if (glueCount == 0) {
            glueFreeBlocks();
            if (freeList[indx] != 0) {
                return removeNode(indx);
            }
        }
        int i = indx;
        do {
            if (++i == N_INDEXES) {
                int numBytes = indx2Units[indx] * UNIT_SIZE;
                glueCount--;
                return unitsStart - text > numBytes ? (unitsStart -= numBytes) : 0;
            }
        }
        while (freeList[i] == 0);

        int block = removeNode(i);
        splitBlock(block, i, indx);
        return block;
    }

    public int allocUnits(int nu) {
        int indx = units2Indx[nu - 1];
        if (freeList[indx] != 0) {
            return removeNode(indx);
        }
        int numBytes = indx2Units[indx] * UNIT_SIZE;
        if (numBytes <= hiUnit - loUnit) {
            int block = loUnit;
            loUnit += numBytes;
            return block;
        }
        return allocUnitsRare(indx);
    }

    public int allocContext() {
        if (hiUnit != loUnit) {
            return hiUnit -= UNIT_SIZE;
        }
        if (freeList[0] != 0) {
            return removeNode(0);
        }
        return allocUnitsRare(0);
    }

    // Makes room for one more unit; returns the new offset, or 0 when memory is full.
    public int expandUnits(int oldPtr, int oldNU) {
        int i0 = units2Indx[oldNU - 1];
        int i1 = units2Indx[oldNU];
        if (i0 == i1) {
            return oldPtr;
        }
        int ptr = allocUnits(oldNU + 1);
        if (ptr != 0) {
            System.arraycopy(memory, oldPtr, memory, ptr, oldNU * UNIT_SIZE);
            insertNode(oldPtr, i0);
        }
        return ptr;
    }

    public int shrinkUnits(int oldPtr, int oldNU, int newNU) {
        int i0 = units2Indx[oldNU - 1];
        int i1 = units2Indx[newNU - 1];
        if (i0 == i1) {
            return oldPtr;
        }
        if (freeList[i1] != 0) {
            int ptr = removeNode(i1);
            System.arraycopy(memory, oldPtr, memory, ptr, newNU * UNIT_SIZE);
            insertNode(oldPtr, i0);
            return ptr;
        }
        splitBlock(oldPtr, i0, i1);
        return oldPtr;
    }

    public void freeUnits(int ptr, int nu) {
        insertNode(ptr, units2Indx[nu - 1]);
    }

    // Frees one unit; the unit at unitsStart goes back to the text area.
    public void specialFreeUnit(int ptr) {
        if (ptr != unitsStart) {
            insertNode(ptr, 0);
        }
        else {
            unitsStart += UNIT_SIZE;
        }
    }

    // Moves a block near unitsStart to a free block higher up, so the text area can grow.
    public int moveUnitsUp(int oldPtr, int nu) {
        int indx = units2Indx[nu - 1];
        if (oldPtr > unitsStart + 16 * 1024 || oldPtr > freeList[indx]) {
            return oldPtr;
        }
        int ptr = removeNode(indx);
        System.arraycopy(memory, oldPtr, memory, ptr, nu * UNIT_SIZE);
        if (oldPtr != unitsStart) {
            insertNode(oldPtr, indx);
        }
        else {
            unitsStart += indx2Units[indx] * UNIT_SIZE;
        }
        return ptr;
    }

    // Gives the free blocks at unitsStart to the text area and takes them off their lists.
    public void expandTextArea() {
        int[] count = new int[N_INDEXES];
        if (loUnit != hiUnit) {
            setInt(loUnit, 0);
        }
        int node = unitsStart;
        while (getInt(node) == EMPTY_NODE) {
            int nu = getInt(node + 8);
            setInt(node, 0);
            count[units2Indx[nu - 1]]++;
            node += nu * UNIT_SIZE;
        }
        unitsStart = node;

        for (int i = 0; i < N_INDEXES; i++) {
            int link = -1; // -1: the list head, else the offset of a next field
            while (count[i] != 0) {
                int n = link < 0 ? freeList[i] : getInt(link);
                while (getInt(n) == 0) {
                    n = getInt(n + 4);
                    if (link < 0) {
                        freeList[i] = n;
                    }
                    else {
                        setInt(link, n);
                    }
                    stamps[i]--;
                    if (--count[i] == 0) {
                        break;
                    }
                }
                link = n + 4;
            }
        }
    }

    public int getUsedMemory() {
        int units = 0;
        for (int i = 0; i < N_INDEXES; i++) {
            units += stamps[i] * indx2Units[i];
        }
        return size - (hiUnit - loUnit) - (unitsStart - text) - units * UNIT_SIZE;
    }
}
