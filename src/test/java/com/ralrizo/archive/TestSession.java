package com.ralrizo.archive;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Test-only: a session behind the licence check. It allocates LicenseKey and PKSession without
 * running their constructors (no key is made or parsed) and sets the feature words directly.
 */
public final class TestSession
{
  private TestSession()
  {
  }

  /** A session whose licence allows every feature, for writing and for reading. */
  public static PKSession create()
  {
    return create( -1, -1 );
  }

  /** featuresA is used when writing, featuresB when reading. */
  public static PKSession create( int featuresA,
                                  int featuresB )
  {
    try
    {
      Field f = Unsafe.class.getDeclaredField( "theUnsafe" );
      f.setAccessible( true );
      Unsafe unsafe = (Unsafe)f.get( null );
      LicenseKey license = (LicenseKey)unsafe.allocateInstance( LicenseKey.class );
      license.featuresA = featuresA;
      license.featuresB = featuresB;
      PKSession session = (PKSession)unsafe.allocateInstance( PKSession.class );
      session.license = license;
      return session;
    }
    catch ( ReflectiveOperationException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
