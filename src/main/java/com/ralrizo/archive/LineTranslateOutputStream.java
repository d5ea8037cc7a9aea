/*
 * Wraps an output stream and rewrites every CR, LF or CR LF break in the written bytes into
 * lineEnd, or drops the breaks for REMOVE. With detection on, write holds the first
 * ContentType.AUTO_DETECT_LENGTH bytes in cache and checks them once with ContentType. It switches
 * to NONE unless they are ASCII, then passes them to convert; close does the same with a partly
 * filled cache. lastChar persists between convert calls, so a CR LF pair split across writes
 * yields one break.
 */
package com.ralrizo.archive;

import java.io.IOException;
import java.io.OutputStream;

public class LineTranslateOutputStream
  extends OutputStream
{
  protected OutputStream out;
  protected byte[] lineEnd;
  protected int translate;
  protected byte lastChar;
  protected byte[] cache;
  protected int cacheLen;

  public LineTranslateOutputStream( OutputStream out,
                                    int translate )
  {
    this( out, translate, true );
  }

  public LineTranslateOutputStream( OutputStream out,
                                    int translate,
                                    boolean detect )
  {
    this.translate = LineTranslate.NONE;

    this.out = out;

    if ( translate == LineTranslate.DEFAULT_OS )
      translate = LineTranslate.getDefault();
    lineEnd = null;
    // NONE and any unlisted mode, including every EBCDIC mode, write through unchanged without
    // detection, while REMOVE keeps lineEnd null.
    switch ( translate )
    {
    case LineTranslate.NONE:
      {
        detect = false;
      }
      break;

    case LineTranslate.DOS:
      {
        lineEnd = new byte[] { '\r', '\n' };
      }
      break;

    case LineTranslate.MAC:
      {
        lineEnd = new byte[] { '\r' };
      }
      break;

    case LineTranslate.UNIX:
      {
        lineEnd = new byte[] { '\n' };
      }
      break;

    case LineTranslate.REMOVE:
      {
      }
      break;

    default:
      {
        detect = false;
        translate = LineTranslate.NONE;
      }
      break;
    }

    this.translate = translate;
    if ( detect )
    {
      cache = new byte[ContentType.AUTO_DETECT_LENGTH];
      cacheLen = 0;
    }
  }

  public void close()
    throws IOException
  {
    // Fewer bytes were written than the cache holds, so detection runs on what is there before
    // those bytes are sent.
    if ( cache != null )
    {
      ContentType type = new ContentType();
      type.detect( cache, 0, cacheLen );
      if ( type.getType() != ContentType.TYPE_ASCII )
        translate = LineTranslate.NONE;
      convert( cache, 0, cacheLen );
      cache = null;
    }
    out.close();
  }

  protected void convert( byte[] buf, int off, int len )
    throws IOException
  {
    if ( translate == LineTranslate.NONE )
    {
      out.write( buf, off, len );
    }
    else
    {
      // start marks the first byte of the pending run of ordinary bytes and dataLen its length;
      // each break writes that run and then lineEnd. In DOS mode, ab CR LF cd becomes ab, CR LF,
      // cd, while LF CR gives two breaks because only a CR followed by an LF is paired.
      int dataLen = 0;
      int start = 0;

      for ( int n=0; n<len; n++ )
      {
        byte b = buf[off+n];
        if ( lastChar == '\r' && b == '\n' )
        {
          // second half of a CR LF pair, already written as a line end
          start++;
          lastChar = 0;
        }
        else if ( b != '\r' && b != '\n' )
        {
          lastChar = b;
          dataLen++;
        }
        else
        {
          lastChar = b;
          if ( dataLen > 0 )
          {
            out.write( buf, start+off, dataLen );
            dataLen = 0;
          }
          if ( lineEnd != null )
            out.write( lineEnd );
          start = n+1;
        }
      }
      if ( dataLen > 0 )
        out.write( buf, start+off, dataLen );
    }
  }

  /**
   * Bytes still held in the cache for detection stay there; only what was written on is flushed.
   */
  public void flush()
    throws IOException
  {
    out.flush();
  }

  public void write( int b )
    throws IOException
  {
    byte[] buf = { (byte)b };
    write( buf, 0, buf.length );
  }

  public void write( byte[] buf, int off, int len )
    throws IOException
  {
    if ( cache != null )
    {
      int copied = Math.min( len, cache.length-cacheLen );
      System.arraycopy( buf, off, cache, cacheLen, copied );
      cacheLen += copied;
      // Until the cache is full, nothing reaches the wrapped stream.
      if ( cacheLen != cache.length )
        return;
      off += copied;
      len -= copied;
      ContentType type = new ContentType();
      type.detect( cache, 0, cacheLen );
      if ( type.getType() != ContentType.TYPE_ASCII )
        translate = LineTranslate.NONE;
      convert( cache, 0, cacheLen );
      cache = null;
    }
    convert( buf, off, len );
  }
}
