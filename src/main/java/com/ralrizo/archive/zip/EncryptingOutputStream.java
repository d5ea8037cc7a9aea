package com.ralrizo.archive.zip;

import com.ralrizo.util.DateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * The encrypting output stream is used to wrap data being written to an underlying output stream with encryption.
 */
class EncryptingOutputStream extends OutputStream
{
	protected OutputStream out;
	protected int[] keys;
	protected byte[] buffer = new byte[1024];
	
    /**
     * The constructor sets the underlying output stream for data transfer, the entry used for encryption information, and the password used for the encryption.
     * @param out The underlying output stream data is writter to.
     * @param entry The entry that is being encrypted.
     * @param password The password used for encryption.
     * @throws IOException Occurs when there's an issue with writing to the underlying output stream.
     */
	EncryptingOutputStream(OutputStream out, ZipArchiveEntry entry, byte[] password) throws IOException
	{
		this.out = out;
		
        int[] keys = new int[3];
        TraditionalEncryption.initKeys(password, keys);
        
        byte[] encryptionHeader = new byte[12];
        
        // Eleven random header bytes are used, and the twelfth is overwritten with the check byte
        // below.
        SecureRandom rand = new SecureRandom();
        for (int i=0; i<encryptionHeader.length; i++)
        {
            encryptionHeader[i] = (byte) rand.nextInt(256);
        }
        
        // This must match the rule in DecryptingInputStream.checkPassword, or the reader rejects
        // the password.
        byte checkByte;
        if ((entry.generalFlags & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) > 0) 
        {
            checkByte = (byte) ((DateUtil.javaToDosTime(entry.modifyTime) >> 8) & 0xFF);
        }
        else
        {
            checkByte = (byte) ((entry.crc32 >> 24) & 0xFF);
        }
        
        encryptionHeader[11] = checkByte;
        
        byte[] encryptedHeader  = new byte[encryptionHeader.length];
        
        TraditionalEncryption.encrypt(encryptionHeader, 0, encryptedHeader, 0, encryptionHeader.length, keys);
        
        // The encrypted header is written at construction, before any entry data. The key state it
        // leaves behind is what the data encryption starts from.
        out.write(encryptedHeader);
        
        this.keys = new int[3];
        System.arraycopy(keys, 0, this.keys, 0, this.keys.length);
	}

	/* 
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		if (out != null)
		{
			out.close();
		}
	}
	
    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException
    {
        if (out != null)
        {
            out.flush();
        }
    }
    
	@Override
	public void write(int b) throws IOException
	{
	    write(new byte[] {(byte) b});
	}
	
	/**
	 * Key state carries across calls, so bytes must be written in stream order. write(int) follows
	 * the same path.
	 */
	@Override
	public void write(byte[] buf, int offset, int len) throws IOException
	{	        
		while (len > 0)
		{
	        // Data is encrypted and written in chunks of at most 1024 bytes.
	        int bufToEncrypt = (len > buffer.length) ? buffer.length : len;
	        TraditionalEncryption.encrypt(buf, offset, buffer, 0, bufToEncrypt, keys);
	        out.write(buffer, 0, bufToEncrypt);
	             
            len        -= bufToEncrypt;
            offset     += bufToEncrypt;			
		}
	}
}
