package com.ralrizo.archive.zip;

/**
 * This class defines an item and certificate signed in an archive, given such
 * an entity exists
 * 
 * 
 */
public class ZipSignature {
	
	/** Signature status validation status unknown */
	public final static int STATUS_UNKNOWN = 0;
	/** Signature is valid */
	public final static int STATUS_VALID   = 1;
	/** Signature is invalid */
	public final static int STATUS_INVALID = 2;

	/** The certificate used to verify the signatures */
    protected ZipCertificate cert;
	/** The hash algorithm used to generate the signatures */
    protected short algID;
	/** Status result information for the signature */
    protected byte status;

    /**
	 * Constructor
	 * 
	 * @param cert
	 *            <code>ZipCertificate</code> - the certificate used to verify the signatures
	 * @param algID
	 *            <code>short</code> - the hash algorithm used to generate the signatures
	 * @param status
	 *            <code>byte</code> - status result information for the signature
	 */
    ZipSignature(ZipCertificate cert, short algID, byte status)
    {
        this.cert = cert;
        this.algID = algID;
        this.status = status;
    }

    /**
	 * Returns the certificate used to verify the signatures
	 * 
	 * @return <code>ZipCertificate</code> - the certificate used to verify the signatures
	 */
    public ZipCertificate getCertificate()
    {
        return (cert);
    }

    /**
	 * Returns the hash algorithm (8004 for SHA1, 8003 for MD5) used to generate the
	 * signatures
	 * 
	 * @return <code>short</code> - the hash algorithm used to generate the signatures
	 */
    public short getHashAlgorithm()
    {
        return (algID);
    }

    /**
	 * Returns status result information for the signature
	 * 
	 * @return <code>int</code> - status result information for the signature
	 */
    public int getStatus()
    {
        return (status);
    }

}
