/*
 * Compresses the bytes written to it into an LZMA stream on the wrapped output stream: a 5-byte
 * properties header, then range-coded literals, matches and repeat matches. Every write goes
 * through encodeBlock. On its first call, encodeBlock builds the match finder, probability models
 * and price tables and writes the header. It then feeds input to the match finder and repeatedly
 * asks computeOptimum for the next step, a length plus repIndex, which it encodes. computeOptimum
 * plans a cheapest path over up to 4096 positions in optimum, and backtrack turns that path into a
 * chain that later calls hand out one step at a time through backPos and lastOptIndex. Settings
 * are read only while needsHeader is true, so setters take effect only if called before the first
 * write.
 */
package com.ralrizo.lzma;

import java.io.IOException;
import java.io.OutputStream;

import lzma.sdk.rangecoder.BitTreeEncoder;
import lzma.sdk.rangecoder.Encoder;

public class LZMAOutputStream extends OutputStream {
	/**
	 * Maps a distance below 2048 to its position slot, filled by the static block. For example,
	 * entries 4 and 5 hold 4, 6 and 7 hold 5, and 8 to 11 hold 6.
	 */
	private static byte[] fastPos = new byte[2048];
	
	public static final int EMatchFinderTypeBT2 = 0;
	public static final int EMatchFinderTypeBT4 = 1;
	/**
	 * Number of recent distances kept in reps and priced as repeat matches.
	 */
	private static final int kNumRepDistances = 4;
	/**
	 * The coder states run from 0 to 11. isMatch and isRep0Long give each state 16 slots, indexed
	 * (state << 4) + posState, which covers posStateBits up to 4.
	 */
	private static final int kNumStates = 12;
	private int state = LzmaState.initial();
	/**
	 * Most recent distance first. Values are one less than the byte gap, since the byte at rep0 is
	 * read at 0 - reps[0] - 1 from the current byte.
	 */
	private final int[] reps = new int[kNumRepDistances];
	/**
	 * Nodes of the cheapest-path search. computeOptimum limits each lookahead to 4095 - cur bytes.
	 */
	private final OptimumNode[] optimum = new OptimumNode[4096];
	private MatchFinder matchFinder = null;
	private final Encoder rangeEncoder = new Encoder();
	
	private final short[] isMatch = new short[kNumStates << 4];
	private final short[] isRep = new short[kNumStates];
	private final short[] isRepG0 = new short[kNumStates];
	private final short[] isRepG1 = new short[kNumStates];
	private final short[] isRepG2 = new short[kNumStates];
	private final short[] isRep0Long = new short[kNumStates << 4];
	
	/**
	 * One 6-bit tree per length state from getLenToPosState, so slots 0 to 63.
	 */
	private final BitTreeEncoder[] posSlotCoders = new BitTreeEncoder[4];
	/**
	 * Reverse bit-tree probabilities for the footer bits of slots 4 to 13. Each slot's tree starts
	 * at baseVal - posSlot - 1.
	 */
	private final short[] posCoders = new short[114];
	/**
	 * Codes the low 4 bits of distances whose slot is 14 or more.
	 */
	private final BitTreeEncoder alignCoder = new BitTreeEncoder(4);
	private final LenPriceEncoder lenEncoder = new LenPriceEncoder();
	private final LenPriceEncoder repLenEncoder = new LenPriceEncoder();
	
	private final LiteralEncoder literalEncoder = new LiteralEncoder();
	/**
	 * Filled by getMatches as (length, distance) pairs with the longest last. matchPairCount
	 * counts ints, not pairs.
	 */
	private final int[] matches = new int[548];
	private int matchPairCount;
	/**
	 * Align-coded distances since alignPrices was rebuilt. A rebuild happens once this reaches 16,
	 * as distCount triggers one at 128.
	 */
	private int alignCount;
	/**
	 * 64 slot prices per length state. Slots from 14 up also include the price of their direct
	 * bits.
	 */
	private final int[] posSlotPrices = new int[1 << 8];
	/**
	 * Full price of each distance below 128 for each of the 4 length states, 128 entries per
	 * state.
	 */
	private final int[] distPrices = new int[128 << 2];
	private final int[] alignPrices = new int[1 << 4];
	private boolean endMarkerMode;
	private final int[] tmpReps = new int[kNumRepDistances];
	private final int[] repLens = new int[kNumRepDistances];
	/**
	 * Footer price for each distance from 4 to 127. It does not depend on the length state, so it
	 * is computed once per rebuild.
	 */
	private final int[] distTail = new int[128];
	private final byte[] header = new byte[5];
	/**
	 * Last coded byte. It selects the literal coder context.
	 */
	private byte prevByte;
	/**
	 * End of the next planned step in optimum. While it differs from lastOptIndex, computeOptimum
	 * returns planned steps without searching.
	 */
	private int backPos;
	private boolean needsHeader = true;
	private int lastOptIndex;
	private int repIndex;
	/**
	 * Bytes the match finder has read past the current coding position, so the current byte sits
	 * at getIndexByte(0 - remainingLen).
	 */
	private int remainingLen;
	/**
	 * Set when a search stops on a long match. The match finder already read that position, so its
	 * length is kept for the next search.
	 */
	private boolean hasPendingLen;
	private int pendingLen;
	/**
	 * Number of input bytes coded so far. Its low bits give posState and the literal position.
	 */
	private long nowPos;
	private int matchFinderType = EMatchFinderTypeBT4;
	private int numFastBytes = 32;
	/**
	 * Set when a skip stopped because the match finder needed more input. encodeBlock resumes it
	 * on its next call.
	 */
	private boolean skipPending;
	private int skipCount;
	
	private int distCount;
	
	/**
	 * Number of position slots priced. The default matches the default dictionary: log2(4194304) =
	 * 22, times 2 gives 44.
	 */
	private int distTableSize = 44;
	private int posStateBits = 2;
	private int posStateMask = 3;
	private int literalPosBits;
	private int literalCtxBits = 3;
	private int dictSize = 4194304;
	/**
	 * -1 makes the first prepareMatchFinder call create the match finder.
	 */
	private int cachedDictSize = -1;
	private int cachedFastBytes = -1;
	
	private OutputStream out;
	
	public LZMAOutputStream(OutputStream out) {
		this.out = out;
		
		// Both arrays start out as nulls, and the encoder reads their elements without checking.
		for(int i = 0; i < this.optimum.length; i++) {
			optimum[i] = new OptimumNode();
		}
		for(int i = 0; i < posSlotCoders.length; i++) {
			posSlotCoders[i] = new BitTreeEncoder(6);
		}
	}
	
	static {
		// Each slot from 2 up covers 1 << ((slot >> 1) - 1) distances. Slots 2 to 21 add 2046
		// entries to the first two, filling all 2048.
		int kFastSlots = 22;
		int c = 2;
		fastPos[0] = 0;
		fastPos[1] = 1;
		for(int slotFast = 2; slotFast < kFastSlots; slotFast++) {
			int k = 1 << ((slotFast >> 1) - 1);
			for(int j = 0; j < k; j++, c++) {
				fastPos[c] = (byte)slotFast;
			}
		}
	}
	
