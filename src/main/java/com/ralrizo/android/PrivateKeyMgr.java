package com.ralrizo.android;

import android.content.Context;
import android.util.Log;

import com.ralrizo.android.exception.TrustStoreNotFoundException;
import com.ralrizo.android.exception.TrustStoreOpenFailedException;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.archive.zip.ZipCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class handles all of the operations involved in accessing 
 * and maintaining the private keystore.  At the moment, this 
 * stores the private keys in the application's internal storage.
 */
public abstract class PrivateKeyMgr
{
    private static final String KEY_STORE_FILE = "privateKeys.bks";
    private static final String TAG = "PrivateKeyMgr";

    /**
     * Loads in the private key store
     * 
     * @return
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static KeyStore load(Context ctx) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException
    {
        // The default type must match the format save wrote, since both use the store this method
        // returns.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = null;
        // A missing file is only logged and in stays null. KeyStore.load(null, ...) then starts an
        // empty store, so the first run works without a file.
        try
        {
            in = ctx.openFileInput(KEY_STORE_FILE);
        }
        catch (FileNotFoundException e)
        {
            Log.w(TAG, e);
        }
        try
        {
            // The store must be read with the same passphrase that save wrote it with.
            store.load(in, PersistentSettings.getPrivateKeystorePass(ctx).toCharArray());
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
        
        return store;
    }
    
    /**
     * Saves the private key store
     * 
     * @param store
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static void save(Context ctx, KeyStore store) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException
    {
        // MODE_PRIVATE replaces any existing file, so the whole store is rewritten on each save.
        OutputStream out = ctx.openFileOutput(KEY_STORE_FILE, Context.MODE_PRIVATE);
        try
        {
            store.store(out, PersistentSettings.getPrivateKeystorePass(ctx).toCharArray());
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
        Log.d(TAG, "Private keystore saved successfully.");
    }

    /**
     * Deletes the private keystore.
     */
    public static synchronized void clear(Context ctx)
    {
        // After this, load returns an empty store. The stored passphrase is left unchanged.
        ctx.deleteFile(KEY_STORE_FILE);
    }

