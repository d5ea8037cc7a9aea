/*
 * Round-trips PPMd entries, method 98, through the zip reader and writer. One test reads an entry
 * from a fixture archive. The other writes a text file and a generated binary file at three model
 * orders and reads each one back. Every read pulls the whole stream, compares the bytes, then
 * passes that same consumed stream to verifyExtraction to check the entry.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.fixture;
import static com.ralrizo.archive.zip.ZipReadTest.open;
import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.TestSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PPMd variant I (method 98): a 7-Zip archive read back, and entries written and read back. */
public class PpmdZipTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void readsA7ZipPpmdEntry() throws IOException
    {
        // The fixture was made by 7-Zip, so this checks the reader against another tool's output.
        ZipFile zip = open(fixture(tmp, "ppmd.zip"));
        ZipArchiveEntry entry = zip.getEntry("text.txt");
        assertEquals(98, entry.getCompressMethod());
        InputStream in = zip.getInputStream(entry);
        assertArrayEquals(resource("text.txt"), readAll(in));
        // The stream has already been read to its end; verifyExtraction checks the entry with it.
        assertTrue(zip.verifyExtraction(in, entry));
        zip.close();
    }

    @Test(timeout = 60000)
    public void writesPpmdEntriesOfSeveralOrders() throws IOException
    {
        byte[] text = resource("text.txt");
        // Binary data: random bytes, then a run of repeated records
        byte[] binary = new byte[60000];
        new Random(5).nextBytes(binary);
        for (int i = 20000; i < binary.length; i++)
            binary[i] = (byte) (i % 251 < 8 ? binary[i % 251] : i / 251);
        File textFile = tmp.newFile("text.txt");
        Files.write(textFile.toPath(), text);
        File binaryFile = tmp.newFile("data.bin");
        Files.write(binaryFile.toPath(), binary);

        int[] orders = {2, 6, 16};
        File f = tmp.newFile("ppmd-out.zip");
        try (FileOutputStream out = new FileOutputStream(f))
        {
            ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
            for (int order : orders)
            {
                // The second argument is the level, used here as the model order; it applies to
                // both addFile calls that follow, until the next loop pass changes it.
                zip.setCompressMethod(98, order);
                zip.addFile(textFile, "text" + order + ".txt");
                zip.addFile(binaryFile, "data" + order + ".bin");
            }
            zip.close();
        }

        ZipFile zip = open(f);
        for (int order : orders)
        {
            ZipArchiveEntry entry = zip.getEntry("text" + order + ".txt");
            assertEquals(98, entry.getCompressMethod());
            // Only the text gets a size check, below a third of its length; the binary file is
            // checked for an exact round trip only.
            assertTrue(entry.getCompressSize() < text.length / 3);
            InputStream in = zip.getInputStream(entry);
            assertArrayEquals(text, readAll(in));
            assertTrue(zip.verifyExtraction(in, entry));

            entry = zip.getEntry("data" + order + ".bin");
            assertEquals(98, entry.getCompressMethod());
            in = zip.getInputStream(entry);
            assertArrayEquals(binary, readAll(in));
            assertTrue(zip.verifyExtraction(in, entry));
        }
        zip.close();
    }
}
