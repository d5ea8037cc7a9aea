/*
 * Wraps an input stream and rewrites each CR, LF or CR LF line break into the break of the chosen
 * DOS, MAC or UNIX mode. On the first read it buffers up to ContentType.AUTO_DETECT_LENGTH bytes
 * and turns translation off unless ContentType reports ASCII text. It then serves those cached
 * bytes before reading on from the wrapped stream. lastChar and endDOSLine carry state between
 * calls, so a CR LF pair split across reads is still merged.
 */
package com.ralrizo.archive;

import java.io.IOException;
import java.io.InputStream;

public class LineTranslateInputStream
  extends InputStream
{
  protected InputStream in;
  protected int translate;
  protected byte lastChar;
  protected boolean endDOSLine;
  protected boolean detect;
  protected byte[] cache;
  protected int cachePos;
  protected int cacheLen;

  public LineTranslateInputStream( InputStream in,
                                   int translate )
  {
    this( in, translate, true );
  }

  public LineTranslateInputStream( InputStream in,
                                   int translate,
                                   boolean detect )
  {
    this.translate = LineTranslate.NONE;
    this.endDOSLine = false;
    this.cache = null;
    this.cachePos = 0;
    this.cacheLen = 0;

    this.in = in;

    // DEFAULT_OS is resolved to the host's mode, and every EBCDIC mode becomes NONE, so those
    // bytes pass through unchanged.
    if ( translate == LineTranslate.DEFAULT_OS )
      translate = LineTranslate.getDefault();
    switch ( translate )
    {
    case LineTranslate.EBCDIC_NL:
    case LineTranslate.EBCDIC_LF:
    case LineTranslate.EBCDIC_CRLF:
    case LineTranslate.EBCDIC_LFCR:
    case LineTranslate.EBCDIC_CRNL:
      translate = LineTranslate.NONE;
      break;

    default:
      break;
    }

    this.translate = translate;
    this.detect = detect;
  }

  public int available()
    throws IOException
  {
    return in.available();
  }

  public void close()
    throws IOException
  {
    in.close();
  }

  public InputStream getInputStream()
  {
    return in;
  }

  public int read()
    throws IOException
  {
    int val;

    if ( detect )
    {
      detect = false;

      cache = new byte[ContentType.AUTO_DETECT_LENGTH];
      cacheLen = 0;
      cachePos = 0;
      while ( cacheLen != cache.length )
      {
        int read = in.read( cache, cacheLen, cache.length-cacheLen );
        if ( read == -1 )
          break;
        cacheLen += read;
      }

      ContentType type = new ContentType();
      type.detect( cache, 0, cacheLen );
      if ( type.getType() != ContentType.TYPE_ASCII )
        translate = LineTranslate.NONE;
    }

    // This returns the second byte of a DOS line end, queued by the previous call. lastChar is
    // left as CR so that an LF following in the input is dropped.
    if ( endDOSLine )
    {
      endDOSLine = false;
      val = '\n';
    }
    else
    {
      if ( cachePos < cacheLen )
        val = cache[cachePos++] & 0xff;
      else
        val = in.read();

      if ( translate != LineTranslate.NONE )
      {
        // An LF right after a CR belongs to the same break and is skipped; in UNIX mode, the input
        // a CR LF b reads back as a, LF, b.
        if ( lastChar == '\r' && val == '\n' )
        {
          if ( cachePos < cacheLen )
            val = cache[cachePos++] & 0xff;
          else
            val = in.read();
        }
        lastChar = (byte)val;

        if ( val == '\r' || val == '\n' )
        {
          switch ( translate )
          {
          case LineTranslate.UNIX:
            val = '\n';
            break;

          case LineTranslate.MAC:
            val = '\r';
            break;

          case LineTranslate.DOS:
            val = '\r';
            endDOSLine = true;
            break;
          }
        }
      }
    }
    return val;
  }

  public int read( byte[] buf, int off, int len )
    throws IOException
  {
    int read;

    // Bytes go straight through only when there is nothing to translate and no cached byte is
    // pending. Otherwise each byte comes from read(), and the method returns the count read before
    // end of stream, or -1 if there was none.
    if ( translate == LineTranslate.NONE &&
         cachePos == cacheLen )
    {
      read = in.read( buf, off, len );
    }
    else
    {
      read = len;
      for ( int n=0; n<len; n++ )
      {
        int c = read();
        if ( c == -1 )
        {
          read = ( n != 0 ) ? n : -1;
          break;
        }
        buf[off+n] = (byte)c;
      }
    }
    return read;
  }
}
