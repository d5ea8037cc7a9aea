package com.ralrizo.android.util;

import android.util.Log;

import com.ralrizo.android.exception.TrustStoreNotFoundException;
import com.ralrizo.android.exception.TrustStoreOpenFailedException;
import com.ralrizo.archive.zip.ZipCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificate utility methods.
 * 
 */
public class CertificateUtils {

    /**
     * Checked first by getTrustStore. The directory path below is used only when this file is
     * absent.
     */
    private static final String TRUST_STORE_BKS_DEFAULT_PATH = "/etc/security/cacerts.bks";

    private static final String TRUST_STORE_DIR_DEFAULT_PATH = "/etc/security/cacerts";

    /**
     * Captures the text after the first "CN=" up to the next comma or the end. For example,
     * "CN=Example,O=Org" gives "Example".
     */
    private static final Pattern cnPattern = Pattern.compile("CN=([^,]*)");

    private static final Pattern ePattern = Pattern.compile("E=([^,]*)");

    /**
     * When non-null, getTrustStore returns this store without reading any file.
     */
    private static KeyStore trustStore;

    /**
     * Passwords tried in order when loading the BKS file. A null password loads the store without
     * an integrity check.
     */
    private static final char[][] TRUST_STORE_PWDS = { "changeit".toCharArray(), null };

    private static final String TAG = "CertificateUtils";

    /**
     * Finds the common name (CN) of a certificate by parsing the certificate's subject DN string.
     * 
     * @param cert
     * @return Common name or null if not found
     */
    public static String getCN(Certificate cert) {
        // A certificate that is not X.509 yields null rather than an exception.
        String cn = null;

        if (cert instanceof X509Certificate) {
            X509Certificate realCert = (X509Certificate) cert;
            cn = getCN(realCert);
        }

        return cn;
    }

    /**
     * Finds the common name (CN) of a certificate by parsing the certificate's subject DN string.
     * 
     * @param cert
     * @return Common name or null if not found
     */
    public static String getCN(X509Certificate cert) {
        String dn = cert.getSubjectDN().getName();
        return getCNFromDNString(dn);
    }

