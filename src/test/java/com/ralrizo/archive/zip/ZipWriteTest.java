package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipDecryptTest.Passwords;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Creating archives with ZipArchiveOutputStream, ZipArchiveOutputFile and ZipFile, read back by ZipFile. */
public class ZipWriteTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File text() throws IOException
    {
        File f = new File(tmp.getRoot(), "text.txt");
        if (!f.exists())
            Files.write(f.toPath(), resource("text.txt"));
        return f;
    }

    static void assertReadsBack(File archive, byte[] expected, String password, String... names) throws IOException
    {
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(archive));
        if (password != null)
            zip.setPasswordListener(new Passwords(password));
        assertEquals(names.length, zip.size());
        for (String name : names)
        {
            ZipArchiveEntry entry = zip.getEntry(name);
            InputStream in = zip.getInputStream(entry);
            assertArrayEquals(name, expected, readAll(in));
            assertTrue(name, zip.verifyExtraction(in, entry));
        }
        zip.close();
    }

    @Test
    public void outputStreamWithEachMethodAndEncryption() throws IOException
    {
        byte[] text = resource("text.txt");
        int[][] cases = { { 0, 0 }, { 12, 1 }, { 12, 26128 }, { 0, 26126 }, { 12, 26115 } };
        for (int[] c : cases)
        {
            File archive = new File(tmp.getRoot(), "m" + c[0] + "c" + c[1] + ".zip");
            OutputStream out = new FileOutputStream(archive);
            ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
            zip.setCompressMethod(c[0]);
            zip.setCryptAlgorithm(c[1]);
            if (c[1] != 0)
                zip.setPassword("secret".getBytes());
            zip.addFile(text(), "a.txt");
            zip.addFile(text(), "b.txt");
            zip.close();
            out.close();
            assertReadsBack(archive, text, "secret", "a.txt", "b.txt");
        }
    }

    static KeyStore keyStore() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ZipWriteTest.class.getResourceAsStream("/com/ralrizo/archive/cert.p12"))
        {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @Test
    public void certificateEncryptionOpensWithTheKeyStoreKey() throws Exception
    {
        KeyStore ks = keyStore();
        X509Certificate cert = (X509Certificate)ks.getCertificate("tester");
        File archive = new File(tmp.getRoot(), "cert.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setCompressMethod(0);
        zip.setCryptAlgorithm(26128);
        zip.addRecipient(cert);
        zip.addFile(text(), "a.txt");
        zip.close();
        out.close();

        final List<Integer> retries = new ArrayList<Integer>();
        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipArchiveEntry entry = read.getEntry("a.txt");
        assertTrue(entry.isStrongEncrypted());
        read.setKeyStore(ks, new KeyStorePasswordListener()
        {
            public char[] getKeyStorePassword(KeyStore keyStore, Certificate certificate, int retry)
            {
                retries.add(retry);
                return (retry == 0 ? "wrong" : "changeit").toCharArray();
            }
        });
        InputStream in = read.getInputStream(entry);
        assertArrayEquals(resource("text.txt"), readAll(in));
        assertTrue(read.verifyExtraction(in, entry));
        assertEquals("[0, 1]", retries.toString());
        read.close();
    }
}