	private static int getPosSlot(int pos) {
		// Each bit shifted off lowers the slot by 2. For example, 4096 >> 10 = 4, fastPos[4] = 4,
		// and 4 + 20 gives slot 24.
		if(pos < 2048) {
			return fastPos[pos];
		}
		if(pos < (1 << 21)) {
			return (fastPos[pos >> 10] + 20);
		}
		return (fastPos[pos >> 20] + 40);
	}
	
	private static int getPosSlotLarge(int pos) {
		// Used for distances of 128 and up. For example, 200 >> 6 = 3, fastPos[3] = 3, and 3 + 12
		// gives slot 15.
		if(pos < (1 << 17)) {
			return (fastPos[pos >> 6] + 12);
		}
		if(pos < (1 << 27)) {
			return (fastPos[pos >> 16] + 32);
		}
		return (fastPos[pos >> 26] + 52);
	}
	
	@Override
	public void close() throws IOException {
		// An empty entry still gets its header and match finder before the end is written.
		if(needsHeader) {
			encodeBlock(null, 0, 0);
		}
		// The following call passes no input, so it codes only what the match finder still holds.
		// Its loop runs without input only while the status is 2.
		matchFinder.finish();
		encodeBlock(null, 0, 0);
		out.close();
	}
	
	@Override
	public void write(int value) throws IOException {
		// Each single byte goes through the whole encodeBlock path.
		encodeBlock(new byte[] { (byte)value }, 0, 1);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		encodeBlock(b, off, len);
	}
	
	private int getShortRepPrice(int state, int posState) {
		// Covers only the isRepG0 and isRep0Long bits of a one-byte rep0. Callers add the isMatch
		// and isRep bits through repMatchPrice.
		return Encoder.getPrice0(isRepG0[state]) + Encoder.getPrice0(isRep0Long[(state << 4) + posState]);
	}
	
	private int getRepPrice(int repIndex, int state, int posState) {
		int price;
		
		// Prices the same bits encodeBlock writes for a rep. For example, index 3 costs isRepG0 =
		// 1, isRepG1 = 1 and isRepG2 = 1.
		if(repIndex == 0) {
			price = Encoder.getPrice0(isRepG0[state]);
			price += Encoder.getPrice1(isRep0Long[(state << 4) + posState]);
		} else {
			price = Encoder.getPrice1(isRepG0[state]);
			if(repIndex == 1) {
				price += Encoder.getPrice0(isRepG1[state]);
			} else {
				price += Encoder.getPrice1(isRepG1[state]);
				price += Encoder.getPrice(isRepG2[state], repIndex - 2);
			}
		}
		return price;
	}
	
	private int getRepLenPrice(int repIndex, int len, int state, int posState) {
		// Lengths start at 2, so length 2 is symbol 0.
		return repLenEncoder.getPrice(len - 2, posState) + getRepPrice(repIndex, state, posState);
	}
	
	private void resetState() {
		state = LzmaState.initial();
		prevByte = 0;
		
		for(int i = 0; i < kNumRepDistances; i++) {
			reps[i] = 0;
		}
	}
	
