/*
 * Checks Hash against expected digest values. CRC32 is built with no session; MD5, SHA-1 and
 * SHA-256 are checked with the session's provider switched between BouncyCastle and the JCE, and
 * the SHA-384 and SHA-512 sizes are checked as well. hex() resets the hash, sends the first byte
 * and the rest through the two update overloads, and formats the result as zero-padded hex.
 */
package com.ralrizo.archive;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/** Hash: CRC32 and the digests, through BouncyCastle and through the JCE. */
public class HashTest
{
    static String hex(Hash hash, String text) throws Exception
    {
        hash.reset();
        byte[] bytes = text.getBytes("US-ASCII");
        // The first byte goes through the single-byte update and the rest through the array
        // overload, so both paths feed one digest; the text must not be empty.
        hash.update(bytes[0]);
        hash.update(bytes, 1, bytes.length - 1);
        // BigInteger(1, ...) reads the bytes as a positive number and drops leading zeros, so the
        // width is fixed at two hex digits per byte. For CRC32, getHashSize() is 4, so the format
        // is "%08x".
        return String.format("%0" + hash.getHashSize() * 2 + "x", new BigInteger(1, hash.getHashValue()));
    }

    @Test
    public void crc32AndDigestsGiveTheStandardValues() throws Exception
    {
        PKSession session = TestSession.create();
        // CRC32 needs no session, so null is passed.
        Hash crc = new Hash(null, ArchiveEntry.HASH_CRC32);
        assertEquals("CRC32", crc.getName());
        assertEquals("cbf43926", hex(crc, "123456789"));
        for (boolean jce : new boolean[] { false, true })
        {
            session.setSecurityProvider(jce, null);
            assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(new Hash(session, ArchiveEntry.HASH_MD5), "abc"));
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(new Hash(session, ArchiveEntry.HASH_SHA1), "abc"));
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(new Hash(session, ArchiveEntry.HASH_SHA_256), "abc"));
            // 48 and 64 bytes are 384 and 512 bits divided by 8.
            assertEquals(48, new Hash(session, ArchiveEntry.HASH_SHA_384).getHashSize());
            assertEquals(64, new Hash(session, ArchiveEntry.HASH_SHA_512).getHashSize());
        }
    }
}
