package com.ralrizo.archive.zip;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * This class contains information about a certificate used to sign an archive
 * 
 * 
 */
public class ZipCertificate {
    /** Set if the given date is outside the certificate validity period */
    public final static int TRUST_IS_NOT_TIME_VALID = 1;
    /** Set if the validity period of the certificate is not nested in its trust path */
    public final static int TRUST_IS_NOT_TIME_NESTED = 2;
    /** The trust path does not lead to a specified trusted root */
    public final static int TRUST_IS_UNTRUSTED_ROOT = 32;
    /** No trust issues */
    public final static int TRUST_NO_ERROR = 0;

    /** The certificate used to sign the archive */
    protected X509Certificate cert;
    /** The certificate chain used to sign the archive */
    protected X509Certificate[] path;
    /** Certificate trust information */
    protected int trust;

    /**
	 * Constructor
	 * 
	 * @param cert
	 *            <code>X509Certificate</code> - the certificate object
	 * @param path
	 *            <code>X509Certificate[]</code> - the certificate path
	 * @param trust
	 *            <code>int</code> - trust information for the certificate
	 */
    protected ZipCertificate(X509Certificate cert, X509Certificate[] path, int trust)
    {
        this.cert = cert;
        this.path = path;
        this.trust = trust;
    }

    /**
	 * Creates an instance
	 * 
	 * @param cert
	 *            <code>X509Certificate</code> - the certificate object
	 * @param current
	 *            <code>Date</code> - the current date
	 * @param store 
	 * 			  <code>KeyStore</code> - the keystore providing the certificate chains
	 * @param trust
	 *            <code>KeyStore</code> - the keystore used to verify the trust path
	 *            
	 * @return <code>ZipCertificate</code> - the created object
	 *            
	 * @throws KeyStoreException if we're unable to access the keystore to retrieve the aliases
	 */
    public static ZipCertificate getInstance(X509Certificate cert, Date current, KeyStore store, KeyStore trust) throws KeyStoreException
    {
		ArrayList<X509Certificate> chainCerts = new ArrayList<X509Certificate>();
		
		Certificate path[];
		
		Enumeration<String> iterator = store.aliases();
		while (iterator.hasMoreElements() == true) {
			path = store.getCertificateChain(iterator.nextElement());
			if (path != null) {
				for (int i = 0; i < path.length; i++) {
					if (path[i] instanceof X509Certificate) {
						chainCerts.add((X509Certificate) path[i]);
					}
				}
			}
		}
	
		return(getInstance(cert,current,chainCerts.toArray(new X509Certificate[chainCerts.size()]),trust));
    }

