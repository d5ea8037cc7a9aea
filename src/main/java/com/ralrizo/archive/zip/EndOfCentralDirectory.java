/*
 * Reads and writes the end-of-central-directory block of a zip archive. That block is the fixed
 * classic record with an optional trailing comment. When counts, sizes or offsets overflow their
 * classic fields, or central-directory compression or encryption is set, a zip64 record and its
 * locator come before it. writeTo decides which parts are needed, sizes one buffer for all of
 * them, fills it through saveZip64Record and then saveEndRecord, and emits it in a single write.
 * readFrom scans the tail of a file for the classic record, then follows a locator found directly
 * before it to the zip64 record, whose values replace the classic ones.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Implements writing and reading of End of Central Directory information and Zip64 structures if the zip archive exceeds any of the zip limitations.
 */
class EndOfCentralDirectory
{
    /**
     * Locator size, 20 bytes in all.
     */
    static final int SIZE_ZIP64_LOCATOR = 4  + //signature
                                          4  + //disk holding the zip64 record
                                          8  + //zip64 record offset
                                          4;   //totalDiskCount
    /**
     * Fixed part of the zip64 record, 56 bytes. Its stored size field counts only what follows the
     * 12-byte signature and size, so 44 for this base part.
     */
    static final int SIZE_ZIP64_EOCD = 4  + //signature
                                       8  + //sizeOfRecord
                                       2  + //version
                                       2  + //versionNeeded
                                       4  + //diskNumber
                                       4  + //cdDisk
                                       8  + //diskEntryCount
                                       8  + //centralDirectoryEntryCount
                                       8  + //cdSize
                                       8;   //cdOffset
    
    /**
     * Classic record size, 22 bytes before the comment. readFrom's 65557-byte scan window is this
     * plus the largest 16-bit comment length, 65535.
     */
    static final int SIZE_END_OF_CENTRAL_DIRECTORY = 4 + //signature
                                                     2 + //diskNumber
                                                     2 + //cdDisk
                                                     2 + //diskEntryCount
                                                     2 + //centralDirectoryEntryCount
                                                     4 + //cdSize
                                                     4 + //cdOffset
                                                     2;  //commentLength
    
    /**
     * Central directory counts and offsets, held wide so readFrom can load zip64 values into them;
     * saveEndRecord clamps them to the classic widths.
     */
    int diskNumber                  = 0;
    long entriesOnDisk              = 0;
    long totalEntries               = 0;    
    long centralDirectoryOffset     = 0;
    int  centralDirectoryDisk       = 0;
    long centralDirectorySize       = 0;    
    
    /**
     * Zip64 record values. The central compression, size, encryption and hash values live only in
     * the 28-byte tail after the base zip64 fields, and a nonzero centralCompressMethod or
     * centralCryptAlgorithm is what makes writeTo emit that tail.
     */
    short versionMadeBy                     = 0;
    short versionNeeded                     = 0;
    short centralCompressMethod             = 0;
    long centralCompressedSize              = 0;
    long centralUncompressedSize            = 0;
    short centralCryptAlgorithm             = 0;
    short centralCryptLength                = 0;
    short centralCryptFlags                 = 0;
    short centralHashAlgorithm              = 1;
    /**
     * Position and disk of the zip64 record as given by the locator; only readFrom sets these.
     */
    long zip64RecordOffset                  = 0;
    int zip64RecordDisk                     = 0;
    
    /**
     * Archive comment, converted to and from ISO-8859-1 bytes.
     */
    String comment;
    
    //extra data read from the end of the zip64 end of central directory record
    byte[] extraData;
    
    public EndOfCentralDirectory()
    {        
    }
    
