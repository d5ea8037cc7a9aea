package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.util.DateUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is the input stream for reading data that was encrypted using the zip traditional encryption operations.
 */
class DecryptingInputStream extends InputStream
{
    protected byte[]        buffer      = new byte[1024];
    protected InputStream   in;
    protected byte[]        encryptionHeader;
    protected int[]         keys;    
    protected ZipArchiveEntry entry;
    
    /**
     * Constructs a new decrypting zip input stream.
     * @param in InputStream to use for reading encrypted data.
     * @param entry ZipArchiveEntry used for verifying the password when beginning to read data.
     */
    DecryptingInputStream(InputStream in, ZipArchiveEntry entry)
    {
        this.in = in;
        this.entry = entry;
    }
        
    /**
     * Verifies the password to check if the correct password is being used 
     * for data in the zip input stream.
     * @param password The password to check.
     * @return Whether or not the password is correct.
     * @throws IOException Occurs if there is a problem reading data from the underlying input stream.
     */
    public boolean checkPassword(byte[] password) throws IOException
    {                
        // The 12-byte header is read only once and kept. checkPassword can then be retried with
        // other passwords without rereading the stream. A read may return fewer bytes, so reading
        // goes on until all 12 are in, and only a whole header is kept.
        if (encryptionHeader == null)
        {
            byte[] header = new byte[12];
            int count = 0;
            while (count < header.length)
            {
                int n = in.read(header, count, header.length - count);
                if (n < 0)
                {
                    throw new ArchiveException("Error reading traditional encryption header");
                }
                count += n;
            }
            encryptionHeader = header;
        }

        
        int[] keys = new int[3];
        TraditionalEncryption.initKeys(password, keys);
        
        byte[] comparisonCheckBytes = new byte[12];
        TraditionalEncryption.decrypt(encryptionHeader, 0, comparisonCheckBytes, 0, encryptionHeader.length, keys);

        byte checkByte;
        // With general flag bit 3 set, the check byte comes from the high byte of the DOS time.
        // Otherwise it is the top CRC byte, e.g. crc32 0x12345678 gives 0x12.
        if ((entry.generalFlags & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) > 0) 
        {
            checkByte = (byte) ((DateUtil.javaToDosTime(entry.modifyTime) >> 8) & 0xFF);
        }
        else
        {
            checkByte = (byte) ((entry.crc32 >> 24) & 0xFF);
        }
        
        if (comparisonCheckBytes[11] != checkByte)
        {
            return false;
        }

        // Keys are stored only on success. They have already advanced past the 12 header bytes, so
        // data decryption continues from there.
        this.keys = new int[3];
        System.arraycopy(keys, 0, this.keys, 0, this.keys.length);

        return true;
    }
    
    @Override
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        return (n <= 0) ? -1 : buf[0] & 0xFF;
    }
    
    @Override
    public int read(byte[] buf, int offset, int len) throws IOException
    {
        int bytesRead = 0;
        
        // Data goes through the 1024-byte buffer. The loop runs until len is filled or the
        // underlying read returns no bytes.
        while(len > 0)
        {
            int size  = (len > buffer.length) ? buffer.length : len;
            
            int n = in.read(buffer, 0, size);
            if (n <= 0) 
            {
                break;
            }
            
            TraditionalEncryption.decrypt(buffer, 0, buf, offset, n, keys);
            
            offset += n;
            len    -= n;
            
            bytesRead += n;
        }
        
        return (bytesRead == 0) ? -1 : bytesRead;
    }
}
