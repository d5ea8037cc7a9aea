/*
 * Builds, serializes and parses a signature record tied to a certificate's issuer and serial
 * number, and produces or checks an RSA signature over data streamed through update. The caller
 * sets the algorithm (through setAlgorithm or read), then calls initSign or initVerify. That
 * choice selects either a java.security Signature engine or a manual path that hashes with Hash
 * and applies PKCS#1 RSA through Bouncy Castle. After all update calls, sign stores the signature
 * for write, while verify checks the one taken by read and writes the outcome back into the buffer
 * read came from. Signature bytes are kept in the reverse of the order both engines produce and
 * consume.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.Hash;
import com.ralrizo.archive.PKSession;
import com.ralrizo.util.BufferUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * This is an internal class used to generate and serialize the signseal signature control
 * 
 * 
 */
class DataListener {
	
	/**
	 * The five prefix tables are used only by the manual path: sign puts the one matching
	 * algorithm before the raw hash, and verify expects the decoded block to start with it. sign
	 * also requires the table's last byte to equal the hash length.
	 */
	protected final static byte md5Prefix[] = {
		(byte) 0x30,(byte) 0x20,(byte) 0x30,(byte) 0x0c,(byte) 0x06,(byte) 0x08,(byte) 0x2a,
		(byte) 0x86,(byte) 0x48,(byte) 0x86,(byte) 0xf7,(byte) 0x0d,(byte) 0x02,(byte) 0x05,
		(byte) 0x05,(byte) 0x00,(byte) 0x04,(byte) 0x10
	};
	
	protected final static byte sha1Prefix[] = {
		(byte) 0x30,(byte) 0x21,(byte) 0x30,(byte) 0x09,(byte) 0x06,(byte) 0x05,(byte) 0x2b,
		(byte) 0x0e,(byte) 0x03,(byte) 0x02,(byte) 0x1a,(byte) 0x05,(byte) 0x00,(byte) 0x04,
		(byte) 0x14
	};
	
	protected final static byte sha256Prefix[] = {
		(byte) 0x30,(byte) 0x31,(byte) 0x30,(byte) 0x0d,(byte) 0x06,(byte) 0x09,(byte) 0x60,
		(byte) 0x86,(byte) 0x48,(byte) 0x01,(byte) 0x65,(byte) 0x03,(byte) 0x04,(byte) 0x02,
		(byte) 0x01,(byte) 0x05,(byte) 0x00,(byte) 0x04,(byte) 0x20
	};

	protected final static byte sha384Prefix[] = {
		(byte) 0x30,(byte) 0x41,(byte) 0x30,(byte) 0x0d,(byte) 0x06,(byte) 0x09,(byte) 0x60,
		(byte) 0x86,(byte) 0x48,(byte) 0x01,(byte) 0x65,(byte) 0x03,(byte) 0x04,(byte) 0x02,
		(byte) 0x02,(byte) 0x05,(byte) 0x00,(byte) 0x04,(byte) 0x30
	};

	protected final static byte sha512Prefix[] = {
		(byte) 0x30,(byte) 0x51,(byte) 0x30,(byte) 0x0d,(byte) 0x06,(byte) 0x09,(byte) 0x60,
		(byte) 0x86,(byte) 0x48,(byte) 0x01,(byte) 0x65,(byte) 0x03,(byte) 0x04,(byte) 0x02,
		(byte) 0x03,(byte) 0x05,(byte) 0x00,(byte) 0x04,(byte) 0x40
	};
	
    /** The version of the signature */
    protected short version;
    /** Signature algorithm */
    protected short algorithm;
    /** RSA Signature flags */
    protected short flags;
    /** The signature data */
    protected byte[] signature;
    /** Extra data for this signature */
    protected byte[] extraData;
    /** Current session */
    protected PKSession session;
    /** Associated certificate */
    protected X509Certificate certificate;
    /** Issuer/serial number data */
    protected IssuerSerial issuerSerial;
        
    /**
     * Start of the last record parsed by read, kept with buffer so verify can mark a status byte
     * in that same buffer.
     */
    private int offset;
    private byte[] buffer;
    private Hash hash;
    /**
     * Set only by the JCE branch of initSign or initVerify; hash and privateKey serve the manual
     * branch instead.
     */
    private Signature signatureEngine;
    private RSAPrivateKey privateKey;
  
