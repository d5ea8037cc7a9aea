/*
 * Tests that the licence's two feature words decide what the library may do. Each test builds a
 * TestSession from a writing word and a reading word, runs a write or read that needs certain
 * bits, and expects either success or an ArchiveException with a fixed message. Reading checks
 * compression and encryption bits. Writing checks compression and encryption bits, and silently
 * skips signing when SIGN is absent.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.fixture;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipDecryptTest.Passwords;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence's feature words gate the library: featuresA when writing, featuresB when reading. */
public class LicenseGateTest
{
    /**
     * Bits of a feature word; tests OR them together, and a word of -1 sets every bit, so only the
     * other word is under test.
     */
    static final int DEFLATE = 1, BZIP2 = 8, AES_256 = 0x2000, PASSWORD = 0x4000, CERTIFICATE = 0x8000, SIGN = 0x20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passes only if run throws ArchiveException with exactly this message. If run returns
     * normally, fail throws an AssertionError, which this catch does not take. Any other
     * IOException escapes and fails the test.
     */
    static void refused(String message, ThrowingRunnable run) throws IOException
    {
        try
        {
            run.run();
            fail("not refused: " + message);
        }
        catch (ArchiveException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets the lambdas throw IOException, which Runnable.run cannot declare.
     */
    interface ThrowingRunnable
    {
        void run() throws IOException;
    }

    @Test
    public void readingChecksFeaturesB() throws IOException
    {
        // The reading word holds only BZIP2, so bzip2.txt opens while text.txt, stored with
        // another method, must be refused.
        ZipFile zip = new ZipFile(TestSession.create(-1, BZIP2));
        assertTrue(zip.open(fixture(tmp, "infozip.zip")));
        zip.getInputStream(zip.getEntry("bzip2.txt")).close();
        final ZipFile deflateless = zip;
        refused("Compression method not licensed", () -> deflateless.getInputStream(deflateless.getEntry("text.txt")));
        zip.close();

        // strong encryption with a password needs the algorithm and the password bit
        File text = new File(tmp.getRoot(), "text.txt");
        Files.write(text.toPath(), resource("text.txt"));
        File archive = new File(tmp.getRoot(), "aes.zip");
        OutputStream out = new FileOutputStream(archive);
        // The writer gets AES_256, PASSWORD and DEFLATE so the encrypted archive can be made at
        // all; the reading word here is 0.
        ZipArchiveOutputStream writer = new ZipArchiveOutputStream(TestSession.create(DEFLATE | AES_256 | PASSWORD, 0), out);
        writer.setPassword("secret".getBytes());
        writer.addFile(text, "a.txt");
        writer.close();
        out.close();
        // Each reading word lacks one of the two bits: the first lacks PASSWORD, the second lacks
        // AES_256. Both must refuse the entry.
        for (int features : new int[] { DEFLATE | AES_256, DEFLATE | PASSWORD })
        {
            final ZipFile read = new ZipFile(TestSession.create(0, features));
            assertTrue(read.open(archive));
            // The right password is offered, so the feature word is the only thing that differs
            // from a read that works.
            read.setPasswordListener(new Passwords("secret"));
            refused("Encryption method not licensed", () -> read.getInputStream(read.getEntry("a.txt")));
            read.close();
        }
    }

    @Test
    public void writingChecksFeaturesA() throws Exception
    {
        File text = new File(tmp.getRoot(), "text.txt");
        Files.write(text.toPath(), resource("text.txt"));
        // The writing word holds only BZIP2, and addFile with no setCompressMethod call is
        // refused.
        final ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(BZIP2, -1), new ByteArrayOutputStream());
        refused("Compression method not licensed", () -> zip.addFile(text, "a.txt"));

        // AES_256 and CERTIFICATE are present but PASSWORD is not, so once a password is set,
        // addFile is refused.
        final ZipArchiveOutputStream aes = new ZipArchiveOutputStream(TestSession.create(DEFLATE | AES_256 | CERTIFICATE, -1), new ByteArrayOutputStream());
        aes.setPassword("secret".getBytes());
        refused("Encryption method not licensed", () -> aes.addFile(text, "a.txt"));

        // signing needs bit 0x20000: without it setSignatureCert is ignored
        ZipArchiveOutputStream unsigned = new ZipArchiveOutputStream(TestSession.create(DEFLATE, -1), new ByteArrayOutputStream());
        unsigned.setSignatureCert(ZipWriteTest.keyStore(), "tester", "changeit".toCharArray());
        // Without SIGN the call neither throws nor signs; the entry simply comes back unsigned.
        assertFalse(unsigned.addFile(text, "a.txt").isSigned());
        ZipArchiveOutputStream signed = new ZipArchiveOutputStream(TestSession.create(DEFLATE | SIGN, -1), new ByteArrayOutputStream());
        signed.setSignatureCert(ZipWriteTest.keyStore(), "tester", "changeit".toCharArray());
        assertTrue(signed.addFile(text, "a.txt").isSigned());
    }
}
