/*
 * Compresses written bytes with an LZ77 search and writes the implode bit stream to the wrapped
 * stream. Input collects in 4096-byte blocks in model.window after dictSize bytes of history. Once
 * a block is full, sortPositions bucket-sorts it by hash, and compressBytes walks it, asking
 * findMatch for the longest earlier match and emitting literals or length/distance pairs through
 * writeBits. The last 516 bytes of each block wait as lookahead for the next block or for close.
 * close encodes whatever remains, and finish adds the end code.
 */
package com.ralrizo.dcl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses written bytes in the RALRIZO DCL implode format: a two-byte header (mode, distance
 * bits), then an LSB-first bit stream closed by the last length code.
 */
public class ImplodeOutputStream extends OutputStream {
	public static final int MODE_BINARY = 0;
	public static final int MODE_ASCII = 1;
	/**
	 * Current position in model.window being encoded
	 */
	private int position;
	/**
	 * End of the data in model.window that can be encoded
	 */
	private int limit;
	/**
	 * Remaining number of bytes to read in current block/packet (4096 size)
	 */
	private int remaining;
	/**
	 * Number of bytes of the current block already copied into model.window
	 */
	private int blockOffset;

	/**
	 * Selects which part of model.window is sorted before the next block is encoded
	 */
	private int matchPhase;

	private ImplodeState model;
	private OutputStream out;
	/**
	 * Set by close so that the next pass encodes up to the true end of the data and does not slide
	 * the window.
	 */
	private boolean closing = false;
	/**
	 * 1 starts a block, 2 copies input, 3 encodes the block, and 4 means finish has run.
	 */
	protected int state = 0;

	public ImplodeOutputStream(OutputStream out) {
		this.out = out;
		init(MODE_ASCII, 4096);
	}

	public ImplodeOutputStream(OutputStream out, int mode, int dictSize) throws IOException {
		this.out = out;
		switch (mode) {
			case MODE_BINARY:
			case MODE_ASCII:
				break;
			default:
				throw new IOException("Invalid compression mode");
		}
		switch (dictSize) {
			default:
				throw new IOException("Invalid dictionary size");
			case 1024:
			case 2048:
			case 4096:
				break;
		}
		init(mode, dictSize);
	}

	/**
	 * Gives 4*a + 5*b for the bytes at p and p + 1, which is at most 255*9 = 2295. If two
	 * positions have equal hashes and equal first bytes, their second bytes are also equal, which
	 * lets findMatch start a match at length 2.
	 */
	private final int hash(int p) {
		return (model.window[p] & 255) * 4 + (model.window[p + 1] & 255) * 5;
	}

	/**
	 * Clears outBuf after the two header bytes, because writeBits ORs bits into it.
	 */
	private final void reset() {
		this.position = 516 + model.dictSize;
		this.limit = 0;
		model.outBuf[0] = (byte) model.mode;
		model.outBuf[1] = (byte) model.distBits;
		model.outPos = 2;

		for (int i = 0; i < 2048; ++i) {
			model.outBuf[i + 2] = 0;
		}

		model.bitPos = 0;
		this.remaining = 0;
		this.blockOffset = 0;
		this.matchPhase = 0;
		this.closing = false;
		this.state = 1;
	}

	/**
	 * Sorts the positions from start to end by their hash into model.chain,
	 * leaving the start of each hash bucket in model.heads.
	 */
	private final void sortPositions(char start, char end) {
		// Counting sort: heads first counts each hash, then holds running end offsets. The
		// backward pass places positions so each bucket ends up in ascending order with heads
		// pointing at its start.
		char total = 0;
		int index = 0;

		do {
			model.heads[index] = 0;
		} while (++index < MAX_NEXT + 256);

		int pos = start;

		do {
			++model.heads[this.hash(pos)];
		} while ((pos = (char) (pos + 1)) < end);

		index = 0;

		do {
			total += model.heads[index];
			model.heads[index] = total;
		} while (++index < MAX_NEXT + 256);

		pos = (char) (end - 1);

		do {
			index = this.hash(pos);
			--model.heads[index];
			model.chain[model.heads[index]] = (char) pos;
		} while ((pos = (char) (pos - 1)) >= start && pos != '\uffff');

	}