    /**
	 * Creates an instance
	 * 
	 * @param cert
	 *            <code>X509Certificate</code> - the certificate object
	 * @param current
	 *            <code>Date</code> - the current date
	 * @param path
	 *            <code>X509Certificate[]</code> - the certificate chain
	 * @param trust
	 *            <code>KeyStore</code> - the keystore used to verify the trust path
	 *            
	 * @return <code>ZipCertificate</code> - the created object
	 */
    public static ZipCertificate getInstance(X509Certificate cert, Date current, X509Certificate[] path, KeyStore trust)
    {
    	// handle invalid input
    	Date now = (current == null) ?new Date() :current;
    	
    	// routines for searching the path stack
    	int trustFlags;
    	boolean ok;
    	Signature sig = null;
    	X509Certificate subjectCert,issuerCert;
    	X500Principal principal;
    	
    	// create the verified path
    	ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
    	
    	// walk through the path
    	subjectCert = cert;
    	ok = (path != null);
    	while (ok == true) {
	    	principal = subjectCert.getIssuerX500Principal();
	    	
	    	// break if done (self-signed certificate)
	    	if (subjectCert.getSubjectX500Principal().equals(principal) == true) {
	    		break;
	    	}
	    		
	    	// search for the issuing certificate
	    	ok = false;
	    	issuerCert = subjectCert;
	    	for (int i = 0; i < path.length; i++) {
	       		if (path[i].getSubjectX500Principal().equals(principal) == false) {
	       			continue;
	       		}
	       			
	       		// found matching certificate, try verifying
	       		try {
	       			sig = Signature.getInstance(subjectCert.getSigAlgName());
	       			sig.initVerify(path[i].getPublicKey());
	       			sig.update(subjectCert.getTBSCertificate());
	       			if (sig.verify(subjectCert.getSignature()) == true) {
	       				issuerCert = path[i];
	       				list.add(issuerCert);
	       				ok = true;
	       				break;
	       			}
	       		}
	       		catch (Exception error) {
	       		}
	    	}

	    	subjectCert = issuerCert;
    	}
    	
    	// build the list of trust flags
    	trustFlags = ((now.compareTo(cert.getNotBefore()) < 0) ?ZipCertificate.TRUST_IS_NOT_TIME_VALID :0);
    	trustFlags |= ((now.compareTo(cert.getNotAfter()) > 0) ?ZipCertificate.TRUST_IS_NOT_TIME_VALID :0);
    	
    	// check to see if this certificate itself is in the trusted store
    	boolean trusted = false;
    	try {
    		trusted = ((trust != null) && (trust.getCertificateAlias(cert) != null));
    	}
    	catch (Exception error) {
    	}
    	
    	// loop through the path looking for trust problems
    	int size = list.size();
    	subjectCert = cert;
    	for (int i = 0; i < size; i++) {
    		issuerCert = list.get(i);
    		
    		trustFlags |= ((subjectCert.getNotBefore().compareTo(issuerCert.getNotBefore()) < 0) ?ZipCertificate.TRUST_IS_NOT_TIME_NESTED :0); 
    		trustFlags |= ((subjectCert.getNotAfter().compareTo(issuerCert.getNotAfter()) > 0) ?ZipCertificate.TRUST_IS_NOT_TIME_NESTED :0);
    		
    		// does this certificate match one of our trusted certificates?
			if ((trusted == false) && (trust != null)) {
				try {
					trusted = (trust.getCertificateAlias(issuerCert) != null);
				}
				catch (Exception error) {
				}
			}
		
    		// next certificate in path
    		subjectCert = issuerCert;
    	}
    	
    	// see if we found a matching valid root
    	if (trusted != true) {
			try {
	            // get the last certificate in the chain
	    		subjectCert = (size > 0) ?list.get(size - 1) :cert;

	            // get the last certificate principal info
		    	principal = subjectCert.getIssuerX500Principal();
		    	if (principal.equals(subjectCert.getSubjectX500Principal()) == false) {
			    	// search the certificate store for a trusted certificate
		    		Enumeration<String> iterator = trust.aliases();
		        	while ((iterator.hasMoreElements() == true) && (trusted == false)) {
		        		// get certificate if it matches the principal name
		        		issuerCert = (X509Certificate) trust.getCertificate(iterator.nextElement());
		        		if (issuerCert.getSubjectX500Principal().equals(principal) == false) {
		        			continue;
		        		}
		        		
		        		// try to verify the certificate with this cert
		    			sig = Signature.getInstance(subjectCert.getSigAlgName());
		    			sig.initVerify(issuerCert.getPublicKey());
		    			sig.update(subjectCert.getTBSCertificate());
		    			trusted = sig.verify(subjectCert.getSignature());
		        	}
		        }
			}
			catch (Exception error) {
				trusted = false;
			}
    	}
    	
    	// add untrusted root flags if need be
    	trustFlags = ((trusted == false) ?(trustFlags | ZipCertificate.TRUST_IS_UNTRUSTED_ROOT) :trustFlags);
 
    	// finally, create the return certificate path
    	list.add(0,cert);
    	X509Certificate certs[] = list.toArray(new X509Certificate[size + 1]);

    	return(new ZipCertificate(cert,certs,trustFlags));
    }
    
	/**
	 * Return the certificate object
	 * 
	 * @return <code>X509Certificate</code> - the certificate object
	 */
    public X509Certificate getCertificate()
    {
        return (cert);
    }

	/**
	 * Return the certificate chain object
	 * 
	 * @return <code>X509Certificate[]</code> - the certificate chain
	 */
    public X509Certificate[] getCertificatePath()
    {
        return (path);
    }

	/**
	 * Returns the trust flags of the certificate
	 * 
	 * @return <code>int</code> - trust flags
	 */
    public int getTrust()
    {
        return (trust);
    }

}
