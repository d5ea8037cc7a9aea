package com.ralrizo.archive.zip;

import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * InputStream used primarily to read the contents of an entry or subarchive, but also capable of handling the optional data descriptor.
 * <p>
 * Classes using this need to call startEntry() before reading an entry. Once finished, the finishEntry() needs to be called. The finishEntry() function will position the stream at the start of
 * the next entry.
 */
class DataDescriptorInputStream extends InputStream
{
    /**
     * In entry mode a byte is returned only after up to 24 following bytes sit in lookAhead. That
     * lets the end of the entry be detected before the trailing bytes are handed out.
     */
    protected byte[] singleByte     = new byte[1];
    protected byte[] lookAhead      = new byte[24];
    protected int    lookAheadSize  = 0;
    /**
     * Counts bytes returned for the current entry and is compared with sizes found in the
     * lookahead. startEntry resets it.
     */
    protected long   position       = 0;
    protected boolean reachedEnd    = false;
    protected boolean isZip64       = false;

    protected boolean passThru      = true;

    protected PushbackInputStream inputStream;
    
    public DataDescriptorInputStream(InputStream inputStream)
    {
        //the pushback capacity covers the 24 byte lookahead buffer
        this.inputStream = new PushbackInputStream(inputStream, 32);
    }
    
    /**
     * The finishEntry() function should be called to reset the InputStream to read more entries.
     * <p>
     * Applications do not need to read to the end of the entry to call the finishEntry() function.
     * 
     * @throws IOException
     */
    public void finishEntry() throws IOException
    {
        if (!passThru)
        {
            // The rest of the entry is read and dropped, up to its data descriptor.
            while (read(singleByte, 0, 1) > 0)
            {
            }
        }

        passThru = true;
        if (!reachedEnd)
        {
            // Bytes still buffered are pushed back, so passthrough reads see them in stream order.
            rewindLookahead();
        }
    }

    /**
     * Must be called before reading an entry's data. Until it is, reads pass straight through.
     */
    public void startEntry(boolean isZip64)
    {
        lookAheadSize   = 0;
        position        = 0;
        reachedEnd      = false;
        this.isZip64    = isZip64;               
        passThru        = false;
    }

    @Override
    public int available() throws IOException
    {
        return inputStream.available();
    }
    
    void rewindLookahead() throws IOException
    {
        // Marking the end stops entry reads. The matched bytes stay unread for the caller to
        // parse.
        reachedEnd = true;
        if (lookAheadSize > 0)
        {
            inputStream.unread(lookAhead, 0, lookAheadSize);
        }
        
        lookAheadSize = 0;
    }
    
    @Override
    public void close() throws IOException
    {
        inputStream.close();
    }
    
    @Override
    public int read() throws IOException
    {
        if (passThru)
        {
            return inputStream.read();
        }
        else
        {
            int n = read(singleByte, 0, 1);
            return (n <= 0) ? -1 : singleByte[0] & 0xFF;
        }
    }
    
    @Override
    public int read(byte[] buffer, int offsetBuffer, int lengthBuffer) throws IOException
    {
        int totalRead   = 0;        
        
        if (passThru)
        {
            // Passthrough reads block until the request is filled or the underlying stream ends.
            while (lengthBuffer > 0)
            {
                int n = inputStream.read(buffer, offsetBuffer, lengthBuffer);
                if (n < 0)
                {
                    break;
                }
                
                offsetBuffer += n;
                lengthBuffer -= n;
                totalRead    += n;                
            }
        }
        else
        {
            while (lengthBuffer > 0 && !reachedEnd)
            {
                int offsetLookAhead = lookAheadSize;
                int lengthLookAhead = lookAhead.length - offsetLookAhead;

                int n = inputStream.read(lookAhead, lookAhead.length - lengthLookAhead, lengthLookAhead);
                if (n == -1)
                {
                    reachedEnd = true;
                    break;
                }

                lookAheadSize += n;
                if (lookAheadSize < lookAhead.length)
                {
                    // The checks below look at all 24 bytes, so a short read is followed by more.
                    continue;
                }
                
                if (isZip64)
                {
                    // A signed descriptor has its 8-byte size at offset 8; without the signature
                    // the size sits at offset 4, followed by a local header or central directory
                    // signature at offset 20. A size equal to the bytes returned so far ends the
                    // entry.
                    if ((lookAhead[0] == 0x50 && lookAhead[1] == 0x4B && lookAhead[2] == 0x07 && lookAhead[3] == 0x08
                         && BufferUtil.load64(lookAhead, 8) == position)
                        || (BufferUtil.load64(lookAhead, 4) == position && lookAhead[20] == 0x50 && lookAhead[21] == 0x4B
                            && ((lookAhead[22] == 0x03 && lookAhead[23] == 0x04) || (lookAhead[22] == 0x01 && lookAhead[23] == 0x02))))
                    {                        
                        rewindLookahead();
                        break;
                    }

                    boolean allZero = true;

                    // The 20 leading bytes must all be zero and be followed by a local header or
                    // central directory signature.
                    for (int i = 0; i < 20; i++)
                    {
                        if (lookAhead[i] != 0)
                        {
                            allZero = false;
                            break;
                        }
                    }

                    if (allZero && lookAhead[20] == 0x50 && lookAhead[21] == 0x4B
                        && ((lookAhead[22] == 0x03 && lookAhead[23] == 0x04) || (lookAhead[22] == 0x01 && lookAhead[23] == 0x02)))
                    {
                        rewindLookahead();
                        break;
                    }
                }
                else
                {
                    if (lookAhead[0] == 0x50 && lookAhead[1] == 0x4B && lookAhead[2] == 0x07 && lookAhead[3] == 0x08)
                    {
                        // The lookahead starts with the data descriptor signature, and its 32-bit
                        // size at offset 8 is compared with the low 32 bits of position.
                        if (BufferUtil.load32(lookAhead, 8) == (position & 0xFFFFFFFFL))
                        {
                            rewindLookahead();
                            break;
                        }
                    }

                    //check for optional data descriptor
                    if (lookAhead[12] == 0x50 && lookAhead[13] == 0x4B
                        && ((lookAhead[14] == 0x03 && lookAhead[15] == 0x04) || (lookAhead[14] == 0x01 && lookAhead[15] == 0x02)))
                    {
                        if (BufferUtil.load32(lookAhead, 4) == (position & 0xFFFFFFFFL))
                        {
                            rewindLookahead();
                            break;
                        }
                    }
                }

                // One byte moves from the front of lookAhead to the caller, and the rest shift
                // down by one.
                buffer[offsetBuffer++] = lookAhead[0];
                lengthBuffer--;
                totalRead++;
                position++;

                lookAheadSize--;
                System.arraycopy(lookAhead, 1, lookAhead, 0, lookAheadSize);
            }
        }

        return (totalRead == 0) ? -1 : totalRead;
    }
}
