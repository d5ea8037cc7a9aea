package com.ralrizo.archive;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Callback that supplies the password for the private key of certificate in keyStore. retry counts
 * the passwords already refused; returning null gives up.
 */
public interface KeyStorePasswordListener
{
  public char[] getKeyStorePassword( KeyStore keyStore,
                                     Certificate certificate,
                                     int retry )
    throws ArchiveException;
}