	private void encodeBlock(byte[] in, int off, int len) throws IOException {
		// Setup runs once. Each call below relies on the one before it, and the match finder must
		// be created before init.
		if(needsHeader) {
			prepareMatchFinder();
			rangeEncoder.setStream(out);
			resetEncoders();
			updateDistPrices();
			updateAlignPrices();
			// Symbols cover lengths 2 to numFastBytes. With the default of 32 fast bytes that is
			// 31 symbols.
			lenEncoder.setTableSize(numFastBytes + 1 - 2);
			lenEncoder.updateAllPrices(1 << posStateBits);
			repLenEncoder.setTableSize(numFastBytes + 1 - 2);
			repLenEncoder.updateAllPrices(1 << posStateBits);
			matchFinder.init();
			// Written straight to out before any symbol is coded, so the header comes before the
			// range coder output.
			writeHeader();
			
			needsHeader = false;
		}
		// status 0: the match finder needs more input
		int sbStatus = matchFinder.getStatus();
		while(len > 0 || sbStatus == 2) {
			int length;
			
			sbStatus = matchFinder.getStatus();
			if(sbStatus == 0) {
				// fill may take only part of the input. off and len advance by what it took, and
				// the rest is offered on the next turn of the loop.
				int curAvail = matchFinder.fill(in, off, len);
				off += curAvail;
				len -= curAvail;
				sbStatus = matchFinder.getStatus();
				if(sbStatus == 0) {
					return;
				}
			}
			int readAvail = matchFinder.getNumAvailableBytes();
			if(readAvail == 0) {
				// The match finder has no bytes left, so the stream is ended here.
				finishStream((int)nowPos);
				return;
			}
			// The very first byte is always a literal. No earlier data exists, so it is coded with
			// prevByte at 0 and no match context.
			if(nowPos == 0) {
				// Its value is not used. The call advances the match finder past the first byte
				// and makes remainingLen 1, so that byte is read at -1.
				length = readMatchLength();
				int posState = (int)nowPos & posStateMask;
				rangeEncoder.encode(isMatch, (state << 4) + posState, 0);
				state = LzmaState.updateChar(state);
				byte curByte = matchFinder.getIndexByte(0 - remainingLen);
				
				LiteralEncoder.LiteralCoder subCoder = literalEncoder.getCoder((int)nowPos, prevByte);
				
				subCoder.encode(rangeEncoder, curByte);
				prevByte = curByte;
				remainingLen--;
				nowPos++;
			}
			if(matchFinder.getNumAvailableBytes() == 0) {
				finishStream((int)nowPos);
				return;
			}
			while(true) {
				int pos;
				// repIndex still holds the choice made before the skip. The +1 counts the byte
				// readMatchLength had already read.
				if(skipPending) {
					matchFinder.resumeSkip();
					if(matchFinder.getStatus() == 0) {
						break;
					}
					skipPending = false;
					length = skipCount + 1;
					remainingLen += skipCount;
				} else {
					length = computeOptimum((int)nowPos);
					// The skip stopped for lack of input. The step is coded on a later call after
					// the skip resumes.
					if(skipPending) {
						break;
					}
					
				}
				// -1 means a literal, 0 to 3 a rep index, and 4 or more a distance plus 4.
				pos = repIndex;
				int posState = (int)nowPos & posStateMask;
				int complexState = (state << 4) + posState;
				if(length == 1 && pos == -1) {
					rangeEncoder.encode(isMatch, complexState, 0);
					
					byte curByte = matchFinder.getIndexByte(0 - remainingLen);
					LiteralEncoder.LiteralCoder subCoder = literalEncoder.getCoder((int)nowPos, prevByte);
					// After a match or rep, the literal is coded against the byte at rep0, which
					// often predicts it.
					if(!LzmaState.isCharState(state)) {
						byte matchByte = matchFinder.getIndexByte(0 - reps[0] - 1 - remainingLen);
						subCoder.encodeMatched(rangeEncoder, matchByte, curByte);
					} else {
						subCoder.encode(rangeEncoder, curByte);
					}
					prevByte = curByte;
					state = LzmaState.updateChar(state);
				} else {
					rangeEncoder.encode(isMatch, complexState, 1);
					if(pos < kNumRepDistances) {
						rangeEncoder.encode(isRep, state, 1);
						if(pos == 0) {
							rangeEncoder.encode(isRepG0, state, 0);
							if(length == 1) {
								rangeEncoder.encode(isRep0Long, complexState, 0);
							} else {
								rangeEncoder.encode(isRep0Long, complexState, 1);
							}
						} else {
							rangeEncoder.encode(isRepG0, state, 1);
							if(pos == 1) {
								rangeEncoder.encode(isRepG1, state, 0);
							} else {
								rangeEncoder.encode(isRepG1, state, 1);
								rangeEncoder.encode(isRepG2, state, pos - 2);
							}
						}
						// Only rep0 reaches here with length 1, because markShortRep sets dist 0.
						// That is a one-byte short rep with no length coded.
						if(length == 1) {
							state = LzmaState.updateShortRep(state);
						} else {
							repLenEncoder.encode(rangeEncoder, length - 2, posState);
							state = LzmaState.updateRep(state);
						}
						// Moves the used distance to the front. For example, reps [a, b, c, d]
						// with pos 2 become [c, a, b, d].
						int distance = reps[pos];
						if(pos != 0) {
							for(int _rep = pos; _rep >= 1; _rep--) {
								reps[_rep] = reps[_rep - 1];
							}
							reps[0] = distance;
						}
					} else {
						rangeEncoder.encode(isRep, state, 0);
						state = LzmaState.updateMatch(state);
						lenEncoder.encode(rangeEncoder, length - 2, posState);
						
						int distance = pos - kNumRepDistances;
						int posSlot = getPosSlot(distance);
						int lenState = LzmaState.getLenToPosState(length);
						
						posSlotCoders[lenState].encode(rangeEncoder, posSlot);
						// Slots 0 to 3 are the distance itself and have no footer.
						if(posSlot >= 4) {
							// For example, slot 9 gives footerBits 3 and baseVal (2 | 1) << 3 =
							// 24, so the distance is 24 to 31 and posReduced is 0 to 7.
							int footerBits = (posSlot >> 1) - 1;
							
							int baseVal = (2 | (posSlot & 1)) << footerBits;
							int posReduced = distance - baseVal;
							
							// Slot 20, for example, has 9 footer bits: 5 direct bits and then 4
							// reverse-coded align bits.
							if(posSlot < 14) {
								BitTreeEncoder.reverseEncode(posCoders, baseVal - posSlot - 1, rangeEncoder, footerBits, posReduced);
							} else {
								rangeEncoder.encodeDirectBits(posReduced >> 4, footerBits - 4);
								alignCoder.reverseEncode(rangeEncoder, posReduced & 0xF);
								alignCount++;
							}
						}
						
						for(int _rep = 3; _rep >= 1; _rep--) {
							reps[_rep] = reps[_rep - 1];
						}
						reps[0] = distance;
						distCount++;
					}
					// prevByte must be the last byte of the match so the next literal gets the
					// right context.
					byte curByte = matchFinder.getIndexByte(length - 1 - remainingLen);
					
					prevByte = curByte;
				}
				remainingLen -= length;
				nowPos += length;
				// The match finder is still ahead of the coded position, so more planned bytes
				// remain to be coded before the next check.
				if(remainingLen != 0) {
					continue;
				}
				if(distCount >= 128) {
					updateDistPrices();
				}
				if(alignCount >= 16) {
					updateAlignPrices();
				}
				// Leaves the loop when the match finder needs input or has no bytes left. The
				// outer loop then fills or ends the stream.
				if(matchFinder.getStatus() == 0 || matchFinder.getNumAvailableBytes() == 0) {
					break;
				}
			}
		}
	}
	
	private int getDistPrice(int dist, int len, int posState) {
		int lenState = LzmaState.getLenToPosState(len);
		// Below 128 the slot and footer price is precomputed. Above that, the slot price already
		// holds the direct bits, and only the low 4 align bits are added. For example, 200 uses
		// slot 15 and alignPrices[8].
		if(dist < 128) {
			return distPrices[lenState * 128 + dist] + lenEncoder.getPrice(len - 2, posState);
		}
		return (posSlotPrices[(lenState << 6) + getPosSlotLarge(dist)] + alignPrices[dist & 0xF] + lenEncoder.getPrice(len - 2, posState));
	}
	
	private void prepareMatchFinder() {
		if(matchFinder == null) {
			MatchFinder mf = new MatchFinder();
			
			// Any other type, including index 2, which SetMatchFinder accepts, gets 4 hash bytes.
			int numHashBytes = matchFinderType == EMatchFinderTypeBT2 ? 2 : 4;
			mf.setType(numHashBytes);
			matchFinder = mf;
		}
		literalEncoder.init(literalPosBits, literalCtxBits);
		
		// Creating the match finder is costly, so it is redone only when the dictionary size or
		// fast bytes changed since the last time.
		if(dictSize != cachedDictSize || cachedFastBytes != numFastBytes) {
			matchFinder.create(dictSize, 4096, numFastBytes, 273 + 1);
			cachedDictSize = dictSize;
			cachedFastBytes = numFastBytes;
		}
	}
	
	private void resetEncoders() {
		resetState();
		rangeEncoder.init();
		Encoder.initBitModels(isMatch);
		Encoder.initBitModels(isRep0Long);
		Encoder.initBitModels(isRep);
		Encoder.initBitModels(isRepG0);
		Encoder.initBitModels(isRepG1);
		Encoder.initBitModels(isRepG2);
		Encoder.initBitModels(posCoders);
		literalEncoder.reset();
		for(int i = 0; i < 4; i++) {
			posSlotCoders[i].init();
		}
		lenEncoder.reset(1 << posStateBits);
		repLenEncoder.reset(1 << posStateBits);
		alignCoder.init();
		
		hasPendingLen = false;
		lastOptIndex = 0;
		backPos = 0;
		remainingLen = 0;
	}
	
	private void skipBytes(int len) {
		// len leaves out the byte the search already read. If the match finder runs dry, the count
		// is kept so encodeBlock can resume.
		if(len > 0) {
			matchFinder.skip(len);
			if(matchFinder.getStatus() == 0) {
				skipPending = true;
				skipCount = len;
			} else {
				remainingLen += len;
			}
		}
	}
	
