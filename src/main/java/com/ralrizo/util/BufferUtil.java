package com.ralrizo.util;

/**
 * An Buffer ADT that implements common operations on a buffer of bytes.
 */
public class BufferUtil
{

  /** Maximum value of a 16-bit unsigned integer. */
  public static final int PKUINT16_MAX = 65535;

  /** Maximum value of a 32-bit unsigned integer. */
  public static final long PKUINT32_MAX = 4294967295L;

  /** Maximum value of a 64-bit unsigned integer. */
  public static final long PKUINT64_MAX = -1L;

  private BufferUtil()
  {
  }

  /**
   * This method searches a buffer for a signature.
   * 
   * @param buffer
   *          The byte buffer.
   * @param bufferLength
   *          The length of the the buffer.
   * @param signature
   *          The signature to find.
   * 
   * @return If found, returns an integer offset from the beginning of the buffer where the signature was found. If the signature was not found, then -1 is
   * returned.
   */
  public static int findLastSignature32(byte[] buffer, int bufferLength, int signature)
  {
    // Scans backward from bufferLength - 4 and returns the highest offset where the four bytes
    // equal the signature in little-endian order, so 0x04030201 matches the bytes 01 02 03 04.
    // Only the first bufferLength bytes are read, so bufferLength must not exceed buffer.length.
    // Below 4 the loop never runs and -1 is returned.
    byte[] lsig = new byte[4];
    int offset;

    save32(lsig, 0, signature);
    for (offset = bufferLength - 4; offset >= 0; /* decrement later */)
    {
      if (buffer[offset + 0] == lsig[0] && buffer[offset + 1] == lsig[1] && buffer[offset + 2] == lsig[2] && buffer[offset + 3] == lsig[3])
      {
        return offset;
      }
      else
      {
        // No match at this offset. Step back only as far as a match could still start. A match at
        // offset - 1 needs this position to hold the last three signature bytes, at offset - 2 the
        // last two, at offset - 3 the last one. If none holds, no match can start in the three
        // positions below, so skip 4; offset may go negative, which ends the loop.
        if (buffer[offset + 0] == lsig[1] && buffer[offset + 1] == lsig[2] && buffer[offset + 2] == lsig[3])
        {
          offset--;
        }
        else if (buffer[offset + 0] == lsig[2] && buffer[offset + 1] == lsig[3])
        {
          offset -= 2;
        }
        else if (buffer[offset + 0] == lsig[3])
        {
          offset -= 3;
        }
        else
        {
          offset -= 4;
        }
      }
    }

    return -1;
  }

  /**
   * This method searches a buffer for a signature.
   * 
   * @param buffer
   *          The byte buffer.
   * @param bufferLength
   *          The length of the buffer.
   * @param signature
   *          The signature to find.
   * 
   * @return If found, returns an integer offset from the beginning of the buffer where the signature was found. If the signature was not found, then -1 is
   * returned.
   */
  public static int findSignature32(byte[] buffer, int bufferLength, int signature)
  {
    // Forward counterpart of findLastSignature32. Returns the lowest offset of the signature's
    // little-endian bytes within the first bufferLength bytes, or -1.
    byte[] lsig = new byte[4];
    int offset;

    save32(lsig, 0, signature);
    for (offset = 0; offset <= bufferLength - 4; /* increment later */)
    {
      if (buffer[offset + 0] == lsig[0] && buffer[offset + 1] == lsig[1] && buffer[offset + 2] == lsig[2] && buffer[offset + 3] == lsig[3])
      {
        return offset;
      }
      else
      {
        // A match at offset + 1 needs bytes offset+1..offset+3 to equal the first three signature
        // bytes, at offset + 2 the first two, at offset + 3 the first one; otherwise the next
        // possible start is offset + 4. All reads stay below bufferLength because offset <=
        // bufferLength - 4.
        if (buffer[offset + 1] == lsig[0] && buffer[offset + 2] == lsig[1] && buffer[offset + 3] == lsig[2])
        {
          offset++;
        }
        else if (buffer[offset + 2] == lsig[0] && buffer[offset + 3] == lsig[1])
        {
          offset += 2;
        }
        else if (buffer[offset + 3] == lsig[0])
        {
          offset += 3;
        }
        else
        {
          offset += 4;
        }
      }
    }

    return -1;
  }

  /**
   * Retrieves a 16-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 16-bit integer is stored using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is located.
   */
  public static short load16(byte[] buffer, int offset)
  {
    // The short cast sign-extends: bytes FF 80 give 0x80FF, returned as -32513. Use load16_int for
    // the unsigned 0..65535 value.
    return (short) ((((buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8)) & 0xffff));
  }

  /**
   * Retrieves a 16-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 16-bit integer is stored using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is located.
   */
  public static int load16_int(byte[] buffer, int offset)
  {
    // Always 0..65535. Each byte is masked with 0xff so negative Java bytes do not sign-extend
    // into the result.
    return ((((buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8)) & 0xffff));
  }

