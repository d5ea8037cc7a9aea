package com.ralrizo.archive.zip;

/**
 * This class implementation of a Zip Extra Field record.
 * 
 * 
 */
public class ZipExtraField {

    /** Local field header ID size */
    static int idSize = 2;
    /** Local field header size in bytes */
    static int headerSize = 4;
    /** Local field header ID */
    protected short id;
    /** Data associated with the field */
    protected byte[] data;

    /**
	 * Constructor
	 * 
	 * @param fieldId
	 *            <code>short</code> - the field's ID
	 * @param buffer
	 *            <code>byte[]</code> - the data buffer containing the field
	 * @param offset
	 *            <code>int</code> - the offset in the buffer marking the beginning of the field's data
	 * @param size
	 *            <code>int</code> - the field's size
	 */
    ZipExtraField(short fieldId, byte[] buffer, int offset, int size)
    {
        // set the header ID and data
        id = fieldId;
        data = new byte[size];
        System.arraycopy(buffer,offset,data,0,data.length);
    }

    /**
	 * Returns the field's data
	 * 
	 * @return <code>byte[]</code> - the field's data
	 */
    public byte[] getData()
    {
        return (data);
    }

    /**
	 * Returns the field's ID
	 * 
	 * @return <code>short</code> - the field's ID
	 */
    public short getID()
    {
        return (id);
    }
    
    /**
	 * Returns the total size of the field and also its data
	 * 
	 * @return <code>int</code> - the size with the data
	 */
    public int getSize()
    {
        return(getSize(idSize));
    }
    
    /**
	 * Returns the total size of the field and also its data
	 * 
	 * @param defIDSize 
	 * 			  <code>int</code> - the default ID size
	 * 
	 * @return <code>int</code> - the size with the data
	 */
    protected int getSize(int defIDSize)
    {
    	return(defIDSize + 2 + data.length);
    }

}