    /**
     * Builds the zip64 end of central directory record followed by its locator at offset and
     * returns the bytes written. zip64Size must equal what writeTo reserved, because the record
     * size stored here is derived from it.
     */
    int saveZip64Record(byte[] eocdData, int offset, int zip64Size, long cdEnd)
    {
        int startOffset = offset;
        
        // The size field excludes the signature (4), the size field itself (8) and the trailing
        // locator (20). For zip64Size 76 this gives 44, and for 104 it gives 72.
        int recordSize = zip64Size - 4 - 8 - SIZE_ZIP64_LOCATOR;
        
        //zip64 end of central directory signature
        BufferUtil.save32(eocdData, offset, 0x06064B50);
        offset += 4;
        
        BufferUtil.save64(eocdData, offset, recordSize);
        offset += 8;
        
        //version made by          
        BufferUtil.save16(eocdData, offset, versionMadeBy);
        offset += 2;
        
        //version needed      
        BufferUtil.save16(eocdData, offset, versionNeeded);
        offset += 2;
        
        // Disk numbers take 32 bits here, against 16 in the classic record.
        BufferUtil.save32(eocdData, offset, diskNumber);
        offset += 4;
        
        BufferUtil.save32(eocdData, offset, centralDirectoryDisk);
        offset += 4;
                    
        // Counts, size and offset are stored as full 64-bit values, the real ones that
        // saveEndRecord may saturate.
        BufferUtil.save64(eocdData, offset, entriesOnDisk);
        offset += 8;        
        
        BufferUtil.save64(eocdData, offset, totalEntries);
        offset += 8;

        BufferUtil.save64(eocdData, offset, centralDirectorySize);
        offset += 8;

        BufferUtil.save64(eocdData, offset, centralDirectoryOffset);
        offset += 8;

        // This must be the same test as needsZip64Fields in writeTo. The 28 bytes written here
        // (2+8+8+2+2+2+2+2) are exactly what writeTo adds to zip64Size.
        if (centralCompressMethod != 0 || centralCryptAlgorithm != 0)
        {
            BufferUtil.save16(eocdData, offset, centralCompressMethod);
            offset += 2; 
            
            BufferUtil.save64(eocdData, offset, centralCompressedSize);
            offset += 8;

            BufferUtil.save64(eocdData, offset, centralUncompressedSize);
            offset += 8;

            BufferUtil.save16(eocdData, offset, centralCryptAlgorithm);
            offset += 2; 
            
            BufferUtil.save16(eocdData, offset, centralCryptLength);
            offset += 2; 
            
            BufferUtil.save16(eocdData, offset, centralCryptFlags);
            offset += 2; 

            BufferUtil.save16(eocdData, offset, centralHashAlgorithm);
            offset += 2; 

            // Length of an extra data block, always zero here. readFrom reads this at body offset
            // 70 and copies that many bytes from offset 72.
            BufferUtil.save16(eocdData, offset, 0);
            offset += 2; 
        }
              
        //now add the locator
        BufferUtil.save32(eocdData, offset, 0x07064B50);
        offset += 4;
        
        // The locator holds the disk of the zip64 record, its offset, then the total disk count.
        // cdEnd is stored as that offset and the zip64 record is the first thing writeTo emits, so
        // cdEnd must equal the stream position where writeTo's output starts.
        BufferUtil.save32(eocdData, offset, diskNumber);
        offset += 4;
        
        BufferUtil.save64(eocdData, offset, cdEnd);
        offset += 8;
        
        // Disk count is the current disk plus one, e.g. 1 when diskNumber is 0.
        BufferUtil.save32(eocdData, offset, diskNumber + 1);
        offset += 4;
        
        // Returns 76, or 104 with the extension fields.
        return offset-startOffset;
    }
    
    int saveEndRecord(byte[] eocdData, int offset, byte[] bytesComment)
    {
        int startOffset = offset;
        
        //end of central directory signature
        BufferUtil.save32(eocdData, offset, 0x06054B50);
        offset += 4;
                    
        // Each classic field saturates to all ones when the real value does not fit, e.g.
        // totalEntries 70000 is stored as 0xFFFF. writeTo adds a zip64 record in exactly those
        // cases, so the real value is still written.
        BufferUtil.save16(eocdData, offset, diskNumber > 0xFFFF ? 0xFFFF : diskNumber);
        offset += 2;
        
        BufferUtil.save16(eocdData, offset, centralDirectoryDisk > 0xFFFF ? 0xFFFF : centralDirectoryDisk);
        offset += 2;
                    
        BufferUtil.save16(eocdData, offset, entriesOnDisk > 0xFFFF ? 0xFFFF : (int) entriesOnDisk);
        offset += 2;        
        
        BufferUtil.save16(eocdData, offset, totalEntries > 0xFFFF ? 0xFFFF : (int) totalEntries);
        offset += 2;

        BufferUtil.save32(eocdData, offset, centralDirectorySize > 0xFFFFFFFFL ? 0xFFFFFFFF : (int) centralDirectorySize);
        offset += 4;

        BufferUtil.save32(eocdData, offset, centralDirectoryOffset > 0xFFFFFFFFL ? 0xFFFFFFFF : (int) centralDirectoryOffset);
        offset += 4;


        // A null comment writes a zero length and no comment bytes.
        int commentLength = 0;
        if (bytesComment != null)
        {
            commentLength = bytesComment.length; 
        }

        BufferUtil.save16(eocdData, offset, commentLength);
        offset += 2;
        
        if (commentLength > 0)
        {                
            System.arraycopy(bytesComment, 0, eocdData, offset, commentLength);
            offset += commentLength;
        }
        
        // Returns 22 plus the comment length.
        return offset-startOffset;
    }
    
