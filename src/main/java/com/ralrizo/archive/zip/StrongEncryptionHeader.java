package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.CRC32;
import com.ralrizo.archive.Hash;
import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.PKSession;
import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

// Strong encryption record: reads and writes the header data and
// unlocks or wraps the session key by password or by recipient certificates.
//
// Processing flags (low byte holds the key access flags):
//     0x0001     Password access
//     0x0002     Recipient (certificate) access
//     0x0100     Use PKCS #1 v1.5 padding instead of OAEP for the recipient keys
//     0x4000     Use a separate Triple DES key for the key data
class StrongEncryptionHeader {
    // The encryption parameters.
    protected CipherSpec params;

    // The parameters used for the session key.
    protected CipherSpec keyParams;
    /**
     * Set by deriveFromParent; sizes, params and header writing then defer to it.
     */
    protected StrongEncryptionHeader parent;
    /**
     * Stays null until unlock or deriveFromParent sets it. transform and the stream builders need
     * it.
     */
    protected byte[] sessionKey;

    // Used for the public key functions.
    protected KeyStore keyStore;
    protected KeyStorePasswordListener passwordListener;
    protected Collection<X509Certificate> certificates;

    // For the verification data.
    protected byte[] randomData;
    protected byte[] verificationData;
    /**
     * Read from a version 3 header; createDecryptStream reads this many bytes.
     */
    protected short verificationDataSize;

    // For the public key recipient info.
    protected int recipientCount;
    protected RecipientKey[] recipients;

    // Processing and access flags.
    protected int keyAccessFlags;
    protected int processingFlags;
    protected short hashAlgorithm;
    /**
     * The number of bytes of each recipient hash stored in the header.
     */
    protected short hashSize;

    // The session and encryption factory objects.
    protected PKSession session;
    protected EncryptionAlgorithms factory;

    /////////////////////

    public StrongEncryptionHeader(PKSession session, EncryptionAlgorithms factory) {
        this.session = session;
        this.factory = factory;
    }

    /**
     * The root decides. Its cipher strength is raised to at least 50, or to at least 61 when PKCS
     * #1 v1.5 padding (0x100) is set. Strength 40 gives 50, or 61 with the flag; strength 128
     * gives 128 either way.
     */
    int getMinimumSize() {
        int minSize;

        if (this.parent != null) {
            minSize = this.parent.getMinimumSize();
        } else {
            minSize = this.params.getStrength();
            minSize = Math.max(50, ((this.processingFlags & 0x100) > 0) ? Math.max(61, minSize) : minSize);
        }

        return minSize;
    }

    /**
     * A root header of a version other than 2 or 3 counts only the 8-byte fixed part.
     */
    public int getSize(int version) {
        int size = 8;

        // If no parent, then return the version 2 shared size or version 3 full size.
        if (this.parent != null) {
            size = this.parent.getSize(version);

            if (version == 3) {
                // A derived header adds its verification data length and a 2-byte length field on
                // top of the root size.
                size += this.verificationData.length + 2;
            }
        } else {
            switch (version) {
                case 2:
                    // Shared data for version 2.
                    size = 12;

                    if (this.recipientCount > 0) {
                        size += 4 + this.hashSize * this.recipientCount;    // +4 for the hash algorithm and size fields
                    }

                    break;

                case 3:
                    // Full data for version 3.
                    size = 4 + 2 + this.randomData.length + 8;

                    if (this.recipientCount > 0 && this.recipients != null) {
                        size += 4;

                        for (int loop = 0; loop < this.recipientCount; loop++) {
                            // Each recipient adds its 2-byte size field, its hash and its
                            // encrypted key.
                            size += 2 + this.hashSize + this.recipients[loop].encryptedKey.length;
                        }
                    }

                    break;
            }
        }

        return size;
    }

