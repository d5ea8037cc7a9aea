/*
 * Counts the bytes read through a wrapped stream and reports them to a ProgressListener. It sends
 * one onProgressBegin, an onProgress each time the count has grown by reportInterval since the
 * last report, and one onProgressEnd on close. A STATUS_ABORT from begin or progress aborts the
 * read with ArchiveException. The wrapped stream is closed only when allowClose was passed as
 * true.
 */
package com.ralrizo.archive;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream
  extends InputStream
{
  /**
   * Because this field is static, one value paces every instance.
   */
  static int reportInterval = 16 * 1024;

  protected InputStream in;
  protected boolean allowClose;
  protected long currentSize;
  protected ProgressListener listener;
  protected Archive archive;
  protected ArchiveEntry entry;
  protected int type;
  protected Object param;
  protected long maxSize;
  protected boolean reportBegin;
  protected boolean reportEnd;
  protected long lastSize;

  public ProgressInputStream( InputStream in,
                              ProgressListener listener,
                              Archive archive,
                              ArchiveEntry entry,
                              int type,
                              Object param,
                              long maxSize )
  {
    this( in, listener, archive, entry, type, param, maxSize, false );
  }

  public ProgressInputStream( InputStream in,
                              ProgressListener listener,
                              Archive archive,
                              ArchiveEntry entry,
                              int type,
                              Object param,
                              long maxSize,
                              boolean allowClose )
  {
    this.allowClose = false;
    this.in = in;
    this.listener = listener;
    this.archive = archive;
    this.entry = entry;
    this.type = type;
    this.param = param;
    this.maxSize = maxSize;
    this.allowClose = allowClose;
    reportBegin = false;
    reportEnd = false;
    lastSize = 0;
  }

  void reportProgress()
    throws ArchiveException
  {
    if ( listener != null )
    {
      if ( ! reportBegin )
      {
        reportBegin = true;
        int status = listener.onProgressBegin( archive, entry, type, param, maxSize );
        if ( status == ProgressListener.STATUS_ABORT )
          throw new ArchiveException();
      }
      // With 10000-byte reads, the first read reports nothing and the second reaches 20000 >=
      // 16384 and reports 20000. The next report then waits until the count reaches 36384.
      if ( currentSize >= ( lastSize+reportInterval ) )
      {
        int status = listener.onProgress( archive, entry, type, param, currentSize, maxSize );
        if ( status == ProgressListener.STATUS_ABORT )
          throw new ArchiveException();
        lastSize = currentSize;
      }
    }
  }

  public int available()
    throws IOException
  {
    return in.available();
  }

  public void close()
    throws IOException
  {
    // Begin and end are each sent at most once, even over repeated close calls. Their returned
    // status is ignored, so close never aborts.
    if ( listener != null )
    {
      if ( ! reportBegin )
      {
        reportBegin = true;
        listener.onProgressBegin( archive, entry, type, param, maxSize );
      }

      if ( ! reportEnd )
      {
        reportEnd = true;
        listener.onProgressEnd( archive, entry, type, param, ProgressListener.STATUS_OK );
      }
    }
    if ( allowClose )
      in.close();
  }

  public long getCurrentSize()
  {
    return currentSize;
  }

  public synchronized void mark( int readlimit )
  {
    in.mark( readlimit );
  }

  public boolean markSupported()
  {
    return in.markSupported();
  }

  public int read()
    throws IOException
  {
    int b = in.read();
    if ( b != -1 )
    {
      currentSize++;
      // Single-byte reads call reportProgress only at the threshold, so onProgressBegin can wait
      // until the first 16 KiB unless a bulk read or close comes first.
      if ( currentSize >= ( lastSize+reportInterval ) )
        reportProgress();
    }
    return b;
  }

  public int read( byte[] b, int off, int len )
    throws IOException
  {
    int read = in.read( b, off, len );
    if ( read > 0 )
    {
      // Each bulk read calls reportProgress, which sends onProgressBegin on the first one.
      currentSize += read;
      reportProgress();
    }
    return read;
  }

  public synchronized void reset()
    throws IOException
  {
    in.reset();
  }
}