	private int readMatchLength() {
		int len = 0;
		
		// The last pair is the longest match. A length equal to numFastBytes may go on, so
		// getMatchLen extends it, up to 273 in total.
		matchPairCount = matchFinder.getMatches(matches);
		
		if(matchPairCount > 0) {
			len = matches[matchPairCount - 2];
			if(len == numFastBytes) {
				len += matchFinder.getMatchLen(len - 1, matches[matchPairCount - 1], 273 - len);
			}
		}
		// getMatches reads one more byte, which is recorded here.
		remainingLen++;
		
		return len;
	}
	
	private int backtrack(int cur) {
		// Marks the end of the path. computeOptimum hands out steps until backPos reaches it.
		lastOptIndex = cur;
		int curPrev = cur;
		
		int backPrev = optimum[cur].dist;
		int posPrev = optimum[cur].prevPos;
		while(true) {
			// A combined node stands for several steps. It is split into a literal at posPrev and,
			// when isCombined, a match or rep from prevIndex before it.
			if(optimum[curPrev].prevIsMatch) {
				optimum[posPrev].reset();
				optimum[posPrev].prevPos = posPrev - 1;
				if(optimum[curPrev].isCombined) {
					optimum[posPrev - 1].prevIsMatch = false;
					optimum[posPrev - 1].prevPos = optimum[curPrev].prevIndex;
					optimum[posPrev - 1].dist = optimum[curPrev].prevDist;
				}
			}
			// Reverses each link so that every node points forward to the end of its step, with
			// the dist used to reach that end.
			int backCur = optimum[posPrev].dist;
			int posCur = optimum[posPrev].prevPos;
			optimum[posPrev].dist = backPrev;
			optimum[posPrev].prevPos = curPrev;
			
			backPrev = backCur;
			curPrev = posPrev;
			posPrev = posCur;
			
			if(curPrev <= 0) {
				break;
			}
		}
		// The first step starts at node 0. Its end and its dist become the values returned now.
		repIndex = optimum[0].dist;
		backPos = optimum[0].prevPos;
		return backPos;
	}
	