  /**
   * Retrieves a 16-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 16-bit integer is stored using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is located.
   */
  public static short load16be(byte[] buffer, int offset)
  {
    // Same sign extension as load16: bytes 80 FF give -32513.
    return (short) ((((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff)) & 0xffff);
  }

  /**
   * Retrieves a 16-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 16-bit integer is stored using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is located.
   */
  public static int load16be_int(byte[] buffer, int offset)
  {
    return (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff)) & 0xffff;
  }

  /**
   * Retrieves a 32-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 32-bit integer is stored using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is located.
   */
  public static int load32(byte[] buffer, int offset)
  {
    // Bit 31 comes from the last byte, so values of 2^31 and above come back negative. load32_long
    // returns them unsigned.
    return (buffer[offset + 0] & 0xff) | ((buffer[offset + 1] & 0xff) << 8) | ((buffer[offset + 2] & 0xff) << 16) | ((buffer[offset + 3] & 0xff) << 24);
  }

  /**
   * Retrieves a 32-bit integer from a buffer
   * <p>
   * <b>Note:</b> This method assumes the 32-bit integer is stored using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is located.
   */
  public static long load32_long(byte[] buffer, int offset)
  {
    // The final 0xFFFFFFFFL mask is required. The top byte shifted by 24 is computed as an int and
    // turns negative when that byte is 0x80 or more, and the long cast sign-extends it. With the
    // mask, bytes 00 00 00 80 give 2147483648 rather than -2147483648.
    return (((buffer[offset + 0] & 0xff) | ((buffer[offset + 1] & 0xff) << 8) | ((buffer[offset + 2] & 0xff) << 16) | (long) ((buffer[offset + 3] & 0xff) << 24)) & 0xFFFFFFFFL);
  }

