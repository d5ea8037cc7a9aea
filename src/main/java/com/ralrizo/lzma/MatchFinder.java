package com.ralrizo.lzma;

/**
 * Binary-tree match finder for LZMAOutputStream, fed by the encoder (push model): fill() copies
 * written bytes in, getStatus() tells whether enough lookahead is buffered for the encoder to plan
 * its next steps, and finish() marks the end of the input, after which the rest is drained.
 * Positions are absolute and start at 1, so 0 in the hash and tree tables means empty. Distances
 * are handed out minus one.
 */
class MatchFinder {
	private static final int kHash2Size = 1 << 10;
	private static final int kHash3Size = 1 << 16;
	private static final int kBT2HashSize = 1 << 16;
	private static final int kMaxValForNormalize = (1 << 30) - 1;
	private static final int[] crcTable = new int[256];
	
	static {
		for(int i = 0; i < 256; i++) {
			int r = i;
			for(int j = 0; j < 8; j++) {
				r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
			}
			crcTable[i] = r;
		}
	}
	
	private boolean hashArray = true;
	private int numHashDirectBytes;
	private int minMatchCheck = 4;
	private int fixHashSize = kHash2Size + kHash3Size;
	
	private byte[] buffer;
	/** buffer[bufferOffset + p] holds the byte at position p. */
	private int bufferOffset;
	private int pos;
	private int streamPos;
	private int keepSizeBefore;
	/** Lookahead the encoder needs before it may plan: a full plan, a skip and a longest match. */
	private int needAfter;
	private boolean finished;
	private int skipRemaining;
	
	private int cyclicBufferPos;
	private int cyclicBufferSize;
	private int matchMaxLen;
	private int cutValue;
	private int[] son;
	private int[] hash;
	private int hashMask;
	private int hashSizeSum;
	
	/**
	 * 2 hash bytes give the BT2 finder; more give BT4, which also hashes 2 and 3 bytes.
	 */
	void setType(int numHashBytes) {
		hashArray = numHashBytes > 2;
		if(hashArray) {
			numHashDirectBytes = 0;
			minMatchCheck = 4;
			fixHashSize = kHash2Size + kHash3Size;
		} else {
			numHashDirectBytes = 2;
			minMatchCheck = 3;
			fixHashSize = 0;
		}
	}
	
	/**
	 * keepAddBufferBefore is how far the encoder may run ahead in one plan, keepAddBufferAfter
	 * one more than the longest match it extends to.
	 */
	void create(int historySize, int keepAddBufferBefore, int matchMaxLen, int keepAddBufferAfter) {
		this.matchMaxLen = matchMaxLen;
		cutValue = 16 + (matchMaxLen >> 1);
		keepSizeBefore = historySize + keepAddBufferBefore + keepAddBufferAfter;
		needAfter = keepAddBufferBefore + keepAddBufferAfter + matchMaxLen;
		int bufferSize = keepSizeBefore + 2 * needAfter + (1 << 16);
		if(buffer == null || buffer.length != bufferSize) {
			buffer = new byte[bufferSize];
		}
		if(cyclicBufferSize != historySize + 1) {
			cyclicBufferSize = historySize + 1;
			son = new int[cyclicBufferSize * 2];
		}
		int hs = kBT2HashSize;
		if(hashArray) {
			hs = historySize - 1;
			hs |= hs >> 1;
			hs |= hs >> 2;
			hs |= hs >> 4;
			hs |= hs >> 8;
			hs >>= 1;
			hs |= 0xFFFF;
			if(hs > (1 << 24)) {
				hs >>= 1;
			}
			hashMask = hs;
			hs++;
			hs += fixHashSize;
		}
		if(hs != hashSizeSum) {
			hash = new int[hashSizeSum = hs];
		}
	}
	
	void init() {
		for(int i = 0; i < hashSizeSum; i++) {
			hash[i] = 0;
		}
		cyclicBufferPos = 0;
		bufferOffset = -1;
		pos = 1;
		streamPos = 1;
		finished = false;
		skipRemaining = 0;
	}
	
	/**
	 * Copies as much of the input as the buffer takes, first dropping bytes too far back to be
	 * read again, and returns the count taken.
	 */
	int fill(byte[] in, int off, int len) {
		if(bufferOffset + streamPos + len > buffer.length) {
			int offset = bufferOffset + pos - keepSizeBefore;
			if(offset > 0) {
				System.arraycopy(buffer, offset, buffer, 0, bufferOffset + streamPos - offset);
				bufferOffset -= offset;
			}
		}
		int count = Math.min(len, buffer.length - (bufferOffset + streamPos));
		System.arraycopy(in, off, buffer, bufferOffset + streamPos, count);
		streamPos += count;
		return count;
	}
	
	void finish() {
		finished = true;
	}
	
	/**
	 * 0: more input is needed (also while a skip waits for it), 1: ready, 2: the input is
	 * finished and what is left can be drained.
	 */
	int getStatus() {
		if(finished) {
			return 2;
		}
		return skipRemaining > 0 || streamPos - pos < needAfter ? 0 : 1;
	}
	
	int getNumAvailableBytes() {
		return streamPos - pos;
	}
	
	byte getIndexByte(int index) {
		return buffer[bufferOffset + pos + index];
	}
	
	/**
	 * Length of the match at the current position plus index against the bytes distance + 1
	 * further back, at most limit and never past the buffered input.
	 */
	int getMatchLen(int index, int distance, int limit) {
		limit = Math.min(limit, streamPos - (pos + index));
		int p = bufferOffset + pos + index;
		int back = p - distance - 1;
		int i = 0;
		while(i < limit && buffer[p + i] == buffer[back + i]) {
			i++;
		}
		return i;
	}
	
