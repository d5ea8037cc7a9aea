/*
 * Validates a 60-character license key and unpacks its product code, feature bit sets, license id
 * and serial number, throwing ArchiveException on any mismatch. The constructor Base64-decodes the
 * key, undoes a byte permutation with transposeBytes, verifies a trailing checksum, removes an XOR
 * mask with xorMask and reads the fields at fixed offsets. The query methods test single bits of
 * featuresA or featuresB, chosen by bClose.
 */
package com.ralrizo.archive;

import com.ralrizo.util.BufferUtil;
import com.ralrizo.util.DateUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

class LicenseKey
{
  protected short productId;
  protected short versionId;
  protected int featuresA;
  protected int featuresB;
  protected int licenseId;
  protected int serialNumber;
  protected int flags;
  protected long expiryDate;

  LicenseKey( String key )
    throws ArchiveException
  {
    // Sixty Base64 characters decode to exactly 45 bytes, which is the size checked after
    // decoding.
    if ( key.length() != 60 )
      throw new ArchiveException( "Invalid license key size: " + key.length() );
    byte[] ascii;
    try
    {
      ascii = key.getBytes( "US-ASCII" );
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new ArchiveException( "Unable to convert license key to ASCII" );
    }
    byte[] licKey = Base64.decodeBase64( ascii );
    if ( licKey.length != 45 )
      throw new ArchiveException( "Invalid license key" );
    transposeBytes( false, licKey, 0, licKey.length );
    CRC32 crc = new CRC32();
    // The checksum over bytes 0..40, which are still masked, must equal the 32-bit value in the
    // last four bytes.
    crc.update( licKey, 0, licKey.length - 4 );
    int crc1 = BufferUtil.load32( licKey, 41 );
    int crc2 = (int)crc.getValue();
    if ( crc1 != crc2 )
      throw new ArchiveException( "Invalid license key" );
    // Unmask bytes 13..32, which hold productId through serialNumber; the seed byte 0 lies outside
    // that range, and flags and the expiry date are read unmasked.
    xorMask( licKey, 13, 20, licKey[0] );
    productId = BufferUtil.load16( licKey, 13 );
    versionId = BufferUtil.load16( licKey, 15 );
    featuresA = BufferUtil.load32( licKey, 17 );
    featuresB = BufferUtil.load32( licKey, 21 );
    licenseId = BufferUtil.load32( licKey, 25 );
    serialNumber = BufferUtil.load32( licKey, 29 );
    if ( ( productId & 0xff00 ) != 0x0300 )
      throw new ArchiveException( "Invalid license key, wrong product" );
    if ( ( productId & 0x00ff ) != 0x0020 )
      throw new ArchiveException( "Invalid license key, wrong version" );
    flags = BufferUtil.load32( licKey, 33 );
    // Without bit 0 of flags, expiryDate stays 0 and no time check is made.
    if ( ( flags & 1 ) > 0 )
    {
      // stored as the date half of a DOS date/time value
      expiryDate = BufferUtil.load16( licKey, 37 );
      long expiry = DateUtil.dosToJavaTime( expiryDate << 16 );
      long now = System.currentTimeMillis();
      if ( now > expiry )
        throw new ArchiveException( "License key is expired" );
    }
  }

  /**
   * Permutes each 5-byte group: the forward order sends input positions 0..4 to positions 2, 0, 4,
   * 1, 3, so ABCDE becomes BDAEC, and the reverse order undoes it. A length that is not a multiple
   * of 5 leaves buf unchanged. The result goes through tmp because an in-place shuffle would
   * overwrite bytes not yet read.
   */
  private static void transposeBytes( boolean reverse,
                                      byte[] buf,
                                      int offset,
                                      int length )
  {
    byte[] tmp = new byte[length];
    if ( length % 5 != 0 )
      return;
    for ( int n = 0; n < length; n += 5 )
    {
      if ( reverse )
      {
        tmp[n + 0] = buf[offset + n + 2];
        tmp[n + 1] = buf[offset + n + 0];
        tmp[n + 2] = buf[offset + n + 4];
        tmp[n + 3] = buf[offset + n + 1];
        tmp[n + 4] = buf[offset + n + 3];
      }
      else
      {
        tmp[n + 2] = buf[offset + n + 0];
        tmp[n + 0] = buf[offset + n + 1];
        tmp[n + 4] = buf[offset + n + 2];
        tmp[n + 1] = buf[offset + n + 3];
        tmp[n + 3] = buf[offset + n + 4];
      }
    }
    System.arraycopy( tmp, 0, buf, offset, length );
  }

  /**
   * Byte n is XORed with mask + n*k, where k cycles through 7, 1, 11, 3, 5 as n mod 5 runs 0..4,
   * and only the low 8 bits take effect. With mask 0x10, byte 2 gets 0x26 and byte 5 gets 0x33.
   * Running it twice with the same mask restores the data.
   */
  private static void xorMask( byte[] buf,
                               int offset,
                               int length,
                               byte mask )
  {
    for ( int n = 0; n < length; n++ )
    {
      switch ( n % 5 )
      {
      case 0:
        buf[offset + n] ^= mask + ( n * 7 );
        break;

      case 1:
        buf[offset + n] ^= mask + n;
        break;

      case 2:
        buf[offset + n] ^= mask + ( n * 11 );
        break;

      case 3:
        buf[offset + n] ^= mask + ( n * 3 );
        break;

      case 4:
        buf[offset + n] ^= mask + ( n * 5 );
        break;
      }
    }
  }

  public int getFeaturesA()
  {
    return featuresA;
  }

  /**
   * bClose selects featuresA when true and featuresB when false, here and in the methods below.
   */
  public boolean hasFeatureBit14( boolean bClose )
  {
    return ( ( bClose ? featuresA : featuresB ) & 0x4000 ) > 0;
  }

  public boolean supportsMethod( boolean bClose,
                                 int compressMethod )
  {
    boolean val = false;
    int features = bClose ? featuresA : featuresB;
    switch ( compressMethod )
    {
    // Methods 0, 16 and 97 need no feature bit, and any id not listed returns false.
    case 0:
    case 16:
    case 97:
      val = true;
      break;
    case 8:
      val = ( features & 1 ) > 0;
      break;
    case 9:
      val = ( features & 2 ) > 0;
      break;
    case 10:
      val = ( features & 4 ) > 0;
      break;
    case 12:
      val = ( features & 8 ) > 0;
      break;
    case 14:
      val = ( features & 64 ) > 0;
      break;
    case 98:
      val = ( features & 32 ) > 0;
      break;
    default:
      break;
    }
    return val;
  }

  public boolean hasFeatureBit15( boolean bClose )
  {
    return ( ( bClose ? featuresA : featuresB ) & 0x8000 ) > 0;
  }

  public boolean supportsAlgorithm( boolean bClose,
                                    int algorithm )
  {
    boolean val = false;
    int features = bClose ? featuresA : featuresB;
    switch ( algorithm )
    {
    // Ids that share a case share one feature bit, and any id not listed returns false.
    case 0:
      val = true;
      break;
    case 1:
      val = ( features & 256 ) > 0;
      break;
    case 0x6601:
      val = ( features & 512 ) > 0;
      break;
    case 0x6602:
      val = ( features & 2048 ) > 0;
      break;
    case 0x6603:
    case 0x6609:
      val = ( features & 1024 ) > 0;
      break;
    case 0x660E:
    case 0x660F:
    case 0x6610:
      val = ( 0x2000 & features ) > 0;
      break;
    case 0x6801:
      val = ( features & 4096 ) > 0;
      break;
    default:
      break;
    }
    return val;
  }

}