	private int computeOptimum(int position) {
		int lenEnd;
		// Hands out the next planned step. For example, with the path 0 to 3 to 4, the call after
		// backtrack returns 1, with backPos going from 3 to 4.
		if(lastOptIndex != backPos) {
			lenEnd = optimum[backPos].prevPos - backPos;
			repIndex = optimum[backPos].dist;
			backPos = optimum[backPos].prevPos;
			return lenEnd;
		}
		lastOptIndex = 0;
		backPos = 0;
		int numAvailableBytes;
		if(!hasPendingLen) {
			lenEnd = readMatchLength();
		} else {
			lenEnd = pendingLen;
			hasPendingLen = false;
		}
		int numPairs = matchPairCount;
		
		// The +1 counts the current byte, which was already read.
		numAvailableBytes = matchFinder.getNumAvailableBytes() + 1;
		if(numAvailableBytes < 2) {
			repIndex = -1;
			return 1;
		}
		
		int repMaxIndex = 0;
		for(int i = 0; i < kNumRepDistances; i++) {
			tmpReps[i] = reps[i];
			repLens[i] = matchFinder.getMatchLen(-1, tmpReps[i], 273);
			if(repLens[i] > repLens[repMaxIndex]) {
				repMaxIndex = i;
			}
		}
		// Very long repeats and matches are taken at once, without pricing. Their remaining bytes
		// are skipped.
		if(repLens[repMaxIndex] >= numFastBytes) {
			repIndex = repMaxIndex;
			lenEnd = repLens[repMaxIndex];
			skipBytes(lenEnd - 1);
			return lenEnd;
		}
		if(lenEnd >= numFastBytes) {
			repIndex = matches[numPairs - 1] + kNumRepDistances;
			skipBytes(lenEnd - 1);
			return lenEnd;
		}
		
		byte curByte = matchFinder.getIndexByte(-1);
		byte matchByte = matchFinder.getIndexByte(0 - reps[0] - 1 - 1);
		
		// No match of 2 bytes or more and no rep0 byte, so only a literal is possible.
		if(lenEnd < 2 && curByte != matchByte && repLens[repMaxIndex] < 2) {
			repIndex = -1;
			return 1;
		}
		
		optimum[0].state = state;
		
		int posState = position & posStateMask;
		
		OptimumNode nextOptimum = optimum[1];
		
		int curAndLenPrice = (Encoder.getPrice0(isMatch[(state << 4) + posState]) + literalEncoder.getCoder(position, prevByte).getPrice(!LzmaState.isCharState(state), matchByte, curByte));
		
		nextOptimum.price = curAndLenPrice;
		optimum[1].reset();
		
		int matchPrice = Encoder.getPrice1(isMatch[(state << 4) + posState]);
		int repMatchPrice = matchPrice + Encoder.getPrice1(isRep[state]);
		
		if(matchByte == curByte) {
			int shortRepPrice = repMatchPrice + getShortRepPrice(state, posState);
			if(shortRepPrice < optimum[1].price) {
				optimum[1].price = shortRepPrice;
				optimum[1].markShortRep();
			}
		}
		// No step longer than lenEndMax starts at position 0, so the nodes up to it are cleared.
		int lenEndMax = lenEnd >= repLens[repMaxIndex] ? lenEnd : repLens[repMaxIndex];
		if(lenEndMax < 2) {
			repIndex = optimum[1].dist;
			return 1;
		}
		optimum[1].prevPos = 0;
		optimum[0].rep0 = tmpReps[0];
		optimum[0].rep1 = tmpReps[1];
		optimum[0].rep2 = tmpReps[2];
		optimum[0].rep3 = tmpReps[3];
		
		// 268435455 marks a position as not yet reachable
		int len = lenEndMax;
		do {
			optimum[len--].price = 268435455;
		} while(len >= 2);
		
		// Every rep length from 2 up to its full match is priced, since a shorter copy can lead to
		// a cheaper path.
		for(int i = 0; i < kNumRepDistances; i++) {
			int repLen = repLens[i];
			if(repLen >= 2) {
				int price = repMatchPrice + getRepPrice(i, state, posState);
				do {
					int curAndLenPrice2 = price + repLenEncoder.getPrice(repLen - 2, posState);
					OptimumNode optimumNode = optimum[repLen];
					if(curAndLenPrice2 < optimumNode.price) {
						optimumNode.price = curAndLenPrice2;
						optimumNode.prevPos = 0;
						optimumNode.dist = i;
						optimumNode.prevIsMatch = false;
					}
				} while(--repLen >= 2);
			}
		}
		
		int normalMatchPrice = matchPrice + Encoder.getPrice0(isRep[state]);
		
		// Normal matches only need pricing past the rep0 length, where rep0 is usually cheaper.
		len = repLens[0] >= 2 ? repLens[0] + 1 : 2;
		
		if(len <= lenEnd) {
			int offs = 0;
			// Each length is priced with the distance of the shortest pair that reaches it. For
			// example, pairs [3, d1, 7, d2] give lengths 2 and 3 to d1 and lengths 4 to 7 to d2.
			while(len > matches[offs]) {
				offs += 2;
			}
			while(true) {
				int distance = matches[(offs) + 1];
				
				int curAndLenPrice2 = normalMatchPrice + getDistPrice(distance, len, posState);
				OptimumNode optimumNode = optimum[len];
				if(curAndLenPrice2 < optimumNode.price) {
					optimumNode.price = curAndLenPrice2;
					optimumNode.prevPos = 0;
					optimumNode.dist = (distance + kNumRepDistances);
					optimumNode.prevIsMatch = false;
				}
				if(len == matches[offs]) {
					offs += 2;
					if(offs == numPairs) {
						break;
					}
				}
				len++;
			}
		}
		int cur = 0;
		
		// Each cur is a position whose cheapest price is now final. Expanding it relaxes the nodes
		// in front of it.
		while(true) {
			cur++;
			if(cur == lenEndMax) {
				return backtrack(cur);
			}
			int newLen = readMatchLength();
			numPairs = matchPairCount;
			// A match this long ends planning at cur. The match finder has already read its first
			// byte, so the length is kept in pendingLen for the next call instead of being
			// searched for again.
			if(newLen >= numFastBytes) {
				pendingLen = newLen;
				hasPendingLen = true;
				return backtrack(cur);
			}
			position++;
			
			// Rebuilds the coder state at cur by replaying the last step. For combined nodes, that
			// is the match or rep, then the literal, then rep0.
			int posPrev = optimum[cur].prevPos;
			int state2f;
			if(optimum[cur].prevIsMatch) {
				posPrev--;
				if(optimum[cur].isCombined) {
					state2f = optimum[optimum[cur].prevIndex].state;
					if(optimum[cur].prevDist < kNumRepDistances) {
						state2f = LzmaState.updateRep(state2f);
					} else {
						state2f = LzmaState.updateMatch(state2f);
					}
				} else {
					state2f = optimum[posPrev].state;
				}
				state2f = LzmaState.updateChar(state2f);
			} else {
				state2f = optimum[posPrev].state;
			}
			if(posPrev == cur - 1) {
				if(optimum[cur].isShortRep()) {
					state2f = LzmaState.updateShortRep(state2f);
				} else {
					state2f = LzmaState.updateChar(state2f);
					
				}
			} else {
				int pos;
				if(optimum[cur].prevIsMatch && optimum[cur].isCombined) {
					posPrev = optimum[cur].prevIndex;
					pos = optimum[cur].prevDist;
					state2f = LzmaState.updateRep(state2f);
				} else {
					pos = optimum[cur].dist;
					if(pos < kNumRepDistances) {
						state2f = LzmaState.updateRep(state2f);
					} else {
						state2f = LzmaState.updateMatch(state2f);
					}
				}
				// Works out the rep list after the step into cur from the list at its start, the
				// same way encodeBlock reorders reps.
				OptimumNode opt = optimum[posPrev];
				if(pos < kNumRepDistances) {
					if(pos == 0) {
						tmpReps[0] = opt.rep0;
						tmpReps[1] = opt.rep1;
						tmpReps[2] = opt.rep2;
						tmpReps[3] = opt.rep3;
					} else if(pos == 1) {
						tmpReps[0] = opt.rep1;
						tmpReps[1] = opt.rep0;
						tmpReps[2] = opt.rep2;
						tmpReps[3] = opt.rep3;
					} else if(pos == 2) {
						tmpReps[0] = opt.rep2;
						tmpReps[1] = opt.rep0;
						tmpReps[2] = opt.rep1;
						tmpReps[3] = opt.rep3;
					} else {
						tmpReps[0] = opt.rep3;
						tmpReps[1] = opt.rep0;
						tmpReps[2] = opt.rep1;
						tmpReps[3] = opt.rep2;
					}
				} else {
					tmpReps[0] = pos - kNumRepDistances;
					tmpReps[1] = opt.rep0;
					tmpReps[2] = opt.rep1;
					tmpReps[3] = opt.rep2;
				}
			}
			optimum[cur].state = state2f;
			optimum[cur].rep0 = tmpReps[0];
			optimum[cur].rep1 = tmpReps[1];
			optimum[cur].rep2 = tmpReps[2];
			optimum[cur].rep3 = tmpReps[3];
			curAndLenPrice = optimum[cur].price;
			curByte = matchFinder.getIndexByte(-1);
			matchByte = matchFinder.getIndexByte(0 - tmpReps[0] - 1 - 1);
			posState = position & posStateMask;
			// getIndexByte(-2) is the byte before the current byte, which sets the literal
			// context.
			int curAnd1Price = curAndLenPrice + Encoder.getPrice0(isMatch[(state2f << 4) + posState]) + literalEncoder.getCoder(position, matchFinder.getIndexByte(-2)).getPrice(!LzmaState.isCharState(state2f), matchByte, curByte);
			
			OptimumNode nextOptimum2 = optimum[cur + 1];
			boolean nextIsChar = false;
			if(curAnd1Price < nextOptimum2.price) {
				nextOptimum2.price = curAnd1Price;
				nextOptimum2.prevPos = cur;
				// reset sets dist to -1, so a node claimed by a literal is never read as a short
				// rep.
				nextOptimum2.reset();
				nextIsChar = true;
			}
			matchPrice = curAndLenPrice + Encoder.getPrice1(isMatch[(state2f << 4) + posState]);
			repMatchPrice = matchPrice + Encoder.getPrice1(isRep[state2f]);
			
			if(matchByte == curByte && (nextOptimum2.prevPos >= cur || nextOptimum2.dist != 0)) {
				int shortRepPrice = repMatchPrice + getShortRepPrice(state2f, posState);
				// On a tie the short rep wins over the literal.
				if(shortRepPrice <= nextOptimum2.price) {
					nextOptimum2.price = shortRepPrice;
					nextOptimum2.prevPos = cur;
					nextOptimum2.markShortRep();
					nextIsChar = true;
				}
			}
			int numAvailableBytesFull = matchFinder.getNumAvailableBytes() + 1;
			// Keeps every target index inside the 4096-node array.
			numAvailableBytesFull = Math.min(4095 - cur, numAvailableBytesFull);
			numAvailableBytes = numAvailableBytesFull;
			if(numAvailableBytes < 2) {
				continue;
			}
			if(numAvailableBytes > numFastBytes) {
				numAvailableBytes = numFastBytes;
			}
			// Tries a literal followed by rep0 from the next byte, when the literal did not
			// already win cur + 1.
			if(!nextIsChar && matchByte != curByte) {
				int t = Math.min(numAvailableBytesFull - 1, numFastBytes);
				int lenTest2 = matchFinder.getMatchLen(0, tmpReps[0], t);
				if(lenTest2 >= 2) {
					int nextState = LzmaState.updateChar(state2f);
					
					int posStateNext = (position + 1) & posStateMask;
					int nextRepMatchPrice = curAnd1Price + Encoder.getPrice1(isMatch[(nextState << 4) + posStateNext]) + Encoder.getPrice1(isRep[nextState]);
					
					int offset = cur + 1 + lenTest2;
					while(lenEndMax < offset) {
						optimum[++lenEndMax].price = 268435455;
					}
					int curAndLenPrice2 = nextRepMatchPrice + getRepLenPrice(0, lenTest2, nextState, posStateNext);
					OptimumNode optimumNode = optimum[offset];
					if(curAndLenPrice2 < optimumNode.price) {
						optimumNode.price = curAndLenPrice2;
						optimumNode.prevPos = cur + 1;
						optimumNode.dist = 0;
						optimumNode.prevIsMatch = true;
						optimumNode.isCombined = false;
					}
				}
			}
			int startLen = 2;
			// For each rep, prices every length from cur. It then tries the full rep, a literal
			// and rep0 as one combined step.
			for(int repIndex = 0; repIndex < kNumRepDistances; repIndex++) {
				int lenTest = matchFinder.getMatchLen(-1, tmpReps[repIndex], numAvailableBytes);
				if(lenTest >= 2) {
					int lenTestTemp = lenTest;
					do {
						while(lenEndMax < cur + lenTest) {
							optimum[++lenEndMax].price = 268435455;
						}
						int curAndLenPrice2 = repMatchPrice + getRepLenPrice(repIndex, lenTest, state2f, posState);
						OptimumNode optimumNode = optimum[cur + lenTest];
						if(curAndLenPrice2 < optimumNode.price) {
							optimumNode.price = curAndLenPrice2;
							optimumNode.prevPos = cur;
							optimumNode.dist = repIndex;
							optimumNode.prevIsMatch = false;
						}
					} while(--lenTest >= 2);
					lenTest = lenTestTemp;
					if(repIndex == 0) {
						// Normal matches start past the rep0 length, as at position 0.
						startLen = lenTest + 1;
					}
					if(lenTest < numAvailableBytesFull) {
						int t = Math.min(numAvailableBytesFull - 1 - lenTest, numFastBytes);
						int lenTest2 = matchFinder.getMatchLen(lenTest, tmpReps[repIndex], t);
						if(lenTest2 >= 2) {
							int state2 = LzmaState.updateRep(state2f);
							
							int posStateNext = (position + lenTest) & posStateMask;
							int curAndLenCharPrice = repMatchPrice + getRepLenPrice(repIndex, lenTest, state2f, posState) + Encoder.getPrice0(isMatch[(state2 << 4) + posStateNext]) + literalEncoder.getCoder(position + lenTest, matchFinder.getIndexByte(lenTest - 1 - 1)).getPrice(true, matchFinder.getIndexByte(lenTest - 1 - (tmpReps[repIndex] + 1)), matchFinder.getIndexByte(lenTest - 1));
							
							state2 = LzmaState.updateChar(state2);
							posStateNext = (position + lenTest + 1) & posStateMask;
							int nextRepMatchPrice = curAndLenCharPrice + Encoder.getPrice1(isMatch[(state2 << 4) + posStateNext]) + Encoder.getPrice1(isRep[state2]);
							
							int offset = lenTest + 1 + lenTest2;
							while(lenEndMax < cur + offset) {
								optimum[++lenEndMax].price = 268435455;
							}
							int curAndLenPrice3 = nextRepMatchPrice + getRepLenPrice(0, lenTest2, state2, posStateNext);
							OptimumNode optimumNode2 = optimum[cur + offset];
							if(curAndLenPrice3 < optimumNode2.price) {
								optimumNode2.price = curAndLenPrice3;
								optimumNode2.prevPos = cur + lenTest + 1;
								optimumNode2.dist = 0;
								optimumNode2.prevIsMatch = true;
								optimumNode2.isCombined = true;
								optimumNode2.prevIndex = cur;
								optimumNode2.prevDist = repIndex;
							}
						}
					}
				}
			}
			// Cuts the matches at the lookahead limit by overwriting the length of the first pair
			// that reaches it and dropping the rest.
			if(newLen > numAvailableBytes) {
				newLen = numAvailableBytes;
				numPairs = 0;
				while(newLen > matches[numPairs]) {
					numPairs += 2;
				}
				matches[numPairs] = newLen;
				numPairs += 2;
			}
			if(newLen >= startLen) {
				normalMatchPrice = matchPrice + Encoder.getPrice0(isRep[state2f]);
				while(lenEndMax < cur + newLen) {
					optimum[++lenEndMax].price = 268435455;
				}
				int offs = 0;
				while(startLen > matches[offs]) {
					offs += 2;
				}
				int lenTest = startLen;
				while(true) {
					int distance = matches[offs + 1];
					
					int curAndLenPrice2 = normalMatchPrice + getDistPrice(distance, lenTest, posState);
					OptimumNode optimumNode = optimum[cur + lenTest];
					if(curAndLenPrice2 < optimumNode.price) {
						optimumNode.price = curAndLenPrice2;
						optimumNode.prevPos = cur;
						optimumNode.dist = distance + kNumRepDistances;
						optimumNode.prevIsMatch = false;
					}
					// At the end of each pair's range, tries the match, a literal and rep0 as one
					// combined step.
					if(lenTest == matches[offs]) {
						if(lenTest < numAvailableBytesFull) {
							int t = Math.min(numAvailableBytesFull - 1 - lenTest, numFastBytes);
							int lenTest2 = matchFinder.getMatchLen(lenTest, distance, t);
							if(lenTest2 >= 2) {
								int state2 = LzmaState.updateMatch(state2f);
								
								int posStateNext = (position + lenTest) & posStateMask;
								int curAndLenCharPrice = curAndLenPrice2 + Encoder.getPrice0(isMatch[(state2 << 4) + posStateNext]) + literalEncoder.getCoder(position + lenTest, matchFinder.getIndexByte(lenTest - 1 - 1)).getPrice(true, matchFinder.getIndexByte(lenTest - (distance + 1) - 1), matchFinder.getIndexByte(lenTest - 1));
								
								state2 = LzmaState.updateChar(state2);
								posStateNext = (position + lenTest + 1) & posStateMask;
								int nextRepMatchPrice = curAndLenCharPrice + Encoder.getPrice1(isMatch[(state2 << 4) + posStateNext]) + Encoder.getPrice1(isRep[state2]);
								
								int offset = lenTest + 1 + lenTest2;
								while(lenEndMax < cur + offset) {
									optimum[++lenEndMax].price = 268435455;
								}
								int curAndLenPrice3 = nextRepMatchPrice + getRepLenPrice(0, lenTest2, state2, posStateNext);
								OptimumNode optimumNode2 = optimum[cur + offset];
								if(curAndLenPrice3 < optimumNode2.price) {
									optimumNode2.price = curAndLenPrice3;
									optimumNode2.prevPos = cur + lenTest + 1;
									optimumNode2.dist = 0;
									optimumNode2.prevIsMatch = true;
									optimumNode2.isCombined = true;
									optimumNode2.prevIndex = cur;
									optimumNode2.prevDist = distance + kNumRepDistances;
								}
							}
						}
						offs += 2;
						if(offs == numPairs) {
							break;
						}
					}
					lenTest++;
				}
			}
		}
	}
	