    // Unlock this record within the specified flags.
    int unlock(byte[] pwd) throws GeneralSecurityException, ArchiveException {
        // Access comes from the stored processing flags, while keyAccessFlags tracks what is still
        // outstanding. The two differ once unlock has cleared a bit.
        int access = this.processingFlags & 0xFF;

        // Require a password.
        if (access == 1 && (pwd == null || pwd.length == 0)) {
            throw new ArchiveException(6, "Need password");
        }

        // Try to unlock any recipient keys first.
        if ((access & 2) > 0 && keyStore != null && this.recipientCount > 0) {
            // Compute the hash of all public keys, checking for the same recipient.
            Hash hash = new Hash(session, this.hashAlgorithm);
            // Each keystore key entry's public key is hashed with the record's hash id and matched
            // against the stored recipient hashes. The first match whose private key unwraps the
            // session key ends the call.
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // Check for a key entry in the keystore.
                if (keyStore.isKeyEntry(alias)) {
                    // Get the certificate associated with this alias.
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                    if (cert != null) {
                        // Get this public key's hash.
                        PublicKey pubKey = cert.getPublicKey();
                        // One Hash object serves every alias, so it must be reset before each key.
                        hash.reset();
                        hash.update(pubKey.getEncoded());

                        byte[] pubHash = hash.getHashValue();

                        // Check for a recipient entry matching this certificate.
                        for (int loop = 0; loop < this.recipientCount; loop++) {
                            if (Arrays.equals(pubHash, this.recipients[loop].hash)) {
                                // Return the entry data to the original key.
                                this.sessionKey = unwrapKey(alias, cert, this.recipients[loop].encryptedKey);

                                if (this.sessionKey != null) {
                                    // The password is no longer needed.
                                    this.keyAccessFlags &= ~1;
                                    return getAccessFlags();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Try a password version second.
        if ((this.keyAccessFlags & 1) > 0 && pwd != null && pwd.length > 0) {
            // The password hash becomes a key sized by keyParams: the Triple DES spec when flag
            // 0x4000 was read, params otherwise.
            this.keyParams = this.getKeyParams();

            Hash hash = new Hash(session, -32764);
            hash.update(pwd, 0, pwd.length);

            this.sessionKey = deriveKey(hash.getHashValue(),
                    -32764, this.keyParams.getKeyBits() / 8, this.keyParams.getId());
        }

        // Now use the access flags.
        if ((access & 2) > 0) {
            // Need a new key.
            if (this.keyParams == null) {
                this.keyParams = this.getKeyParams();
            }

            // With recipient-only access a fresh random key is made. With both modes the key must
            // come from the password, so none is generated and sessionKey may still be null here.
            if (access != 3 && this.sessionKey == null) {
                this.sessionKey = generateRandom(this.keyParams.getKeyBits() / 8, this.keyParams.getId());
            }

            // Check for certificates.
            if (this.certificates != null) {
                // Wrapping replaces recipientCount and recipients with one entry per certificate,
                // and needs sessionKey and keyParams set.
                wrapKeyForRecipients();

                // Turn off the recipients flag.
                this.keyAccessFlags &= ~2;
            }
        }

        // The returned flags hold the access bits not yet cleared.
        return getAccessFlags();
    }

    public int readHeader(byte[] buf, int ofs, int version) throws ArchiveException {
        int base = ofs;

        // Read the header.
        int format = BufferUtil.load16(buf, ofs);
        ofs += 2;

        // A version of 0 accepts any format up to 3. Otherwise the stored format must equal the
        // requested one.
        if (format > 3 || (version != 0 && format != version)) {
            throw new ArchiveException("Unsupported version");
        }

        // Read in the record data.
        int algID = BufferUtil.load16(buf, ofs);
        ofs += 2;

        int bitLen = BufferUtil.load16(buf, ofs);
        ofs += 2;

        int flag = BufferUtil.load16(buf, ofs);
        ofs += 2;

        // Validate the record for this code.
        int accessFlags = flag & 0xff;
        // Keeps the high byte minus the two supported bits, 0x4000 and 0x0100.
        short invalidFlags = (short) ((flag & 0xff00) & ~0x4100);   // Unsupported flags.

        if (invalidFlags != 0) {
            // Error if the specified information is not supported.
            throw new ArchiveException("Unsupported processing flags");
        }

        // Only password, recipient, or both together are accepted as the key access mode.
        if (accessFlags != 0x0001 && accessFlags != 0x0002 && accessFlags != 0x0003) {
            throw new ArchiveException("Unsupported key access flags");
        }

        // Read any other data.
        if (format == 2) {
            checkRange(buf, ofs, 4);
            this.recipientCount = BufferUtil.load32(buf, ofs);
            ofs += 4;

            if (this.recipientCount > 0) {
                // Get the hash information.
                checkRange(buf, ofs, 4);
                this.hashAlgorithm = BufferUtil.load16(buf, ofs);
                ofs += 2;
                this.hashSize = BufferUtil.load16(buf, ofs);
                ofs += 2;

                if (this.hashSize <= 0) {
                    throw new ArchiveException("Invalid recipient data");
                }

                // The product is taken as a long so a huge count cannot wrap. 0x7FFFFFFF
                // recipients of 20 bytes is about 42.9 billion bytes and is rejected here, before
                // the array below is allocated.
                checkRange(buf, ofs, (long) this.recipientCount * this.hashSize);

                // Get the recipient hash data.
                this.recipients = new RecipientKey[this.recipientCount];

                for (int loop = 0; loop < this.recipientCount; loop++) {
                    this.recipients[loop] = new RecipientKey(this.hashSize, 0);
                    System.arraycopy(buf, ofs, this.recipients[loop].hash, 0, this.hashSize);
                    ofs += this.hashSize;
                }
            }
        } else if (format == 3) {
            // Get the random data.
            checkRange(buf, ofs, 2);
            int rdLen = BufferUtil.load16(buf, ofs);
            ofs += 2;

            if (rdLen > 0) {
                checkRange(buf, ofs, rdLen);
                this.randomData = new byte[rdLen];
                System.arraycopy(buf, ofs, this.randomData, 0, rdLen);
                ofs += rdLen;
            }

            checkRange(buf, ofs, 4);
            this.recipientCount = BufferUtil.load32(buf, ofs);
            ofs += 4;

            if (this.recipientCount > 0) {
                // Get the hash information.
                checkRange(buf, ofs, 4);
                this.hashAlgorithm = BufferUtil.load16(buf, ofs);
                ofs += 2;
                this.hashSize = BufferUtil.load16(buf, ofs);
                ofs += 2;

                if (this.hashSize <= 0) {
                    throw new ArchiveException("Invalid recipient data");
                }

                // Each recipient needs at least its 2-byte size field plus the hash. This lower
                // bound rejects an impossible count before allocating the array; each entry's real
                // length is checked again inside the loop.
                checkRange(buf, ofs, (long) this.recipientCount * (2 + this.hashSize));

                // Get the recipient hash data.
                this.recipients = new RecipientKey[this.recipientCount];

                for (int loop = 0; loop < this.recipientCount; loop++) {
                    // Get the size of the data.
                    checkRange(buf, ofs, 2);
                    int size = BufferUtil.load16(buf, ofs);
                    ofs += 2;

                    // The size covers the hash and the encrypted key, so it must be larger than
                    // the hash for the key to be non-empty.
                    if (size <= this.hashSize) {
                        throw new ArchiveException("Invalid recipient data");
                    }

                    checkRange(buf, ofs, size);

                    // Get the hash data.
                    this.recipients[loop] = new RecipientKey(this.hashSize, size - this.hashSize);
                    System.arraycopy(buf, ofs, this.recipients[loop].hash, 0, this.hashSize);
                    ofs += this.hashSize;

                    // Get the session key.
                    System.arraycopy(buf, ofs, this.recipients[loop].encryptedKey, 0, size - this.hashSize);
                    ofs += size - this.hashSize;
                }
            }

            // Get the verification data.
            checkRange(buf, ofs, 2);
            this.verificationDataSize = BufferUtil.load16(buf, ofs);
            ofs += 2;

            if (this.verificationDataSize > 0) {
                checkRange(buf, ofs, this.verificationDataSize);
                this.verificationData = new byte[this.verificationDataSize];
                System.arraycopy(buf, ofs, this.verificationData, 0, this.verificationDataSize);
                ofs += this.verificationDataSize;
            }
        }

        // Look-up the key algorithm parameters.
        if ((flag & 0x4000) > 0) {
            // Without this flag keyParams is left as it was, and getKeyParams falls back to
            // params.
            this.keyParams = this.factory.findAlgorithm(26115);
        }

        this.params = this.factory.findAlgorithm(algID, bitLen);
        this.processingFlags = flag;
        // Only the two access bits are kept as outstanding access; unlock clears them as each is
        // satisfied.
        this.keyAccessFlags = flag & 0x03;

        // Returns the number of bytes consumed, not the new offset.
        return ofs - base;
    }

    // Ensure that the buffer holds the given number of bytes at the offset.
    private static void checkRange(byte[] buf, int ofs, long len) throws ArchiveException {
        // The order of tests avoids overflow: ofs is known to lie within the buffer before
        // buf.length - ofs is taken, and len is compared with that remainder rather than added to
        // ofs. A zero length at the very end of the buffer passes.
        if (len < 0 || ofs < 0 || ofs > buf.length || len > buf.length - ofs) {
            throw new ArchiveException("Invalid header data");
        }
    }

    /**
     * Returns a decrypting stream positioned just past the verification data, or null when the CRC
     * check fails, which is how a wrong key shows up. verificationDataSize must be at least 4.
     */
    InputStream createDecryptStream(InputStream source, byte[] vector) throws IOException {
        InputStream str;
        byte[] decryptVector = vector;
        byte[] buffer;
        short algID = this.getParams().getId();

        if (algID == 26115) {
            decryptVector = new byte[8];    // Triple DES uses an 8-byte vector.
            // The vector must be at least 8 bytes long; only the first 8 are used.
            System.arraycopy(vector, 0, decryptVector, 0, decryptVector.length);
        }

        if (session.useJCE()) {
            String alg = CipherSpec.algorithmName(algID);
            SecretKeySpec params = new SecretKeySpec(this.sessionKey, alg);
            IvParameterSpec iv = new IvParameterSpec(decryptVector);

            try {
                Cipher cipher;

                if (session.provider == null) {
                    cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
                } else {
                    cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding", session.provider);
                }

                cipher.init(Cipher.DECRYPT_MODE, params, iv);

                // Create a Cipher stream from this.
                str = new CipherInputStream(source, cipher);
            } catch (GeneralSecurityException e) {
                throw new ArchiveException(e.getMessage());
            }
        } else {
            BlockCipher cbcAlg;

            // Create the proper cipher.
            switch (algID) {
                case 26115:
                    cbcAlg = new DESedeEngine();
                    break;

                case 26126:
                case 26127:
                case 26128:
                    cbcAlg = new AESEngine();
                    break;

                default:
                    throw new ArchiveException("Invalid encryption: " + algID);
            }

            BufferedBlockCipher cbcCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(cbcAlg));

            ParametersWithIV params = new ParametersWithIV(new KeyParameter(sessionKey), decryptVector);
            cbcCipher.init(false, params);

            // Assign the simplified decryption stream.
            str = new DecryptingInputStream(source, cbcCipher);
        }

        // Decrypt the verification data.
        buffer = new byte[this.verificationDataSize];
        // Reads verificationDataSize bytes of decrypted data ahead of the content. A read may
        // return fewer, so reading goes on until all are in or the stream ends.
        int count = 0;
        while (count < buffer.length) {
            int n = str.read(buffer, count, buffer.length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }

        // Test the last four bytes of the verification data as a CRC.
        CRC32 crc = new CRC32();
        // The last four bytes hold the CRC32 of all the bytes before them, in the byte order
        // BufferUtil.load32 uses.
        crc.update(buffer, 0, buffer.length - 4);

        if ((int) crc.getValue() != BufferUtil.load32(buffer, buffer.length - 4)) {
            // Validation failed.
            str = null;
        }

        return str;
    }

    /**
     * Builds the encrypting stream and fresh verification data. The verification data is only
     * stored in verificationData; nothing is written to the stream here.
     */
    OutputStream createEncryptStream(OutputStream destination, byte[] vector) throws IOException {
        OutputStream str;
        byte[] encryptVector = vector;
        int blockSize = 0;
        short algID = this.getParams().getId();

        if (algID == 26115) {
            encryptVector = new byte[8];    // Triple DES uses an 8-byte vector.
            System.arraycopy(vector, 0, encryptVector, 0, encryptVector.length);
        }

        if (session.useJCE()) {
            String alg = CipherSpec.algorithmName(algID);
            SecretKeySpec params = new SecretKeySpec(this.sessionKey, alg);
            IvParameterSpec iv = new IvParameterSpec(encryptVector);

            try {
                Cipher cipher;

                if (session.provider == null) {
                    cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
                } else {
                    cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding", session.provider);
                }

                cipher.init(Cipher.ENCRYPT_MODE, params, iv);

                // Create a Cipher stream from this.
                str = new CipherOutputStream(destination, cipher);
                blockSize = cipher.getBlockSize();
            } catch (GeneralSecurityException e) {
                throw new ArchiveException(e.getMessage());
            }
        } else {
            BlockCipher cbcAlg;

            // Create the proper cipher.
            switch (this.getParams().getId()) {
                case 26115:
                    cbcAlg = new DESedeEngine();
                    break;

                case 26126:
                case 26127:
                case 26128:
                    cbcAlg = new AESEngine();
                    break;

                default:
                    throw new ArchiveException("Invalid encryption: " + this.getParams().getId());
            }

            BufferedBlockCipher cbcCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(cbcAlg));

            ParametersWithIV params = new ParametersWithIV(new KeyParameter(this.sessionKey), encryptVector);
            cbcCipher.init(true, params);

            // Assign the simplified encryption stream.
            str = new EncryptingOutputStream(destination, cbcCipher);

            blockSize = cbcCipher.getBlockSize();
        }

        // Generate the verification data, at least one block long.
        int verificationSize = 128 / blockSize * blockSize;
        this.verificationData = factory.randomBytes(verificationSize != 0 ? verificationSize : blockSize);

        // Store a CRC in the last four bytes of the verification data.
        CRC32 crc = new CRC32();
        crc.update(this.verificationData, 0, this.verificationData.length - 4);
        // This is the same layout createDecryptStream checks: the CRC32 of the leading bytes,
        // stored in the last four.
        BufferUtil.save32(this.verificationData, this.verificationData.length - 4, (int) crc.getValue());

        return str;
    }

    // Configure the record (doesn't unlock or validate).
    void configure(int opts, int algID, int keyBits) throws ArchiveException {
        CipherSpec cipher = this.factory.findAlgorithm(algID, keyBits);
        this.applyParams(opts, cipher);
    }

    // Apply the parameters.
    void applyParams(int opts, CipherSpec cipher) throws ArchiveException {
        // Validates and stores the flags as readHeader does, and also drops flags that have no
        // effect.
        int access = opts & 0xff;
        int invalidFlags = (opts & 0xff00) & ~0x4100;   // Unsupported flags.

        if (invalidFlags > 0) {
            // Error if the specified information is not supported.
            throw new ArchiveException("Invalid processing flags");
        }

        if (access != 1 && access != 2 && access != 3) {
            throw new ArchiveException("Invalid access flags");
        }

        // Remove the special flag (0x4000) if not needed.
        if ((access & 2) == 0 || (cipher.getCapabilities() & 4) > 0) {
            // This applies without recipients, or when the cipher reports capability bit 4.
            // keyParams is then left unchanged.
            opts &= ~0x4000;
        }

        // Remove the padding flag (0x100) without recipients.
        if ((access & 2) == 0) {
            // PKCS #1 padding only affects wrapping and unwrapping keys for recipients.
            opts &= ~0x100;
        }

        // Look-up the key algorithm parameters.
        if ((opts & 0x4000) > 0) {
            this.keyParams = this.factory.findAlgorithm(26115);
        }

        this.params = cipher;
        this.processingFlags = opts;
        this.keyAccessFlags = opts & 0x3;
    }

    // Setup using a parent key.
    void deriveFromParent(Hash parentHash, StrongEncryptionHeader parent) {
        // The derived header uses the parent's cipher id and key bits, so both keys share one
        // algorithm.
        CipherSpec cipher = parent.getParams();

        // Link to the parent.
        this.parent = parent;
        // With no access flags, unlock has nothing to do and returns 0.
        this.processingFlags = 0; // No flags and no access needed.
        this.keyAccessFlags = 0;

        // Create a session key from the parent.
        sessionKey = deriveKey(parentHash.getHashValue(), -32764,
                cipher.getKeyBits() / 8, cipher.getId());
    }

    // Configure the keystore for the encryption.
    public void setKeyStore(KeyStore keyStore, KeyStorePasswordListener callback) {
        this.keyStore = keyStore;
        this.passwordListener = callback;
    }

    // Generate a session key.
    byte[] generateRandom(int size, int algId) {
        // Triple DES always uses a 24-byte key.
        int length = size;

        if (algId == 26115) {
            length = 24;
        }

        return factory.randomBytes(length);
    }

    // Decrypt the key with the private key from the keystore.
    byte[] unwrapKey(String alias, X509Certificate certificate, byte[] data) throws ArchiveException {
        // Returns null on every failure: no password listener, the listener giving up, or the key
        // not decrypting.
        byte[] sessionKey = null;

        // Get the private key using the password listener.
        if (this.passwordListener != null) {
            Key key = null;
            int retry = 0;

            // Loop through retries getting the password and unlocking the key.
            while (key == null) {
                // The retry count passed in grows by one after each password the keystore rejects.
                // A null password ends the loop.
                char[] pwd = this.passwordListener.getKeyStorePassword(this.keyStore, certificate, retry);

                if (pwd == null) {
                    break;
                }

                try {
                    key = this.keyStore.getKey(alias, pwd);
                } catch (GeneralSecurityException e) {
                    // Failed to unlock. Increment the retry count and try again.
                    retry++;
                }
            }

            // Did we unlock the key?
            if (key != null) {
                // Flip the data to big-endian.
                byte[] array = new byte[data.length - 12];

                // data is a recipient entry as built by wrapKeyForRecipients: a 12-byte prefix,
                // then the RSA block stored little-endian. Reversing the bytes after the prefix
                // rebuilds the big-endian block, so a 268-byte entry yields a 256-byte block. data
                // must be at least 12 bytes long.
                for (int loop = 0, oofs = data.length - 1; loop < array.length; loop++, oofs--) {
                    array[loop] = data[oofs];
                }

                // The JCE path is taken when configured, or when the key is not an RSAPrivateKey.
                // The Bouncy Castle path needs the modulus and private exponent.
                if (session.useJCE() || !(key instanceof RSAPrivateKey)) {
                    // Standard RSA
                    try {
                        String alg;

                        // The padding choice must match the one wrapKeyForRecipients used under
                        // the same processing flags.
                        if ((this.processingFlags & 0x0100) > 0) {
                            // Standard PKCS v1.5 padding
                            alg = "RSA/ECB/PKCS1Padding";
                        } else {
                            // OAEP PKCS v2.0 padding
                            alg = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
                        }

                        Cipher engine;

                        if (session.provider == null) {
                            engine = Cipher.getInstance(alg);
                        } else {
                            engine = Cipher.getInstance(alg, session.provider);
                        }

                        engine.init(Cipher.DECRYPT_MODE, key);

                        sessionKey = engine.doFinal(array);
                    } catch (GeneralSecurityException e2) {
                        // The key could not be decrypted.
                    }
                } else {
                    // BC RSA
                    try {
                        BigInteger modulus = ((RSAPrivateKey) key).getModulus();
                        BigInteger exponent = ((RSAPrivateKey) key).getPrivateExponent();
                        RSAKeyParameters params = new RSAKeyParameters(true, modulus, exponent);
                        AsymmetricBlockCipher engine;

                        if ((this.processingFlags & 0x0100) > 0) {
                            // Standard PKCS v1.5 padding
                            engine = new PKCS1Encoding(new RSAEngine());
                        } else {
                            // OAEP PKCS v2.0 padding
                            engine = new OAEPEncoding(new RSAEngine());
                        }

                        engine.init(false, params);

                        sessionKey = engine.processBlock(array, 0, array.length);
                    } catch (InvalidCipherTextException ice) {
                        // The key could not be decrypted.
                    }
                }
            }
        }

        return sessionKey;
    }

    // -----------------
    // I T E M S
    // -----------------

    class RecipientKey {
        // Fields.
        byte[] hash;
        byte[] encryptedKey;

        /**
         * A zero hash size is refused. With a keySize of 0, encryptedKey stays null, as for
         * version 2 records that carry only hashes.
         */
        RecipientKey(int hashSize, int keySize) {
            if (hashSize == 0) {
                throw new IllegalArgumentException("Invalid hash size");
            }

            this.hash = new byte[hashSize];

            if (keySize > 0) {
                this.encryptedKey = new byte[keySize];
            }
        }

        RecipientKey(byte[] hash, byte[] encryptedKey) {
            this.hash = hash;
            this.encryptedKey = encryptedKey;
        }
    }

    /**
     * Nothing is complete until close writes the final padded block.
     */
    class EncryptingOutputStream extends OutputStream {
        // Fields.
        private OutputStream out;
        private final BufferedBlockCipher cipher;
        private final byte[] buffer;

        EncryptingOutputStream(OutputStream out, BufferedBlockCipher cipher) {
            this.out = out;
            this.cipher = cipher;
            this.buffer = new byte[2048];
        }

        @Override
        public void close() throws IOException {
            try {
                // Be sure to finish things off.
                int last = cipher.doFinal(this.buffer, 0);

                if (last > 0) {
                    out.write(this.buffer, 0, last);
                }
            } catch (Exception e) {
                throw new IOException("Error closing stream: " + e.getMessage());
            }

            // The final block is written before the underlying stream is flushed and closed.
            this.flush();
            out.close();
        }

        @Override
        public void write(int ch) throws IOException {
            int read = cipher.processByte((byte) ch, this.buffer, 0);

            if (read > 0) {
                // Check for any processed.
                out.write(this.buffer, 0, read);
            }
        }

        @Override
        public void write(byte[] buf, int ofs, int len) throws IOException {
            while (len > 0) {
                // Input is fed in chunks of at most 2048 bytes, the size of the output buffer.
                int read = Math.min(len, 2048);
                int count = cipher.processBytes(buf, ofs, read, this.buffer, 0);

                if (count > 0) {
                    // Check for any processed.
                    out.write(this.buffer, 0, count);
                }

                len -= read;
                ofs += read;
            }
        }
    }

    /**
     * The final block and its padding come only at the end of input.
     */
    class DecryptingInputStream extends InputStream {
        // Fields.
        private int outPos, outLen;
        private boolean finished = false;
        private InputStream input;
        private BufferedBlockCipher cipher;
        private byte[] outBuf, inBuf;

        DecryptingInputStream(InputStream stream, BufferedBlockCipher cipher) {
            this.input = stream;
            this.cipher = cipher;

            // Create the buffers.
            this.outBuf = new byte[cipher.getOutputSize(1024)];
            // The output buffer is sized by getOutputSize(1024), so one full input chunk plus any
            // block the cipher holds back fits.
            this.inBuf = new byte[1024];
        }

        private int fill() throws IOException {
            // Get the next block.
            int read = this.input.read(inBuf, 0, inBuf.length);

            if (read < 0) {
                // finished makes doFinal run only once; later calls report end of stream.
                if (!finished) {
                    // Finish the cipher.
                    this.outPos = 0;

                    try {
                        this.outLen = cipher.doFinal(this.outBuf, 0);
                    } catch (Exception e) {
                        throw new IOException("Error processing final block: " + e.getMessage());
                    }

                    // Check for more.
                    this.finished = true;

                    if (this.outPos == this.outLen) {
                        read = -1; // End of stream.
                    } else {
                        read = this.outLen;
                    }
                } else {
                    read = -1; // End of stream.
                }
            } else {
                // Check for more.
                this.outPos = 0;
                this.outLen = this.cipher.processBytes(this.inBuf, 0, read, this.outBuf, 0);

                // The cipher can hold back all of the input, such as a last block awaiting
                // padding, so reading goes on until output appears or input ends.
                if (this.outLen == 0) {
                    read = this.fill();
                } else {
                    read = this.outLen;
                }
            }

            return read;
        }

        /**
         * The input part counts bytes not yet decrypted, so the total is an estimate.
         */
        @Override
        public int available() throws IOException {
            // Get the number left in the output buffer.
            return (this.outLen - this.outPos) + this.input.available();
        }

        @Override
        public int read() throws IOException {
            // Return the next byte from the outBuf[].
            if (this.outPos == this.outLen) {
                if (this.fill() < 0) {
                    return -1; // End of stream.
                }
            }

            return this.outBuf[this.outPos++] & 0xFF;
        }

        @Override
        public int read(byte[] buf, int ofs, int len) throws IOException {
            if (this.outPos == this.outLen) {
                if (this.fill() < 0) {
                    return -1; // End of stream.
                }
            }

            int buffered = this.outLen - this.outPos;

            // At most the buffered bytes are returned, so a read may give fewer than len bytes
            // without being at end of stream.
            if (len > buffered) {
                System.arraycopy(this.outBuf, this.outPos, buf, ofs, buffered);
                this.outPos = this.outLen;
                len = buffered;
            } else {
                System.arraycopy(this.outBuf, this.outPos, buf, ofs, len);
                this.outPos += len;
            }

            return len;
        }
    }

    // ----------------------------
    // M E T H O D S
    // ----------------------------

    void wrapKeyForRecipients() throws ArchiveException {
        // Get the recipient count and allocate the array.
        this.recipientCount = this.certificates.size();
        // Builds one entry per certificate, in iteration order; sessionKey and keyParams must be
        // set. On a cipher failure recipients is reset to null before throwing, but recipientCount
        // keeps the certificate count.
        this.recipients = new RecipientKey[this.recipientCount];

        // Create a hash object for the public keys, defaulting to SHA-1 with a 20-byte hash.
        if (this.hashAlgorithm == 0) {
            // Only a zero hash id gets this default. A preset nonzero id keeps its existing
            // hashSize, which must equal that hash's output length because writeHeader copies
            // hashSize bytes of each hash.
            this.hashAlgorithm = -32764;
            this.hashSize = 20;
        }

        Hash hash = new Hash(session, this.hashAlgorithm);
        short keyId = this.keyParams.getId();
        Iterator<X509Certificate> iter = this.certificates.iterator();

        for (int loop = 0; iter.hasNext(); loop++) {
            byte[] data;
            X509Certificate cert = iter.next();

            // Get the public key for this certificate.
            byte[] pubKey = cert.getPublicKey().getEncoded();

            // Create a hash of this key.
            hash.reset();
            hash.update(pubKey);

            // Try to create a JCE cipher and wrap the key.
            if (session.useJCE()) {
                try {
                    String alg;

                    if ((this.processingFlags & 0x0100) > 0) {
                        // Standard PKCS v1.5 padding
                        alg = "RSA/ECB/PKCS1Padding";
                    } else {
                        // OAEP PKCS v2.0 padding
                        alg = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
                    }

                    Cipher engine;

                    if (session.provider == null) {
                        engine = Cipher.getInstance(alg);
                    } else {
                        engine = Cipher.getInstance(alg, session.provider);
                    }

                    engine.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                    data = engine.doFinal(this.sessionKey);
                } catch (GeneralSecurityException e) {
                    this.recipients = null;
                    throw new ArchiveException(e.getMessage());
                }
            } else {
                // Use the BC engine.
                try {
                    // On the Bouncy Castle path the certificate key must be an RSA key for this
                    // cast.
                    RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
                    BigInteger modulus = key.getModulus();
                    BigInteger exponent = key.getPublicExponent();
                    RSAKeyParameters params = new RSAKeyParameters(false, modulus, exponent);
                    AsymmetricBlockCipher engine;

                    if ((this.processingFlags & 0x0100) > 0) {
                        // Standard PKCS v1.5 padding
                        engine = new PKCS1Encoding(new RSAEngine());
                    } else {
                        // OAEP PKCS v2.0 padding
                        engine = new OAEPEncoding(new RSAEngine());
                    }

                    engine.init(true, params);

                    // Encrypt the key.
                    data = engine.processBlock(this.sessionKey, 0, this.sessionKey.length);
                } catch (InvalidCipherTextException ice) {
                    this.recipients = null;
                    throw new ArchiveException(ice.getMessage());
                }
            }

            // Create a recipient data array for this record.
            // Reverse the data into little-endian.
            byte[] recipData = new byte[data.length + 12];
            // In the 12-byte prefix, bytes 0 and 1 are fixed, bytes 4 to 7 hold the key spec id
            // little-endian, and byte 9 is fixed. Every other prefix byte stays zero. unwrapKey
            // skips these 12 bytes.
            recipData[0] = 0x01;
            recipData[1] = 0x02;
            recipData[4] = (byte) (keyId & 0xff);
            recipData[5] = (byte) ((keyId >> 8) & 0xff);
            recipData[6] = (byte) ((keyId >> 16) & 0xff);
            recipData[7] = (byte) ((keyId >> 24) & 0xff);
            recipData[9] = (byte) 0xA4;

            // The RSA output is stored byte-reversed after the prefix; unwrapKey reverses it back.
            for (int loop2 = data.length - 1, oofs = 0; loop2 >= 0; oofs++, loop2--) {
                recipData[oofs + 12] = data[loop2];
            }

            // unlock matches entries by comparing this hash of the certificate's encoded public
            // key.
            this.recipients[loop] = new RecipientKey(hash.getHashValue(), recipData);
        }
    }

    // Get the strong parameters object.
    public CipherSpec getParams() {
        // A derived header always reports the root's cipher.
        return parent == null ? params : parent.getParams();
    }

    // Get the key-based parameters for this object
    public CipherSpec getKeyParams() {
        // When no separate key spec was chosen, the record's own params apply.
        return keyParams != null ? keyParams : params;
    }

    // Get the access flags from the last unlock.
    public int getAccessFlags() {
        return keyAccessFlags;
    }

    // Derive a new key from the original using the requested specifications.
    byte[] deriveKey(byte[] pwdHash, int alg, int keyLen, int keyId) {
        // Derives keyLen bytes from a hash. The same inputs always give the same key, which lets
        // unlock and deriveFromParent rebuild a key without storing it.
        byte[] derivedKey;
        boolean alwaysExpand = false;        // True to always expand the hash with the IPAD/OPAD step.

        // Verify the key length.
        switch (keyId) {
            // Triple DES always gets 24 key bytes, whatever keyLen the caller passed.
            case 26115:
                keyLen = 24;
                break;

            case 26126:
            case 26127:
            case 26128:
                alwaysExpand = true;
                break;
        }

        // Derive the key.
        derivedKey = new byte[keyLen];
        int hashSize = pwdHash.length;

        // AES ids always take the two-hash route. Other ids take it only when the hash is shorter
        // than the key. Triple DES at 24 bytes expands a 20-byte hash, while a 16-byte key from a
        // 20-byte hash is a plain truncation.
        if (alwaysExpand || hashSize < keyLen) {
            // Do the IPAD/OPAD version.
            byte[] ipad = new byte[64];
            byte[] opad = new byte[64];
            Arrays.fill(ipad, (byte) 0x36);
            Arrays.fill(opad, (byte) 0x5C);

            // Only the first hashSize bytes of each 64-byte pad are mixed, so pwdHash must be at
            // most 64 bytes long.
            for (int loop = 0; loop < hashSize; loop++) {
                ipad[loop] ^= pwdHash[loop];
                opad[loop] ^= pwdHash[loop];
            }

            // Perform the two hashes and copy to the final key.
            Hash hash = new Hash(session, alg);
            hash.update(ipad);

            ipad = hash.getHashValue();
            hash.reset();
            hash.update(opad);

            opad = hash.getHashValue();

            for (int loop = 0; loop < keyLen; loop++) {
                // The key is the first hash followed by the second, cut to keyLen. With a 20-byte
                // hash and a 32-byte AES key, bytes 0 to 19 come from H(ipad) and bytes 20 to 31
                // from the first 12 bytes of H(opad). keyLen must not exceed twice the hash output
                // length.
                derivedKey[loop] = (loop < ipad.length) ? ipad[loop] : opad[loop - ipad.length];
            }
        } else {
            System.arraycopy(pwdHash, 0, derivedKey, 0, keyLen);
        }

        return derivedKey;
    }

    // Perform a transformation (encrypt/decrypt).
    byte[] transform(byte[] vector, boolean encrypt, byte[] data) throws ArchiveException {
        // Encrypts or decrypts one buffer in CBC mode, with the session key and the vector as IV.
        // Returns null when the padding fails, which callers treat as a wrong key.
        short algId = this.params.getId();
        byte[] iv = vector;

        // The special flag forces Triple DES.
        if ((this.processingFlags & 0x4000) > 0) {
            // params may name another cipher here; the flag overrides it.
            algId = 26115;
        }

        // Triple DES uses an 8-byte vector.
        if (algId == 26115 || algId == 26121) {
            iv = new byte[8];
            System.arraycopy(vector, 0, iv, 0, iv.length);
        }

        byte[] result = null;

        if (session.useJCE()) {
            String alg = CipherSpec.algorithmName(algId);
            SecretKeySpec params = new SecretKeySpec(this.sessionKey, alg);
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            try {
                Cipher cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, params, ivParams);
                // Padding errors yield null; any other failure throws.
                result = cipher.doFinal(data);
            } catch (BadPaddingException e1) {
                // Ignore padding errors.
                result = null;
            } catch (GeneralSecurityException e2) {
                throw new ArchiveException("Invalid encryption: " + algId);
            }
        } else {
            BlockCipher cbcAlg;

            // Create the proper cipher.
            switch (algId) {
                case 26115:
                case 26121:
                    cbcAlg = new DESedeEngine();

                    // Triple DES vectors are only 8 bytes.
                    iv = new byte[8];
                    System.arraycopy(vector, 0, iv, 0, iv.length);
                    break;

                case 26126:
                case 26127:
                case 26128:
                    cbcAlg = new AESEngine();
                    break;

                default:
                    throw new ArchiveException("Invalid encryption: " + algId);
            }

            BufferedBlockCipher cbcCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(cbcAlg));
            ParametersWithIV params = new ParametersWithIV(new KeyParameter(sessionKey), iv);
            cbcCipher.init(encrypt, params);

            // getOutputSize is an upper bound, so the result is trimmed below to the bytes
            // actually written. On decryption this is how the padding is dropped.
            result = new byte[cbcCipher.getOutputSize(data.length)];
            int written = cbcCipher.processBytes(data, 0, data.length, result, 0);

            // Finish the last block.
            try {
                int final_len = cbcCipher.doFinal(result, written);
                written += final_len; // Total amount.
            } catch (CryptoException e) {
                // Assume a padding error.
                return null;
            }

            // Check for a bad fit.
            if (written != result.length) {
                byte[] trimmed = new byte[written];
                System.arraycopy(result, 0, trimmed, 0, trimmed.length);
                result = trimmed;
            }
        }

        return result;
    }

    // Create a header linked to this one whose key is derived from ours and the extra data.
    StrongEncryptionHeader deriveChild(byte[] vector) throws ArchiveException {
        // Returns a header whose key is derived from this one. Returns null when the session key
        // is unset or the stored random data does not decrypt under vector. A derived header
        // passes the call on, so the result always links to the root. vector serves as the IV for
        // the 128 random bytes, which encrypt to 144 bytes with a 16-byte block because padding
        // adds a whole block.
        StrongEncryptionHeader child = null;
        byte[] extraData;

        if (this.parent != null) {
            // Delegate to the parent.
            child = this.parent.deriveChild(vector);
        } else {
            // Can't do anything if the session key isn't set.
            if (this.sessionKey == null) {
                return null;
            }

            // Convert our session key using the extra data.
            if (this.randomData == null) {
                // Generate some random data and bind it to ourself.
                // Always use 128 bytes.
                extraData = this.factory.randomBytes(128);

                // Store the converted data with our record.
                this.randomData = this.transform(vector, true, extraData);

                // This is an error.
                if (this.randomData == null) {
                    throw new ArchiveException("Unable to encrypt random data");
                }
            } else {
                // Convert our stored random.
                extraData = this.transform(vector, false, this.randomData);

                // Make sure the decryption succeeded.
                if (extraData == null) {
                    // A null here means the padding did not check out, so vector does not match
                    // the one used to write randomData.
                    return null;
                }
            }

            // Create a hash to derive the new key from.
            Hash hash = new Hash(session, -32764);
            // The derived key depends on both vector and the decrypted random data, hashed in
            // this order.
            hash.update(vector, 0, vector.length);
            hash.update(extraData, 0, extraData.length);

            // Create a header linked to this one.
            // This will derive the session key from us using the hash and our key specs.
            child = new StrongEncryptionHeader(this.session, this.factory);
            child.deriveFromParent(hash, this);
            // The derived header must read as many verification bytes as the root records.
            child.verificationDataSize = this.verificationDataSize;
        }

        return child;
    }

    /**
     * Returns the bytes written. A derived header writes the root's fields first, then, for
     * version 3, only a 2-byte verification data length; the verification bytes themselves are not
     * written here.
     */
    public int writeHeader(byte[] buf, int ofs, int version) throws ArchiveException {
        int orig = ofs;

        // Ensure that the buffer has room.
        if (this.getSize(version) > buf.length - ofs) {
            throw new ArchiveException("Buffer too small");
        }

        // Check for our own parent.
        if (this.parent == null) {
            // Add in our one-time fields.
            BufferUtil.save16(buf, ofs, version);
            ofs += 2;

            BufferUtil.save16(buf, ofs, this.params.getId());
            ofs += 2;

            BufferUtil.save16(buf, ofs, this.params.getKeyBits());
            ofs += 2;

            BufferUtil.save16(buf, ofs, this.processingFlags);
            ofs += 2;

            // Check for common section.
            if (version == 2) {
                BufferUtil.save32(buf, ofs, this.recipientCount);
                ofs += 4;

                if (this.recipientCount > 0) {
                    // Save the hash information.
                    BufferUtil.save16(buf, ofs, this.hashAlgorithm);
                    ofs += 2;

                    BufferUtil.save16(buf, ofs, this.hashSize);
                    ofs += 2;

                    // Save the recipient hash data.
                    for (int loop = 0; loop < this.recipients.length; loop++) {
                        // Version 2 stores only the recipient hashes; the encrypted keys are not
                        // part of this layout.
                        System.arraycopy(this.recipients[loop].hash, 0, buf, ofs, this.hashSize);
                        ofs += this.hashSize;
                    }
                }
            } else if (version == 3) {
                // Save the random data.
                if (this.randomData == null) {
                    throw new ArchiveException("Missing random data");
                }

                BufferUtil.save16(buf, ofs, this.randomData.length);
                ofs += 2;

                System.arraycopy(this.randomData, 0, buf, ofs, this.randomData.length);
                ofs += this.randomData.length;

                BufferUtil.save32(buf, ofs, this.recipientCount);
                ofs += 4;

                if (this.recipientCount > 0) {
                    // Save the hash information.
                    BufferUtil.save16(buf, ofs, this.hashAlgorithm);
                    ofs += 2;
                    BufferUtil.save16(buf, ofs, this.hashSize);
                    ofs += 2;

                    // Save the recipient hash data and encrypted keys.
                    for (int loop = 0; loop < this.recipients.length; loop++) {
                        // Data size.
                        BufferUtil.save16(buf, ofs, this.hashSize + this.recipients[loop].encryptedKey.length);
                        ofs += 2;

                        // Hash data.
                        System.arraycopy(this.recipients[loop].hash, 0, buf, ofs, this.hashSize);
                        ofs += this.hashSize;

                        // Encrypted key.
                        System.arraycopy(this.recipients[loop].encryptedKey, 0, buf, ofs,
                                this.recipients[loop].encryptedKey.length);
                        ofs += this.recipients[loop].encryptedKey.length;
                    }
                }
            }
        } else {
            // Add in the parent-specific fields.
            ofs += this.parent.writeHeader(buf, ofs, version);

            // Version 3 adds the verification data size.
            if (version == 3) {
                if (this.verificationData == null) {
                    throw new ArchiveException("Missing verification data");
                }

                // The buffer size was verified above.
                BufferUtil.save16(buf, ofs, this.verificationData.length);
                ofs += 2;
            }
        }

        return ofs - orig;
    }
}
