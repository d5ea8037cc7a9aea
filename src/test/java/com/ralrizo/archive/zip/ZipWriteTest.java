/*
 * Writes archives through three writers and reopens most results with a fresh ZipFile to check
 * their names, contents, comments and which password or key opens them. The three writers are a
 * stream writer, a path-based file writer and an opened ZipFile that is edited and saved. Most
 * read-back checks go through assertReadsBack. The tests share only the per-test temporary folder,
 * in which text() writes the resource text once and returns the same file afterwards. keyStore()
 * reads a PKCS12 store from the classpath, whose certificate encrypts entries and whose private
 * key, unlocked through a password listener, opens them.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static com.ralrizo.archive.zip.ZipReadTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrizo.archive.ItemFilter;
import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.SplitArchiveListener;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipDecryptTest.Passwords;

import java.io.ByteArrayOutputStream;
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
    /**
     * A fresh folder for each test method, removed by JUnit afterwards, so archives and segments
     * from one test never meet another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text.txt from the resource only when it is missing, so later calls in the same test
     * return that file with any timestamp a test set on it; copiedFilterKeepsTheReferenceTime
     * depends on this.
     */
    File text() throws IOException
    {
        File f = new File(tmp.getRoot(), "text.txt");
        if (!f.exists())
            Files.write(f.toPath(), resource("text.txt"));
        return f;
    }

    /**
     * Expects the given names to be the archive's whole content, each holding expected; a non-null
     * password goes in as a listener after open but before any entry stream is read.
     */
    static void assertReadsBack(File archive, byte[] expected, String password, String... names) throws IOException
    {
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(archive));
        if (password != null)
            zip.setPasswordListener(new Passwords(password));
        // size() must equal the name count, so an archive with an extra entry fails here even when
        // every named entry reads correctly.
        assertEquals(names.length, zip.size());
        for (String name : names)
        {
            ZipArchiveEntry entry = zip.getEntry(name);
            InputStream in = zip.getInputStream(entry);
            assertArrayEquals(name, expected, readAll(in));
            // verifyExtraction gets the stream only after readAll has drained it.
            assertTrue(name, zip.verifyExtraction(in, entry));
        }
        zip.close();
    }

    @Test
    public void outputStreamWithEachEncryption() throws IOException
    {
        byte[] text = resource("text.txt");
        // { method, algorithm }: none, traditional, AES-256, AES-128 and 3DES, the strong ones with a password
        int[][] cases = { { 0, 0 }, { 12, 1 }, { 8, 26128 }, { 12, 26126 }, { 0, 26115 } };
        // Each case writes the same two entries to its own file named from both numbers, e.g.
        // m12c1.zip for the second case, so a failing case's archive can be told apart in the
        // folder.
        for (int[] c : cases)
        {
            File archive = new File(tmp.getRoot(), "m" + c[0] + "c" + c[1] + ".zip");
            OutputStream out = new FileOutputStream(archive);
            ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
            zip.setCompressMethod(c[0]);
            zip.setCryptAlgorithm(c[1]);
            // Only the encrypting cases get a password, yet the reader is handed "secret" for
            // every case, the unencrypted one included.
            if (c[1] != 0)
                zip.setPassword("secret".getBytes());
            zip.addFile(text(), "a.txt");
            zip.addFile(text(), "b.txt");
            zip.close();
            out.close();
            assertReadsBack(archive, text, "secret", "a.txt", "b.txt");
        }
    }

    /**
     * The store's "changeit" password is the answer the listeners below give for its key.
     */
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
        zip.setCryptAlgorithm(26128);
        // No password is set on this writer, so the reader below has to reach the entry through
        // the store's private key.
        zip.addRecipient(cert);
        zip.addFile(text(), "a.txt");
        zip.close();
        out.close();

        final List<Integer> retries = new ArrayList<Integer>();
        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        ZipArchiveEntry entry = read.getEntry("a.txt");
        assertTrue(entry.isStrongEncrypted());
        // The listener answers "wrong" on the first call and the right password on the next;
        // retries ending as [0, 1] show the reader asked again after the bad password, counting
        // from zero, and made no third call once it succeeded.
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

        // a listener that gives up
        read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        // A null answer counts as giving up: getInputStream must throw ArchiveException with code
        // 7 instead of opening the entry.
        read.setKeyStore(ks, new KeyStorePasswordListener()
        {
            public char[] getKeyStorePassword(KeyStore keyStore, Certificate certificate, int retry)
            {
                return null;
            }
        });
        try
        {
            read.getInputStream(read.getEntry("a.txt"));
            org.junit.Assert.fail("opened without the key's password");
        }
        catch (com.ralrizo.archive.ArchiveException e)
        {
            assertEquals(7, e.getCode());
        }
        read.close();
    }

    @Test
    public void outputFileWithPasswordAndCertificate() throws Exception
    {
        KeyStore ks = keyStore();
        File archive = new File(tmp.getRoot(), "file.zip");
        // This writer takes a path rather than a stream, so close() alone finishes the file and no
        // stream is closed afterwards.
        ZipArchiveOutputFile zip = new ZipArchiveOutputFile(TestSession.create(), archive.getPath());
        zip.setCompressMethod(12);
        zip.setCryptAlgorithm(26127);
        zip.setPassword("secret".getBytes());
        // With both a password and a certificate, the password check in assertReadsBack and the
        // keystore read below must each open the same entry.
        zip.addRecipient((X509Certificate)ks.getCertificate("tester"));
        zip.setComment("made by ZipArchiveOutputFile");
        zip.addFile(text(), "a.txt");
        zip.close();
        // either key opens it
        assertReadsBack(archive, resource("text.txt"), "secret", "a.txt");
        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(archive));
        assertEquals("made by ZipArchiveOutputFile", read.getComment());
        read.setKeyStore(ks, new KeyStorePasswordListener()
        {
            public char[] getKeyStorePassword(KeyStore keyStore, Certificate certificate, int retry)
            {
                return "changeit".toCharArray();
            }
        });
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("a.txt"))));
        read.close();
    }

    @Test
    public void zipFileAddDeleteRenameAndSave() throws IOException
    {
        File source = ZipReadTest.fixture(tmp, "infozip.zip");
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(source));
        zip.setPasswordListener(new Passwords("secret"));
        assertTrue(zip.deleteEntry(zip.getEntry("bzip2.txt")));
        // Renaming the folder entry moves what lies under it too: dir/inner.txt comes back as
        // folder/inner.txt.
        zip.renameItem(zip.getEntry("dir/"), "folder/");
        // These settings are made after the delete and rename and before added.txt is added, which
        // is encrypted with "other"; the reader is then given both passwords, as the fixture's
        // entries were read with "secret".
        zip.setCompressMethod(12);
        zip.setCryptAlgorithm(1);
        zip.setPassword("other".getBytes());
        zip.addFile(text(), "added.txt");
        File saved = new File(tmp.getRoot(), "saved.zip");
        zip.save(saved.getPath(), 0);
        zip.close();

        ZipFile read = new ZipFile(TestSession.create());
        assertTrue(read.open(saved));
        read.setPasswordListener(new Passwords("other", "secret"));
        List<String> names = new ArrayList<String>();
        for (java.util.Enumeration<? extends ZipArchiveEntry> e = read.entries(); e.hasMoreElements(); )
            names.add(e.nextElement().getName());
        java.util.Collections.sort(names);
        // Six names: the fixture's six entries minus bzip2.txt, with dir/ renamed, plus added.txt;
        // sorting keeps the check independent of the order entries() yields them.
        assertEquals("[added.txt, folder/, folder/inner.txt, secret.txt, stored.txt, text.txt]", names.toString());
        assertEquals("Fixture comment", read.getComment());
        assertTrue(read.getEntry("added.txt").isEncrypted());
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("added.txt"))));
        assertEquals(ZipDecryptTest.SECRET, ZipDecryptTest.read(read, "secret.txt"));
        assertEquals("Hello, stored world!\n", ZipDecryptTest.read(read, "folder/inner.txt"));
        read.close();
    }

    @Test
    public void freshenReplacesOnlyANewerFile() throws IOException
    {
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(ZipReadTest.fixture(tmp, "infozip.zip")));
        // In freshen mode addFile replaces an existing entry only with a newer file. stored.txt is
        // replaced by the far-future file. text.txt is kept against the far-past one. new.txt has
        // no entry to replace and is not added, and null marks both refusals.
        zip.setProcessMode(ZipFile.PROCESS_MODE_FRESHEN);
        File newer = tmp.newFile("newer.txt");
        Files.write(newer.toPath(), "fresh".getBytes("US-ASCII"));
        assertTrue(newer.setLastModified(new java.util.GregorianCalendar(2030, 0, 1).getTimeInMillis()));
        File older = tmp.newFile("older.txt");
        assertTrue(older.setLastModified(new java.util.GregorianCalendar(2000, 0, 1).getTimeInMillis()));
        org.junit.Assert.assertNotNull(zip.addFile(newer, "stored.txt"));
        assertEquals(null, zip.addFile(older, "text.txt"));
        assertEquals(null, zip.addFile(newer, "new.txt"));
        File saved = new File(tmp.getRoot(), "fresh.zip");
        zip.save(saved.getPath(), 0);
        zip.close();
        ZipFile read = ZipReadTest.open(saved);
        // The fixture holds six entries (the previous test deletes one, adds one and lists six),
        // so six here confirms new.txt was not added.
        assertEquals(6, read.size());
        assertEquals("fresh", new String(readAll(read.getInputStream(read.getEntry("stored.txt"))), "US-ASCII"));
        // older.txt is empty, so text.txt still matching the resource shows the older file was not
        // written in.
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("text.txt"))));
        read.close();
    }

    @Test
    public void saveWithoutAListenerStopsAtAnEntryThatFails() throws IOException
    {
        File source = ZipReadTest.fixture(tmp, "infozip.zip");
        byte[] original = Files.readAllBytes(source.toPath());
        ZipFile zip = new ZipFile(TestSession.create());
        assertTrue(zip.open(source));
        // Although added files are to be moved, kept.txt must still exist after the failed save;
        // the last assertion checks that.
        zip.setMoveFiles(true);
        File kept = tmp.newFile("kept.txt");
        File gone = tmp.newFile("gone.txt");
        zip.addFile(kept, "kept.txt");
        zip.addFile(gone, "gone.txt");
        // gone.txt disappears after addFile accepted it, so the missing source only shows when
        // save reads it.
        assertTrue(gone.delete());
        try
        {
            zip.save((String)null, 0);
            org.junit.Assert.fail("saved without gone.txt");
        }
        catch (java.io.FileNotFoundException e)
        {
            assertEquals(gone.getPath(), e.getMessage());
        }
        zip.close();
        // The source archive must be byte-for-byte what it was before the failed save.
        assertArrayEquals(original, Files.readAllBytes(source.toPath()));
        assertTrue(kept.isFile());
    }

    @Test
    public void splitArchiveWrittenAndReadThroughTheListener() throws IOException
    {
        // 150000 random bytes from a fixed seed span more than two 65536-byte segments (150000 /
        // 65536 ≈ 2.3), so split.z01 and split.z02 are written and the rest lands in split.zip.
        byte[] data = new byte[150000];
        new java.util.Random(7).nextBytes(data);
        File big = new File(tmp.getRoot(), "big.bin");
        Files.write(big.toPath(), data);
        File dir = tmp.newFolder("split");
        File archive = new File(dir, "split.zip");
        // 65536 is the segment size, the exact length asserted for the full split.z01.
        ZipArchiveOutputFile zip = new ZipArchiveOutputFile(TestSession.create(), archive.getPath(), null, 65536, 0);
        zip.setCompressMethod(0);
        zip.addFile(big, "big.bin");
        zip.addFile(text(), "text.txt");
        zip.close();
        assertTrue(new File(dir, "split.z01").isFile());
        assertTrue(new File(dir, "split.z02").isFile());
        assertEquals(65536, new File(dir, "split.z01").length());

        // the other segments are moved away; the listener says where they are
        final File moved = tmp.newFolder("moved");
        // Only split.zip stays in dir, so the reader cannot find the numbered segments beside it
        // and must ask the listener.
        for (String name : new String[] { "split.z01", "split.z02" })
            assertTrue(new File(dir, name).renameTo(new File(moved, name)));
        final List<String> asked = new ArrayList<String>();
        ZipFile read = new ZipFile(TestSession.create());
        // Set before open, so it is in place for whatever segment the reader looks for; each call
        // is logged and answered with the folder now holding the segments.
        read.setSplitListener(new SplitArchiveListener()
        {
            public String getSplitDirectory(String file, int segment, String directory, int mode)
            {
                asked.add(file + " " + segment + " " + mode);
                return moved.getPath();
            }
        });
        assertTrue(read.open(archive));
        assertTrue(read.isSplit());
        assertArrayEquals(data, readAll(read.getInputStream(read.getEntry("big.bin"))));
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("text.txt"))));
        // Only the first request is checked: it names the archive file and segment 0.
        assertEquals("split.zip 0 1", asked.get(0));
        read.close();
    }

    @Test
    public void splitNameWithoutExtensionAndNumberedSegments() throws IOException
    {
        // 100000 bytes fill one 65536-byte segment and spill into a second, so the output is
        // parts.z01 plus a final segment named parts, with no extension.
        byte[] data = new byte[100000];
        new java.util.Random(7).nextBytes(data);
        File big = new File(tmp.getRoot(), "big.bin");
        Files.write(big.toPath(), data);
        File dir = tmp.newFolder("parts");
        ZipArchiveOutputFile zip = new ZipArchiveOutputFile(TestSession.create(), new File(dir, "parts").getPath(), null, 65536, 0);
        zip.setCompressMethod(0);
        zip.addFile(big, "big.bin");
        zip.close();
        // the first segment renamed to a numbered name
        assertTrue(new File(dir, "parts.z01").renameTo(new File(dir, "parts.001")));
        ZipFile read = ZipReadTest.open(new File(dir, "parts"));
        assertArrayEquals(data, readAll(read.getInputStream(read.getEntry("big.bin"))));
        read.close();
    }

    @Test
    public void filePatternStoresPathsBelowTheRelativePath() throws IOException
    {
        // Canonical, so the relative path and the paths the pattern finds are spelled the same
        // way.
        File root = tmp.getRoot().getCanonicalFile();
        File src = new File(root, "src");
        assertTrue(src.mkdir());
        Files.write(new File(src, "x.txt").toPath(), resource("text.txt"));
        Files.write(new File(src, "y.bin").toPath(), resource("text.txt"));
        File archive = new File(root, "pattern.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setPathStorage(1);
        zip.setRelativePath(root.getPath() + File.separator);
        // Only x.txt matches *.txt, and it is stored as src/x.txt, its path below the relative
        // path that ends in a separator.
        assertEquals(1, zip.addFilePattern(src.getPath() + "/*.txt", null, 0));
        zip.close();
        out.close();
        assertReadsBack(archive, resource("text.txt"), null, "src/x.txt");

        // the relative folder itself, and a sibling whose name begins with its name
        File src2 = new File(root, "src2");
        assertTrue(src2.mkdir());
        Files.write(new File(src2, "z.txt").toPath(), resource("text.txt"));
        archive = new File(root, "siblings.zip");
        out = new FileOutputStream(archive);
        zip = new ZipArchiveOutputStream(TestSession.create(), out);
        zip.setPathStorage(1);
        zip.setRelativePath(src.getPath());
        // Here the relative path has no trailing separator; src* matches src and src2, and with
        // last argument 1 their contents count too: two folders plus three files make five.
        assertEquals(5, zip.addFilePattern(root.getPath() + "/src*", null, 1));
        zip.close();
        out.close();
        ZipFile read = ZipReadTest.open(archive);
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("x.txt"))));
        // x.txt lies below src and is stored as x.txt; src2 only shares its leading letters, so
        // z.txt keeps its full path, stored without its leading separator.
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry(new File(src2, "z.txt").getPath().substring(1)))));
        read.close();
    }

    /** A copied filter measures its newer span from the source's reference time. */
    @Test
    public void copiedFilterKeepsTheReferenceTime() throws IOException
    {
        // The file is dated one hour before the reference, well inside a one-day span counted from
        // the reference but far more than a day before the present clock, so the single match
        // below holds only if copy() carried the relative time over.
        long reference = 1000000000000L;
        assertTrue(text().setLastModified(reference - 3600000));
        ItemFilter filter = new ItemFilter();
        filter.setRelativeTime(reference);
        filter.setNewerTime(86400000);
        ItemFilter copy = new ItemFilter();
        copy.copy(filter);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), new ByteArrayOutputStream());
        assertEquals(1, zip.addFilePattern(text().getPath(), copy, 0));
        zip.close();
    }

    @Test
    public void encryptedCentralDirectoryHidesTheNames() throws IOException
    {
        File archive = new File(tmp.getRoot(), "names.zip");
        OutputStream out = new FileOutputStream(archive);
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out, 1);
        zip.setPassword("secret".getBytes());
        zip.addFile(text(), "hidden-name.txt");
        zip.close();
        out.close();
        // Read as ISO-8859-1, one char per byte, so indexOf finds the name's ASCII bytes wherever
        // they lie unencrypted in the file.
        assertEquals(-1, new String(Files.readAllBytes(archive.toPath()), "ISO-8859-1").indexOf("hidden-name"));

        ZipFile read = new ZipFile(TestSession.create());
        // Unlike in assertReadsBack, the listener is set before open, as the entry names
        // themselves are encrypted.
        read.setPasswordListener(new Passwords("secret"));
        assertTrue(read.open(archive));
        assertTrue(read.isFileNameEncrypted());
        assertArrayEquals(resource("text.txt"), readAll(read.getInputStream(read.getEntry("hidden-name.txt"))));
        read.close();
    }
}