	private void writeHeader() throws IOException {
		// Properties byte. The defaults pb 2, lp 0 and lc 3 give (2 * 5 + 0) * 9 + 3 = 93. The
		// dictionary size follows in 4 little-endian bytes.
		header[0] = (byte)(((posStateBits * 5 + literalPosBits) * 9 + literalCtxBits));
		for(int i = 0; i < 4; i++) {
			header[i + 1] = (byte)(dictSize >> (8 * i));
		}
		out.write(header, 0, 5);
	}
	
	private void updateDistPrices() {
		// Resets the counter that encodeBlock checks against 128.
		distCount = 0;
		for(int i = 4; i < 128; i++) {
			int posSlot = getPosSlot(i);
			int footerBits = (posSlot >> 1) - 1;
			int baseVal = (2 | (posSlot & 1)) << footerBits;
			
			distTail[i] = BitTreeEncoder.reverseGetPrice(posCoders, baseVal - posSlot - 1, footerBits, i - baseVal);
		}
		for(int lenState = 0; lenState < 4; lenState++) {
			BitTreeEncoder encoder = posSlotCoders[lenState];
			
			int st = (lenState << 6);
			for(int posSlot = 0; posSlot < distTableSize; posSlot++) {
				posSlotPrices[st + posSlot] = encoder.getPrice(posSlot);
			}
			for(int posSlot = 14; posSlot < distTableSize; posSlot++) {
				// Adds (footerBits - 4) << 6 for the direct bits. For example, slot 20 has 5
				// direct bits, which adds 320.
				posSlotPrices[st + posSlot] += ((posSlot >> 1) - 1 - 4) << 6;
			}
			
			int st2 = lenState * 128;
			int i;
			// Distances 0 to 3 are their own slot and need no footer.
			for(i = 0; i < 4; i++) {
				distPrices[st2 + i] = posSlotPrices[st + i];
			}
			for(; i < 128; i++) {
				distPrices[st2 + i] = posSlotPrices[st + getPosSlot(i)] + distTail[i];
			}
		}
	}
	
