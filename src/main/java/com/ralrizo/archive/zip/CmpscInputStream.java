package com.ralrizo.archive.zip;

import com.ralrizo.archive.InputSubStream;
import com.ralrizo.deflate.InflateInputStream;
import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a block made of a 6-byte header, a dictionary (stored raw or inflated) and a stream of
 * fixed-width symbols. Symbols below 256 are literal bytes; higher symbols index 8-byte dictionary
 * entries that expand to at most MAX_MATCH bytes.
 */
class CmpscInputStream extends InputStream {
	private static int HEADER_SIZE = 6;
	private static int ENTRY_SIZE = 8;
	private static int INPUT_BUFFER_SIZE = 32768;  // Size of the inbuffer
	private static int FLAG_LITERAL = 0x80;
	private static int FLAG_DICTIONARY = 0x40;
	private static int MAX_MATCH = 260;		 // Max CMPSC match length

	private InputStream source;              // The original InputStream source
	private byte[] dictionary;               // The dictionary used for CMPSC decoding
	private byte symbolBits;                 // Number of bits in a decoded symbol
	private byte pendingBits;                // Number of bits queued in the bit buffer
	private int bitBuffer;                   // Pre-read bits available for next symbol(s)
	private byte[] window;                   // Pending output
	private int windowPos, windowLen;        // Current position and length of the pending output
	private byte[] inBuffer;                 // Buffered input
	private int inPos, inLen;                // Current input position and length
	private boolean finished = false;        // Decoding has finished

    
	CmpscInputStream( InputStream source ) {
		this.source = source;
	}

	/**
	 * Decode and place the symbol into the provided buffer
	 */
	private int expandSymbol( int symbol, byte[] buffer, int buffPos ) {
		// Symbols below 256 are literal bytes
		if ( symbol < 256 ) {
			buffer[ buffPos ] = (byte) symbol;
			return 1;
		}

		// Each symbol owns one 8-byte entry; for example, symbol 300 starts at byte 2400.
		int offset = symbol * ENTRY_SIZE;
		int size = 0;
		int entries = dictionary.length / ENTRY_SIZE;
		
		// A chain can visit each dictionary entry at most once
		for ( int step = 0; step < entries; step++ ) {
			// Offsets come from the compressed data, so the whole entry is bounds-checked before
			// it is read.
			if ( offset < 0 || offset + ENTRY_SIZE > dictionary.length ) return -1;
			int headByte = dictionary[ offset ] & 0xff;
			// A first byte below 8 marks a literal run of that many bytes stored just after it,
			// and it ends the chain. Within a chain, such a run may not be longer than the total
			// fixed by the first entry.
			if ( headByte < 8 ) {
				// A literal run: copy its bytes into the buffer
				if ( size == 0 ) size = headByte;
				else if ( headByte > size ) return -1;
				offset++;
				System.arraycopy( dictionary, offset, buffer, buffPos, headByte );
				return size;
			}

			// The top 3 bits give the byte count, stored from offset + 2. Byte 7 gives where those
			// bytes land. The first entry's position plus count fixes the total length, and later
			// entries fill earlier positions. For example, 0x61 with byte 7 = 5 writes 3 bytes at
			// positions 5 to 7, for 8 bytes in all.
			int copyCount = ( dictionary[ offset ] & 0xff ) >> 5;
			int copyPos = dictionary[ offset + 7 ] & 0xff;
			if ( size == 0 ) {
				size = copyCount + copyPos;
				// The cap keeps one expansion within the window and within the headroom that
				// read() leaves in the caller's buffer.
				if ( size > MAX_MATCH ) return -1;
			}
			else if ( copyPos + copyCount > size ) return -1;
			System.arraycopy( dictionary, offset + 2, buffer, copyPos + buffPos, copyCount );
			// The low 5 bits of byte 0 and byte 1 form a 13-bit index of the next entry.
			offset = ( ( ( dictionary[ offset ] & 0x1f ) << 8 ) | ( dictionary[ offset + 1 ] & 0xff ) ) * ENTRY_SIZE;
		}

		// The chain did not terminate, so the symbol is corrupt
		return -1;
	}

	/**
	 * Decodes a byte or sequence of bytes from the compressed stream. This method will
	 * block until some input can be decoded.
	 *
	 *@param  buffer Buffer to place uncompressed data
	 *@param  buffPos  Offset of start in buffer
	 *@return The number of bytes read. A value of 0 indicates the end of data has been
	 *	reached.
	 *@exception IOException  If the source stream cannot be read or a symbol is corrupt
	 */
	private int decodeNext( byte[] buffer, int buffPos ) throws IOException {
	    int inSymbol = readBits();
	    
	    // We've reached the end of the compressed stream
	    if ( inSymbol == -1 ) {
	    	return 0;
	    }

	    // This is a literal byte of data and we we just copy it into the output buffer
	    else if ( inSymbol < 256 ) {
	    	buffer[ buffPos ] = (byte) inSymbol;
	    	return 1;
	    }

	    // Decompress the symbol
	    else {
	    	int copySize = expandSymbol( inSymbol, buffer, buffPos );
	    	// A corrupt symbol is an error, not the end of the data; later reads return -1.
	    	if ( copySize < 0 ) {
	    		finished = true;
	    		throw new IOException( "Corrupt symbol in compressed data" );
	    	}
	    	return copySize;
	    }
	}

