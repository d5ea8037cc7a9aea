package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.fixture;
import static com.ralrizo.archive.zip.ZipReadTest.open;
import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.TestSession;
import com.ralrizo.dcl.ExplodeInputStream;
import com.ralrizo.dcl.ImplodeOutputStream;
import com.ralrizo.deflate.DeflateOutputStream;
import com.ralrizo.deflate.InflateInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The LZMA, DCL implode and deflate codecs, written by ZipArchiveOutputStream and read by ZipFile. */
public class ZipCodecTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Text with repeats near and far, plus noise: long enough to make the encoders refill. */
    static byte[] mixed(int size) throws IOException
    {
        byte[] text = resource("text.txt");
        byte[] data = new byte[size];
        Random random = new Random(3);
        for (int i = 0; i < size; i++)
            data[i] = random.nextInt(8) == 0 ? (byte)random.nextInt() : text[(i * 7 / 8) % text.length];
        return data;
    }

    /**
     * Writes text.txt by file (size known), the data and an empty entry streamed (size unknown),
     * then reads all three back with their CRC checked.
     */
    void writesAndReadsBack(int method, int level, byte[] data) throws IOException
    {
        byte[] text = resource("text.txt");
        File textFile = new File(tmp.getRoot(), "text.txt");
        Files.write(textFile.toPath(), text);
        File archive = new File(tmp.getRoot(), "m" + method + "l" + level + ".zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setCompressMethod(method, level);
        zip.addFile(textFile, "text.txt");
        zip.addEntry(zip.createArchiveEntry(null, "data.bin"), new ByteArrayInputStream(data));
        zip.addEntry(zip.createArchiveEntry(null, "empty.txt"), new ByteArrayInputStream(new byte[0]));
        zip.close();
        out.close();

        ZipFile read = open(archive);
        String[] names = { "text.txt", "data.bin", "empty.txt" };
        byte[][] expected = { text, data, new byte[0] };
        for (int i = 0; i < names.length; i++)
        {
            ZipArchiveEntry entry = read.getEntry(names[i]);
            assertEquals(names[i], method, entry.getCompressMethod());
            // for LZMA, bit 1 tells other readers (7-Zip refuses the entry without it) that an
            // end marker closes the data
            if (method == 14)
                assertEquals(names[i], 2, entry.getGeneralFlags() & 2);
            InputStream in = read.getInputStream(entry);
            assertArrayEquals(names[i], expected[i], readAll(in));
            assertTrue(names[i], read.verifyExtraction(in, entry));
        }
        read.close();
    }

    @Test(timeout = 60000)
    public void lzmaWrittenAndReadBack() throws IOException
    {
        writesAndReadsBack(14, 0, mixed(300000));
    }

    @Test
    public void lzmaZipMadeBy7zReads() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "lzma.zip"));
        ZipArchiveEntry entry = zip.getEntry("text.txt");
        assertEquals(14, entry.getCompressMethod());
        InputStream in = zip.getInputStream(entry);
        assertArrayEquals(resource("text.txt"), readAll(in));
        assertTrue(zip.verifyExtraction(in, entry));
        zip.close();
    }

    /** The level is the dictionary size, plus 1 for ASCII mode; 8191 bytes end on a 4095-byte block. */
    @Test(timeout = 60000)
    public void implodeInEachModeAndDictionaryReadsBack() throws IOException
    {
        for (int level : new int[] { 1024, 1025, 2048, 2049, 4096, 4097 })
            writesAndReadsBack(10, level, mixed(8191));
    }

    /**
     * binary.txt holds the example stream of zlib's blast.c; ascii.txt was imploded in ASCII mode
     * by node-pkware, a port of StormLib.
     */
    @Test
    public void knownDclStreamsDecode() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "dcl.zip"));
        assertEquals("AIAIAIAIAIAIA", new String(readAll(zip.getInputStream(zip.getEntry("binary.txt"))), "US-ASCII"));
        assertEquals("The quick brown fox jumps over the lazy dog; the quick brown fox jumps again.\n",
                new String(readAll(zip.getInputStream(zip.getEntry("ascii.txt"))), "US-ASCII"));
        zip.close();
    }

    @Test(timeout = 60000)
    public void deflateAndDeflate64WrittenAndReadBack() throws IOException
    {
        writesAndReadsBack(8, 9, mixed(300000));
        writesAndReadsBack(9, 9, mixed(300000));
    }

    /** Read as any InputStream is read: readAllBytes asks for 0 bytes once its buffer is full. */
    @Test(timeout = 20000)
    public void streamsReadToTheirEnd() throws IOException
    {
        byte[] data = mixed(20000);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflateOutputStream deflate = new DeflateOutputStream(deflated, 9, true);
        deflate.write(data);
        deflate.close();
        assertArrayEquals(data, new InflateInputStream(new ByteArrayInputStream(deflated.toByteArray()), true).readAllBytes());

        ByteArrayOutputStream imploded = new ByteArrayOutputStream();
        ImplodeOutputStream implode = new ImplodeOutputStream(imploded, 0, 4096);
        implode.write(data);
        implode.close();
        // a second close, as try-with-resources makes after an explicit one, writes nothing
        int size = imploded.size();
        implode.close();
        assertEquals(size, imploded.size());
        assertArrayEquals(data, new ExplodeInputStream(new ByteArrayInputStream(imploded.toByteArray())).readAllBytes());

        File archive = new File(tmp.getRoot(), "all.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setCompressMethod(8, 9);
        zip.addEntry(zip.createArchiveEntry(null, "data.bin"), new ByteArrayInputStream(data));
        zip.close();
        out.close();
        ZipFile read = open(archive);
        assertArrayEquals(data, read.getInputStream(read.getEntry("data.bin")).readAllBytes());
        read.close();
    }

    /** Length code 285 is 258 in deflate, and 3 plus 16 extra bits in deflate64. */
    @Test(timeout = 20000)
    public void lengthCode285InDeflateAndDeflate64() throws IOException
    {
        byte[] run = new byte[10000];
        Arrays.fill(run, (byte)'a');
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflateOutputStream deflate = new DeflateOutputStream(deflated, 9, true);
        deflate.write(run);
        deflate.close();
        assertArrayEquals(run, new InflateInputStream(new ByteArrayInputStream(deflated.toByteArray()), false).readAllBytes());

        // one fixed block: literal 'a', code 285 with extra bits 297, distance 1, end of block
        byte[] deflate64 = { 0x4b, 0x1c, 0x4d, 0x09, 0x00, 0x00 };
        assertArrayEquals(Arrays.copyOf(run, 301), new InflateInputStream(new ByteArrayInputStream(deflate64), true).readAllBytes());
    }

    /** A source that gives two bytes a read, and stored data cut short. */
    @Test(timeout = 20000)
    public void inflateReadsShortRefillsAndEndsCutData() throws IOException
    {
        byte[] data = mixed(200000);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflateOutputStream deflate = new DeflateOutputStream(deflated, 9, true);
        deflate.write(data);
        deflate.close();
        InputStream twoBytes = new FilterInputStream(new ByteArrayInputStream(deflated.toByteArray()))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        assertArrayEquals(data, new InflateInputStream(twoBytes, false).readAllBytes());

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        DeflaterOutputStream store = new DeflaterOutputStream(stored, new Deflater(0, true));
        store.write(data);
        store.close();
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(Arrays.copyOf(stored.toByteArray(), 10000)), false);
        in.readAllBytes();
        assertEquals(InflateInputStream.CMP_END_CMP, in.getResult());
    }
}