    /**
     * Starts as version 1 with algorithm 0x8004, which initSign and initVerify map to SHA1WithRSA;
     * issuerSerial stays null until setCertificate or read, so getSize and write fail before then.
     */
    public DataListener(PKSession session) {
        this.session = session;
        version = 1;
        algorithm = (short) 0x8004;
        flags = 1;
    }

    /**
     * Counts the exact bytes write emits, so write can check room first. Example: version 1, an
     * issuer-serial size of 100 and a 128-byte signature give 100 + 6 + 2 + 128 = 236.
     */
    public int getSize(int id) {
        int size;

        // The 6 covers the version, algorithm and issuer-serial length fields; version 1 uses
        // issuer-serial layout 0, any other version layout 1.
        size = ((version & 0xff) == 1) ?(issuerSerial.getSize(0) + 6) :(issuerSerial.getSize(1) + 6);
        size += 2;
        size += ((signature != null) ?signature.length :0);
        // Only version 2 and up carry the flags and extra-data length fields (4 bytes) plus the
        // extra data itself.
        size = ((version & 0xff) < 2) ?size :(size + 4 + ((extraData != null) ?extraData.length :0));

        return (size);
    }

    /**
     * Parses the layout write produces and returns the number of bytes consumed; the sz argument
     * is not consulted.
     */
    public int read(byte[] buffer, int offset, int sz) throws ArchiveException {
        int size;
        short temp;
        
        // Kept for verify, which writes its result at this offset plus one.
        this.buffer = buffer;
        this.offset = offset;
        
        version = BufferUtil.load16(buffer,offset);
        offset += 2;
        // Only the low byte counts as the version; 1 and 2 are accepted, anything else is
        // rejected.
        if (((version & 0xff) == 0) || ((version & 0xff) > 2)) {
            throw (new ArchiveException("Invalid version"));
        }
        
        algorithm = BufferUtil.load16(buffer,offset);
        offset += 2;

		temp = BufferUtil.load16(buffer,offset);
		offset += 2;
		issuerSerial = new IssuerSerial();
		if ((version & 0xff) == 1) {
			issuerSerial.read(buffer,offset,0);
		}
		else {
			issuerSerial.read(buffer,offset,1);
		}
		// Advances by the stored length rather than by what IssuerSerial.read reports, so the
		// signature is looked for where the stored length points.
		offset += temp;
        
        // A record may end right after the issuer-serial block; then signature keeps its earlier
        // value.
        if (buffer.length - offset > 0) {
            size = BufferUtil.load16(buffer,offset);
            offset += 2;
            if ((size < 0) || (size > buffer.length - offset)) {
                throw (new ArchiveException("Invalid signature size"));
            }
            signature = new byte[size];
            System.arraycopy(buffer,offset,signature,0,signature.length);
            offset += signature.length;
        }
        
        // Version 2 records also carry flags and a length-prefixed extra data block; the length is
        // checked against the remaining buffer before copying.
        temp = (short) (version & 0xff);
        if (temp >= 2) {
            flags = BufferUtil.load16(buffer,offset);
            offset += 2;
            size = BufferUtil.load16(buffer,offset);
            offset += 2;
            if ((size < 0) || (size > buffer.length - offset)) {
                throw (new ArchiveException("Invalid extra data size"));
            }
            extraData = new byte[size];
            System.arraycopy(buffer,offset,extraData,0,extraData.length);
            offset += extraData.length;
        }

        return (offset - this.offset);
    }