	private void init(int mode, int size) {
		model = new ImplodeState();
		model.dictSize = size;
		model.mode = mode;
		// 4096 falls through to give distBits 6 and mask 0x3F, 2048 gives 5 and 0x1F, and 1024
		// keeps 4 and 0xF.
		model.distBits = 4;
		model.lowBitMask = 0xf;
		switch (model.dictSize) {
			case 4096:
				++model.distBits;
				model.lowBitMask |= 0x20;
			case 2048:
				++model.distBits;
				model.lowBitMask |= 0x10;
				break;
			default:
				break;
		}

		int idx; // index into model.litLengths and model.litCodes

		switch (model.mode) {
			case MODE_BINARY:
				for (idx = 0; idx < 256; ++idx) {
					model.litLengths[idx] = 9;
					model.litCodes[idx] = (char) (idx << 1);
				}
				break;
			case MODE_ASCII:
				for (idx = 0; idx < 256; ++idx) {
					model.litLengths[idx] = (byte) (1 + ExplodeTables.asciiCodeBits[idx]);
					model.litCodes[idx] = (char) (ExplodeTables.asciiCodes[idx] << 1);
				}
				break;
			default:
				// The constructors only allow modes 0 and 1
				idx = 0;
				break;
		}
		// Entries from 256 up are length codes: a 1 flag bit, then the level's code, then j as raw
		// extra bits. Entry 256 + n codes length n + 2, and finish sends entry 773 as the end
		// marker.
		for (int level = 0; level < 16; ++level) {
			int count = 1 << ExplodeTables.lengthExtraBits[level]; // Count of codes per level
			int baseBits = 1 + ExplodeTables.lengthCodeBits[level] + ExplodeTables.lengthExtraBits[level]; // Total bits for codes in this level
			int shiftBits = ExplodeTables.lengthCodeBits[level] + 1; // Bits to shift j for full code
			int code = ExplodeTables.lengthCodes[level] << 1; // Base code for level, shifted for pattern
			for (int j = 0; j < count; ++j) {
				model.litLengths[idx] = (byte) baseBits;
				model.litCodes[idx] = (char) ((j << shiftBits) | code | 1);
				++idx;
			}
		}

		System.arraycopy(ExplodeTables.distanceCodes, 0, model.distCodes, 0, ExplodeTables.distanceCodes.length);
		System.arraycopy(ExplodeTables.distanceCodeBits, 0, model.distLengths, 0, ExplodeTables.distanceCodeBits.length);
		this.reset();
	}

	private final void compressBytes(byte[] inData, int off, int len)
			throws IOException {
		int nextLength;

		while (true) {
			if (this.state == 1) {
				this.state = 2;
				this.remaining = 4096;
				this.blockOffset = 0;
			}

			if (this.state == 2) {
				// If no input is left, this returns and the partial block waits for the next write
				// or close.
				int count = Math.min(this.remaining, len);
				if (count == 0) {
					return;
				}

				System.arraycopy(inData, off, model.window, 516 + model.dictSize + this.blockOffset, count);
				off += count;
				len -= count;
				this.blockOffset += count;
				this.remaining -= count;
				if (this.remaining == 0) {
					this.state = 3;
				}
			}

			if (this.state == 3) {
				// Stops 516 bytes short of the end of the data so matches can read ahead; on
				// close, limit reaches the end.
				this.limit = model.dictSize + this.blockOffset;
				if (this.closing) {
					this.limit += 516;
				}

				switch (this.matchPhase) {
					case 0:
						this.sortPositions((char) this.position, (char) (this.limit + 1));
						++this.matchPhase;
						// Smaller dictionaries skip phase 1
						if (model.dictSize != 4096) {
							++this.matchPhase;
						}
						break;
					// With a 4096 dictionary the first slide leaves window[0, 516) unfilled, so
					// the second block sorts only from 516. Smaller dictionaries already have full
					// history after one slide.
					case 1:
						this.sortPositions((char) (this.position - model.dictSize + 516), (char) (this.limit + 1));
						++this.matchPhase;
						break;
					default:
						// Sort the whole dictionary plus the new block
						this.sortPositions((char) (this.position - model.dictSize), (char) (this.limit + 1));
				}

				boolean skipMatch = false;

				while (this.position < this.limit) {
					int matchLength;
					if (!skipMatch) {
						matchLength = this.findMatch(this.position);
					} else {
						matchLength = 0;
					}

					// Length-2 distances keep only 2 raw bits over a 64-entry code table, so 255
					// is the largest distance they can send.
					if (matchLength != 0 && (matchLength != 2 || model.matchDistance < 256)) {
						if (this.closing && this.position + matchLength > this.limit) {
							matchLength = this.limit - this.position;
							if (matchLength < 2 || (matchLength == 2 && model.matchDistance >= 256)) {
								int literal = model.window[this.position] & 255;
								this.writeBits(model.litLengths[literal], model.litCodes[literal]);
								++this.position;
								skipMatch = false;
								continue;
							}
						} else if (matchLength < 8 && this.position + 1 < this.limit) {
							int savedDistance = model.matchDistance;
							nextLength = this.findMatch(this.position + 1);
							if (nextLength <= matchLength || nextLength <= matchLength + 1 && savedDistance <= 128) {
								model.matchDistance = savedDistance;
							} else {
								int literal = model.window[this.position] & 255;
								this.writeBits(model.litLengths[literal], model.litCodes[literal]);
								++this.position;
								skipMatch = true;
								continue;
							}
						}

						this.writeBits(model.litLengths[256 + matchLength - 2],
								model.litCodes[256 + matchLength - 2]);
						// Example with distBits 6: a stored distance of 1000 sends code 1000 >> 6
						// = 15, then raw bits 1000 & 63 = 40.
						if (matchLength == 2) {
							this.writeBits(
									model.distLengths[model.matchDistance >> 2],
									model.distCodes[model.matchDistance >> 2]);
							this.writeBits(2, model.matchDistance & 3);
						} else {
							this.writeBits(
									model.distLengths[model.matchDistance >> model.distBits],
									model.distCodes[model.matchDistance >> model.distBits]);
							this.writeBits(model.distBits, model.matchDistance & model.lowBitMask);
						}

						this.position += matchLength;
						skipMatch = false;
					} else {
						int literal = model.window[this.position] & 255;
						this.writeBits(model.litLengths[literal], model.litCodes[literal]);
						++this.position;
						skipMatch = false;
					}
				}

				// Moves the last dictSize + 516 bytes, which are the history plus the held-back
				// lookahead, to the front; position shifts with them.
				if (!this.closing) {
					System.arraycopy(model.window, 4096, model.window, 0, model.dictSize + 516);
					this.position -= 4096;
				}

				this.state = 1;
			}
		}
	}

