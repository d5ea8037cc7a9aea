package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.util.BufferUtil;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * This is an internal class used to generate and serialize the signseal issuer
 * data control
 * 
 * 
 */
class IssuerSerial {

	protected byte[] issuer;
	protected byte[] serialNumber;

	/**
     * Constructor
     */
	public IssuerSerial()
	{
		this.issuer = null;
		this.serialNumber = null;
	}

	/**
	 * Constructor
	 * 
	 * @param cert
	 *            <code>X509Certificate</code> - the certificate from the signature
	 */
	public IssuerSerial(X509Certificate cert)
	{
		byte[] temp;
		
		this.issuer = cert.getIssuerX500Principal().getEncoded();
		temp = cert.getSerialNumber().toByteArray();
		this.serialNumber = new byte[temp.length];
		for (int i = 0; i < temp.length; i++) {
			this.serialNumber[i] = temp[temp.length - i - 1];
		}
	}

	/**
	 * Returns the size of the class when written to disk based on the version
	 * number of the data
	 * 
	 * @param id
	 *            <code>int</code> - the data's version number
	 *            
	 * @return <code>int</code> - the class's size
	 */
	public int getSize(int id) {
		return((id == 0) ?(12 + 4 + this.issuer.length + this.serialNumber.length) :(2 + 2 + this.issuer.length + this.serialNumber.length));
	}

	/**
	 * Reads the class from a buffer.
	 * 
	 * @param buffer
	 *            <code>byte[]</code> - the buffer to read
	 * @param offset
	 *            <code>int</code> - the buffer's offset
	 * @param id
	 *            <code>int</code> - the data's version
	 * 
	 * @return <code>int</code> - the number of bytes read from the buffer
	 */
	public int read(byte[] buffer, int offset, int id) throws ArchiveException
	{
		int start = offset;

		// set the items
		this.issuer = null;
		this.serialNumber = null;
		if (id == 0) {
			int length;
			
			// skip the two leading size fields
			BufferUtil.load32(buffer,offset);
			offset += 8;
			length = BufferUtil.load32(buffer,offset);
			offset += 4;
			if (length > buffer.length - offset) {
				throw(new ArchiveException("Invalid issuer size"));
			}
			if (length > 0) {
				this.issuer = new byte[length];
				System.arraycopy(buffer,offset,this.issuer,0,this.issuer.length);
				offset += this.issuer.length;
			}
			
			length = BufferUtil.load32(buffer,offset);
			offset += 4;
			if (length > buffer.length - offset) {
				throw(new ArchiveException("Invalid serial number size"));
			}
			if (length > 0) {
				this.serialNumber = new byte[length];
				System.arraycopy(buffer, offset, this.serialNumber, 0, this.serialNumber.length);
				offset += this.serialNumber.length;
			}
		}
		else if (id == 1) {
			short length;
			
			length = BufferUtil.load16(buffer,offset);
			offset += 2;
			if (length > buffer.length - offset) {
				throw(new ArchiveException("Invalid issuer size"));
			}
			if (length > 0) {
				this.issuer = new byte[length];
				System.arraycopy(buffer,offset,this.issuer,0,this.issuer.length);
				offset += this.issuer.length;
			}
			
			length = BufferUtil.load16(buffer,offset);
			offset += 2;
			if (length > buffer.length - offset) {
				throw(new ArchiveException("Invalid serial number size"));
			}
			if (length > 0) {
				this.serialNumber = new byte[length];
				System.arraycopy(buffer, offset, this.serialNumber, 0, this.serialNumber.length);
				offset += this.serialNumber.length;
			}
		}

		return(offset - start);
	}

	/**
	 * Tests whether a certificate has this issuer and serial number
	 * 
	 * @param cert
	 *            <code>X509Certificate</code> - the certificate to test
	 * 
	 * @return <code>boolean</code> - true if the issuer and serial number match
	 */
	public boolean matches(X509Certificate cert) {
		byte[] temp;
		boolean flag;
		
		flag = false;
		if (Arrays.equals(cert.getIssuerX500Principal().getEncoded(),this.issuer) == true) {
			temp = new byte[this.serialNumber.length + 1];
			for (int i = 0; i < this.serialNumber.length; i++) {
				temp[i + 1] = this.serialNumber[this.serialNumber.length - i - 1];
			}
			if (new BigInteger(temp).compareTo(cert.getSerialNumber()) == 0) {
				flag = true;
			}
		}

		return(flag);
	}

	/**
	 * Write the data into a buffer
	 * 
	 * @param buffer
	 *            <code>byte[]</code> - the buffer to write to
	 * @param offset
	 *            <code>int</code> - the buffer's offset
	 * @param id
	 *            <code>int</code> - the data's version
	 * 
	 * @return <code>int</code> - the number of bytes written to the buffer
	 */
	public int write(byte[] buffer, int offset, int id) throws ArchiveException
	{
		int size;
		int start = offset;

		size = getSize(id);
		if (buffer.length - offset < size) {
			throw(new ArchiveException("Buffer too small"));
		}
		
		if (id == 0) {
			size -= 4;
			BufferUtil.save32(buffer,offset,size);
			offset += 4;
			BufferUtil.save32(buffer,offset,size);
			offset += 4;
			BufferUtil.save32(buffer,offset,this.issuer.length);
			offset += 4;
			System.arraycopy(this.issuer,0,buffer,offset,this.issuer.length);
			offset += this.issuer.length;
			BufferUtil.save32(buffer,offset,this.serialNumber.length);
			offset += 4;
			System.arraycopy(this.serialNumber,0,buffer,offset,this.serialNumber.length);
			offset += this.serialNumber.length;
		}
		else if (id == 1) {
			BufferUtil.save16(buffer,offset,this.issuer.length);
			offset += 2;
			System.arraycopy(this.issuer,0,buffer,offset,this.issuer.length);
			offset += this.issuer.length;
			BufferUtil.save16(buffer,offset,this.serialNumber.length);
			offset += 2;
			System.arraycopy(this.serialNumber,0,buffer,offset,this.serialNumber.length);
			offset += this.serialNumber.length;
		}

		return(offset - start);
	}

	/**
	 * Tests for value equality with another object
	 * 
	 * @param obj
	 *            <code>Object</code> - the other object
	 * 
	 * @return <code>boolean</code> - true if the objects are equal
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean flag;
		IssuerSerial temp;
		
		if (this == obj) {
			flag = true;
		}
		else if (obj instanceof IssuerSerial) {
			temp = (IssuerSerial) obj;
			flag = false;
			if (Arrays.equals(this.issuer,temp.issuer) == true) {	
				if (Arrays.equals(this.serialNumber,temp.serialNumber) == true) {
					flag = true;
				}
				else if (((temp.serialNumber.length + 1) == this.serialNumber.length) && ((temp.serialNumber[temp.serialNumber.length - 1] & 0x80) > 0) && (this.serialNumber[temp.serialNumber.length] == 0)) {
					flag = true;
					for (int i = 0; i < temp.serialNumber.length; i++) {
						if (this.serialNumber[i] != temp.serialNumber[i]) {
							flag = false;
							break;
						}
					}
				}
			}
		}
		else {
			flag = false;
		}

		return(flag);
	}

	/**
	 * Returns a hash code for the object
	 * 
	 * @return <code>int</code> - the hash code
	 */
	@Override
	public int hashCode()
	{
		return((Arrays.hashCode(this.issuer) * 1024) + Arrays.hashCode(this.serialNumber));
	}
}
