package com.ralrizo.archive.zip;

/**
 * The traditional encryption of the ZIP APPNOTE (section 6.1). The three keys are changed in
 * place, so one key array carries the cipher state from call to call.
 */
class TraditionalEncryption
{
    /**
     * Sets the keys to their initial values and mixes in every password byte.
     */
    static void initKeys(byte[] password, int[] keys)
    {
        keys[0] = 0x12345678;
        keys[1] = 0x23456789;
        keys[2] = 0x34567890;
        for (int i = 0; i < password.length; i++)
        {
            updateKeys(password[i], keys);
        }
    }

    /**
     * Encrypts len bytes of in from inOffset into out at outOffset.
     */
    static void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, int len, int[] keys)
    {
        for (int i = 0; i < len; i++)
        {
            byte c = in[inOffset + i];
            out[outOffset + i] = (byte) (c ^ streamByte(keys));
            updateKeys(c, keys);
        }
    }

    /**
     * Decrypts len bytes of in from inOffset into out at outOffset.
     */
    static void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, int len, int[] keys)
    {
        for (int i = 0; i < len; i++)
        {
            byte c = (byte) (in[inOffset + i] ^ streamByte(keys));
            out[outOffset + i] = c;
            updateKeys(c, keys);
        }
    }

    private static int streamByte(int[] keys)
    {
        int temp = (keys[2] | 2) & 0xFFFF;
        return (temp * (temp ^ 1)) >>> 8;
    }

    private static void updateKeys(byte c, int[] keys)
    {
        keys[0] = crc32(keys[0], c);
        keys[1] = (keys[1] + (keys[0] & 0xFF)) * 134775813 + 1;
        keys[2] = crc32(keys[2], (byte) (keys[1] >>> 24));
    }

    // One byte of the ZIP CRC-32 without the final inversion.
    private static int crc32(int crc, byte b)
    {
        crc ^= b & 0xFF;
        for (int bit = 0; bit < 8; bit++)
        {
            crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        return crc;
    }
}