	/**
	 *  Reads the block compression header and dictionary from the source stream
	 *@exception  IOException  If source reaches end of file or the header is invalid
	 */
	private void readDictionary() throws IOException {
		// Header layout: byte 0 is the version, byte 1 holds the flags and the symbol width, and
		// bytes 2 to 5 hold the dictionary size.
		int dictSize = 0;
		byte[] header = new byte[ HEADER_SIZE ];

		// Read the CMPSC header packet
		for ( int pos = 0; pos != header.length; pos += dictSize ) {
			dictSize = source.read( header, pos, header.length - pos );
			if ( dictSize <= 0 )
				throw new IOException( "Unable to read dictionary header" );
		}

		// Only version 1 of the header is supported
		if ( header[ 0 ] != 1 )
			throw new IOException( "Unable to support dictionary header version " + header[ 0 ] );

		// The upper 4 bits of the second byte hold the flags
		int dictFlags = header[ 1 ] & 0xf0;
		// Only 0x80 and 0x40 are allowed, and 0x80 must be set, so the flag nibble is either 0x80
		// or 0xC0.
		if ( ( dictFlags & ( ~( FLAG_LITERAL | FLAG_DICTIONARY ) ) ) != 0 || ( dictFlags & FLAG_LITERAL ) == 0 )
			throw new IOException( "Unsupported dictionary flags " + dictFlags );

		// The lower 4 bits hold the number of bits in a symbol
		symbolBits = (byte) ( header[ 1 ] & 0xf );
		// 9 to 13 bits allows 512 to 8192 symbols; 13 bits is also the width of an entry's next
		// index.
		if ( symbolBits < 9 || symbolBits > 13 )
			throw new IOException( "Invalid symbol size " + symbolBits );

		// Load up the dictionary size and validate it
		dictSize = BufferUtil.load32( header, 2 );
		if ( dictSize <= 0 )
			throw new IOException( "Invalid dictionary size" );

		// Create the dictionary
		if ( ( dictFlags & FLAG_DICTIONARY ) > 0 ) {
			// Here dictSize is the compressed length, and the inflated table must fill exactly
			// 2^symbolBits entries; for example, 9 bits needs 512 * 8 = 4096 bytes.
			dictionary = new byte[ ( 1 << symbolBits ) * ENTRY_SIZE ];

			// Inflate the compressed dictionary
			InputSubStream subIn = new InputSubStream( source, dictSize );
			InflateInputStream in = new InflateInputStream( subIn, true );
			for ( int pos = 0; pos != dictionary.length; pos += dictSize ) {
				dictSize = in.read( dictionary, pos, dictionary.length - pos );
				if ( dictSize <= 0 )
					throw new IOException( "Unable to read dictionary" );
			}
		}
		else {
			// Without the flag, dictSize is the raw table length, and symbols beyond it are
			// rejected by the bounds check in expandSymbol.
			dictionary = new byte[ dictSize ];
			for ( int pos = 0; pos != dictionary.length; pos += dictSize ) {
				dictSize = source.read( dictionary, pos, dictionary.length - pos );
				if ( dictSize <= 0 )
					throw new IOException( "Unable to read dictionary" );
			}
		}
	}

	/**
	 *  Prepare for a new block by initializing internal values
	 */
	private void resetState() throws IOException {

		// Initialize buffered input stream
		pendingBits = 0;
		bitBuffer = 0;

		// Initialize output buffer
		window = new byte[ MAX_MATCH ];
		windowPos = 0;
		windowLen = 0;

		// Initialize input buffer
		inBuffer = new byte[ INPUT_BUFFER_SIZE ];
		inPos = 0;
		inLen = source.read( inBuffer );
	}

