/*
 * Decrypts fixture entries made by other tools, traditional and WinZip AES, through a password
 * listener. Passwords feeds the listener one offered password per try and counts the calls; read
 * pulls an entry fully and checks it with verifyExtraction. The AES test runs twice, once with the
 * session's default crypto and once with the Conscrypt JCE provider installed first, then removes
 * that provider.
 */
package com.ralrizo.archive.zip;

import static com.ralrizo.archive.zip.ZipReadTest.fixture;
import static com.ralrizo.archive.zip.ZipReadTest.open;
import static com.ralrizo.archive.zip.ZipReadTest.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrizo.archive.Archive;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.TestSession;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.conscrypt.Conscrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Decrypting entries made by other tools: traditional (zip -P) and WinZip AES (7z). */
public class ZipDecryptTest
{
    /**
     * The plaintext both encrypted fixture entries must decrypt to.
     */
    static final String SECRET = "Top secret line one\nTop secret line two\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Answers with the given passwords in turn, then gives up; records the attempts. */
    static class Passwords implements PasswordListener
    {
        /**
         * The offered passwords and a count of listener calls.
         */
        final List<String> offered;
        int asked;

        Passwords(String... offered)
        {
            this.offered = Arrays.asList(offered);
        }

        public byte[] getPassword(Archive archive, ArchiveEntry entry, int action, int tries)
        {
            asked++;
            // The tries index picks the offer, so ("wrong", "secret") gives wrong on try 0 and
            // secret on try 1; once the offers run out it returns null.
            return tries < offered.size() ? offered.get(tries).getBytes() : null;
        }
    }

    static String read(ZipFile zip, String name) throws IOException
    {
        ZipArchiveEntry entry = zip.getEntry(name);
        InputStream in = zip.getInputStream(entry);
        String text = new String(readAll(in), "US-ASCII");
        assertTrue(zip.verifyExtraction(in, entry));
        return text;
    }

    @Test
    public void traditionalPasswordAfterAWrongOne() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        Passwords passwords = new Passwords("wrong", "secret");
        zip.setPasswordListener(passwords);
        assertEquals(SECRET, read(zip, "secret.txt"));
        // Two calls show the listener was asked once per try: the wrong password, then the right
        // one.
        assertEquals(2, passwords.asked);
        zip.close();
    }

    @Test
    public void wrongTraditionalPasswordIsRefused() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "infozip.zip"));
        // "Secret" differs only in case, so both offers fail, and the third call returns null.
        zip.setPasswordListener(new Passwords("wrong", "Secret"));
        try
        {
            zip.getInputStream(zip.getEntry("secret.txt"));
            fail("wrong password accepted");
        }
        catch (ArchiveException e)
        {
            // The refusal after every offer fails carries code 6.
            assertEquals(6, e.getCode());
        }
        zip.close();
    }

    @Test
    public void winZipAes() throws IOException
    {
        ZipFile zip = open(fixture(tmp, "7zip.zip"));
        ZipArchiveEntry entry = zip.getEntry("aes.txt");
        assertTrue(entry.isEncrypted());
        zip.setPasswordListener(new Passwords("wrong", "secret"));
        assertEquals(SECRET, read(zip, "aes.txt"));
        zip.close();

        // the same through the JCE, Android's own provider first as on a device
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        try
        {
            PKSession session = TestSession.create();
            session.setSecurityProvider(true, null);
            zip = new ZipFile(session);
            assertTrue(zip.open(fixture(tmp, "7zip.zip")));
            // Only the correct password is offered on this pass.
            zip.setPasswordListener(new Passwords("secret"));
            assertEquals(SECRET, read(zip, "aes.txt"));
        }
        finally
        {
            Security.removeProvider("Conscrypt");
        }
        zip.close();
    }
}
