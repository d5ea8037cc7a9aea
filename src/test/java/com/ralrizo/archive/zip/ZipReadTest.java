/*
 * Reads archives made by other tools or built by hand, and checks listing, extraction by each
 * compression method, CRC verification and entry counts. fixture copies a classpath resource into
 * the temporary folder, resource loads one into memory, readAll drains any stream, and open
 * returns a ZipFile that must open successfully. readAll and resource are static and are imported
 * by the other test classes. Method 16 has no writer, so two tests pack its blocks bit by bit. One
 * wraps a large block in a hand-written zip; the other feeds small blocks straight to
 * CmpscInputStream.
 */
package com.ralrizo.archive.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.Archive;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.EntryFilterListener;
import com.ralrizo.archive.TestSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading archives made by other tools: listing, every compression method, CRC checks. */
public class ZipReadTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies a resource from under /com/ralrizo/archive/ into the temporary folder for tests that
     * need a real file path, replacing any file of the same name.
     */
    static File fixture(TemporaryFolder tmp, String name) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        // try-with-resources closes the resource stream even when the copy throws.
        try (InputStream in = ZipReadTest.class.getResourceAsStream("/com/ralrizo/archive/" + name))
        {
            Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    static byte[] resource(String name) throws IOException
    {
        try (InputStream in = ZipReadTest.class.getResourceAsStream("/com/ralrizo/archive/" + name))
        {
            return readAll(in);
        }
    }

    /**
     * Loops until read returns zero or less, so both end of stream (-1) and an empty read stop it.
     * The stream is left open, and tests pass it to verifyExtraction after draining it.
     */
    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static ZipFile open(File f) throws IOException
    {
        // A new session per ZipFile keeps state from earlier tests out; assertTrue fails the test
        // at once if open reports false.
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(f));
        return zip;
    }

    @Test
    public void listsNamesSizesAndComment() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        List<String> names = new ArrayList<String>();
        for (Enumeration<? extends ZipArchiveEntry> e = zip.entries(); e.hasMoreElements(); )
            names.add(e.nextElement().getName());
        // Sorted so the comparison does not depend on enumeration order; the six names include the
        // directory entry "dir/".
        Collections.sort(names);
        assertEquals("[bzip2.txt, dir/, dir/inner.txt, secret.txt, stored.txt, text.txt]", names.toString());
        assertEquals("Fixture comment", zip.getComment());
        assertEquals(6, zip.size());
        assertFalse(zip.isFileNameEncrypted());
        ZipArchiveEntry text = zip.getEntry("text.txt");
        // text.txt is deflated (method 8): 2688 bytes stored in 477.
        assertEquals(2688, text.getSize());
        assertEquals(477, text.getCompressSize());
        assertEquals(8, text.getCompressMethod());
        assertTrue(zip.getEntry("dir/").isDirectory());
        // The encryption flag is per entry: secret.txt has it and text.txt does not.
        assertTrue(zip.getEntry("secret.txt").isEncrypted());
        assertFalse(text.isEncrypted());
        zip.close();
    }

    /**
     * The timeout stops a decoder that loops instead of ending.
     */
    @Test(timeout = 20000)
    public void extractsStoredDeflateDeflate64AndBzip2() throws IOException
    {
        byte[] text = resource("text.txt");
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        // Method numbers checked here are 0 stored, 12 bzip2, and 9 Deflate64 in the 7-Zip
        // fixture; the deflated and bzip2 entries must decode to exactly the text.txt resource.
        assertEquals(0, zip.getEntry("stored.txt").getCompressMethod());
        assertEquals("Hello, stored world!\n", new String(readAll(zip.getInputStream(zip.getEntry("stored.txt"))), "US-ASCII"));
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("text.txt"))));
        assertEquals(12, zip.getEntry("bzip2.txt").getCompressMethod());
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("bzip2.txt"))));
        File out = tmp.newFolder("out");
        // extractFile writes the entry under the folder at its own name, so the copy is read back
        // from out/text.txt.
        assertTrue(zip.extractFile(zip.getEntry("text.txt"), out.getPath(), null, 0));
        assertArrayEquals(text, Files.readAllBytes(new File(out, "text.txt").toPath()));
        zip.close();

        zip = open(fixture(tmp, "7zip.zip"));
        assertEquals(9, zip.getEntry("deflate64.txt").getCompressMethod());
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("deflate64.txt"))));
        zip.close();
    }

    /** The replace listener renames the entry whose file exists: it goes to the new name. */
    @Test
    public void replaceListenerRenameKeepsTheExistingFile() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        File out = tmp.newFolder("out");
        // A file with the entry's name already exists, so extraction goes through onReplaceEntry.
        Files.write(new File(out, "text.txt").toPath(), "old".getBytes("US-ASCII"));
        zip.setEntryFilterListener(new EntryFilterListener()
        {
            public int onFilterEntry(Archive archive, ArchiveEntry entry, int type)
            {
                return STATUS_OK;
            }

            public int onReplaceEntry(Archive archive, ArchiveEntry oldEntry, ArchiveEntry newEntry, int type)
            {
                // Renaming newEntry sends the extracted data to renamed.txt, and the existing
                // text.txt is not overwritten.
                newEntry.setName("renamed.txt");
                return STATUS_OK;
            }
        });
        assertTrue(zip.extractFile(zip.getEntry("text.txt"), out.getPath(), null, 0));
        assertEquals("old", new String(Files.readAllBytes(new File(out, "text.txt").toPath()), "US-ASCII"));
        assertArrayEquals(resource("text.txt"), Files.readAllBytes(new File(out, "renamed.txt").toPath()));
        zip.close();
    }

    @Test
    public void damagedDataFailsTheCrcCheck() throws IOException
    {
        byte[] bytes = resource("infozip.zip");
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset in the
        // archive.
        int at = new String(bytes, "ISO-8859-1").indexOf("Hello, stored");
        // XOR with 0x20 flips the ASCII case bit: 'H' (0x48) becomes 'h' (0x68). The stored data
        // still reads, but it no longer matches the recorded CRC.
        bytes[at] ^= 0x20;
        File f = tmp.newFile("damaged.zip");
        Files.write(f.toPath(), bytes);
        ZipFile zip = open(f);
        ZipArchiveEntry entry = zip.getEntry("stored.txt");
        InputStream in = zip.getInputStream(entry);
        // Reading returns the damaged bytes without an error; the mismatch is reported only when
        // verifyExtraction is called on the drained stream.
        assertEquals("hello, stored world!\n", new String(readAll(in), "US-ASCII"));
        assertFalse(zip.verifyExtraction(in, entry));
        // extractFile reports the same CRC failure by returning false.
        assertFalse(zip.extractFile(entry, tmp.newFolder("out").getPath(), null, 0));

        // An undamaged entry of the same archive still verifies, so the failure stays with the
        // damaged entry.
        entry = zip.getEntry("text.txt");
        in = zip.getInputStream(entry);
        readAll(in);
        assertTrue(zip.verifyExtraction(in, entry));
        zip.close();
    }

    /**
     * Method 16 has no writer anywhere, so the entry is built here: a stored dictionary, 9-bit
     * symbols packed high bit first, and a zip written by hand around it.
     */
    @Test(timeout = 20000)
    public void extractsMethod16() throws IOException
    {
        // header: version 1, literal flag with 9-bit symbols, 258 raw dictionary entries
        ByteBuffer block = ByteBuffer.allocate(6 + 258 * 8 + 3000).order(ByteOrder.LITTLE_ENDIAN);
        // The dictionary length follows the two header bytes as a little-endian int: 258 entries
        // of 8 bytes, 2064 in all.
        block.put((byte)1).put((byte)0x89).putInt(258 * 8);
        // Entry n starts at n * 8; all bytes outside entries 1, 256 and 257 stay zero.
        byte[] dict = new byte[258 * 8];
        // entry 1: a 4-byte literal run; symbol 256: a 5-byte literal run
        System.arraycopy(new byte[] { 4, 'a', 'b', 'c', 'd' }, 0, dict, 8, 5);
        System.arraycopy(new byte[] { 5, 'h', 'e', 'l', 'l', 'o' }, 0, dict, 256 * 8, 6);
        // symbol 257: 3 bytes "xyz" at position 4 (7 in all), then chain to entry 1 for 0 to 3
        System.arraycopy(new byte[] { 0x60, 1, 'x', 'y', 'z', 0, 0, 4 }, 0, dict, 257 * 8, 8);
        block.put(dict);
        // Values below 256 decode to themselves and 256 and 257 come from the dictionary: "Hi " +
        // "hello" + "!" + "abcdxyz" + "hello" gives the 21-byte unit below.
        int[] symbols = { 'H', 'i', ' ', 256, '!', 257, 256 };
        String unit = "Hi hello!abcdxyzhello";
        // 300 rounds give more than one 4096-byte read, so reads end both in place and in the window
        StringBuilder expected = new StringBuilder();
        // bits holds the packed symbols, and count is how many of its low bits are not yet
        // written. Each symbol adds 9 bits, and each full byte is taken from the top of those
        // pending bits. Older bits are never cleared; they shift off the top of the long, and the
        // (byte) cast keeps only the 8 bits being written.
        long bits = 0;
        int count = 0;
        // 300 rounds of 7 symbols give 2100 symbols, that is 18900 bits or 2363 bytes, which fits
        // the 3000 bytes reserved; they decode to 6300 bytes.
        for (int round = 0; round < 300; round++)
        {
            expected.append(unit);
            for (int symbol : symbols)
            {
                bits = (bits << 9) | symbol;
                for (count += 9; count >= 8; count -= 8)
                    block.put((byte)(bits >> (count - 8)));
            }
        }
        // The remaining bits, fewer than 8, move to the top of a final byte padded with zero bits;
        // after 18900 bits, 4 remain.
        if (count > 0)
            block.put((byte)(bits << (8 - count)));
        // Only the filled part of the buffer, position() bytes, becomes the entry data.
        byte[] data = Arrays.copyOf(block.array(), block.position());
        byte[] plain = expected.toString().getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        // The CRC of the expected text goes into both headers, so verifyExtraction can check the
        // decoded output.
        crc.update(plain);

        // local header and data, then the central directory record and its end
        byte[] name = "m16.txt".getBytes("US-ASCII");
        ByteBuffer zip = ByteBuffer.allocate(200 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Pass 0 writes the local header followed by the data, and pass 1 writes the central
        // directory record for the same entry. The fields the two share are written once, in the
        // loop body.
        for (int central = 0; central < 2; central++)
        {
            zip.putInt(central == 0 ? 0x04034b50 : 0x02014b50);
            // Only the central record has the "version made by" field ahead of "version needed".
            if (central == 1)
                zip.putShort((short)20);
            // Fields in order: version needed 20, flags 0, method 16, a fixed 4-byte time and
            // date, CRC, compressed size, uncompressed size, name length and an extra length of 0.
            zip.putShort((short)20).putShort((short)0).putShort((short)16).putInt(0x00210000)
                .putInt((int)crc.getValue()).putInt(data.length).putInt(plain.length)
                .putShort((short)name.length).putShort((short)0);
            if (central == 1)
                zip.putLong(0).putShort((short)0).putInt(0); // comment, disk, attributes, offset 0
            zip.put(name);
            if (central == 0)
                zip.put(data);
        }
        // The end record lists disks 0 and one entry, both on this disk and in all. The central
        // directory size is 46 + 7 = 53, the fixed header plus the name. Its offset, 30 + name +
        // data, points just past the local header and data. The comment length is 0.
        zip.putInt(0x06054b50).putInt(0).putShort((short)1).putShort((short)1).putInt(46 + name.length)
            .putInt(30 + name.length + data.length).putShort((short)0);
        File f = tmp.newFile("m16.zip");
        Files.write(f.toPath(), Arrays.copyOf(zip.array(), zip.position()));

        ZipFile read = open(f);
        ZipArchiveEntry entry = read.getEntry("m16.txt");
        // The method must come from the hand-built headers for the data to go through the method
        // 16 decoder.
        assertEquals(16, entry.getCompressMethod());
        InputStream in = read.getInputStream(entry);
        assertArrayEquals(plain, readAll(in));
        // The stream is drained, so the CRC of all decoded bytes is compared with the header.
        assertTrue(read.verifyExtraction(in, entry));
        read.close();
    }

    /** A method 16 block: version 1, 9-bit symbols, an 8-byte raw dictionary, then the symbols. */
    static byte[] method16(int... symbols)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 14 header bytes: version 1, flag byte 0x89, a dictionary length of 8 as a little-endian
        // int, then 8 zero dictionary bytes.
        out.write(new byte[] { 1, (byte)0x89, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 14);
        // Uses the same high-bit-first 9-bit packing as extractsMethod16, in an int; write keeps
        // only the low 8 bits of its argument. 'H', 'i', '!' take 27 bits, giving 3 full bytes and
        // a fourth byte with 3 bits and zero padding.
        int bits = 0;
        int count = 0;
        for (int symbol : symbols)
        {
            bits = (bits << 9) | symbol;
            for (count += 9; count >= 8; count -= 8)
                out.write(bits >> (count - 8));
        }
        if (count > 0)
            out.write(bits << (8 - count));
        return out.toByteArray();
    }

    @Test(timeout = 20000)
    public void method16EndsWithMinusOneAndFailsOnACorruptSymbol() throws IOException
    {
        // A clean block decodes to "Hi!", and then read returns -1, which ends readAllBytes.
        InputStream in = new CmpscInputStream(new java.io.ByteArrayInputStream(method16('H', 'i', '!')));
        assertEquals("Hi!", new String(in.readAllBytes(), "US-ASCII"));

        // symbol 300 has no entry in the 8-byte dictionary, read through the window and directly
        for (int size : new int[] { 100, 1000 })
        {
            in = new CmpscInputStream(new java.io.ByteArrayInputStream(method16('H', 'i', 300, '!')));
            // The loop must not end normally: symbol 300 must raise an IOException, or fail is
            // reached.
            try
            {
                while (in.read(new byte[size], 0, size) >= 0)
                {
                }
                org.junit.Assert.fail("a corrupt symbol read as the end of the data");
            }
            catch (IOException e)
            {
                // The exact message is part of the check.
                assertEquals("Corrupt symbol in compressed data", e.getMessage());
            }
        }
    }

    @Test
    public void entryCountsPast32767() throws IOException
    {
        // 40000 entries and a 40000-byte comment still fit the classic end record
        File archive = new File(tmp.getRoot(), "many.zip");
        // The JDK's own writer makes this archive. 40000 is above 32767, so a signed 16-bit read
        // of the count or the comment length would give -25536.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive)))
        {
            for (int i = 0; i < 40000; i++)
            {
                out.putNextEntry(new java.util.zip.ZipEntry(Integer.toString(i)));
                out.closeEntry();
            }
            out.setComment("c".repeat(40000));
        }
        ZipFile zip = open(archive);
        assertEquals(40000, zip.size());
        assertEquals(40000, zip.getComment().length());
        zip.close();

        // a total past 65535 with fewer entries on this disk goes to a zip64 record
        EndOfCentralDirectory end = new EndOfCentralDirectory();
        end.entriesOnDisk = 100;
        end.totalEntries = 70000;
        File record = new File(tmp.getRoot(), "end.bin");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(record))
        {
            end.writeTo(out, 0);
        }
        end = new EndOfCentralDirectory();
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(record, "r"))
        {
            // readFrom gets the open file and its length and returns true once it has found and
            // parsed the record.
            assertTrue(end.readFrom(in, record.length()));
        }
        assertEquals(70000, end.totalEntries);
    }

    @Test
    public void zipFileInfoLoadClosesTheFile() throws IOException
    {
        File f = fixture(tmp, "infozip.zip");
        assertTrue(new ZipFileInfo(TestSession.create()).load(f));
        // /proc/self/fd, present on Linux, lists this process's open descriptors as links; if one
        // resolves to the fixture, load left the file open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(f.getCanonicalPath().equals(fd.getCanonicalPath()));
    }
}