	/**
	 *  Read the bits necessary to read the next decompression symbol
	 *@return    The symbol, or -1 at the end of the input
	 *@exception java.io.IOException  If the source stream cannot be read
	 */
	private int readBits() throws IOException {
		// Symbols are read most significant bit first. Worked example with 9-bit symbols: two
		// bytes give 16 bits, the top 9 form the symbol and 7 stay pending. The next symbol then
		// needs one more byte, which leaves 6 pending.
		int loadBits = symbolBits;
		int inBits = 0;
		int totalBits = 0;

		// If we have enough buffered data to satisfy the symbol immediately we load
		// it from there rather than doing a bunch of work refilling the buffer
		if ( pendingBits > 0 ) {
			inBits = bitBuffer;
			loadBits -= pendingBits;
			totalBits = pendingBits;
		}

		// Otherwise read in at least one byte from the source stream
		else {
			// The byte is taken before the refill check, so the buffer refills as soon as it
			// empties. An empty refill (inLen 0) makes the next attempt report end of input.
			inBits = inBuffer[ inPos++ ] & 0xff;

			// Refill our buffer if we need to
			if ( inPos >= inLen ) {
				if ( inLen == 0 ) return -1;
				inPos = 0;
				inLen = source.read( inBuffer, inPos, inBuffer.length );
				if ( inLen == -1 ) inLen = 0;
			}

			loadBits -= 8;
			totalBits = 8;
		}

		// Read in additional bytes one at a time until we have enough
		// bits to decode the next symbol
		if ( loadBits > 0 ) {
			pendingBits = 0;

			// Maybe it's time to refill our buffer
			if ( inPos >= inLen ) {
				if ( inLen == 0 ) return -1;
				inPos = 0;
				inLen = source.read( inBuffer, inPos, inBuffer.length );
				if ( inLen == -1 ) inLen = 0;
			}

			// We still need more bits so we need to keep reading from the source
			// stream until we've acquired enough bits to decode the symbol
			do {
				inBits = ( inBits << 8 ) | ( inBuffer[ inPos++ ] & 0xff );

				// Maybe it's time to refill our buffer
				if ( inPos >= inLen ) {
					if ( inLen == 0 ) return -1;
					inPos = 0;
					inLen = source.read( inBuffer, inPos, inBuffer.length );
					if ( inLen == -1 ) inLen = 0;
				}

				loadBits -= 8;
				// Clamping ends the loop once enough bits are loaded; any excess is kept as
				// pendingBits.
				if (loadBits < 0) loadBits = 0;
				totalBits += 8;
			} while ( loadBits != 0 );
		}

		// Put any extra bits we've pre-loaded into the buffer so we can get
		// them later when we find out about them
		pendingBits = (byte) ( totalBits - symbolBits );
		// Keeps only the low pendingBits bits for the next symbol.
		bitBuffer = inBits - ( ( inBits >> pendingBits ) << pendingBits );

		// Return the symbol bits to the caller
		return inBits >> pendingBits;
	}

	/**
	 *  Read a single decoded byte from the stream.
	 *@exception  java.io.IOException  If unknown or corrupt compression in the source
	 */
	public int read() throws IOException {
		byte[] b = new byte[ 1 ];
		return read( b, 0, b.length ) <= 0 ? -1 : b[ 0 ] & 0xff;
	}

	/**
	 *  Read an array of decoded bytes from the stream.
	 *@param  buff             The byte array to place the decoded bytes
	 *@param  offset           Starting offset in the byte array
	 *@param  length           Maximum number of bytes to read
	 *@return The number of bytes actually decoded
	 *@exception  java.io.IOException  If unknown or corrupt compression in the source
	 */
	public int read( byte[] buff, int offset, int length ) throws IOException {
		int total = 0;

		// Fall out early if no work to do
		if ( finished ) return -1;
		
		// Make sure we've got the dictionary set up for decompression
		if ( dictionary == null ) {
			// The header and dictionary are loaded lazily on the first read.
			readDictionary();
			resetState();
		}
	
		// Decode until we've either filled the buffer or run out of input
		while ( length > 0 ) {
	
			// If we've got data that was decompressed before then return that
	        if ( windowLen > windowPos ) {
				int tmpLen = Math.min( length, windowLen - windowPos );
				System.arraycopy( window, windowPos, buff, offset, tmpLen );
				offset += tmpLen;
				total += tmpLen;
				length -= tmpLen;
				windowPos += tmpLen;
		    }

			// We've used up the current window and need to decompress some data
	    	else {
	    		windowLen = 0;
				windowPos = 0;
				int decoded = 0;
	
				// Decode directly into the caller's buffer while a full match is
				// guaranteed to fit, then use the window buffer for the rest.
	    		while ( length > MAX_MATCH ) {
	    			decoded = decodeNext( buff, offset );
					// At end of input decoding is finished; a call that decoded nothing returns -1.
					if ( decoded == 0 ) {
						finished = true;
						return total == 0 ? -1 : total;
					}
		    		offset += decoded;
		    		total += decoded;
		    		length -= decoded;
		    	}
	    		
	    		// Finish decoding the remaining compressed data
	    		decoded = decodeNext( window, windowPos );
				if ( decoded == 0 ) {
					finished = true;
					return total == 0 ? -1 : total;
				}
		    	// The window holds one symbol's expansion, and whatever the caller did not take is
		    	// returned first next time.
		    	windowLen = decoded;
	    	}
		}
		
		return total;
    }
}