    /**
     * Finds the common name (CN) within a distinguished name (DN) String
     * 
     * @param dn
     * @return Common name or null if not found
     */
    public static String getCNFromDNString(String dn) {
        // Only the first match counts. A DN with no "CN=" gives null.
        Matcher m = cnPattern.matcher(dn);

        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Finds the 'E' field of a certificate by parsing the certificate's subject DN string.
     * 
     * @param cert
     * @return 'E' field or null if not found
     */
    public static String getE(Certificate cert) {
        // A certificate that is not X.509 yields null rather than an exception.
        String e = null;

        if (cert instanceof X509Certificate) {
            X509Certificate realCert = (X509Certificate) cert;
            e = getE(realCert);
        }

        return e;
    }

    /**
     * Finds the 'E' field of a certificate by parsing the certificate's subject DN string.
     * 
     * @param cert
     * @return 'E' field or null if not found
     */
    public static String getE(X509Certificate cert) {
        String dn = cert.getSubjectDN().getName();
        // Same parsing as the CN lookup: the text after the first "E=" up to the next comma, or
        // null.
        Matcher m = ePattern.matcher(dn);

        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Attempts to find a BKS trust store on Android devices.
     * 
     * @return KeyStore
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws TrustStoreOpenFailedException
     * @throws TrustStoreNotFoundException
     */
    public static KeyStore getTrustStore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, TrustStoreNotFoundException, TrustStoreOpenFailedException {
        // Lookup order: the cached store, then the BKS file, then AndroidCAStore, then the
        // certificate files in the directory, gathered into a new BKS store.
        KeyStore retVal;

        if (trustStore != null) {
            retVal = trustStore;
        } else {
            File file = new File(TRUST_STORE_BKS_DEFAULT_PATH);
            if (file.isFile()) {
                retVal = KeyStore.getInstance("BKS");

                boolean keepGoing = true;
                // Stops at the first password that loads. A wrong password surfaces as an
                // IOException, so it is logged and the next one is tried.
                for (int i = 0; keepGoing && i < TRUST_STORE_PWDS.length; i++) {
                    try {
                        retVal.load(new FileInputStream(file), TRUST_STORE_PWDS[i]);
                        keepGoing = false;
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }

                /*
                 * If we have not successfully opened the key store with any of the above passwords, then throw a
                 * TrustStoreOpenFailedException.
                 */
                if (retVal.size() <= 0) {
                    throw new TrustStoreOpenFailedException("Could not open " + TRUST_STORE_DIR_DEFAULT_PATH + ".");
                }

            } else {
                /*
                 * Try loading root certs from the 'AndroidCAStore' key store. If this is successful, then return the
                 * KeyStore.
                 */
                try {
                    // An empty AndroidCAStore counts as failure. Any exception here is swallowed
                    // so that the directory fallback still runs.
                    KeyStore androidKS = KeyStore.getInstance("AndroidCAStore");
                    androidKS.load(null, null);
                    if (androidKS.size() > 0) {
                        return androidKS;
                    }
                } catch (Exception e) {
                }

                /*
                 * Otherwise pull back the root certs from files within /etc/security/cacerts, stuff these into a BKS
                 * keystore that we create here, and send this keystore back to the caller.
                 */
                File cacertsDir = new File(TRUST_STORE_DIR_DEFAULT_PATH);
                // With neither the file nor the directory present, there is no source left.
                if (!cacertsDir.isDirectory()) {
                    throw new TrustStoreNotFoundException();
                }
                retVal = KeyStore.getInstance("BKS");
                // Loading from a null stream creates an empty store for the certificates below.
                retVal.load(null, TRUST_STORE_PWDS[0]);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                File[] child = cacertsDir.listFiles();

                // Each file must hold one X.509 certificate. A file that does not parse throws
                // CertificateException and aborts the whole load. Aliases are the file indexes
                // "0", "1", and so on, so they follow the listing order.
                for (int i = 0; i < child.length; i++) {
                    InputStream is = new FileInputStream(child[i]);
                    Certificate cert;
                    try {
                        cert = cf.generateCertificate(is);
                    } finally {
                        is.close();
                    }
                    retVal.setCertificateEntry(Integer.toString(i), cert); // we don't
                                                                           // care
                                                                           // what
                                                                           // the
                                                                           // alias
                                                                           // is
                }
            }
        }

        return retVal;
    }

    /**
     * Creates a RALRIZO ZipCertificate object.
     * 
     * @param cert
     * @param date
     * @param store - Certificate import KeyStore
     * @param trustedStore - KeyStore containing trusted certificates
     * @return ZipCertificate
     */
    public static ZipCertificate getPKZipCertificate(X509Certificate cert, Date date, KeyStore store,
            KeyStore trustedStore) throws KeyStoreException {
        // Gathers X.509 certificates from every alias's chain in enumeration order. Entries
        // without a chain, such as trusted-certificate entries, add nothing. A certificate found
        // in several chains is added once per chain.
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        Enumeration<String> it = store.aliases();
        while (it.hasMoreElements()) {
            String alias = it.nextElement();
            Certificate[] list = store.getCertificateChain(alias);
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i] instanceof X509Certificate) {
                        certList.add((X509Certificate) list[i]);
                    }
                }
            }
        }

        // The array is sized exactly to the collected list. It is empty when store has no X.509
        // chains.
        return ZipCertificate.getInstance(cert, date, certList.toArray(new X509Certificate[certList.size()]),
                trustedStore);
    }

    /**
     * Returns the certificate path
     * 
     * @param cert
     * @param ks
     * @return X509Certificate[] Chain of certificates
     * @throws KeyStoreException
     */
    public static X509Certificate[] getChain(X509Certificate cert, KeyStore ks) throws KeyStoreException {
        // Get the alias of the sub certificate
        String alias = ks.getCertificateAlias(cert);
        // getCertificateAlias returns null when cert is not in ks, and the alias overload then
        // returns null.
        X509Certificate[] chain = getChain(alias, ks);
        if (chain == null) {
            // We were unable to create the cert chain so use only the certificate. The certificate will
            // be self signed or signed with a certificate not available.
            chain = new X509Certificate[] { cert };
        }
        return chain;
    }

    /**
     * Returns the cert path from a KeyStore.
     * 
     * @param alias
     * @param ks
     * @return X509Certificate[] Chain of certificates
     * @throws KeyStoreException
     */
    public static X509Certificate[] getChain(String alias, KeyStore ks) throws KeyStoreException {
        // Returns null for a null alias or for an alias without a chain, so callers must handle
        // null.
        X509Certificate[] path = null;
        if (alias != null) {
            // Get the certificate chain
            Certificate[] tmpCertArr = ks.getCertificateChain(alias);
            if (tmpCertArr != null) {
                // Build X509Certificate chain
                path = new X509Certificate[tmpCertArr.length];
                for (int i = 0; i < tmpCertArr.length; i++) {
                    // Throws ClassCastException if the chain holds a certificate that is not
                    // X.509.
                    path[i] = (X509Certificate) tmpCertArr[i];
                }
            }
        }
        return path;
    }
}
