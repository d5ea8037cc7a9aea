/*
 * Pairs a signature's public key with a status code, which the constants classify as unknown,
 * valid or invalid.
 */
package com.ralrizo.archive.pgp;

import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Signature information.
 */
public class PGPSignatureInfo {
   public static final int STATUS_UNKNOWN = 0;

   public static final int STATUS_VALID = 1;

   public static final int STATUS_INVALID = 2;

   protected PGPPublicKey publicKey;

   protected int status;

   PGPSignatureInfo(PGPPublicKey key, int status) {
      this.publicKey = key;
      this.status = status;
   }

   /**
    * @return the publicKey
    */
   public PGPPublicKey getPublicKey() {
      return publicKey;
   }

   /**
    * @return the status
    */
   public int getStatus() {
      return status;
   }

   public String getUserID() {
      String userID = "Unknown";

      if (publicKey != null) {
         Iterator<String> it = publicKey.getUserIDs();
         // Only the first user ID is used. A null or empty iterator, like a null key, leaves the
         // fallback value of Unknown.
         if ((it != null) && (it.hasNext())) {
            userID = it.next().toString();
         }
      }

      return userID;
   }
}
