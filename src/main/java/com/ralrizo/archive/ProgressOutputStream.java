/*
 * Counts the bytes written through to an optional wrapped stream and reports them to a
 * ProgressListener in the same pattern as ProgressInputStream: begin once, progress every
 * reportInterval bytes, and end once on close. With a null out, bytes are only counted.
 */
package com.ralrizo.archive;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream
  extends OutputStream
{
  static int reportInterval = 16 * 1024;

  protected OutputStream out;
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

  public ProgressOutputStream( OutputStream out,
                               ProgressListener listener,
                               Archive archive,
                               ArchiveEntry entry,
                               int type,
                               Object param,
                               long maxSize )
  {
    this.out = out;
    this.listener = listener;
    this.archive = archive;
    this.entry = entry;
    this.type = type;
    this.param = param;
    this.maxSize = maxSize;
    // lastSize starts at its default of 0, so the first onProgress comes at 16384 bytes.
    reportBegin = false;
    reportEnd = false;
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
      if ( currentSize >= ( lastSize+reportInterval ) )
      {
        int status = listener.onProgress( archive, entry, type, param, currentSize, maxSize );
        if ( status == ProgressListener.STATUS_ABORT )
          throw new ArchiveException();
        lastSize = currentSize;
      }
    }
  }

  public void close()
    throws IOException
  {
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

    // Unlike ProgressInputStream, this stream always closes the wrapped stream when there is one.
    if ( out != null )
      out.close();
  }

  public long getCurrentSize()
  {
    return currentSize;
  }

  public void write( int b )
    throws IOException
  {
    // The count grows only after the write, so a write that throws leaves currentSize unchanged.
    if ( out != null )
      out.write( b );
    currentSize++;
    if ( currentSize >= ( lastSize+reportInterval ) )
      reportProgress();
  }

  public void write( byte[] b, int off, int len )
    throws IOException
  {
    if ( out != null )
      out.write( b, off, len );
    // len is counted even with a null out. reportProgress sends onProgressBegin on the first bulk
    // write, and then onProgress once the count reaches lastSize + reportInterval, for example on
    // the first write that brings it to 16384 bytes.
    currentSize += len;
    reportProgress();
  }
}
