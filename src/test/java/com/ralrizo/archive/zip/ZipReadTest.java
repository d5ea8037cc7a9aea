package com.ralrizo.archive.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.TestSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading archives made by other tools: listing, every compression method, CRC checks. */
public class ZipReadTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File fixture(TemporaryFolder tmp, String name) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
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
        Collections.sort(names);
        assertEquals("[bzip2.txt, dir/, dir/inner.txt, secret.txt, stored.txt, text.txt]", names.toString());
        assertEquals("Fixture comment", zip.getComment());
        assertEquals(6, zip.size());
        assertFalse(zip.isFileNameEncrypted());
        ZipArchiveEntry text = zip.getEntry("text.txt");
        assertEquals(2688, text.getSize());
        assertEquals(477, text.getCompressSize());
        assertEquals(8, text.getCompressMethod());
        assertTrue(zip.getEntry("dir/").isDirectory());
        assertTrue(zip.getEntry("secret.txt").isEncrypted());
        assertFalse(text.isEncrypted());
        zip.close();
    }

    @Test(timeout = 20000)
    public void extractsStoredDeflateDeflate64AndBzip2() throws IOException
    {
        byte[] text = resource("text.txt");
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        assertEquals(0, zip.getEntry("stored.txt").getCompressMethod());
        assertEquals("Hello, stored world!\n", new String(readAll(zip.getInputStream(zip.getEntry("stored.txt"))), "US-ASCII"));
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("text.txt"))));
        assertEquals(12, zip.getEntry("bzip2.txt").getCompressMethod());
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("bzip2.txt"))));
        File out = tmp.newFolder("out");
        assertTrue(zip.extractFile(zip.getEntry("text.txt"), out.getPath(), null, 0));
        assertArrayEquals(text, Files.readAllBytes(new File(out, "text.txt").toPath()));
        zip.close();

        zip = open(fixture(tmp, "7zip.zip"));
        assertEquals(9, zip.getEntry("deflate64.txt").getCompressMethod());
        assertArrayEquals(text, readAll(zip.getInputStream(zip.getEntry("deflate64.txt"))));
        zip.close();
    }

    @Test
    public void damagedDataFailsTheCrcCheck() throws IOException
    {
        byte[] bytes = resource("infozip.zip");
        int at = new String(bytes, "ISO-8859-1").indexOf("Hello, stored");
        bytes[at] ^= 0x20;
        File f = tmp.newFile("damaged.zip");
        Files.write(f.toPath(), bytes);
        ZipFile zip = open(f);
        ZipArchiveEntry entry = zip.getEntry("stored.txt");
        InputStream in = zip.getInputStream(entry);
        assertEquals("hello, stored world!\n", new String(readAll(in), "US-ASCII"));
        assertFalse(zip.verifyExtraction(in, entry));

        entry = zip.getEntry("text.txt");
        in = zip.getInputStream(entry);
        readAll(in);
        assertTrue(zip.verifyExtraction(in, entry));
        zip.close();
    }
}