    /**
     * Finishes signing after every update call and stores the result in signature; if neither
     * initSign branch ran, info stays null and signature is left unchanged.
     */
    public void sign() throws ArchiveException {
        int index;
        byte[] info = null;
        RSAKeyParameters key;
        PKCS1Encoding engine;
        
        if (signatureEngine != null) {
        	try {
        		info = signatureEngine.sign();
        	}
        	catch (GeneralSecurityException error) {
        		throw(new ArchiveException("Error creating signature: " + error.getMessage()));
        	}
        }
        // Manual branch: builds prefix plus hash, then lets PKCS1Encoding pad it and apply the
        // private-key operation.
        if (hash != null) {
        	byte[] digestInfo,prefix = null;
        	
        	switch (algorithm) {
	        	case (short) 0x8003:
	        		prefix = md5Prefix;
	        		break;
	        	case (short) 0x8004:
	        		prefix = sha1Prefix;
	        		break;
	        	case (short) 0x800c:
	        		prefix = sha256Prefix;
	        		break;
	        	case (short) 0x800d:
	        		prefix = sha384Prefix;
	        		break;
	        	case (short) 0x800e:
	        		prefix = sha512Prefix;
	        		break;
        	}
        	
        	if (prefix == null) {
        		throw(new ArchiveException("Unsupported signature algorithm: " + algorithm));
        	}

        	// get the hashed value we're interested in
        	info = hash.getHashValue();
        	// A hash whose length differs from the prefix's last byte would yield a malformed
        	// block, so it is refused.
        	if (info.length != prefix[prefix.length - 1]) {
        		throw(new ArchiveException("Invalid signature hash size"));
        	}
        	
        	// build the digest info
        	digestInfo = new byte[prefix.length + info.length];
        	System.arraycopy(prefix,0,digestInfo,0,prefix.length);
        	System.arraycopy(info,0,digestInfo,prefix.length,info.length);
        	
        	// encrypt the digest info with the private key
		    try {
	        	// The true flag marks the key parameters as private, and init(true) selects the
	        	// encoding direction of PKCS1Encoding.
	        	key = new RSAKeyParameters(true,privateKey.getModulus(),privateKey.getPrivateExponent());
			    engine = new PKCS1Encoding(new RSAEngine());
			    engine.init(true,key);

			    info = engine.processBlock(digestInfo,0,digestInfo.length);
		    }
		    catch (InvalidCipherTextException error) {
        		throw(new ArchiveException("Error creating signature: " + error.getMessage()));
		    }
        }
        
        // Stores the bytes back to front; verify reverses them again before checking, so the
        // stored order must stay reversed. Example: engine output 0x0A 0x0B 0x0C is stored as 0x0C
        // 0x0B 0x0A.
        if (info != null) {
            signature = new byte[info.length];
            for (index = 0; index < signature.length; index += 1) {
                signature[index] = info[signature.length - index - 1];
            }
        }
    }

    /**
     * Feeds a byte to whichever engine init set up; before initSign or initVerify, both are null
     * and the byte is silently dropped.
     */
    public void update(byte ch) throws ArchiveException {
        if (signatureEngine != null) {
        	try {
                signatureEngine.update(ch);
        	}
        	catch (GeneralSecurityException error) {
        		throw(new ArchiveException(error.getMessage()));
        	}
        }
        if (hash != null) {
        	hash.update(ch);
        }
    }
    
    public void update(byte buf[],int off,int len) throws ArchiveException {
        if (signatureEngine != null) {
        	try {
                signatureEngine.update(buf,off,len);
        	}
        	catch (GeneralSecurityException error) {
        		throw(new ArchiveException(error.getMessage()));
        	}
        }
        if (hash != null) {
        	hash.update(buf,off,len);
        }
    }

    /**
     * Uses a JCE Signature when the session asks for JCE or the key is not an RSAPrivateKey, since
     * the manual branch needs the RSA modulus and exponent; otherwise it sets up hash and
     * privateKey for sign. algorithm must be final before this call.
     */
    public void initSign(PrivateKey key) throws ArchiveException {
    	String name;
    	
    	if ((session.useJCE() == true) || (key instanceof RSAPrivateKey == false)) {
        	switch (algorithm) {
	        	case (short) 0x8003:
	        		name = "MD5WithRSA";
	        		break;
	        	case (short) 0x8004:
	        		name = "SHA1WithRSA";
	        		break;
	        	case (short) 0x800c:
	        		name = "SHA256WithRSA";
	        		break;
	        	case (short) 0x800d:
	        		name = "SHA384WithRSA";
	        		break;
	        	case (short) 0x800e:
	        		name = "SHA512WithRSA";
	        		break;
	        	default:
	        		throw(new ArchiveException("Unsupported signature algorithm: " + algorithm));
        	}
        	
		    try {
		        // With no session provider the default provider lookup is used; on failure the
		        // engine is reset to null so later sign and update calls skip it.
		        signatureEngine = (session.provider == null) ?Signature.getInstance(name) :Signature.getInstance(name,session.provider);
		        signatureEngine.initSign(key);
		    }
		    catch (GeneralSecurityException error) {
		        signatureEngine = null;
		        throw(new ArchiveException("Unable to create signature algorithm for: " + name));
		    }
        }
        else {
        	// everything needs to be done by hand
        	hash = new Hash(session,algorithm);
        	privateKey = (RSAPrivateKey) key;
        }
    }