  /**
   * Retrieves a 32-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 32-bit integer is stored using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is located.
   */
  public static int load32be(byte[] buffer, int offset)
  {
    return (buffer[offset + 3] & 0xff) | ((buffer[offset + 2] & 0xff) << 8) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 0] & 0xff) << 24);
  }

  /**
   * Retrieves a 32-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 32-bit integer is stored using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is located.
   */
  public static long load32be_long(byte[] buffer, int offset)
  {
    // Masked for the same reason as load32_long; the result is always 0..4294967295.
    return (((buffer[offset + 3] & 0xff) | ((buffer[offset + 2] & 0xff) << 8) | ((buffer[offset + 1] & 0xff) << 16) | (long) ((buffer[offset + 0] & 0xff) << 24)) & 0xFFFFFFFFL);
  }

  /**
   * Retrieves a 64-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 64-bit integer is stored using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 64-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 64-bit integer is located.
   */
  public static long load64(byte[] buffer, int offset)
  {
    // Relies on load32_long being unsigned; a sign-extended low half would set all 32 upper bits.
    // Values at or above 2^63 come back negative, as PKUINT64_MAX does.
    return load32_long(buffer, offset) | (load32_long(buffer, offset + 4) << 32);
  }

  /**
   * Retrieves a 64-bit integer from a buffer.
   * <p>
   * <b>Note:</b> This method assumes the 64-bit integer is stored using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 64-bit integer to load is located.
   * @param offset
   *          The offset from the beginning of the buffer where the 64-bit integer is located.
   */
  public static long load64be(byte[] buffer, int offset)
  {
    // Big-endian, so the first four bytes are the high half.
    return (load32be_long(buffer, offset) << 32) | load32be_long(buffer, offset + 4);
  }

  /**
   * Saves a 16-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 16-bit integer using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is stored.
   * @param value
   *          The 16-bit integer to store in the buffer.
   */
  public static void save16(byte[] buffer, int offset, int value)
  {
    // Only the low 16 bits of value are written, so 65536 is stored as 00 00.
    buffer[offset + 0] = (byte) (value & 0xff);
    buffer[offset + 1] = (byte) ((value >>> 8) & 0xff);
  }

  /**
   * Saves a 16-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 16-bit integer using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 16-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 16-bit integer is stored.
   * @param value
   *          The 16-bit integer to store in the buffer.
   */
  public static void save16be(byte[] buffer, int offset, int value)
  {
    buffer[offset + 1] = (byte) (value & 0xff);
    buffer[offset + 0] = (byte) ((value >>> 8) & 0xff);
  }

  /**
   * Saves a 32-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 32-bit integer using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is stored.
   * @param value
   *          The 32-bit integer to store in the buffer.
   */
  public static void save32(byte[] buffer, int offset, int value)
  {
    // An int argument selects this overload. The long overload below writes the same four bytes
    // from the low 32 bits of a long, so values up to PKUINT32_MAX can be passed without going
    // negative.
    buffer[offset + 0] = (byte) (value & 0xff);
    buffer[offset + 1] = (byte) ((value >>> 8) & 0xff);
    buffer[offset + 2] = (byte) ((value >>> 16) & 0xff);
    buffer[offset + 3] = (byte) ((value >>> 24) & 0xff);
  }

  /**
   * Saves a 32-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 32-bit integer using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is stored.
   * @param value
   *          The 32-bit integer to store in the buffer.
   */
  public static void save32(byte[] buffer, int offset, long value)
  {
    // Bits above 32 are dropped: 4294967296 is stored as 00 00 00 00.
    buffer[offset + 0] = (byte) (value & 0xffL);
    buffer[offset + 1] = (byte) ((value >>> 8) & 0xffL);
    buffer[offset + 2] = (byte) ((value >>> 16) & 0xffL);
    buffer[offset + 3] = (byte) ((value >>> 24) & 0xffL);
  }

  /**
   * Saves a 32-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 32-bit integer using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is stored.
   * @param value
   *          The 32-bit integer to store in the buffer.
   */
  public static void save32be(byte[] buffer, int offset, int value)
  {
    buffer[offset + 3] = (byte) (value & 0xff);
    buffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
    buffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
    buffer[offset + 0] = (byte) ((value >>> 24) & 0xff);
  }

  /**
   * Saves a 32-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 32-bit integer using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 32-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 32-bit integer is stored.
   * @param value
   *          The 32-bit integer to store in the buffer.
   */
  public static void save32be(byte[] buffer, int offset, long value)
  {
    buffer[offset + 3] = (byte) (value & 0xffL);
    buffer[offset + 2] = (byte) ((value >>> 8) & 0xffL);
    buffer[offset + 1] = (byte) ((value >>> 16) & 0xffL);
    buffer[offset + 0] = (byte) ((value >>> 24) & 0xffL);
  }

  /**
   * Saves a 64-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 64-bit integer using the intel little-endian format.
   * 
   * @param buffer
   *          The buffer where the 64-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 64-bit integer is stored.
   * @param value
   *          The 64-bit integer to store in the buffer.
   */
  public static void save64(byte[] buffer, int offset, long value)
  {
    // Least significant byte first. PKUINT64_MAX (-1L) is written as eight FF bytes.
    buffer[offset + 0] = (byte) (value & 0xffL);
    buffer[offset + 1] = (byte) ((value >>> 8) & 0xffL);
    buffer[offset + 2] = (byte) ((value >>> 16) & 0xffL);
    buffer[offset + 3] = (byte) ((value >>> 24) & 0xffL);
    buffer[offset + 4] = (byte) ((value >>> 32) & 0xffL);
    buffer[offset + 5] = (byte) ((value >>> 40) & 0xffL);
    buffer[offset + 6] = (byte) ((value >>> 48) & 0xffL);
    buffer[offset + 7] = (byte) ((value >>> 56) & 0xffL);
  }

  /**
   * Saves a 64-bit integer into a buffer.
   * <p>
   * <b>Note:</b> This method stores the 64-bit integer using the motorola big-endian format.
   * 
   * @param buffer
   *          The buffer where the 64-bit integer is stored in.
   * @param offset
   *          The offset from the beginning of the buffer where the 64-bit integer is stored.
   * @param value
   *          The 64-bit integer to store in the buffer.
   */
  public static void save64be(byte[] buffer, int offset, long value)
  {
    buffer[offset + 7] = (byte) (value & 0xffL);
    buffer[offset + 6] = (byte) ((value >>> 8) & 0xffL);
    buffer[offset + 5] = (byte) ((value >>> 16) & 0xffL);
    buffer[offset + 4] = (byte) ((value >>> 24) & 0xffL);
    buffer[offset + 3] = (byte) ((value >>> 32) & 0xffL);
    buffer[offset + 2] = (byte) ((value >>> 40) & 0xffL);
    buffer[offset + 1] = (byte) ((value >>> 48) & 0xffL);
    buffer[offset + 0] = (byte) ((value >>> 56) & 0xffL);
  }

  /**
   * Returns a hex-formatted string with the contents of a buffer. The returned string will be formatted as two hex digits, followed by a space, for every byte
   * in the buffer.
   * 
   * @param buffer
   *          the buffer whose contents will be returned as a hex-formatted string.
   */
  public static String toHexString(byte[] buffer)
  {
    // Every byte, the last included, is followed by a space. An empty buffer gives an empty
    // string, and a null buffer throws NullPointerException.
    StringBuffer sb = new StringBuffer();
    char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    for (int i = 0; i < buffer.length; i++)
    {
      // Masking before the shift keeps the index in 0..15 for negative bytes, so byte -1 becomes
      // "FF".
      char high = hexDigits[(buffer[i] & 0xf0) >> 4];
      char low = hexDigits[buffer[i] & 0xf];

      sb.append(high);
      sb.append(low);
      sb.append(' ');
    }

    return sb.toString();
  }
}