	/**
	 * Finds the longest earlier match for the data at pos, storing its distance
	 * in model.matchDistance. Returns the match length, or 0 if none was found.
	 */
	private final int findMatch(int pos) {
		char[] heads = model.heads;
		int hashValue = this.hash(pos);
		int chainIndex = heads[hashValue];
		// minPos keeps pos - candidate - 1 below dictSize. Moving heads past stale entries also
		// helps later calls, since minPos grows with pos. Buckets are in ascending order and
		// contain pos itself, so these scans stop at pos at the latest.
		int minPos = pos - model.dictSize + 1;
		if (minPos > model.chain[chainIndex]) {
			// Skip positions that are no longer inside the dictionary
			do {
				chainIndex++;
			} while (minPos > model.chain[chainIndex]);
			model.heads[hashValue] = (char) chainIndex;
		}

		int lastPos = pos - 1;
		char firstCandidate = model.chain[chainIndex];
		if (firstCandidate < lastPos) {
			int bestLength = 1;
			boolean longMatch = false;
			int candidate = firstCandidate;
			do {
				// Checks the byte that would beat bestLength first, then the first byte.
				if (model.window[candidate + bestLength - 1] == model.window[pos + bestLength - 1]
						&& model.window[candidate] == model.window[pos]) {
					candidate++;
					int scanPos = pos + 1;
					int length = 2;
					int scanEnd = model.window.length - 1;
					while (candidate < scanEnd && scanPos < scanEnd) {
						candidate++;
						byte current = model.window[candidate];
						scanPos++;
						if (current != model.window[scanPos] || ++length >= 516) {
							break;
						}
					}

					// Using >= means a tie goes to the later, nearer candidate.
					if (length >= bestLength) {
						// candidate stopped at the first unmatched byte, which is the original
						// start + length, so this gives pos - start - 1. At length 516 no mismatch
						// was read and candidate sits one lower, hence the decrement.
						model.matchDistance = pos - candidate + length - 1;
						if (length > 10) {
							if (length == 516) {
								--model.matchDistance;
								return length;
							}

							longMatch = true;
							bestLength = length;
						} else {
							bestLength = length;
						}
					}
				}

				if (longMatch) {
					break;
				}
				chainIndex++;
				candidate = model.chain[chainIndex];
			} while (candidate < lastPos);

			if (!longMatch) {
				if (bestLength < 2) {
					bestLength = 0;
				}

				return bestLength;
			}

			if (model.chain[chainIndex + 1] < lastPos) {
				// Prefix links over the current best match, used to skip candidates
				int[] links = model.links;
				int prefix = 0;
				// links[k] is the length of the longest proper prefix of the k bytes at pos that
				// is also their suffix, in Knuth-Morris-Pratt style, with -1 meaning none.
				links[1] = 0;
				links[0] = -1;
				int linkLength = 1;
				do {
					if (model.window[pos + linkLength] == model.window[pos + prefix]
							|| (prefix = links[prefix]) == -1) {
						linkLength++;
						prefix++;
						links[linkLength] = prefix;
					}
				} while (linkLength < bestLength);

				int matchEnd = model.chain[chainIndex] + bestLength;
				int length = bestLength;
				while (true) {
					// After a match ending at matchEnd, the next start worth trying lies
					// links[length] bytes before matchEnd, and that many bytes are already known
					// to be equal.
					length = links[length];
					if (length == -1) {
						length = 0;
					}

					char nextCandidate;
					do {
						chainIndex++;
						nextCandidate = model.chain[chainIndex];
						if (nextCandidate >= lastPos) {
							return bestLength;
						}
					} while (nextCandidate + length < matchEnd);

					// A mismatch at bestLength - 2 caps this candidate below bestLength, so the
					// scan jumps to a candidate that matches both that byte and the first byte.
					if (model.window[nextCandidate + bestLength - 2] != model.window[pos + bestLength - 2]) {
						do {
							chainIndex++;
							nextCandidate = model.chain[chainIndex];
							if (nextCandidate >= lastPos) {
								return bestLength;
							}
						} while (model.window[nextCandidate + bestLength - 2] != model.window[pos + bestLength - 2] ||
								model.window[nextCandidate] != model.window[pos]);

						length = 2;
						matchEnd = nextCandidate + 2;
					} else if (nextCandidate + length != matchEnd) {
						length = 0;
						matchEnd = nextCandidate;
					}

					while (matchEnd < model.window.length && pos + length < model.window.length - 1 &&
							model.window[matchEnd] == model.window[pos + length] && ++length < 516) {
						++matchEnd;
					}

					// A tie updates the distance to the nearer candidate; a longer match first
					// extends links to its new length.
					if (length >= bestLength) {
						model.matchDistance = pos - nextCandidate - 1;
						if (length > bestLength) {
							if (length == 516) {
								return length;
							}

							do {
								if (model.window[pos + linkLength] == model.window[pos + prefix]
										|| (prefix = links[prefix]) == -1) {
									linkLength++;
									prefix++;
									links[linkLength] = prefix;
								}
							} while (linkLength < length);

							bestLength = length;
						}
					}
				}
			}

			return bestLength;
		}

		return 0;
	}

