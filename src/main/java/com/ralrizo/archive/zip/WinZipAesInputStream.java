package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.InputSubStream;
import com.ralrizo.archive.PKSession;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Decrypts a WinZip AES entry. It reads the salt and two verifier bytes, derives keys with PBKDF2,
 * decrypts AES in CTR mode and checks the 10-byte HMAC-SHA1 code after the data. verifyPassword
 * must return true before any read.
 */
class WinZipAesInputStream extends InputStream {
	protected InputStream input;
	protected byte[] header;
	protected Cipher cipher;
	protected BlockCipher blockCipher;
	protected javax.crypto.Mac hmac;
	protected org.bouncycastle.crypto.Mac bcHmac;
	protected PKSession session;
	protected byte[] buffer = new byte[ 512 ];
	protected int bufferPos = 0;
	protected int bufferLen = 0;
	protected boolean authenticated = false;
	protected InputStream dataStream;

	// Fields used for the CTR (CounTeR) mode decryption. The block size is
	// 128 bits (16 bytes) regardless of the AES key length.
	private int blockPos = 0;
	private final byte[] counter = new byte[ 16 ];
	private final byte[] keystream = new byte[ 16 ];

	public WinZipAesInputStream( PKSession session, InputStream input,
			ZipArchiveEntry entry ) throws IOException {

		// Store the parameters
		this.input = input;
		this.session = session;

		// We need to find out how big the salt data is so we can setup
		// the decryption stream
		int saltSize = 16;
		// The entry must carry this extra field; it is used without a null check.
		ZipExtraField aesField = entry.findExtraField( ZipArchiveEntry.ZIP_EXTRA_WINZIP_AES );
		
		// Make sure the field is the correct size
		if ( aesField.data.length < 7 )
			throw new ArchiveException( "Invalid WinZIP AES extra field" );
		
		// We need to figure out how many bytes we need
		switch ( aesField.data[ 4 ] ) {
			case 3:
				saltSize = 16;
				break;
			case 2:
				saltSize = 12;
				break;
			case 1:
				saltSize = 8;
				break;
			default:
				throw new ArchiveException( "Unknown WinZIP AES mode" );
		}
		
		// Now we need to read in the salt bytes and password verification bytes
		this.header = new byte[ saltSize + 2 ];
		// A single read must return the whole header; a short read is rejected.
		if ( input.read( this.header ) != this.header.length )
			throw new ArchiveException( "Invalid WinZIP AES header" );
		
		// Setup the data stream that we will be reading
		long dataSize = entry.getCompressSize() - this.header.length - 10;
		dataStream = new InputSubStream( input, dataSize );
	}
	