	private void writeEndMarker(int posState) throws IOException {
		// Without end marker mode, the stream ends with no marker, and only the flushes in
		// finishStream run.
		if(!endMarkerMode) {
			return;
		}
		// Codes a normal match with length symbol 0, slot 63, all 26 direct bits set and align
		// value 15.
		rangeEncoder.encode(isMatch, (state << 4) + posState, 1);
		rangeEncoder.encode(isRep, state, 0);
		state = LzmaState.updateMatch(state);
		
		lenEncoder.encode(rangeEncoder, 0, posState);
		
		int lenState = LzmaState.getLenToPosState(2);
		posSlotCoders[lenState].encode(rangeEncoder, 63);
		rangeEncoder.encodeDirectBits((1 << 26) - 1, 26);
		alignCoder.reverseEncode(rangeEncoder, 15);
	}
	
	private void updateAlignPrices() {
		for(int i = 0; i < 16; i++) {
			alignPrices[i] = alignCoder.reverseGetPrice(i);
		}
		alignCount = 0;
	}
	
	private void finishStream(int i) throws IOException {
		// i is the count of coded bytes, so posState matches the position of the marker.
		int posState = i & posStateMask;
		
		writeEndMarker(posState);
		
		rangeEncoder.flushData();
		rangeEncoder.flushStream();
	}
	
	public boolean SetDictionarySize(int dictionarySize) {
		int kDicLogSizeMaxCompress = 29;
		// Allowed sizes are 1 to 1 << 29. distTableSize becomes twice the rounded-up log2. For
		// example, 65536 gives 32, and 5000000 gives 46.
		if(dictionarySize < (1 << 0) || dictionarySize > (1 << kDicLogSizeMaxCompress)) {
			return false;
		}
		dictSize = dictionarySize;
		int dicLogSize = 0;
		while(dictionarySize > (1 << dicLogSize)) {
			dicLogSize++;
		}
		distTableSize = dicLogSize * 2;
		return true;
	}
	
	public void SetEndMarkerMode(boolean EndMarkerMode) {
		endMarkerMode = EndMarkerMode;
	}
	
	public boolean SetLcLpPb(int lc, int lp, int pb) {
		// Accepts lc from 0 to 8 and lp and pb from 0 to 4. The mask keeps the low pb bits, so pb
		// 2 gives 3.
		if(lp < 0 || lp > 4 || lc < 0 || lc > 8 || pb < 0 || pb > 4) {
			return false;
		}
		literalPosBits = lp;
		literalCtxBits = lc;
		posStateBits = pb;
		posStateMask = ((1) << posStateBits) - 1;
		return true;
	}
	
	public boolean SetMatchFinder(int matchFinderIndex) {
		if(matchFinderIndex < 0 || matchFinderIndex > 2) {
			return false;
		}
		int matchFinderIndexPrev = matchFinderType;
		matchFinderType = matchFinderIndex;
		// Dropping the match finder and the cached size makes prepareMatchFinder build one of the
		// new type.
		if(matchFinder != null && matchFinderIndexPrev != matchFinderType) {
			cachedDictSize = -1;
			matchFinder = null;
		}
		return true;
	}
	
	public boolean SetNumFastBytes(int numFastBytes) {
		// Accepts 5 to 273.
		if(numFastBytes < 5 || numFastBytes > 273) {
			return false;
		}
		this.numFastBytes = numFastBytes;
		return true;
	}
	
	/**
	 * Codes length symbols in three tiers. 0 to 7 use a low tree per posState, 8 to 15 a mid tree
	 * per posState, and 16 up the shared 8-bit high tree. For example, symbol 20 codes choice bits
	 * 1 and 1 and then 4 in the high tree.
	 */
	class LenEncoder {
		short[] choice = new short[2];
		BitTreeEncoder[] low = new BitTreeEncoder[1 << 4];
		BitTreeEncoder[] mid = new BitTreeEncoder[1 << 4];
		BitTreeEncoder high = new BitTreeEncoder(8);
		
		public LenEncoder() {
			for(int posState = 0; posState < (1 << 4); posState++) {
				low[posState] = new BitTreeEncoder(3);
				mid[posState] = new BitTreeEncoder(3);
			}
		}
		
		public void reset(int numPosStates) {
			Encoder.initBitModels(choice);
			for(int posState = 0; posState < numPosStates; posState++) {
				low[posState].init();
				mid[posState].init();
			}
			high.init();
		}
		
