/*
 * Reads archives front to back with ZipArchiveInputStream. readStream opens a stream with the
 * password "secret" and a CrcResults listener, calls getNextEntry in a loop and drains each entry
 * into a "name:content" string. Meanwhile, CrcResults records the error code from each
 * checksum-check progress end. le and localHeader write little-endian fields and stored local
 * headers for hand-built archives. Trickle hands out one byte per read, so any lookahead must be
 * gathered over many short reads.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.Archive;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipDecryptTest.Passwords;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading archives as a stream with ZipArchiveInputStream, data descriptors included. */
public class ZipStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the CRC check results (PROGRESS_CHECK_SUM_CHECK) by entry name. */
    static class CrcResults implements ProgressListener
    {
        /**
         * One "name=error" string per finished CRC check, in the order the checks end; the tests
         * expect error 0 for each intact entry.
         */
        final List<String> results = new ArrayList<String>();

        public int onProgressBegin(Archive archive, ArchiveEntry entry, int type, Object param, long total)
        {
            return 0;
        }

        public int onProgress(Archive archive, ArchiveEntry entry, int type, Object param, long current, long total)
        {
            return 0;
        }

        public int onProgressEnd(Archive archive, ArchiveEntry entry, int type, Object param, int error)
        {
            // Only the checksum-check phase is recorded; other progress types end without a
            // record.
            if (type == PROGRESS_CHECK_SUM_CHECK)
                results.add(entry.getName() + "=" + error);
            return 0;
        }
    }

    /** Every entry's name and content, in stream order. */
    static List<String> readStream(byte[] zip, CrcResults crc) throws IOException
    {
        return readStream(new ByteArrayInputStream(zip), crc);
    }

    static List<String> readStream(java.io.InputStream zip, CrcResults crc) throws IOException
    {
        ZipArchiveInputStream in = new ZipArchiveInputStream(TestSession.create(), zip);
        // Passwords comes from ZipDecryptTest; "secret" opens the encrypted entries of these
        // archives.
        in.setPasswordListener(new Passwords("secret"));
        in.setProgressListener(crc);
        List<String> entries = new ArrayList<String>();
        ZipArchiveEntry entry;
        // getNextEntry returns null after the last entry, and each entry's data is read from in
        // itself. ISO-8859-1 keeps each byte as one char, so content is compared byte for byte.
        while ((entry = in.getNextEntry()) != null)
            entries.add(entry.getName() + ":" + new String(readAll(in), "ISO-8859-1"));
        in.close();
        return entries;
    }

    @Test
    public void readsEntriesInStreamOrder() throws IOException
    {
        String text = new String(resource("text.txt"), "ISO-8859-1");
        CrcResults crc = new CrcResults();
        List<String> entries = readStream(resource("infozip.zip"), crc);
        assertEquals("stored.txt:Hello, stored world!\n", entries.get(0));
        assertEquals("text.txt:" + text, entries.get(1));
        assertEquals("bzip2.txt:" + text, entries.get(2));
        assertEquals("dir/:", entries.get(3));
        // Index 4, dir/inner.txt, is not compared; secret.txt at index 5 must decrypt with the
        // listener's password.
        assertEquals("secret.txt:" + ZipDecryptTest.SECRET, entries.get(5));
        assertEquals(6, entries.size());
        // Each entry, the directory included, reports a CRC result, in stream order.
        assertEquals("[stored.txt=0, text.txt=0, bzip2.txt=0, dir/=0, dir/inner.txt=0, secret.txt=0]", crc.results.toString());

        // written to a pipe by Info-ZIP: deflated, sizes and CRC in a data descriptor
        crc = new CrcResults();
        // dd.zip holds a single entry named "-".
        assertEquals("[-:" + text + "]", readStream(resource("dd.zip"), crc).toString());
        assertEquals("[-=0]", crc.results.toString());

        // 7z: WinZip AES and Deflate64
        crc = new CrcResults();
        assertEquals("[aes.txt:" + ZipDecryptTest.SECRET + ", deflate64.txt:" + text + "]", readStream(resource("7zip.zip"), crc).toString());
        assertEquals("[aes.txt=0, deflate64.txt=0]", crc.results.toString());

        // written to a stream by ZipArchiveOutputStream: stored, AES with a password, data descriptors
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(TestSession.create(), bytes);
        out.setCompressMethod(0);
        out.setPassword("secret".getBytes());
        for (String name : new String[] { "a.txt", "b.txt" })
        {
            java.io.File file = tmp.newFile(name);
            java.nio.file.Files.write(file.toPath(), name.getBytes("US-ASCII"));
            out.addFile(file, name);
        }
        out.close();
        crc = new CrcResults();
        // Each file was written holding its own name, so content equals name.
        assertEquals("[a.txt:a.txt, b.txt:b.txt]", readStream(bytes.toByteArray(), crc).toString());
        assertEquals("[a.txt=0, b.txt=0]", crc.results.toString());
    }

    @Test
    public void strongEncryptionAsksAgainAfterAWrongPassword() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(TestSession.create(), bytes);
        out.setCryptAlgorithm(26128);
        out.setPassword("secret".getBytes());
        java.io.File file = tmp.newFile("a.txt");
        java.nio.file.Files.write(file.toPath(), "strong".getBytes("US-ASCII"));
        out.addFile(file, "a.txt");
        out.close();
        ZipArchiveInputStream in = new ZipArchiveInputStream(TestSession.create(), new ByteArrayInputStream(bytes.toByteArray()));
        // The listener answers "wrong" first and "secret" second; asked counts its calls, so 2
        // shows the reader asked again after the first password failed.
        Passwords passwords = new Passwords("wrong", "secret");
        in.setPasswordListener(passwords);
        assertEquals("a.txt", in.getNextEntry().getName());
        assertEquals("strong", new String(readAll(in), "US-ASCII"));
        assertEquals(2, passwords.asked);
        in.close();
    }

    /**
     * Writes the low `bytes` bytes of value, least significant first; write keeps the low 8 bits
     * of each shifted value. le(out, 0x04034b50, 4) gives 50 4b 03 04, "PK\3\4".
     */
    static void le(ByteArrayOutputStream out, long value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
            out.write((int)(value >>> (8 * i)));
    }

    static void localHeader(ByteArrayOutputStream out, String name, int flags, byte[] data, long crc) throws IOException
    {
        // Flag bit 3 (value 8) puts the CRC and sizes after the data, so the header carries zeros
        // for them, and the caller writes the descriptor.
        boolean descriptor = (flags & 8) != 0;
        le(out, 0x04034b50, 4);
        le(out, 10, 2);
        le(out, flags, 2);
        le(out, 0, 2);          // stored
        le(out, 0, 4);          // time and date
        // With the descriptor flag set, the crc argument is not used; the first call passes 0.
        le(out, descriptor ? 0 : crc, 4);
        le(out, descriptor ? 0 : data.length, 4);
        le(out, descriptor ? 0 : data.length, 4);
        le(out, name.length(), 2);
        le(out, 0, 2);
        out.write(name.getBytes("US-ASCII"));
        out.write(data);
    }

    @Test
    public void storedEntryWithADescriptorWithoutSignature() throws IOException
    {
        byte[] first = "first entry, stored, sizes after the data".getBytes("US-ASCII");
        byte[] second = "second".getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(first);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        localHeader(zip, "first.txt", 8, first, 0);
        // The descriptor has no 0x08074b50 signature, just CRC, compressed size and uncompressed
        // size of 4 bytes each. A stored entry whose header sizes are zero gives the reader no
        // length, so the end of its data must be found from these 12 bytes.
        le(zip, crc.getValue(), 4);
        le(zip, first.length, 4);
        le(zip, first.length, 4);
        crc.reset();
        crc.update(second);
        // The second header follows the descriptor directly, and no central directory is written,
        // so the stream ends after "second".
        localHeader(zip, "second.txt", 0, second, crc.getValue());
        CrcResults results = new CrcResults();
        assertEquals("[first.txt:first entry, stored, sizes after the data, second.txt:second]", readStream(zip.toByteArray(), results).toString());
        assertEquals("[first.txt=0, second.txt=0]", results.results.toString());
    }

    /** Hands out one byte a read and tells of none waiting, as a slow source may. */
    static class Trickle extends java.io.FilterInputStream
    {
        Trickle(byte[] data)
        {
            super(new ByteArrayInputStream(data));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // At most one byte per call, so any reader that expects a full buffer from one read
            // gets short reads.
            return super.read(b, off, Math.min(len, 1));
        }

        @Override
        public int available()
        {
            // Reporting 0 means readers can't use available to decide how much to read.
            return 0;
        }
    }

    @Test
    public void shortReadsFromASlowSource() throws Exception
    {
        // the data descriptor is found though the lookahead fills a few bytes at a time
        String text = new String(resource("text.txt"), "ISO-8859-1");
        CrcResults crc = new CrcResults();
        assertEquals("[-:" + text + "]", readStream(new Trickle(resource("dd.zip")), crc).toString());
        assertEquals("[-=0]", crc.results.toString());

        // the traditional encryption header
        ZipArchiveEntry entry = new ZipArchiveEntry();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new EncryptingOutputStream(bytes, entry, "secret".getBytes()).write(text.getBytes("ISO-8859-1"));
        DecryptingInputStream decrypt = new DecryptingInputStream(new Trickle(bytes.toByteArray()), entry);
        // The password check reads the encryption header ahead of the content one byte per call.
        assertTrue(decrypt.checkPassword("secret".getBytes()));
        assertEquals(text, new String(readAll(decrypt), "ISO-8859-1"));

        // an extra field list: id 20, length 8, data
        bytes.reset();
        le(bytes, 20, 2);
        le(bytes, 8, 4);
        bytes.write("12345678".getBytes("US-ASCII"));
        ZipExtraFieldList extra = new ZipExtraFieldList();
        // The list's byte count is passed, so readFrom knows how much of the stream belongs to the
        // list.
        extra.readFrom(new Trickle(bytes.toByteArray()), bytes.size());
        assertEquals("12345678", new String(extra.getField(0).getData(), "US-ASCII"));

        // the strong encryption verification data, written ahead of the content
        StrongEncryptionHeader master = new StrongEncryptionHeader(TestSession.create(), new EncryptionAlgorithms());
        master.configure(1, 26128, 256);
        master.unlock("secret".getBytes());
        byte[] iv = new byte[16];
        StrongEncryptionHeader header = master.deriveChild(iv);
        bytes.reset();
        java.io.OutputStream encrypt = header.createEncryptStream(bytes, iv);
        // The verification data is encrypted ahead of the text in the same stream. The decrypt
        // stream below returns only the text, so it must consume that data first; its size is set
        // on the header beforehand.
        encrypt.write(header.verificationData);
        encrypt.write(text.getBytes("ISO-8859-1"));
        // Closed before decrypting, so every encrypted byte is in the buffer.
        encrypt.close();
        header.verificationDataSize = (short)header.verificationData.length;
        assertEquals(text, new String(readAll(header.createDecryptStream(new Trickle(bytes.toByteArray()), iv)), "ISO-8859-1"));
    }

    @Test
    public void zip64DescriptorEndsTheEntryOnlyWithItsSize() throws IOException
    {
        // eight zero bytes after the first four, then a signed zip64 descriptor and a local header
        byte[] data = "abcd\0\0\0\0\0\0\0\0efgh".getBytes("ISO-8859-1");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        zip.write(data);
        // The descriptor records CRC 0 and both sizes as 16 in 8-byte fields, the zip64 form.
        // Ending the entry needs a size that matches the 16 bytes read, so the zero run at offset
        // 4 stays data.
        le(zip, 0x08074b50, 4);
        le(zip, 0, 4);
        le(zip, data.length, 8);
        le(zip, data.length, 8);
        localHeader(zip, "next.txt", 0, new byte[0], 0);
        DataDescriptorInputStream in = new DataDescriptorInputStream(new ByteArrayInputStream(zip.toByteArray()));
        in.startEntry(true);
        // All 16 bytes come back, the zero run included, and nothing of the descriptor.
        assertEquals(new String(data, "ISO-8859-1"), new String(readAll(in), "ISO-8859-1"));
    }

    @Test
    public void entriesLeftUnreadOrPartlyReadAreSkipped() throws IOException
    {
        // stored zips written to a stream: their data holds local headers, their sizes follow in descriptors
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(TestSession.create(), bytes);
        out.setCompressMethod(0);
        for (String name : new String[] { "a.zip", "b.zip", "c.zip" })
        {
            java.io.File file = tmp.newFile(name);
            // Each entry holds the bytes of infozip.zip, local headers and all, so skipping must
            // rely on the descriptor sizes, not on the first header signature found.
            java.nio.file.Files.write(file.toPath(), resource("infozip.zip"));
            out.addFile(file, name);
        }
        out.close();
        ZipArchiveInputStream in = new ZipArchiveInputStream(TestSession.create(), new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("a.zip", in.getNextEntry().getName());
        // a.zip was never read, so this call skips all of its data.
        assertEquals("b.zip", in.getNextEntry().getName());
        // Ten bytes of b.zip are read, and the next call skips the rest.
        assertEquals(10, in.read(new byte[10], 0, 10));
        assertEquals("c.zip", in.getNextEntry().getName());
        in.close();
    }
}