    void writeTo(OutputStream stream, long cdEnd) throws IOException
    {
        // i accumulates the classic record size including comment bytes.
        int i = SIZE_END_OF_CENTRAL_DIRECTORY;
        byte[] bytesComment = null;
        if (comment != null)
        {
            // ISO-8859-1 gives one byte per character, so the byte count equals the character
            // count; characters outside that set are replaced by getBytes.
            bytesComment = comment.getBytes("ISO-8859-1");
            i += bytesComment.length;
        }
        
        // Any value that saturates in the classic record, totalEntries included, adds a zip64
        // record that holds the real value.
        boolean needsZip64 = (diskNumber > 0xFFFF) || (entriesOnDisk > 0xFFFF) || (totalEntries > 0xFFFF) || (centralDirectorySize > 0xFFFFFFFFL) || 
                             (centralDirectoryDisk > 0xFFFF) || (centralDirectoryOffset > 0xFFFFFFFFL);
        
        boolean needsZip64Fields = (centralCompressMethod != 0) || (centralCryptAlgorithm != 0);
        
        int zip64Size = 0;
        
        // versionNeeded is only assigned when a zip64 record will be emitted, since only that
        // record stores it.
        versionMadeBy = 0x40;
        if (needsZip64 || needsZip64Fields)
        {
            versionNeeded = 45;
            zip64Size = SIZE_ZIP64_EOCD + SIZE_ZIP64_LOCATOR;
        }
        
        if (needsZip64Fields)
        {
            // The extension fields raise versionNeeded to 62, the threshold readFrom checks before
            // reading them back, and add 28 bytes, for 56 + 20 + 28 = 104.
            versionNeeded = 62;
            zip64Size += 28;
        }
        
        // Buffer layout is zip64 record, locator, then classic record and comment, so the classic
        // record ends the file where readFrom looks for it.
        byte[] eocdData = new byte[i+zip64Size];
        int offset = 0;
        
        if (zip64Size > 0)
        {
            offset += saveZip64Record(eocdData, offset, zip64Size, cdEnd);
        }
        
        offset += saveEndRecord(eocdData, offset, bytesComment);
        
        stream.write(eocdData, 0, eocdData.length);
    }