		public void encode(Encoder rangeEncoder, int symbol, int posState) throws IOException {
			if(symbol < 8) {
				rangeEncoder.encode(choice, 0, 0);
				low[posState].encode(rangeEncoder, symbol);
			} else {
				symbol -= 8;
				rangeEncoder.encode(choice, 0, 1);
				if(symbol < 8) {
					rangeEncoder.encode(choice, 1, 0);
					mid[posState].encode(rangeEncoder, symbol);
				} else {
					rangeEncoder.encode(choice, 1, 1);
					high.encode(rangeEncoder, symbol - 8);
				}
			}
		}
		
		/**
		 * Fills prices for symbols 0 to numSymbols - 1 at offset st, from the same choice bits and
		 * trees encode uses. It stops early when numSymbols is below 16.
		 */
		public void fillPrices(int posState, int numSymbols, int[] prices, int st) {
			int a0 = Encoder.getPrice0(choice[0]);
			int a1 = Encoder.getPrice1(choice[0]);
			
			int b0 = a1 + Encoder.getPrice0(choice[1]);
			int b1 = a1 + Encoder.getPrice1(choice[1]);
			int i = 0;
			for(i = 0; i < 8; i++) {
				if(i >= numSymbols) {
					return;
				}
				prices[st + i] = a0 + low[posState].getPrice(i);
			}
			for(; i < 16; i++) {
				if(i >= numSymbols) {
					return;
				}
				prices[st + i] = b0 + mid[posState].getPrice(i - 8);
			}
			for(; i < numSymbols; i++) {
				prices[st + i] = b1 + high.getPrice(i - 8 - 8);
			}
		}
	}
	
	class LenPriceEncoder extends LenEncoder {
		/**
		 * 16 position states times 272 entries.
		 */
		int[] prices = new int[4352];
		int tableSize;
		/**
		 * Per posState countdown. Once tableSize symbols have been coded in that posState, its
		 * prices are rebuilt from the adapted models.
		 */
		int[] counts = new int[16];
		
		public int getPrice(int symbol, int posState) {
			return prices[posState * 272 + symbol];
		}
		
		@Override
		public void encode(Encoder rangeEncoder, int symbol, int posState) throws IOException {
			super.encode(rangeEncoder, symbol, posState);
			if(--counts[posState] == 0) {
				updatePrices(posState);
			}
		}
		
		public void setTableSize(int tableSize2) {
			tableSize = tableSize2;
		}
		
		void updatePrices(int posState) {
			int st = posState * 272;
			fillPrices(posState, tableSize, prices, st);
			counts[posState] = tableSize;
		}
		
		public void updateAllPrices(int numPosStates) {
			for(int posState = 0; posState < numPosStates; posState++) {
				updatePrices(posState);
			}
		}
	}
	
	class OptimumNode {
		public int state;
		
		public int prevPos;
		/**
		 * -1 means a literal, 0 to 3 a rep index or a short rep, and 4 or more a distance plus 4.
		 * After backtrack, it holds the step that starts here.
		 */
		public int dist;
		
		/**
		 * True when the step into this node ends with a literal and rep0. isCombined adds a match
		 * or rep from prevIndex with prevDist before that literal.
		 */
		public boolean prevIsMatch;
		public boolean isCombined;
		public int prevIndex;
		public int prevDist;
		
		public int price;
		
		/**
		 * Rep distances after reaching this node, read when later nodes are expanded.
		 */
		public int rep0;
		public int rep1;
		public int rep2;
		public int rep3;
		
		public void reset() {
			dist = -1;
			prevIsMatch = false;
		}
		
		public void markShortRep() {
			dist = 0;
			prevIsMatch = false;
		}
		
		public boolean isShortRep() {
			return (dist == 0);
		}
	}
	
	class LiteralEncoder {
		LiteralCoder[] coders;
		int lc;
		int lp;
		int lpMask;
		
		public LiteralCoder getCoder(int pos, byte prevByte) {
			// Index is the low lp bits of the position shifted by lc, plus the top lc bits of the
			// previous byte. For example, with lc 3 and lp 0, previous byte 0xE5 picks coder 7.
			return coders[((pos & lpMask) << lc) + ((prevByte & 0xFF) >>> (8 - lc))];
		}
		
		public void reset() {
			int numStates = 1 << (lc + lp);
			for(int i = 0; i < numStates; i++) {
				coders[i].reset();
			}
		}
		
		public void init(int numPosBits, int numPrevBits) {
			// Keeps the coders when lc and lp are unchanged. resetEncoders then only resets their
			// probabilities.
			if(this.coders != null && this.lc == numPrevBits && this.lp == numPosBits) {
				return;
			}
			lp = numPosBits;
			lpMask = (1 << numPosBits) - 1;
			
			this.lc = numPrevBits;
			
			int numStates = (1 << (lc + lp));
			coders = new LiteralCoder[numStates];
			for(int i = 0; i < numStates; i++) {
				coders[i] = new LiteralCoder();
			}
		}
		
		class LiteralCoder {
			/**
			 * Three tables of 256. The first is for plain literals, and the other two are for
			 * match bits 0 and 1 while the literal still equals the match byte.
			 */
			short[] probs = new short[0x300];
			
			public int getPrice(boolean matchMode, byte matchByte, byte symbol) {
				int price = 0;
				int context = 1;
				int i = 7;
				if(matchMode) {
					for(; i >= 0; i--) {
						int matchBit = (matchByte >> i) & 1;
						int bit = (symbol >> i) & 1;
						price += Encoder.getPrice(probs[((1 + matchBit) << 8) + context], bit);
						context = (context << 1) | bit;
						// After the first mismatch the rest uses the plain table. The manual i--
						// stands in for the loop decrement, which break skips.
						if(matchBit != bit) {
							i--;
							break;
						}
					}
				}
				for(; i >= 0; i--) {
					int bit = (symbol >> i) & 1;
					price += Encoder.getPrice(probs[context], bit);
					context = (context << 1) | bit;
				}
				return price;
			}
			
			public void reset() {
				Encoder.initBitModels(probs);
			}
			
			public void encode(Encoder rangeEncoder, byte symbol) throws IOException {
				int context = 1;
				for(int i = 7; i >= 0; i--) {
					int bit = (symbol >> i) & 1;
					rangeEncoder.encode(probs, context, bit);
					context = (context << 1) | bit;
				}
			}
			
			public void encodeMatched(Encoder rangeEncoder, byte matchByte, byte symbol) throws IOException {
				int context = 1;
				boolean same = true;
				for(int i = 7; i >= 0; i--) {
					int bit = (symbol >> i) & 1;
					int state = context;
					if(same) {
						int matchBit = (matchByte >> i) & 1;
						state += ((1 + matchBit) << 8);
						// Once a bit differs from the match byte, the remaining bits use the plain
						// table, as in getPrice.
						same = (matchBit == bit);
					}
					rangeEncoder.encode(probs, state, bit);
					context = (context << 1) | bit;
				}
			}
		}
	}
	
}
