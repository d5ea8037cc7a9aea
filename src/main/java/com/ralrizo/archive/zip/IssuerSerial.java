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
		byte[] serial;
		
		this.issuer = cert.getIssuerX500Principal().getEncoded();
		serial = cert.getSerialNumber().toByteArray();
		this.serialNumber = new byte[serial.length];
		for (int i = 0; i < serial.length; i++) {
			this.serialNumber[i] = serial[serial.length - i - 1];
		}
	}

	/**
	 * Returns the size of the class when written to disk based on the version
	 * number of the data
	 * 
	 * @param version
	 *            <code>int</code> - the data's version number
	 *            
	 * @return <code>int</code> - the class's size
	 */
	public int getSize(int version) {
		return((version == 0) ?(12 + 4 + this.issuer.length + this.serialNumber.length) :(2 + 2 + this.issuer.length + this.serialNumber.length));
	}

	/**
	 * Reads the class from a buffer.
	 * 
	 * @param buffer
	 *            <code>byte[]</code> - the buffer to read
	 * @param offset
	 *            <code>int</code> - the buffer's offset
	 * @param version
	 *            <code>int</code> - the data's version
	 * 
	 * @return <code>int</code> - the number of bytes read from the buffer
	 */
	public int read(byte[] buffer, int offset, int version) throws ArchiveException
	{
		int start = offset;

		// set the items
		this.issuer = null;
		this.serialNumber = null;
		if (version == 0) {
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
		else if (version == 1) {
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
		byte[] serial;
		boolean matching;
		
		matching = false;
		if (Arrays.equals(cert.getIssuerX500Principal().getEncoded(),this.issuer) == true) {
			serial = new byte[this.serialNumber.length + 1];
			for (int i = 0; i < this.serialNumber.length; i++) {
				serial[i + 1] = this.serialNumber[this.serialNumber.length - i - 1];
			}
			if (new BigInteger(serial).compareTo(cert.getSerialNumber()) == 0) {
				matching = true;
			}
		}

		return(matching);
	}

	/**
	 * Write the data into a buffer
	 * 
	 * @param buffer
	 *            <code>byte[]</code> - the buffer to write to
	 * @param offset
	 *            <code>int</code> - the buffer's offset
	 * @param version
	 *            <code>int</code> - the data's version
	 * 
	 * @return <code>int</code> - the number of bytes written to the buffer
	 */
	public int write(byte[] buffer, int offset, int version) throws ArchiveException
	{
		int size;
		int start = offset;

		size = getSize(version);
		if (buffer.length - offset < size) {
			throw(new ArchiveException("Buffer too small"));
		}
		
		if (version == 0) {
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
		else if (version == 1) {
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
		boolean equal;
		IssuerSerial other;
		
		if (this == obj) {
			equal = true;
		}
		else if (obj instanceof IssuerSerial) {
			other = (IssuerSerial) obj;
			equal = false;
			if (Arrays.equals(this.issuer,other.issuer) == true) {	
				if (Arrays.equals(this.serialNumber,other.serialNumber) == true) {
					equal = true;
				}
				else if (((other.serialNumber.length + 1) == this.serialNumber.length) && ((other.serialNumber[other.serialNumber.length - 1] & 0x80) > 0) && (this.serialNumber[other.serialNumber.length] == 0)) {
					equal = true;
					for (int i = 0; i < other.serialNumber.length; i++) {
						if (this.serialNumber[i] != other.serialNumber[i]) {
							equal = false;
							break;
						}
					}
				}
			}
		}
		else {
			equal = false;
		}

		return(equal);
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