    /**
     * Picks the branch by session.useJCE alone; the certificate is stored either way because the
     * manual verify reads its RSA public key.
     */
    public void initVerify(X509Certificate cert) throws ArchiveException {
        String name;

        certificate = cert;
        if (session.useJCE() == true) {
        	switch (algorithm) {
	        	case (short) 0x8003:
	        		name = "MD5WithRSA";
	        		break;
	        	case (short) 0x8004:
	        		name = "SHA1WithRSA";
	        		break;
	        	case (short) 0x800c:
	        		name = "SHA256WithRSA";
	        		break;
	        	case (short) 0x800d:
	        		name = "SHA384WithRSA";
	        		break;
	        	case (short) 0x800e:
	        		name = "SHA512WithRSA";
	        		break;
	        	default:
	        		throw(new ArchiveException("Unsupported signature algorithm: " + algorithm));
        	}

	        try {
	            signatureEngine = (session.provider == null) ?Signature.getInstance(name) :Signature.getInstance(name,session.provider);
	            signatureEngine.initVerify(cert);
	        }
	        catch (GeneralSecurityException error) {
	            signatureEngine = null;
	            throw (new ArchiveException("Unable to create Signature algorithm for: " + name));
	        }
        }
        else {
        	// everything needs to be done by hand
        	hash = new Hash(session,algorithm);
        }
    }

    /**
     * Must be called before initSign or initVerify, which read algorithm to pick the engine or
     * hash; read also overwrites it.
     */
    public void setAlgorithm(short id) {
        algorithm = id;
    }

    /**
     * Emits version (low byte only), algorithm, issuer-serial length and block, signature length
     * and bytes, then for version 2 and up flags and the extra data block; returns the bytes
     * written, which matches getSize.
     */
    public int write(byte[] buffer, int offset, int sz) throws ArchiveException {
        int size,temp;
        int start = offset;
        
        size = getSize(sz);
        // Checks room up front so nothing is written into a buffer that is too small.
        if (buffer.length - offset < size) {
            throw (new ArchiveException("Buffer too small"));
        }
        
        temp = version & 0xff;
        BufferUtil.save16(buffer,offset,temp);
        offset += 2;
        BufferUtil.save16(buffer,offset,algorithm);
        offset += 2;
		if (temp == 1) {
			size = this.issuerSerial.getSize(0);
			BufferUtil.save16(buffer,offset,size);
			offset += 2;
			if (size > 0) {
				this.issuerSerial.write(buffer,offset,0);
				offset += size;
			}
		}
		else {
			size = this.issuerSerial.getSize(1);
			BufferUtil.save16(buffer,offset,size);
			offset += 2;
			if (size > 0) {
				this.issuerSerial.write(buffer,offset,1);
				offset += size;
			}
		}
        // A null signature is written as a zero length with no bytes following.
        size = (signature != null) ?signature.length :0;
        BufferUtil.save16(buffer,offset,size);
        offset += 2;
        if (size > 0) {
            System.arraycopy(signature,0,buffer,offset,size);
            offset += size;
        }
        if (temp >= 2) {
            BufferUtil.save16(buffer,offset,flags);
            offset += 2;
            size = (extraData != null) ?extraData.length :0;
            BufferUtil.save16(buffer,offset,size);
            offset += 2;
            if (size > 0) {
                System.arraycopy(extraData,0,buffer,offset,size);
                offset += size;
            }
        }

        return (offset - start);
    }

