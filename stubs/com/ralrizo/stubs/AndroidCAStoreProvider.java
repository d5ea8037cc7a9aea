/*
 * Stand-in for the device's "AndroidCAStore" key store, which Android's own security provider
 * offers and a host JVM lacks. It is not part of the app: the build (surefire's listener setting
 * in pom.xml) registers it for every Robolectric run, and it holds, read-only, the CA
 * certificates that the running JVM trusts.
 */
package com.ralrizo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.runner.notification.RunListener;

public final class AndroidCAStoreProvider extends Provider {

    public AndroidCAStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "AndroidCAStore over the JVM's CA certificates");
        put("KeyStore.AndroidCAStore", CAStore.class.getName());
    }

    /** Named by surefire's listener setting: registers the provider before the tests run. */
    public static final class Install extends RunListener {
        public Install() {
            Security.addProvider(new AndroidCAStoreProvider());
        }
    }

    /** The store: the JVM's trusted CA certificates under the aliases "system:0", "system:1", ... */
    public static final class CAStore extends KeyStoreSpi {
        private final Map<String, Certificate> certs = new LinkedHashMap<String, Certificate>();

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                tmf.init((KeyStore) null);
                for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
                    // Aliases here are "system:" plus a running index, whereas Android names each
                    // system CA "system:" plus its certificate file's hash-based name and lists
                    // user-added CAs under "user:", which this store never holds.
                    certs.put("system:" + certs.size(), ca);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certs.get(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : certs.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certs.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the date of the certificate's file here; this stub always returns
            // null.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read-only");
        }
    }
}
