package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.util.BufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to manage the list of extra fields of a zip entry.
 */
class ZipExtraFieldList
{
    ///list of extra fields
    private List<ZipExtraField> extraFields = new ArrayList<ZipExtraField>();
 
    /**
     * Gets the number of extra fields.
     * @return The number of extra fields.
     */
    public int getCount()
    {
        return (extraFields != null) ? extraFields.size() : 0;
    }
    
    /**
     * Gets the Extra field stored in the field list at the specified index.
     * @param index The index pointing at the ExtraField to return.
     * @return The ZipExtraField stored at the specified position in the ZipExtraField list.
     */
    public ZipExtraField getField(int index)
    {
       return extraFields.get(index);
    }
        
    /**
     * Reads lengthExtraData bytes and replaces the current list. Each field is a 2-byte id and a
     * 4-byte length followed by that many bytes.
     */
    void readFrom(InputStream inputStream, int lengthExtraData) throws IOException
    {
        byte[] bufExtra = new byte[lengthExtraData];
        
        // A read may return fewer bytes, so reading goes on until every byte is in or the stream
        // ends; only a stream that ends early is treated as an error.
        int n = 0;
        while (n < lengthExtraData)
        {
            int read = inputStream.read(bufExtra, n, lengthExtraData - n);
            if (read < 0)
            {
                break;
            }
            n += read;
        }
        
        if (n != lengthExtraData)
        {
            throw new ArchiveException("Unable to read all extra data");
        }
        
        //first pass just count the number of blocks to allocate array up front
        int cntExtraFields = 0;
        
        int pos = 0;
        while(pos < lengthExtraData)
        {
            // Fewer than 6 bytes remain, which is too few for a field header.
            if (pos > lengthExtraData - 6)
            {
                throw new ArchiveException("Invalid extra field length");
            }
            
            BufferUtil.load16(bufExtra, pos);
            pos += 2;

            int lData = BufferUtil.load32(bufExtra, pos);
            pos += 4;
            
            // A negative value from a length with the high bit set, or a length running past the
            // buffer, is rejected.
            if (lData < 0 || lData > lengthExtraData - pos)
            {
                throw new ArchiveException("Invalid extra field length");
            }
            
            pos += lData;
            
            cntExtraFields++;
        }
        
        //second pass read in the extra data
        extraFields = new ArrayList<ZipExtraField>(cntExtraFields);
        
        pos = 0;
        while(pos < lengthExtraData)
        {
            short id = BufferUtil.load16(bufExtra, pos);
            pos += 2;

            int lData = BufferUtil.load32(bufExtra, pos);
            pos += 4;

            ZipExtraField zipExtraField = new ZipExtraField(id, bufExtra, pos, lData);
            extraFields.add(zipExtraField);

            pos += lData;
        }  
    }
    
    public void addField(short id, byte[] data)
    {
        setField(id, data, 0, data.length);        
    }
  
    /**
     * Any existing fields with the same id are removed first, so an id appears at most once. The
     * new field is added at the end.
     */
    public void setField(short id, byte[] data, int offset, int length)
    {
        if (extraFields == null)
        {
            extraFields = new ArrayList<ZipExtraField>();
        }
        else
        {               
            Iterator<ZipExtraField> i = extraFields.iterator();
            
            while(i.hasNext())
            {
                ZipExtraField zipExtraField = i.next();
                if (zipExtraField.id == id)
                {
                    i.remove();
                }                
            }                        
            
        }

 
        ZipExtraField zipExtraField = new ZipExtraField(id, data, offset, length);
        extraFields.add(zipExtraField);
    }
    
    /**
     * Writes extra field data into a local or central directory buffer
     *  
     * @param buf   The buffer to write data into.  
     * @param offset    The position in the specified buffer to store the extra field data.
     * @param sizeField Not used.
     * @throws IOException 
     */
    void writeTo(byte[] buf, int offset, int sizeField) throws IOException
    {
        if (extraFields != null)
        {
            for (ZipExtraField field: extraFields)
            {
                BufferUtil.save16(buf, offset, field.id);
                offset +=2;

                BufferUtil.save32(buf, offset, field.data.length);
                offset +=4;

                System.arraycopy(field.data, 0, buf, offset, field.data.length);
                offset += field.data.length;
            }
        }
    }  
    
    /**
     * Sums the size of every field including its header. An empty or null list gives 0.
     */
    short getTotalSize()
    {
        short lengthExtraData = 0;        
        if (extraFields != null)
        {
            for (ZipExtraField field: extraFields)
            {
                lengthExtraData += field.getSize(ZipExtraField.headerSize);
            }
            
            
        }                   
        
        return lengthExtraData;
    }
}