    private static final char[] DIGITS =
    { '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f' };

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For {0x1F, 0xA0} the result
     * is "1fa0", and a 20-byte SHA-1 digest gives 40 chars.
     */
    private static String encodeHex(byte[] data)
    {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++)
        {
            // Masking before the unsigned shift keeps a negative byte from sign-extending. For
            // 0xA0 (-96), & 0xF0 gives 0xA0, and >>> 4 gives 10, which is 'a'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    /**
     * Adds a private key to the private keystore.
     * 
     * @param ctx the context for accessing app specific data files
     * @param store the keystore to which this key will be added
     * @param key the private key to be added to the keystore
     * @param cert the certificate chain for the key being added to the 
     * keystore.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static void addKey(Context ctx, KeyStore store, Key key, Certificate[] cert) throws KeyStoreException, NoSuchAlgorithmException
    {
        // The alias is the lowercase hex SHA-1 of the first certificate's encoded public key.
        // getKey and deleteKey derive it the same way, so all three must stay in step. cert must
        // hold at least one certificate.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(cert[0].getPublicKey().getEncoded());
        String alias = encodeHex(md.digest());

        // An existing entry with the same alias is overwritten. This only changes the in-memory
        // store, so the caller must call save.
        store.setKeyEntry(alias, key, PersistentSettings.getPrivateKeystorePass(ctx).toCharArray(), cert);
        Log.d(TAG, "Added key to private keystore.  Alias: " + alias);
    }

    /**
     * Only the first key entry in the PKCS12 file is imported. The same pwd opens the file and
     * recovers its key. With no key entry, the store is saved unchanged.
     */
    public static void addKey(Context ctx, File p12File, char[] pwd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
    {
        KeyStore myStore = load(ctx);
        KeyStore inStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(p12File);
        inStore.load(in, pwd);
        int count = 0;
        Enumeration<String> it = inStore.aliases();
        while (it.hasMoreElements())
        {
            ++count;
            String alias = it.nextElement();
            if (inStore.isKeyEntry(alias))
            {
                // Get Private Key first
                Key key = inStore.getKey(alias, pwd);
                Certificate certChain[] = inStore.getCertificateChain(alias);
                Certificate cert = certChain[0];
                // Add the private key to the individual keystore.
                addKey(ctx, myStore, key, certChain);
                break;
            }
        }

        // Save the private key store to disk
        save(ctx, myStore);
    }

    /**
     * getKey returns the private key for the specified public key if it exists in the private key
     * keystore
     * 
     * @param ctx
     * @param store
     * @param key
     * @param cert
     * @return
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     * @throws UnrecoverableKeyException 
     */
    public static Key getKey(Context ctx, KeyStore store, Key key, Certificate[] cert) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(cert[0].getPublicKey().getEncoded());
        String alias = encodeHex(md.digest());
        // This returns null when no entry exists for the derived alias.
        return store.getKey(alias, PersistentSettings.getPrivateKeystorePass(ctx).toCharArray());
    }

    /**
     * Gets the list of private keys from the private keystore as a List of X509Certificate.
     * 
     * @return List of X509Certificate, a list of public certificates, not a list of private keys.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     */
    public static List<X509Certificate> getX509Certs(Context ctx) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            UnrecoverableKeyException
    {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        KeyStore myStore = load(ctx);
        Enumeration<String> it = myStore.aliases();
        while (it.hasMoreElements())
        {
            String alias = it.nextElement();
            // Only key entries are listed, each by the first certificate of its chain, which must
            // be X.509.
            if (myStore.isKeyEntry(alias))
            {
                X509Certificate myCert = (X509Certificate)myStore.getCertificateChain(alias)[0];
                certs.add(myCert);
            }
        }
        return certs;
    }

    /**
     * Returns a list of ZipCertificates derived from the private key entries in the keystore.
     * 
     * @param ctx
     * @param myStore
     * @return
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws TrustStoreNotFoundException
     * @throws CertificateException
     * @throws TrustStoreOpenFailedException
     */
    public static List<ZipCertificate> getPKZipCerts(Context ctx, KeyStore myStore) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, TrustStoreNotFoundException, CertificateException, TrustStoreOpenFailedException
    {
        // Convert X509Certs to PKZipCerts
        List<ZipCertificate> pkCerts = new ArrayList<ZipCertificate>();
        Enumeration<String> it = myStore.aliases();
        // The trust store is fetched once and shared by all converted entries.
        KeyStore ts = CertificateUtils.getTrustStore();
        while (it.hasMoreElements())
        {
            String alias = it.nextElement();
            if (myStore.isKeyEntry(alias))
            {
                X509Certificate[] x509Certs = CertificateUtils.getChain(alias, myStore);
                pkCerts.add(ZipCertificate.getInstance(x509Certs[0], null, x509Certs, ts));
            }
        }
        return pkCerts;
    }

    /**
     * Returns a list of ZipCertificates derived from the private key entries in the keystore.
     * 
     * @param ctx
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws TrustStoreNotFoundException
     * @throws TrustStoreOpenFailedException
     */
    public static List<ZipCertificate> getPKZipCerts(Context ctx) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            UnrecoverableKeyException, TrustStoreNotFoundException, TrustStoreOpenFailedException
    {
        KeyStore myStore = load(ctx);
        return getPKZipCerts(ctx, myStore);
    }

    /**
     * Deletes a key from the privateKeystore
     * 
     * @param ctx
     * @param store
     * @param cert
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static void deleteKey(Context ctx, KeyStore store, Certificate cert) throws KeyStoreException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(cert.getPublicKey().getEncoded());
        String alias = encodeHex(md.digest());
        System.out.println("delete key alias = " + alias);
        store.deleteEntry(alias);
    }

    /**
     * Deletes a private key from the private keystore
     * 
     * @param ctx
     * @param cert
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     */
    public static void deleteKey(Context ctx, Certificate cert) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException
    {
        KeyStore myStore = load(ctx);
        deleteKey(ctx, myStore, cert);

        // The deletion only reaches disk through this save.
        save(ctx, myStore);
    }
    /**
     * Does the private keystore contain a key for the specified cert?
     * @param ctx
     * @param cert
     * @return boolean value indicating whether the cert is found in the private keystore
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     */
    public static boolean containsKey(Context ctx, Certificate cert) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException
    {
        KeyStore myStore = load(ctx);
        boolean result = false;
        // The match is by stored certificate, not by the hash alias that addKey uses. This returns
        // false when no entry holds an equal certificate.
        String alias = myStore.getCertificateAlias(cert);
        if (alias != null)
        {
            result = myStore.containsAlias(alias);
        }
        return result;
    }
}
