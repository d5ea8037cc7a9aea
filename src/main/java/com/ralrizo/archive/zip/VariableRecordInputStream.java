/*
 * Turns a stream of length-prefixed records into terminated lines. Each record's 4-byte length is
 * decoded by BufferUtil.load32, that many data bytes are copied out, and the line terminator
 * chosen by the constructor is appended. read fills the caller's buffer across record boundaries
 * until it is full or the source ends. The record and terminator position fields carry partial
 * progress over to the next call. For example, with DOS terminators a record of length 3 holding
 * abc comes out as abc followed by bytes 13 and 10.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.LineTranslate;
import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.InputStream;

class VariableRecordInputStream extends InputStream 
{
    protected InputStream  in          = null;

    /**
     * Index of the next terminator byte to emit, kept so a terminator split between two read calls
     * resumes where it stopped.
     */
    protected byte         terminatorPos;
    protected byte[]       terminator       = null;

    /**
     * blockLength is the current record's length from its header and blockSize the bytes copied
     * from it so far; blockLength 0 means a header must be read next.
     */
    protected int          blockSize;
    protected int          blockLength;

    protected boolean      blockComplete    = false;

    protected boolean      eof              = false;

    public VariableRecordInputStream(InputStream in, int type)
    {
        this.in = in;

        //format 4 uses the default line terminator format
        if (type == LineTranslate.DEFAULT_OS)
        {
            type = LineTranslate.getDefault();
        }

        switch (type)
        {
            case LineTranslate.DOS:
                terminator = new byte[] { 13, 10 };
                break;
            case LineTranslate.MAC:
                terminator = new byte[] { 13 };
                break;
            case LineTranslate.UNIX:
                terminator = new byte[] { 10 };
                break;
            case LineTranslate.EBCDIC_NL:
                terminator = new byte[] { 21 };
                break;
            case LineTranslate.EBCDIC_LF:
                terminator = new byte[] { 37 };
                break;
            case LineTranslate.EBCDIC_CRLF:
                terminator = new byte[] {13, 37};
                break;
            case LineTranslate.EBCDIC_LFCR:
                terminator = new byte[] {37, 13};
                break;
            case LineTranslate.EBCDIC_CRNL:
                terminator = new byte[] {13, 21};
                break;
            // Any other type leaves no terminator, so records are joined with nothing between
            // them.
            default:
                terminator = null;
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        return (n <= 0) ? -1 : buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offsetBuffer, int lengthBuffer)
        throws IOException
    {
        int totalLength = 0;

        while (lengthBuffer > 0 && !eof)
        {
            if (blockComplete)
            {
                // Without a terminator, a finished record only resets state so the next header is
                // read.
                if (terminator == null)
                {
                    blockLength = 0;
                    blockSize = 0;
                    blockComplete = false;
                    continue;
                }

                int lenCopy = Math.min(lengthBuffer, terminator.length
                    - terminatorPos);

                if (lenCopy > 0)
                {
                    System.arraycopy(terminator, terminatorPos, buffer,
                        offsetBuffer, lenCopy);

                    offsetBuffer += lenCopy;
                    lengthBuffer -= lenCopy;
                    totalLength += lenCopy;

                    terminatorPos += lenCopy;
                    if (terminatorPos == terminator.length)
                    {
                        terminatorPos = 0;
                        blockLength = 0;
                        blockSize = 0;
                        blockComplete = false;
                    }
                }
            }
            else
            {
                if (blockLength == 0)
                {
                    byte[] buf = new byte[4];

                    int pos = 0;
                    while (pos != 4)
                    {
                        int n = in.read(buf, pos, buf.length - pos);
                        if (n == -1)
                        {
                            eof = true;
                            break;
                        }

                        pos += n;
                    }

                    blockLength = BufferUtil.load32(buf, 0);
                    blockSize = 0;
                }

                int lenCopy = Math.min(lengthBuffer, blockLength - blockSize);
                while (lenCopy > 0)
                {
                    int n = in.read(buffer, offsetBuffer, lenCopy);
                    if (n == -1)
                    {
                        eof = true;
                        break;
                    }

                    offsetBuffer += n;
                    lengthBuffer -= n;
                    totalLength += n;

                    blockSize += n;
                    lenCopy -= n;
                }

                // A zero-length record reaches this with nothing copied, so it still yields a
                // terminator on its own.
                if (blockLength == blockSize)
                {
                    blockComplete = true;
                }
            }
        }

        // Returns -1 only when this call copied nothing.
        return (totalLength == 0) ? -1 : totalLength;
    }
}
