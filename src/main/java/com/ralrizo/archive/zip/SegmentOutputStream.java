/*
 * Passes every write straight to the wrapped stream and keeps a running byte count, so callers can
 * take the current output offset from getBytesWritten. addBytesWritten adds bytes that reached the
 * output by some other path.
 */
package com.ralrizo.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

class SegmentOutputStream extends OutputStream
{
    protected OutputStream out;
    /**
     * Starts at zero at construction and is not reset by close.
     */
    protected long bytesWritten;
    protected boolean keepTogether = false;
    
    protected int segment;
    
    public SegmentOutputStream(OutputStream out)
    {
        this.out = out;
        this.bytesWritten = 0;
        this.segment = 0; 
    }
        
    public long getBytesWritten() { return bytesWritten; }
    
    public void addBytesWritten(long n)
    {
        bytesWritten += n;
    }
    
    public void setKeepTogether(boolean keepTogether) { this.keepTogether = keepTogether; }
    
    public int getSegment() { return segment; }
    
    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        out.close();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        bytesWritten++;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buf, int offset, int len) throws IOException
    {
        out.write(buf, offset, len);
        // The count grows only after the wrapped write returns, so a write that throws leaves it
        // unchanged.
        bytesWritten += len;
    }
}
