package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveOutput;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ZipArchiveOutput extends ArchiveOutput {
    int ZIP_FLAG_FILE_NAME_ENCRYPT = 1;
    int ZIP_FLAG_UTF8_NAME = 2;
    int ZIP_FLAG_STREAM_TEMP = 4;
    int ZIP_FLAG_ZIP64 = 8;

    void addRecipient(X509Certificate recipient);

    void clearRecipients();

    String getComment();

    /**
     * Gets the compression level.
     *
     * @return The compression level.
     */
    int getCompressLevel();

    /**
     * Gets the compression method used to enclose the content.
     *
     * @return The method used to compress the archive entry's content.
     */
    int getCompressMethod();

    /**
     * Gets the file type for the entry.
     *
     * @return The content type.
     */
    int getContentType();

    /**
     * Gets the encryption algorithm.
     *
     * @return The method used to encrypt the archive entry's content.
     */
    int getCryptAlgorithm();

    int getCryptFlags();

    /**
     * Gets the encryption bit length.
     *
     * @return The bit length used to encrypt the archive entry's content.
     */
    int getCryptLength();

    int getLineTranslate();

    X509Certificate getRecipient(int index);

    int getRecipientCount();

    int getSignatureHashAlgorithm();

    void setComment(String comment);

    /**
     * Sets the compression method for the archive content.
     *
     * @param value The compression method to set.
     */
    void setCompressMethod(int value);

    /**
     * Sets the compression method for the archive content.
     *
     * @param value The compression method to set.
     * @param level See {@link #getCompressLevel}.
     */
    void setCompressMethod(int value, int level);

    void setContentType(int value);

    /**
     * Sets the encryption algorithm for the enclosed content.
     *
     * @param value The encryption algorithm to set.
     */
    void setCryptAlgorithm(int value);

    /**
     * Sets the encryption algorithm, and length, for the enclosed content.
     *
     * @param value  The encryption algorithm to set.
     * @param length The bit length to set.
     */
    void setCryptAlgorithm(int value, int length);

    void setCryptFlags(int value);

    /**
     * Sets if line endings will be translated between platforms and the method to use.
     *
     * @param value The method to translate line endings between platforms.
     */
    void setLineTranslate(int value);

    /**
     * Sets the password used to encrypt the archive content.
     *
     * @param value The value of the password.
     */
    void setPassword(byte[] value);

    void setSignatureCert(KeyStore keyStore, String alias, char[] password) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    void setSignatureCert(X509Certificate cert, Key key, X509Certificate[] certChain);

    void setSignatureHashAlgorithm(int value);
}
