/*
 * Writes PGP archives that are encrypted to a test public key and signed with its secret key, then
 * reads them back. Archives written as a stream are read through PGPFile, and archives written as
 * a file are read through the input stream. The tests also check that the archive will not open
 * without the secret ring and that the signature stays unverified without the public ring. Other
 * tests cover a symmetric message read after a wrong password, freshening and saving with PGPFile,
 * and a hand-built signed message with an uncompressed literal packet. makeKey builds the key
 * rings once for the whole class; write() builds the two-entry archive the tests share.
 */
package com.ralrizo.archive.pgp;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.Archive;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.TestSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PGP archives: written encrypted to a public key and signed, read back decrypted and verified. */
public class PGPArchiveTest
{
    /**
     * The same passphrase protects the generated secret key and is returned by KEY_PASSWORD and
     * passed to the signers.
     */
    static final char[] PASS = "keypass".toCharArray();
    static PGPPublicKeyRingCollection publicRing;
    static PGPSecretKeyRingCollection secretRing;
    static PGPSecretKey secretKey;
    static PGPPublicKey publicKey;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs once per class: a 1024-bit RSA pair becomes a PGP key pair with one user ID, and the
     * secret part is protected by PASS with AES-128. The rings are wrapped in collections because
     * the readers take collections, while secretKey and publicKey are used directly by the
     * writers.
     */
    @BeforeClass
    public static void makeKey() throws Exception
    {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        PGPKeyPair keyPair = new PGPKeyPair(PGPPublicKey.RSA_GENERAL, pair, new Date());
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair,
            "Archive Tester <tester@example.org>", PGPEncryptedData.AES_128, PASS, true, null, null,
            new SecureRandom(), new BouncyCastleProvider());
        publicRing = new PGPPublicKeyRingCollection(Collections.singleton(rings.generatePublicKeyRing()));
        secretRing = new PGPSecretKeyRingCollection(Collections.singleton(rings.generateSecretKeyRing()));
        secretKey = rings.generateSecretKeyRing().getSecretKey();
        publicKey = secretKey.getPublicKey();
    }

    /**
     * Returns PASS for any key, so reading never stops to ask.
     */
    static final PGPSecretKeyPasswordListener KEY_PASSWORD = new PGPSecretKeyPasswordListener()
    {
        public char[] getSecretKeyPassword(PGPSecretKey key, int keyID)
        {
            return PASS;
        }
    };

    /**
     * Writes one.txt and dir/two.txt into an archive encrypted with AES-256 to publicKey and
     * signed with secretKey, through the stream writer or the file writer. close is called on the
     * concrete type. The FileOutputStream is closed separately once the archive is finished.
     */
    File write(boolean stream) throws Exception
    {
        File one = tmp.newFile("one.txt");
        Files.write(one.toPath(), "first entry\n".getBytes("US-ASCII"));
        File two = tmp.newFile("two.txt");
        Files.write(two.toPath(), "second entry\n".getBytes("US-ASCII"));
        File archive = tmp.newFile(stream ? "stream.pgp" : "file.pgp");
        PGPArchiveOutput out;
        FileOutputStream file = null;
        if (stream)
        {
            file = new FileOutputStream(archive);
            out = new PGPArchiveOutputStream(TestSession.create(), file);
        }
        else
            out = new PGPArchiveOutputFile(TestSession.create(), archive);
        out.setCryptAlgorithm(ArchiveEntry.CRYPT_AES_256);
        out.addRecipient(publicKey);
        out.setSignatureKey(secretKey, PASS);
        out.addFile(one, "one.txt");
        out.addFile(two, "dir/two.txt");
        if (out instanceof PGPArchiveOutputStream)
            ((PGPArchiveOutputStream)out).close();
        else
            ((PGPArchiveOutputFile)out).close();
        if (file != null)
            file.close();
        return archive;
    }

    @Test
    public void outputStreamToPgpFile() throws Exception
    {
        // Both rings are needed: the secret ring to decrypt and the public ring to verify the
        // signature.
        File archive = write(true);
        PGPFile pgp = new PGPFile(TestSession.create());
        pgp.setSecretKeyRing(secretRing, KEY_PASSWORD);
        pgp.setPublicKeyRing(publicRing);
        assertTrue(pgp.open(archive));
        assertEquals(2, pgp.size());
        // PGPFile gives random access, so the second entry is read without reading the first.
        PGPArchiveEntry entry = pgp.getEntry("dir/two.txt");
        InputStream in = pgp.getInputStream(entry);
        assertEquals("second entry\n", new String(readAll(in), "US-ASCII"));
        PGPSignatureInfo[] signatures = pgp.getSignatures();
        assertEquals(1, signatures.length);
        assertEquals("Archive Tester <tester@example.org>", signatures[0].getUserID());
        // The signature carries the key's user ID and checks as valid against the public ring.
        assertEquals(PGPSignatureInfo.STATUS_VALID, signatures[0].getStatus());
        pgp.close();
    }

    @Test
    public void outputFileToInputStream() throws Exception
    {
        File archive = write(false);
        // The input stream reads entries in order. getEntry(i) returns the entries seen so far, as
        // separate objects. readAll reads the current entry to its end.
        PGPArchiveInputStream in = new PGPArchiveInputStream(TestSession.create(), new ByteArrayInputStream(Files.readAllBytes(archive.toPath())));
        in.setSecretKeyRing(secretRing, KEY_PASSWORD);
        in.setPublicKeyRing(publicRing);
        assertEquals("one.txt", in.getNextEntry().getName());
        assertEquals("one.txt", in.getEntry(0).getName());
        assertEquals("first entry\n", new String(readAll(in), "US-ASCII"));
        assertEquals("dir/two.txt", in.getNextEntry().getName());
        assertNotSame(in.getEntry(0), in.getEntry(1));
        assertEquals("second entry\n", new String(readAll(in), "US-ASCII"));
        // null marks the end of the entries; the signature is checked only after that, once all
        // the data has been read.
        assertNull(in.getNextEntry());
        assertEquals(PGPSignatureInfo.STATUS_VALID, in.getSignatures()[0].getStatus());
        in.close();

        // without the secret key the archive does not open
        PGPFile pgp = new PGPFile(TestSession.create());
        pgp.setPublicKeyRing(publicRing);
        try
        {
            pgp.open(archive);
            org.junit.Assert.fail("opened without the key");
        }
        catch (com.ralrizo.archive.ArchiveException e)
        {
            assertTrue(e.getMessage().startsWith("Unable to locate PGP secret key"));
        }
        // without the public key the signature stays unverified
        pgp = new PGPFile(TestSession.create());
        pgp.setSecretKeyRing(secretRing, KEY_PASSWORD);
        assertTrue(pgp.open(archive));
        // With no public key to check against, the signature's slot in the array is null instead
        // of an info object.
        assertNull(pgp.getSignatures()[0]);
        pgp.close();
    }

    /** Made with gpg --symmetric (password "secret"): a plain literal packet, not a tar. */
    static final String PLAIN = "/com/ralrizo/archive/plain.txt.gpg";

    @Test
    public void symmetricMessageAsksAgainAfterAWrongPassword() throws Exception
    {
        PGPArchiveInputStream in = new PGPArchiveInputStream(TestSession.create(), PGPArchiveTest.class.getResourceAsStream(PLAIN));
        in.setPasswordListener(new PasswordListener()
        {
            public byte[] getPassword(Archive archive, ArchiveEntry entry, int action, int tries)
            {
                // tries 0 gives "wrong" and tries 1 gives "secret". From 2 onward it returns null,
                // which gives up, so the entry reads only if the reader asks again after the wrong
                // password.
                return tries < 2 ? (tries == 0 ? "wrong" : "secret").getBytes() : null;
            }
        });
        assertEquals("plain.txt", in.getNextEntry().getName());
        assertEquals("A plain message, not a tar.\n", new String(readAll(in), "US-ASCII"));
        in.close();
    }

    @Test
    public void pgpFileReadsAPlainMessageWhole() throws Exception
    {
        PGPFile pgp = new PGPFile(TestSession.create());
        // A symmetric message opens with the password set up front, and its single literal packet
        // becomes the entry plain.txt.
        pgp.setPassword("secret".toCharArray());
        assertTrue(pgp.open(new File(PGPArchiveTest.class.getResource(PLAIN).toURI())));
        InputStream in = pgp.getInputStream(pgp.getEntry("plain.txt"));
        assertEquals("A plain message, not a tar.\n", new String(readAll(in), "US-ASCII"));
        pgp.close();
    }

    static String read(PGPFile pgp, String name) throws Exception
    {
        return new String(readAll(pgp.getInputStream(pgp.getEntry(name))), "US-ASCII");
    }

    /**
     * With no temp files: a newer file freshens its entry, and a folder entry and the old entries
     * are saved under a new name; then, with temp files, each entry reads back after a save.
     */
    @Test
    public void pgpFileFreshensAndSavesAFolderUnderANewName() throws Exception
    {
        PGPFile pgp = new PGPFile(TestSession.create(), false);
        pgp.setSecretKeyRing(secretRing, KEY_PASSWORD);
        assertTrue(pgp.open(write(false)));
        File one = new File(tmp.getRoot(), "one.txt");
        Files.write(one.toPath(), "newer entry\n".getBytes("US-ASCII"));
        // Dates the file 60000 ms, one minute, after the stored entry, so freshen mode treats it
        // as newer and the entry gets STATUS_UPDATE.
        assertTrue(one.setLastModified(pgp.getEntry("one.txt").getModifiedDate() + 60000));
        pgp.setProcessMode(ArchiveFile.PROCESS_MODE_FRESHEN);
        assertEquals(ArchiveEntry.STATUS_UPDATE, pgp.addFile(one, "one.txt").getStatus());
        pgp.setProcessMode(ArchiveFile.PROCESS_MODE_ALL);
        // PROCESS_MODE_ALL adds the folder even though no entry for it exists yet.
        pgp.addFile(tmp.newFolder("folder"), "folder");
        File saved = new File(tmp.getRoot(), "saved.pgp");
        pgp.save(saved.getPath(), 0);
        // The open file still reads its old entries after save.
        assertEquals("second entry\n", read(pgp, "dir/two.txt"));
        pgp.close();

        pgp = new PGPFile(TestSession.create());
        // The saved archive is opened with no key rings set, and the folder is stored as
        // "folder/".
        assertTrue(pgp.open(saved));
        assertTrue(pgp.getEntry("folder/").isDirectory());
        pgp.save(new File(tmp.getRoot(), "again.pgp").getPath(), 0);
        assertEquals("second entry\n", read(pgp, "dir/two.txt"));
        assertEquals("newer entry\n", read(pgp, "one.txt"));
        pgp.close();
    }

    /**
     * With no password or recipient the caller's stream stays open; a signed message whose
     * literal packet is not compressed verifies.
     */
    @Test
    public void plainArchiveAndUncompressedSignedMessage() throws Exception
    {
        // A one-element array, so the anonymous stream can record that close was called.
        final boolean[] closed = { false };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        {
            @Override
            public void close()
            {
                closed[0] = true;
            }
        };
        File one = tmp.newFile("one.txt");
        Files.write(one.toPath(), "first entry\n".getBytes("US-ASCII"));
        // No recipient, password or signer is set. The check below shows that closing the archive
        // leaves the caller's stream open.
        PGPArchiveOutputStream out = new PGPArchiveOutputStream(TestSession.create(), bytes);
        out.addFile(one, "one.txt");
        out.close();
        assertFalse(closed[0]);
        PGPArchiveInputStream in = new PGPArchiveInputStream(TestSession.create(), new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("one.txt", in.getNextEntry().getName());
        assertEquals("first entry\n", new String(readAll(in), "US-ASCII"));
        in.close();

        // Builds a signed message by hand: a one-pass signature header, an uncompressed literal
        // packet, then the signature. BINARY_DOCUMENT signs the bytes exactly as given.
        byte[] text = "signed, not compressed\n".getBytes("US-ASCII");
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        PGPSignatureGenerator signer = new PGPSignatureGenerator(publicKey.getAlgorithm(), PGPUtil.SHA1, new BouncyCastleProvider());
        signer.initSign(PGPSignature.BINARY_DOCUMENT, secretKey.extractPrivateKey(PASS, new BouncyCastleProvider()));
        signer.generateOnePassVersion(false).encode(signed);
        OutputStream literal = new PGPLiteralDataGenerator().open(signed, PGPLiteralData.BINARY, "signed.txt", text.length, new Date());
        literal.write(text);
        literal.close();
        // The signer must see exactly the literal's bytes, or the reader would report the
        // signature as invalid.
        signer.update(text);
        signer.generate().encode(signed);
        in = new PGPArchiveInputStream(TestSession.create(), new ByteArrayInputStream(signed.toByteArray()));
        in.setPublicKeyRing(publicRing);
        assertEquals("signed.txt", in.getNextEntry().getName());
        assertEquals("signed, not compressed\n", new String(readAll(in), "US-ASCII"));
        assertNull(in.getNextEntry());
        // Verification needs only the public ring, and the result is checked after the last entry
        // has been read.
        assertEquals(PGPSignatureInfo.STATUS_VALID, in.getSignatures()[0].getStatus());
        in.close();
    }
}