	/**
	 * The WinZIP AES encryption algorithm uses the AES block cipher in
	 * CTR mode, which is applied here one keystream block at a time.
	 */
	protected void applyKeystream( byte[] buffer, int bufLen ) throws IOException {
		
		// First off we need to loop over the entire input buffer
		int pos = blockPos;
		// blockPos carries over between calls, so a keystream block split across two refills
		// continues where it stopped.
		for ( int i = 0; i < bufLen; i++ ) {
			// A new keystream block starts every 16 bytes. The counter is a little-endian number
			// carried through its first 8 bytes and is bumped before use, so the first block uses
			// counter 1.
			if ( pos == 16 ) {
				
				// Update the block counter
				for ( int j = 0; j < 8; j++ )
					if ( ++counter[ j ] != 0 ) break;
				
				// Encrypt the counter with the JCE cipher if there is one
				if ( cipher != null ) {
					try {
						// CTR only needs AES encryption of the counter. update on one full block
						// returns it at once; without padding no provider asks for room beyond
						// that block.
						cipher.update( counter, 0, counter.length, keystream );
					}
					catch ( ShortBufferException e ) {
						throw new IOException( e.getMessage() );
					}
				}
				
				// Otherwise use the BouncyCastle block cipher
				else
					blockCipher.processBlock( counter, 0, keystream, 0 );

				// Now we have a new keystream block to XOR the data with
				pos = 0;
			}

			// Apply this byte of the keystream to this byte of data
			buffer[ i ] ^= keystream[ pos++ ];
		}
		
		// Note where we are in processing this block of keystream data
		blockPos = pos;
		// The buffer was refilled from index 0, so copying out restarts there.
		bufferPos = 0;
	}
	
	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean verifyPassword( byte[] passwordBytes ) throws IOException {
		
		// Allocate memory for the salt
		byte[] salt = new byte[ header.length - 2 ];
		// The salt is the header minus its last two verifier bytes.
		System.arraycopy( header, 0, salt, 0, salt.length );

		// Based on the salt use the password to generate the keying info
		byte[] keyingData = null;
		// Worked example: a 16-byte salt gives a 32-byte key, and keySize = 8 * (32 * 2 + 2) = 528
		// bits. That is 66 bytes: the AES key, the HMAC key and two verifier bytes.
		int keyLength = salt.length * 2;
		int keySize = 8 * ( keyLength * 2 + 2 );

		// Use the JCE if the session asks for it, but never on Dalvik
		boolean useJCE = session.useJCE();
		String vm = System.getProperty( "java.vm.name" );
		// On Dalvik the BouncyCastle path is always used, whatever the session asks for.
		if ( vm != null && vm.equalsIgnoreCase( "Dalvik" ) )
			useJCE = false;

		// Derive the keying data with the JCE
		if ( useJCE ) {
			// ISO-8859-1 maps each byte to one char from 0 to 255, so the chars match
			// passwordBytes one to one.
			String password = new String( passwordBytes, "ISO-8859-1" );
			try {
				PBEKeySpec pbeKeySpec = new PBEKeySpec( password.toCharArray(),
						salt, 1000, keySize );
				SecretKeyFactory keyFactory = session.provider == null ?
						SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" ) :
							SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1",
									session.provider );
				keyingData = keyFactory.generateSecret( pbeKeySpec ).getEncoded();
			}
			catch ( GeneralSecurityException e ) {
				throw new ArchiveException( e.getMessage() );
			}
		}
		
		// Otherwise derive it with BouncyCastle
		else {
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
			// Both paths use 1000 iterations with the same salt and length.
			gen.init( passwordBytes, salt, 1000 );
			keyingData = ( (KeyParameter) gen.generateDerivedParameters( keySize ) ).getKey();
		}

		// Now if the last two bytes of the keying data match the last two bytes of the header data
		// we have a valid password and we can initialize for decrypting this file
		byte[] verifier = new byte[ 2 ];
		// Only two bytes are compared, so about 1 in 65536 wrong passwords gets through here.
		// isAuthenticated catches those after the data is read.
		verifier[ 0 ] = keyingData[ keyingData.length - 2 ];
		verifier[ 1 ] = keyingData[ keyingData.length - 1 ];
		if ( verifier[ 0 ] != header[ header.length - 2 ] || verifier[ 1 ] != header[ header.length - 1 ] )
			return false;
		else {
			
			// Setup the keys necessary to decrypt the AES ctr mode stream
			byte[] cipherKey = new byte[ keyLength ];
			byte[] hmacKey = new byte[ keyLength ];
			// The keying data holds the cipher key first, then the HMAC key, then the two verifier
			// bytes.
			System.arraycopy( keyingData, 0, cipherKey, 0, cipherKey.length );
			System.arraycopy( keyingData, cipherKey.length, hmacKey, 0, hmacKey.length );
			if ( useJCE ) {
			    try {
			    	SecretKeySpec skeySpec = new SecretKeySpec( cipherKey, "AES" );
					cipher = session.provider == null ?
							Cipher.getInstance( "AES/ECB/NoPadding" ) :
							Cipher.getInstance( "AES/ECB/NoPadding",
									session.provider );
					// Encrypt mode because CTR decryption XORs the data with the encrypted
					// counter.
					cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
					
					// Setup the HMAC verifier
					skeySpec = new SecretKeySpec( hmacKey, "HmacSHA1" );
					hmac = session.provider == null ?
							hmac = Mac.getInstance( "HmacSHA1" ) :
							Mac.getInstance( "HmacSHA1",
									session.provider );
					hmac.init( skeySpec );
				}
				catch ( GeneralSecurityException e ) {
					throw new ArchiveException( e.getMessage() );
				}
			}
			else {
				blockCipher = new AESEngine();
				blockCipher.init( true, new KeyParameter( cipherKey ) );

				// Setup the HMAC verifier
				bcHmac = new HMac( new SHA1Digest() );
				bcHmac.init( new KeyParameter( hmacKey ) );
			}
		}

