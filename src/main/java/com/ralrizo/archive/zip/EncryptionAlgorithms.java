/*
 * Keeps a fixed static table of known cipher specs and looks one up by id and key length, throwing
 * ArchiveException when none matches. Each instance also owns a SecureRandom that fills new byte
 * arrays on request.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;

import java.security.SecureRandom;

class EncryptionAlgorithms {
	/**
	 * Shared by all instances and filled once in the static block; every slot must be non-null
	 * because findAlgorithm calls getId on each one.
	 */
	protected static CipherSpec []algorithms = new CipherSpec[9];

	static {
		algorithms[ 0 ] = new CipherSpec( (short) -32764, 160,
				0x54, 40 );
		algorithms[ 1 ] = new CipherSpec( (short) -32756, 256,
				112, 63 );
		algorithms[ 2 ] = new CipherSpec( (short) -32755, 384,
				112, 63 );
		algorithms[ 3 ] = new CipherSpec( (short) -32754, 512,
				112, 63 );
		algorithms[ 4 ] = new CipherSpec( (short) -32765, 128,
				 20, 40 );
		algorithms[ 5 ] = new CipherSpec( (short) 26128, 256,
				 91, 51 );
		algorithms[ 6 ] = new CipherSpec( (short) 26127, 192,
				 91, 51 );
		algorithms[ 7 ] = new CipherSpec( (short) 26126, 128,
				 91, 51 );
		algorithms[ 8 ] = new CipherSpec( (short) 26115, 168,
				 87, 50 );
	}

	protected SecureRandom random;
		
	public EncryptionAlgorithms() {
		random = new SecureRandom();
	}
	
	public CipherSpec findAlgorithm( int algId )
			throws ArchiveException {
		return findAlgorithm( algId, 0 );
	}

	/**
	 * The first table entry with the id wins if its capability bit 0x10 is set, or else only if
	 * keyBits equals its stored length; every entry here has that bit set (for example 91 for id
	 * 26127), so keyBits never changes the result. Since getId is a short, -32764 is found only
	 * when passed as that negative int, not as 32772.
	 */
	public CipherSpec findAlgorithm( int algId, int keyBits )
			throws ArchiveException {
		for ( int i = 0; i < algorithms.length; i++ ) {
			if ( algorithms[ i ].getId() == algId ) {
				if ( ( algorithms[ i ].getCapabilities() & 0x10 ) > 0 ||
						algorithms[ i ].getKeyBits() == keyBits )
					return algorithms[ i ];
			}
		}
		throw new ArchiveException( "Unsupported algorithm: " + algId );
	}
	
	public byte[] randomBytes( int size ) {
		byte[] randomBytes = new byte[ size ];
		random.nextBytes( randomBytes );
		return randomBytes;
	}
}
