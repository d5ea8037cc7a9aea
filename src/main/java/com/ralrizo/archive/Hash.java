package com.ralrizo.archive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 *  A wrapper class that simplifies using the java.security.MessageDigest
 *  classes or the bouncycastle hash providers.  Supported algorithms are
 *  CRC32 (not truly a Message Digest), MD5, SHA1, SHA256, SHA384 and SHA512.
 *  
 */
public class Hash {
   protected CRC32     crc;
   protected MessageDigest     md;
   protected byte[]  one = new byte[1];
   protected byte[]  hashValue;
   protected Digest    digest;
   protected int     algID;
   
   /**
    *  Creates a hash for the given algorithm id.
    *  
    *  @throws IllegalArgumentException The algID is unsupported, or the
    *    provider does not support the requested algorithm.
    */
   public Hash(PKSession session, int algID) {
      // Only CRC32 (id 1) works without a session; every other id reads session.useJCE.
      this.algID = algID;
      // 1 = CRC32
      if (algID == ArchiveEntry.HASH_CRC32) {
         crc = new CRC32();
         return;
      }
      String name = null;
      // The JCE and bouncycastle branches accept the same ids, so an id valid in one is valid in
      // the other.
      if (session.useJCE) {
         switch (algID) {
         case ArchiveEntry.HASH_MD5:
            name = "MD5";
            break;
         case ArchiveEntry.HASH_SHA1:
            name = "SHA-1";
            break;
         case ArchiveEntry.HASH_SHA_256:
            name = "SHA-256";
            break;
         case ArchiveEntry.HASH_SHA_384:
            name = "SHA-384";
            break;
         case ArchiveEntry.HASH_SHA_512:
            name = "SHA-512";
            break;
         default:
            throw new IllegalArgumentException("Unsupported hash algorithm: " + algID);
         }
         try {
            // With no provider set, MessageDigest picks the first installed provider that offers
            // the name.
            if (session.provider == null) {
               md = MessageDigest.getInstance(name);
            } else {
               md = MessageDigest.getInstance(name, session.provider);
            }
         } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unable to create hash algorithm: " + name);
         }
      } else {
         switch (algID) {
         case ArchiveEntry.HASH_MD5:
            digest = new MD5Digest();
            break;
         case ArchiveEntry.HASH_SHA1:
            digest = new SHA1Digest();
            break;
         case ArchiveEntry.HASH_SHA_256:
            digest = new SHA256Digest();
            break;
         case ArchiveEntry.HASH_SHA_384:
            digest = new SHA384Digest();
            break;
         case ArchiveEntry.HASH_SHA_512:
            digest = new SHA512Digest();
            break;
         default:
            throw new IllegalArgumentException("Unsupported hash algorithm: " + algID);
         }
      }
   }
   
   /**
    *  The number of bytes produced by this hash algorithm.
    *  
    *  @return The number of bytes produced by this hash algorithm.
    */
   public int getHashSize() {
      // CRC32 yields 4 bytes. The digests report their own size, for example 32 for SHA-256.
      return crc != null ? 4 : md != null ? md.getDigestLength() : digest.getDigestSize();
   }
   
   /**
    *  Returns the hash result, computing it on the first call after a reset.
    *  
    *  @return The hash result.
    */
   public byte[] getHashValue() {
      // The value is cached, so later updates without reset do not change what is returned.
      // md.digest and doFinal also reset the underlying state, so call reset before reuse.
      if (hashValue == null) {
         if (crc != null) {
            long crcValue = crc.getValue();
            hashValue = new byte[4];
            // Stored big-endian: a CRC of 0x12345678 becomes the bytes 12 34 56 78.
            hashValue[0] = (byte)(crcValue >>> 24);
            hashValue[1] = (byte)(crcValue >>> 16);
            hashValue[2] = (byte)(crcValue >>> 8);
            hashValue[3] = (byte)crcValue;
         } else if (md != null) {
            hashValue = md.digest();
         } else {
            hashValue = new byte[digest.getDigestSize()];
            digest.doFinal(hashValue, 0);
         }
      }
      return hashValue;
   }
   
   /**
    *  Returns the user display name for this algorithm.
    *  
    *  @return  The user display name for this algorithm.
    */
   public String getName() {
      // The constructor rejects any other id, so this never returns null for a constructed object.
      String name = null;
      switch (algID) {
      case ArchiveEntry.HASH_CRC32:
         name = "CRC32";
         break;
      case ArchiveEntry.HASH_MD5:
         name = "MD5";
         break;
      case ArchiveEntry.HASH_SHA1:
         name = "SHA1";
         break;
      case ArchiveEntry.HASH_SHA_256:
         name = "SHA256";
         break;
      case ArchiveEntry.HASH_SHA_384:
         name = "SHA384";
         break;
      case ArchiveEntry.HASH_SHA_512:
         name = "SHA512";
         break;
      }
      return name;
   }
   
   /**
    *  Clears the stored result and resets the underlying hash to its initial
    *  state.  Call this before reusing the object to calculate a new hash value.
    */
   public void reset() {
      hashValue = null;
      if (crc != null) {
         crc.reset();
      } else if (md != null) {
         md.reset();
      } else {
         digest.reset();
      }
   }
   
   /**
    *  Adds a single byte to the hash calculation.
    *  
    *  @param b The byte to add to the digest.
    */
   public void update(byte b) {
      // Because the one-byte buffer is shared, one Hash must not be updated from two threads at
      // once.
      one[0] = b;
      update(one, 0, 1);
   }
   
   /**
    *  Adds one or more bytes to the hash calculation.
    *  
    *  @param buff The array of data to add to the digest.
    */
   public void update(byte[] buff) {
      update(buff, 0, buff.length);
   }
   
   /**
    *  Adds one or more bytes to the hash calculation.
    *  
    *  @param buff The array of data to add to the digest.
    *  @param offset The offset into buff of the first byte to add.
    *  @param len The number of bytes to add to the digest.
    */
   public void update(byte[] buff, int offset, int len) {
      if (crc != null) {
         crc.update(buff, offset, len);
      } else if (md != null) {
         md.update(buff, offset, len);
      } else {
         digest.update(buff, offset, len);
      }
   }
}