	/**
	 * Stores (length, distance) pairs of increasing length for the current position, moves one
	 * position on and returns the number of values stored.
	 */
	int getMatches(int[] distances) {
		return find(distances);
	}
	
	/**
	 * Moves num positions on, adding them to the tree. Without enough lookahead before the input
	 * is finished it stops, and resumeSkip() goes on once more input is filled.
	 */
	void skip(int num) {
		for(; num > 0; num--) {
			if(!finished && streamPos - pos < matchMaxLen) {
				skipRemaining = num;
				return;
			}
			find(null);
		}
		skipRemaining = 0;
	}
	
	void resumeSkip() {
		skip(skipRemaining);
	}
	
	private int find(int[] distances) {
		int lenLimit;
		if(pos + matchMaxLen <= streamPos) {
			lenLimit = matchMaxLen;
		} else {
			lenLimit = streamPos - pos;
			if(lenLimit < minMatchCheck) {
				movePos();
				return 0;
			}
		}
		int offset = 0;
		int matchMinPos = pos > cyclicBufferSize ? pos - cyclicBufferSize : 0;
		int cur = bufferOffset + pos;
		// Only matches longer than maxLen are stored.
		int maxLen = 1;
		int hashValue;
		int hash2Value = 0;
		int hash3Value = 0;
		if(hashArray) {
			int temp = crcTable[buffer[cur] & 0xFF] ^ (buffer[cur + 1] & 0xFF);
			hash2Value = temp & (kHash2Size - 1);
			temp ^= (buffer[cur + 2] & 0xFF) << 8;
			hash3Value = temp & (kHash3Size - 1);
			hashValue = (temp ^ (crcTable[buffer[cur + 3] & 0xFF] << 5)) & hashMask;
		} else {
			hashValue = (buffer[cur] & 0xFF) ^ ((buffer[cur + 1] & 0xFF) << 8);
		}
		int curMatch = hash[fixHashSize + hashValue];
		if(hashArray) {
			int curMatch2 = hash[hash2Value];
			int curMatch3 = hash[kHash2Size + hash3Value];
			hash[hash2Value] = pos;
			hash[kHash2Size + hash3Value] = pos;
			if(distances != null) {
				if(curMatch2 > matchMinPos && buffer[bufferOffset + curMatch2] == buffer[cur]) {
					distances[offset++] = maxLen = 2;
					distances[offset++] = pos - curMatch2 - 1;
				}
				if(curMatch3 > matchMinPos && buffer[bufferOffset + curMatch3] == buffer[cur]) {
					if(curMatch3 == curMatch2) {
						offset -= 2;
					}
					distances[offset++] = maxLen = 3;
					distances[offset++] = pos - curMatch3 - 1;
					curMatch2 = curMatch3;
				}
				// The tree below finds this candidate again, with its full length.
				if(offset != 0 && curMatch2 == curMatch) {
					offset -= 2;
					maxLen = 1;
				}
			}
		}
		hash[fixHashSize + hashValue] = pos;
		
		int ptr0 = (cyclicBufferPos << 1) + 1;
		int ptr1 = cyclicBufferPos << 1;
		int len0 = numHashDirectBytes;
		int len1 = numHashDirectBytes;
		if(numHashDirectBytes != 0 && distances != null && curMatch > matchMinPos
				&& buffer[bufferOffset + curMatch + numHashDirectBytes] != buffer[cur + numHashDirectBytes]) {
			distances[offset++] = maxLen = numHashDirectBytes;
			distances[offset++] = pos - curMatch - 1;
		}
		int count = cutValue;
		while(true) {
			if(curMatch <= matchMinPos || count-- == 0) {
				son[ptr0] = son[ptr1] = 0;
				break;
			}
			int delta = pos - curMatch;
			int cyclicPos = (delta <= cyclicBufferPos ? cyclicBufferPos - delta : cyclicBufferPos - delta + cyclicBufferSize) << 1;
			int pby1 = bufferOffset + curMatch;
			// Every node between the two bounds shares at least this many bytes with cur.
			int len = Math.min(len0, len1);
			if(buffer[pby1 + len] == buffer[cur + len]) {
				while(++len != lenLimit) {
					if(buffer[pby1 + len] != buffer[cur + len]) {
						break;
					}
				}
				if(maxLen < len && distances != null) {
					distances[offset++] = maxLen = len;
					distances[offset++] = delta - 1;
				}
				if(len == lenLimit) {
					// cur replaces the node it equals, taking over its children.
					son[ptr1] = son[cyclicPos];
					son[ptr0] = son[cyclicPos + 1];
					break;
				}
			}
			if((buffer[pby1 + len] & 0xFF) < (buffer[cur + len] & 0xFF)) {
				son[ptr1] = curMatch;
				ptr1 = cyclicPos + 1;
				curMatch = son[ptr1];
				len1 = len;
			} else {
				son[ptr0] = curMatch;
				ptr0 = cyclicPos;
				curMatch = son[ptr0];
				len0 = len;
			}
		}
		movePos();
		return offset;
	}
	
	private void movePos() {
		if(++cyclicBufferPos >= cyclicBufferSize) {
			cyclicBufferPos = 0;
		}
		if(++pos == kMaxValForNormalize) {
			// Positions more than a dictionary back are dropped and the rest shifted down.
			int subValue = pos - cyclicBufferSize;
			normalizeLinks(son, cyclicBufferSize * 2, subValue);
			normalizeLinks(hash, hashSizeSum, subValue);
			bufferOffset += subValue;
			pos -= subValue;
			streamPos -= subValue;
		}
	}
	
	private static void normalizeLinks(int[] items, int numItems, int subValue) {
		for(int i = 0; i < numItems; i++) {
			items[i] = items[i] <= subValue ? 0 : items[i] - subValue;
		}
	}
}
