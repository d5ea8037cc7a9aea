/*
 * Signs archives while writing and checks the signatures when reading them back. A key store from
 * ZipWriteTest supplies the "tester" key and certificate. Entries are stored with method 0, which
 * leaves the text readable in the archive bytes for the tampering below. verifies reopens a
 * changed copy, drains its entry and returns verifyExtraction's result. entrySignatureData and
 * entrySignatureOffset walk the last central header's extra fields to find field 21. The last test
 * writes and reads a version 2 record through DataListener directly.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.TestSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signing on write (setSignatureCert) and verifying on read (getSignatures, verifyExtraction). */
public class ZipSignatureTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signedArchiveVerifiesAndATamperedEntryFails() throws Exception
    {
        KeyStore ks = ZipWriteTest.keyStore();
        File text = new File(tmp.getRoot(), "text.txt");
        Files.write(text.toPath(), resource("text.txt"));
        File archive = new File(tmp.getRoot(), "signed.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setCompressMethod(0);
        // The key and certificate come from the key store under the alias "tester", opened with
        // its password.
        zip.setSignatureCert(ks, "tester", "changeit".toCharArray());
        zip.addFile(text, "a.txt");
        zip.close();
        out.close();

        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipArchiveEntry entry = read.getEntry("a.txt");
        assertTrue(entry.isSigned());
        // The entry carries one signature, whose certificate must be the one from the key store.
        ZipSignature[] signatures = read.getSignatures(entry);
        assertEquals(1, signatures.length);
        X509Certificate cert = (X509Certificate)ks.getCertificate("tester");
        assertEquals(cert, signatures[0].getCertificate().getCertificate());
        // null asks for the archive's central signatures instead of one entry's.
        ZipSignature[] central = read.getSignatures(null);
        assertEquals(ZipSignature.STATUS_VALID, central[0].getStatus());
        InputStream in = read.getInputStream(entry);
        assertArrayEquals(resource("text.txt"), readAll(in));
        assertTrue(read.verifyExtraction(in, entry));
        read.close();

        // one byte of the entry's data changed: the CRC and the signature fail
        byte[] bytes = Files.readAllBytes(archive.toPath());
        byte[] tampered = bytes.clone();
        // ISO-8859-1 maps each byte to one char, so the index of "alpha" in the stored text is its
        // byte offset.
        tampered[new String(bytes, "ISO-8859-1").indexOf("alpha")] = 'A';
        assertFalse(verifies(tampered));

        // one byte of the entry's signature changed: the CRC still holds, the signature fails
        tampered = bytes.clone();
        // XOR with 1 flips the low bit of the first signature byte, leaving the entry data and its
        // CRC as they were.
        tampered[entrySignatureOffset(bytes)] ^= 1;
        assertFalse(verifies(tampered));
        // The unchanged bytes still verify, so both failures above come from the changes and not
        // from verifies itself.
        assertTrue(verifies(bytes));

        // the record names SHA-256 (0x800C) while its block holds a SHA-1 digest: a shorter block
        tampered = bytes.clone();
        // data + 2 is the low byte of the 2-byte algorithm id that follows the 2-byte version.
        tampered[entrySignatureData(bytes) + 2] = 0x0C;
        assertFalse(verifies(tampered));
    }

    boolean verifies(byte[] bytes) throws Exception
    {
        // Each call writes to a new temporary file, so the tampered copies in one test don't
        // overwrite each other.
        File archive = tmp.newFile();
        Files.write(archive.toPath(), bytes);
        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipArchiveEntry entry = read.getEntry("a.txt");
        InputStream in = read.getInputStream(entry);
        // Only the length is compared, because a tampered copy decodes to the same number of bytes
        // even when one of them differs.
        assertEquals(resource("text.txt").length, readAll(in).length);
        boolean verified = read.verifyExtraction(in, entry);
        read.close();
        return verified;
    }

    /** The data of extra field 21 in the central header: version, algorithm, issuer, signature. */
    static int entrySignatureData(byte[] zip)
    {
        // The last "PK\1\2" is the central header of the single entry. Offset 28 holds its name
        // length, and the fixed part is 46 bytes, so the extra fields begin at pos + 46 + name
        // length.
        int pos = new String(zip, java.nio.charset.StandardCharsets.ISO_8859_1).lastIndexOf("PK\1\2");
        int extra = pos + 46 + le16(zip, pos + 28);
        // Each extra field is a 2-byte id and a 2-byte length followed by that many bytes. The
        // walk has no end bound, so field 21 must be present.
        while (le16(zip, extra) != 21)
            extra += 4 + le16(zip, extra + 2);
        // Adding 4 skips the field's id and length.
        return extra + 4;
    }

    /** The first signature byte of extra field 21 in the central header. */
    static int entrySignatureOffset(byte[] zip)
    {
        int data = entrySignatureData(zip);
        // A 2-byte length at data + 4 gives the size of the issuer bytes at data + 6, and 2 more
        // bytes come before the signature; with 20 issuer bytes the signature starts at data + 28.
        int issuerSerial = le16(zip, data + 4);
        return data + 6 + issuerSerial + 2;
    }

    static int le16(byte[] b, int at)
    {
        // Unsigned little-endian 16-bit value: the low byte first, each byte masked with 0xFF so
        // it is not sign-extended.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    @Test
    public void archiveSignedWithoutItsCertificateOpensUnverified() throws Exception
    {
        KeyStore ks = ZipWriteTest.keyStore();
        File text = new File(tmp.getRoot(), "text.txt");
        Files.write(text.toPath(), resource("text.txt"));
        File archive = new File(tmp.getRoot(), "signed.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setCompressMethod(0);
        // The certificate and private key are passed directly, with null as the third argument.
        zip.setSignatureCert((X509Certificate)ks.getCertificate("tester"), ks.getKey("tester", "changeit".toCharArray()), null);
        zip.addFile(text, "a.txt");
        zip.close();
        out.close();

        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipSignature central = read.getSignatures(null)[0];
        // The certificate cannot be recovered from the archive, so the central signature reads
        // STATUS_INVALID, while the entry data still reads in full.
        assertEquals(null, central.getCertificate());
        assertEquals(ZipSignature.STATUS_INVALID, central.getStatus());
        ZipArchiveEntry entry = read.getEntry("a.txt");
        InputStream in = read.getInputStream(entry);
        assertArrayEquals(resource("text.txt"), readAll(in));
        assertEquals(null, read.getSignatures(entry)[0].getCertificate());
        read.close();
    }

    /** A version 2 record has flags and extra data after the signature. */
    @Test
    public void version2RecordWritesAndReadsBack() throws Exception
    {
        DataListener sign = new DataListener(TestSession.create());
        sign.setCertificate((X509Certificate)ZipWriteTest.keyStore().getCertificate("tester"));
        sign.version = 2;
        sign.flags = 5;
        sign.signature = new byte[] { 1, 2, 3 };
        sign.extraData = new byte[] { 7, 8 };
        // getSize(0) gives the record length up front; write must fill exactly that many bytes and
        // return the count.
        byte[] record = new byte[sign.getSize(0)];
        assertEquals(record.length, sign.write(record, 0, 0));
        DataListener read = new DataListener(TestSession.create());
        // A fresh listener must take in the same byte count and recover flags, signature and
        // extraData, the fields that follow the signature in version 2.
        assertEquals(record.length, read.read(record, 0, 0));
        assertEquals(5, read.flags);
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.signature);
        assertArrayEquals(new byte[] { 7, 8 }, read.extraData);
    }
}