	/**
	 * Counts a partly filled last byte so that it is sent.
	 */
	private final void finish() throws IOException {
		if (state != 4) {
			this.writeBits(model.litLengths[773], model.litCodes[773]);
			if (model.bitPos != 0) {
				++model.outPos;
			}

			out.write(model.outBuf, 0, model.outPos);
		}

		state = 4;
	}

	/**
	 * Codes over 8 bits send their low 8 bits first. Bits that spill over start the next byte,
	 * which is already zeroed: with bitPos 5 and 6 bits, 3 go here, 3 go there, and bitPos becomes
	 * 3.
	 */
	private final void writeBits(int bitCount, int inBits) throws IOException {
		if (bitCount > 8) {
			this.writeBits(8, inBits);
			bitCount -= 8;
			inBits >>= 8;
		}

		byte[] b;
		int prevBitPos;
		b = model.outBuf;
		b[model.outPos] = (byte) (b[model.outPos] | inBits << model.bitPos); // OR the bits in at the current bit position
		prevBitPos = model.bitPos;
		if ((model.bitPos += bitCount) > 8) {
			++model.outPos;
			model.outBuf[model.outPos] = (byte) (inBits >> 8 - prevBitPos);
			model.bitPos &= 7;
		} else if ((model.bitPos &= 7) == 0) {
			++model.outPos;
		}

		// outPos rises by at most one per call, so this fires at exactly 2048.
		if (model.outPos >= 2048) {
			this.flushBuffer();
		}

	}

	/**
	 * Byte 2048 may hold bits of an unfinished byte, so it moves to index 0 after the clear.
	 */
	private final void flushBuffer() throws IOException {
		out.write(model.outBuf, 0, 2048);
		byte lastByte = model.outBuf[model.outPos];
		byte overflowByte = model.outBuf[2048];
		model.outPos -= 2048;

		int i;
		for (i = 0; i < 2048 + 2; ++i) {
			model.outBuf[i] = 0;
		}

		if (model.outPos > 0) {
			model.outBuf[0] = overflowByte;
		}

		if (model.bitPos != 0) {
			model.outBuf[model.outPos] = lastByte;
		}

	}

	@Override
	public void close() throws IOException {
		this.closing = true;
		// Nothing was written, so only the header and end marker go out. A second close finds
		// state 4 and writes nothing more.
		if (this.state == 1 && this.matchPhase == 0) {
			this.finish();
		} else if (this.state != 4) {
			this.state = 3;
			this.compressBytes(null, 0, 0);
			this.finish();
		}

		// The wrapped stream is closed even on a repeated close.
		out.close();
	}

	@Override
	public void write(int inByte) throws IOException {
		byte[] single = new byte[]{(byte) inByte};
		this.compressBytes(single, 0, 1);
	}

	@Override
	public void write(byte[] inBuf, int off, int len)
			throws IOException {
		this.compressBytes(inBuf, off, len);
	}

	/**
	 * heads clears MAX_NEXT + 256 = 2304 entries, which is above the largest hash value of 2295.
	 */
	private static final int MAX_NEXT = 2048;
}