    boolean readFrom(RandomAccessFile rafInput, long archiveSize) throws IOException
    {
        // The window covers the classic record plus the largest possible comment; a smaller file
        // is read whole, e.g. a 100-byte archive from offset 0.
        int blockSize = 65557;
        if (archiveSize <=65557)
        {
            blockSize = (int) archiveSize;
        }
        
        byte[] bufEocd = new byte[blockSize];        
        
        rafInput.seek(archiveSize - bufEocd.length);
        rafInput.readFully(bufEocd);
        
        
        // The last signature match is taken, since the record and its comment end the file. No
        // match, or one fewer than 22 bytes from the end that cannot hold a whole record, returns
        // false.
        int eocdOffset = BufferUtil.findLastSignature32(bufEocd, bufEocd.length, 0x06054B50);
        if (eocdOffset < 0 || eocdOffset > bufEocd.length - SIZE_END_OF_CENTRAL_DIRECTORY)
        {
            return false;
        }
        
        diskNumber              = BufferUtil.load16(bufEocd, eocdOffset+4);
        centralDirectoryDisk    = BufferUtil.load16(bufEocd, eocdOffset+6);
        entriesOnDisk           = BufferUtil.load16_int(bufEocd, eocdOffset+8);
        totalEntries            = BufferUtil.load16_int(bufEocd, eocdOffset+10);
        centralDirectorySize    = BufferUtil.load32_long(bufEocd, eocdOffset+12);
        centralDirectoryOffset  = BufferUtil.load32_long(bufEocd, eocdOffset+16);
        
        int commentLength = BufferUtil.load16_int(bufEocd, eocdOffset+20);
        // The stored comment length is clipped to the bytes actually present after the record, so
        // the String is never built past the buffer.
        commentLength = Math.min(commentLength, bufEocd.length - (eocdOffset + SIZE_END_OF_CENTRAL_DIRECTORY));
        if (commentLength > 0)
        {
            comment = new String(bufEocd, eocdOffset+20+2, commentLength, "ISO-8859-1");
        }
         
        // A locator, when present, occupies the 20 bytes directly before the classic record, and a
        // record starting less than 20 bytes into the window cannot have one. eocdOffset is reused
        // to point at it.
        if (eocdOffset >= SIZE_ZIP64_LOCATOR)
        {
            eocdOffset -= SIZE_ZIP64_LOCATOR;
            int sig = BufferUtil.load32(bufEocd, eocdOffset);
            
            if (sig == 0x07064B50)
            {         
                int diskZip64Locator  = BufferUtil.load32(bufEocd, eocdOffset+4);                
                long offsetZip64Eocd = BufferUtil.load64(bufEocd, eocdOffset+8);
                
                //read in the zip64 EOCD
                byte[] bufZip64Eocd = new byte[12];

                rafInput.seek(offsetZip64Eocd);
                // Only signature and size are read first, so the body can be sized from the stored
                // value; readFully then continues from there.
                rafInput.readFully(bufZip64Eocd);
                
                if (BufferUtil.load32(bufZip64Eocd, 0) != 0x06064B50)
                {
                    return false;
                }
                
                long eocdSize  = BufferUtil.load64(bufZip64Eocd, 4);

                // The body must hold at least the 44 base bytes and may not run past the end of
                // the archive; a stored size of 44 just meets the lower bound.
                if (eocdSize < SIZE_ZIP64_EOCD - bufZip64Eocd.length
                    || eocdSize > archiveSize - offsetZip64Eocd - bufZip64Eocd.length)
                {
                    return false;
                }
                
                byte[] zip64Eocd = new byte[(int) eocdSize];
                rafInput.readFully(zip64Eocd);
                
                zip64RecordOffset = offsetZip64Eocd;
                zip64RecordDisk   = diskZip64Locator;
                
                // Zip64 values overwrite the classic ones, saturated fields included. Body offsets
                // count from after the size field, as saveZip64Record writes them.
                versionMadeBy                = BufferUtil.load16(zip64Eocd, 0);
                versionNeeded                = BufferUtil.load16(zip64Eocd, 2);
                diskNumber                   = BufferUtil.load32(zip64Eocd, 4);
                centralDirectoryDisk         = BufferUtil.load32(zip64Eocd, 8);
                entriesOnDisk                = BufferUtil.load64(zip64Eocd, 12);
                totalEntries                 = BufferUtil.load64(zip64Eocd, 20);
                centralDirectorySize         = BufferUtil.load64(zip64Eocd, 28);
                centralDirectoryOffset      = BufferUtil.load64(zip64Eocd, 36);
                
                // Extension fields are read only when the body has room for them and versionNeeded
                // is at least 62, the value writeTo sets when it writes them.
                if (72 <= zip64Eocd.length && versionNeeded >= 62)
                {
                    centralCompressMethod               = BufferUtil.load16(zip64Eocd, 44);
                    centralCompressedSize               = BufferUtil.load64(zip64Eocd, 46);
                    centralUncompressedSize             = BufferUtil.load64(zip64Eocd, 54);
                    centralCryptAlgorithm               = BufferUtil.load16(zip64Eocd, 62);
                    centralCryptLength                  = BufferUtil.load16(zip64Eocd, 64);
                    centralCryptFlags                   = BufferUtil.load16(zip64Eocd, 66);
                    centralHashAlgorithm                = BufferUtil.load16(zip64Eocd, 68);
                                                        
                    int extraDataLength = BufferUtil.load16(zip64Eocd, 70);
                    // The extra data must fit in the body bytes after offset 72.
                    if (extraDataLength > zip64Eocd.length - 72)
                    {
                        return false;
                    }
                    if (extraDataLength > 0)
                    {
                        extraData = new byte[extraDataLength];
                        System.arraycopy(zip64Eocd, 72, extraData, 0, extraDataLength);
                    }
                }          
            }
            
        }
        
        
        // Also reached when no locator precedes the record, leaving the classic values. After any
        // false return past the classic parse, the fields already hold those classic values.
        return true;
    }
}
