/*
 * Holds per-session settings: the parsed license key, the directory for temporary files, the JCE
 * provider choice, a trusted KeyStore, and whether names are compared without regard to case.
 * Construction fails with ArchiveException when the key does not validate.
 */
package com.ralrizo.archive;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class PKSession
{
  protected LicenseKey license;
  protected File tempDirectory;
  protected String providerName;
  protected KeyStore trustedKeyStore;
  protected boolean useJCE;
  public boolean ignoreCase;
  public Provider provider;

  public PKSession( String key )
    throws ArchiveException
  {
    this.ignoreCase = false;
    this.useJCE = false;
    this.provider = null;

    license = new LicenseKey( key );
    // A backslash separator, as on Windows, turns on case-insensitive names.
    if ( File.separatorChar == '\\' )
      ignoreCase = true;
  }

  public File createTempFile()
    throws IOException
  {
    // A null tempDirectory makes File.createTempFile use the system temporary directory, and the
    // null suffix gives the file a .tmp ending.
    return File.createTempFile( "pkz", null, tempDirectory );
  }

  public String getSecurityProvider()
  {
    return providerName;
  }

  public File getTempDirectory()
  {
    return tempDirectory;
  }

  public KeyStore getTrustedKeyStore()
  {
    return trustedKeyStore;
  }

  public void setSecurityProvider( boolean useJCE,
                                   String name )
    throws ArchiveException
  {
    // An unknown provider name throws before any field changes. useJCE true with a null name
    // stores the flag but clears the provider.
    if ( useJCE && name != null )
    {
      Provider provider = Security.getProvider( name );
      if ( provider == null )
        throw new ArchiveException( "Unknown provider: " + name );
      providerName = name;
      this.provider = provider;
    }
    else
    {
      providerName = null;
      provider = null;
    }
    this.useJCE = useJCE;
  }

  public void setTempDirectory( File dir )
  {
    if ( dir != null &&
         dir.isDirectory() == false )
      throw new IllegalArgumentException();

    tempDirectory = dir;
  }

  public void setTrustedKeyStore( KeyStore keyStore )
  {
    this.trustedKeyStore = keyStore;
  }

  public boolean useJCE()
  {
    return useJCE;
  }

}