		// Initialize the state of the CTR stream decoder so that the first block
		// increments the counter to 1
		blockPos = 16;

		return true;
	}
	
	public int read() throws IOException {
		byte[] b = new byte[ 1 ];
		// A return of 0 from the array read is also reported as end of stream.
		return read( b ) <= 0 ? -1 : b[ 0 ] & 0xff;
	}
	
	public int read( byte[] b, int off, int len ) throws IOException {
		int total = -1;

		// We can't read anything if we've finished our decoding
		if ( bufferLen == -1 )
			return total;
		else
			total = 0;
		// Each refill feeds the still-encrypted bytes to the HMAC and only then decrypts them in
		// place; the HMAC covers the ciphertext.
		while ( len > 0 ) {
			
			// If we need to fill up the buffer then do it now
			if ( bufferLen == 0 ) {
				
				// Read in the data from the passed in input stream
				bufferLen = dataStream.read( buffer, 0, buffer.length );
				
				// If we are at the end of the file
				if ( bufferLen == -1 ) {

					// Finish the HMAC-SHA1 hash of the encrypted data
					byte[] hash = null;
					if ( hmac != null )
						hash = hmac.doFinal();
					else {
						hash = new byte[ bcHmac.getMacSize() ];
						bcHmac.doFinal( hash, 0 );
					}
					
					// Now we have to read the additional 10 bytes of the file which is how
					// the authentication code is appended to the zip file
					byte[] authCode = new byte[ 10 ];
					// dataStream has consumed exactly the data bytes, so the code is read straight
					// from input. A short read leaves authenticated false. If nothing was copied
					// during this call, 0 is returned and -1 only comes on the next call.
					if ( input.read( authCode ) != authCode.length ) {
						authenticated = false;
						return total;
					}
					
					// Compare the first 10 bytes of the hash with the authentication code
					authenticated = true;
					// Only the first 10 bytes of the 20-byte HMAC-SHA1 are compared.
					for ( int j = 0; j < authCode.length; j++ )
						if ( hash[ j ] != authCode[ j ] )
							authenticated = false;
					
					// We've finished decoding
					return total;
				}
				
				// Update the HMAC-SHA1 hash with the encrypted data
				if ( hmac != null )
					hmac.update( buffer, 0, bufferLen );
				else
					bcHmac.update( buffer, 0, bufferLen );
				
				// Decrypt the data in the buffer
				applyKeystream( buffer, bufferLen );
			}

			// If there is data available then we need to get it into the return buffer
			if ( bufferLen > 0 ) {
				// bufferPos walks through the decrypted buffer, and bufferLen counts the bytes not
				// yet handed out.
				int tmpLen = Math.min( len, bufferLen );
				System.arraycopy( buffer, bufferPos, b,
						off, tmpLen );
				len-=tmpLen;
				bufferLen-=tmpLen;
				bufferPos+=tmpLen;
				off+=tmpLen;
				total+=tmpLen;
			}
		}

		return total;
	}
}
