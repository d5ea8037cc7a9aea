/*
 * Checks that line endings are rewritten both when an entry is written and when it is read back. A
 * text file with mixed LF and CRLF endings is written with DOS translation. It is then read
 * through ZipFile with no translation set, with UNIX and with MAC, and once more through
 * ZipArchiveInputStream from an in-memory copy. Changing the translation between getInputStream
 * calls changes what the next stream returns, so one entry serves every check.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.LineTranslate;
import com.ralrizo.archive.TestSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Line ends translated while writing (ZipArchiveOutputStream) and while reading (ZipFile, ZipArchiveInputStream). */
public class ZipLineTranslateTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void translatesOnWriteAndOnRead() throws Exception
    {
        File text = tmp.newFile("lines.txt");
        // Bare LF endings sit next to one CRLF, so the write path must turn each ending into CRLF
        // without doubling the CR already in "two\r\n".
        Files.write(text.toPath(), "one\ntwo\r\nthree\n".getBytes("US-ASCII"));
        File archive = new File(tmp.getRoot(), "lines.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        // Set before addFile, so the entry's data is translated as it is stored.
        zip.setLineTranslate(LineTranslate.DOS);
        zip.addFile(text, "lines.txt");
        zip.close();
        out.close();

        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipArchiveEntry entry = read.getEntry("lines.txt");
        // No translation is set on the reader yet, so this shows that the stored bytes themselves
        // carry CRLF.
        assertEquals("one\r\ntwo\r\nthree\r\n", new String(readAll(read.getInputStream(entry)), "US-ASCII"));
        // UNIX turns each CRLF back into LF, and MAC below turns each into a lone CR.
        read.setLineTranslate(LineTranslate.UNIX);
        assertEquals("one\ntwo\nthree\n", new String(readAll(read.getInputStream(entry)), "US-ASCII"));
        read.setLineTranslate(LineTranslate.MAC);
        assertEquals("one\rtwo\rthree\r", new String(readAll(read.getInputStream(entry)), "US-ASCII"));
        read.close();

        // The streaming reader gets the same archive bytes from memory and applies its own
        // translation setting.
        ZipArchiveInputStream in = new ZipArchiveInputStream(TestSession.create(), new ByteArrayInputStream(Files.readAllBytes(archive.toPath())));
        in.setLineTranslate(LineTranslate.UNIX);
        in.getNextEntry();
        assertEquals("one\ntwo\nthree\n", new String(readAll(in), "US-ASCII"));
        in.close();
    }
}