    /**
     * Builds the issuer-serial block from the certificate, which getSize and write both need.
     */
    public void setCertificate(X509Certificate cert) {
        certificate = cert;
        issuerSerial = new IssuerSerial(cert);
    }

    /**
     * Checks signature, taken from read or sign, against the data passed to update; valid starts
     * true and each check can only clear it. The result is also written back into the buffer read
     * parsed.
     */
    public boolean verify() throws ArchiveException {
        boolean valid;
        byte[] reversed,hashValue;
        RSAKeyParameters key;
        PKCS1Encoding engine;
        
        // first, reverse the byte order
        reversed = new byte[signature.length];
        // Undoes the reversal applied when storing, giving the byte order the engines expect.
        for (int i = 0; i < signature.length; i += 1) {
        	reversed[signature.length - i - 1] = signature[i];
        }
        
        // check JCE signature
	    valid = true;
        // A GeneralSecurityException from the JCE check counts as a failed signature instead of
        // propagating.
        if (signatureEngine != null) {
	    	try {
		        valid = signatureEngine.verify(reversed);
	    	}
	    	catch (GeneralSecurityException error) {
	    		valid = false;
	    	}
        }
        if (hash != null) {
        	byte[] decrypted,prefix = null;
        	
        	hashValue = hash.getHashValue();
		    try {
		        RSAPublicKey publicKey;
		        
		        // The manual branch requires the certificate given to initVerify to carry an RSA
		        // public key.
		        publicKey = (RSAPublicKey) certificate.getPublicKey();
			    key = new RSAKeyParameters(false,publicKey.getModulus(),publicKey.getPublicExponent());
			    engine = new PKCS1Encoding(new RSAEngine());
			    engine.init(false,key);

			    // Decoding strips the PKCS#1 padding, leaving what sign built: prefix then hash.
			    decrypted = engine.processBlock(reversed,0,reversed.length);
			    switch (algorithm) {
		        	case (short) 0x8003:
		        		prefix = md5Prefix;
		        		break;
		        	case (short) 0x8004:
		        		prefix = sha1Prefix;
		        		break;
		        	case (short) 0x800c:
		        		prefix = sha256Prefix;
		        		break;
		        	case (short) 0x800d:
		        		prefix = sha384Prefix;
		        		break;
		        	case (short) 0x800e:
		        		prefix = sha512Prefix;
		        		break;
		        	// An algorithm without a prefix table leaves prefix null, which also fails the
		        	// length test below.
		        	default:
		        	    valid = false;
		        		break;
			    }
			    
			    // the block holds the prefix and the hash and nothing else
			    if ((prefix != null) && (decrypted.length == prefix.length + hashValue.length))
			    {
			    	// check the digest info prefix
				    for (int i = 0; i < prefix.length; i++)
				    {
				    	// Any prefix byte mismatch fails the check; later prefix bytes are not
				    	// examined.
				    	if (prefix[i] != decrypted[i]) {
				    		valid = false;
				    		break;
				    	}
				    }

	        		// hash matches hash length
				    valid = (hashValue.length == prefix[prefix.length - 1]) ?valid :false;
	        		
	        		// now hash data
				    for (int i = 0; i < hashValue.length; i++)
				    {
				    	// Compares every hash byte without stopping early; a single mismatch
				    	// clears valid.
				    	valid = (hashValue[i] == decrypted[i + prefix.length]) ?valid :false;
				    }
			    }
			    else {
			    	// A decoded block of the wrong length cannot hold this prefix and hash.
			    	valid = false;
			    }
		    }
		    catch (InvalidCipherTextException error) {
	    		valid = false;
		    }
        }
    	
    	// Only after read has run: marks the byte one past the record start with 1 for valid or 2
    	// for invalid.
    	if (buffer != null) {
    		// and we can finally update the control byte in the buffer
    		buffer[offset + 1] = (valid == true) ?(byte) 1 :(byte) 2;
    	}
    	
        return (valid);
    }
    
    public short getAlgorithm()
    {
        return (this.algorithm);
    }
}
