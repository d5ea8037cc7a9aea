package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveException;

import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Listener for getting password for secret key.
 *
 */
public interface PGPSecretKeyPasswordListener {
   /**
    * Return password to use for a secret key.
    *
    * @param secretKey the secret key requiring a password
    * @param keyID     the ID value passed along with the secret key
    * @return the password for the secret key or null if not known
    * @throws ArchiveException
    */
   public char[] getSecretKeyPassword(PGPSecretKey secretKey, int keyID) throws ArchiveException;
}
