package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveOutput;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Interface for PGP archives.
 */
public interface PGPArchiveOutput
  extends ArchiveOutput {
  public static final int PGP_FLAG_BINARY = 0;
  public static final int PGP_FLAG_ASCII_ARMOR = 1;

  /**
   * Add an entry as a recipient.
   * 
   * @param certificate The recipient's PGP public key.
   */
  public void addRecipient(PGPPublicKey certificate);

  /**
   * Clear the list of recipients in the archive.
   */
  public void clearRecipients();

  /**
   * Get the encryption algorithm.
   * 
   * @return Encryption algorithm.
   * @see #setCryptAlgorithm
   */
  public int getCryptAlgorithm();

  /**
   * Get the public key for the specified entry in the list of recipients in 
   * the archive.
   * 
   * @param index Public key entry offset.
   * @return Public key for the entry.
   */
  public PGPPublicKey getRecipient(int index);

  /**
   * Return the number of keys in the recipient list.
   * 
   * @return Number of public keys in the recipient list.
   */
  public int getRecipientCount();

  /**
   * Return the hash algorithm being used for signatures.
   * 
   * @return Signature hash algorithm.
   * @see #setSignatureHashAlgorithm
   */
  public int getSignatureHashAlgorithm();

  /**
   * Set the content encryption algorithm used in the archive.
   * 
   * @param algorithm Encryption algorithm.
   * @see #getCryptAlgorithm
   */
  public void setCryptAlgorithm(int algorithm);

  /**
   * Set the password used to encrypt an archive.
   * 
   * @param password
   */
  public void setPassword(char []password);

  /**
   * Set the hash algorithm for signatures.
   * 
   * @param algorithm Signature hash algorithm.
   * @see #getSignatureHashAlgorithm
   */
  public void setSignatureHashAlgorithm(int algorithm);

  /**
   * Set the signature private key used to generate signatures.
   * 
   * @param certificate Private key certificate.
   * @param password Private key password.
   * @throws PGPException
   */
  public void setSignatureKey(PGPSecretKey certificate, char []password)
    throws PGPException;
}
