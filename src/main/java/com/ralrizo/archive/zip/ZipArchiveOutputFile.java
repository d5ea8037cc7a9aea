package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.EntryFilterListener;
import com.ralrizo.archive.ItemFilter;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.archive.SplitArchiveListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ZipArchiveOutputFile implements ZipArchiveOutput {
    protected ZipArchiveOutputStream output;
    protected File file;

    /**
     * Initializes a new {@code ZipArchiveOutputFile} instance with the specified session and filename.
     * The file is truncated to zero length.
     *
     * @param session The session.
     * @param name    The filename to write the zip archive to.
     * @throws IOException  An I/O error has occurred.
     * @throws NullPointerException The value specified for {@code session} is {@code null}.
     * @throws NullPointerException The value specified for {@code name} is {@code null}.
     */
    public ZipArchiveOutputFile(PKSession session, String name) throws IOException {
        this(session, name, null, 0L, 0);
    }

    /**
     * Initializes a new {@code ZipArchiveOutputFile} instance with the specified session and filename.
     * The file is truncated to zero length.
     *
     * @param session The session.
     * @param name    The filename to write the zip archive to.
     * @param flags   One or more zip flags.
     * @throws IOException  An I/O error has occurred.
     * @throws NullPointerException The value specified for {@code session} is {@code null}.
     * @throws NullPointerException The value specified for {@code name} is {@code null}.
     */
    public ZipArchiveOutputFile(PKSession session, String name, int flags) throws IOException {
        this(session, name, null, 0L, flags);
    }

    /**
     * Initializes a new {@code ZipArchiveOutputFile} instance from the supplied parameters.
     *
     * @param session   The session.
     * @param name      The filename.
     * @param listener  The split archive listener.
     * @param splitSize The size of the split.
     * @param flags     One or more zip flags.
     * @throws IOException  An I/O error has occurred.
     * @throws NullPointerException The value specified for {@code session} is {@code null}.
     * @throws NullPointerException The value specified for {@code name} is {@code null}.
     */
    public ZipArchiveOutputFile(PKSession session, String name, SplitArchiveListener listener, long splitSize, int flags) throws IOException {
        if (session == null) {
            throw new NullPointerException("Session is null");
        }
        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        file = new File(name);

        if (splitSize == 0L) {
            RandomAccessFile stream = new RandomAccessFile(name, "rw");
            stream.setLength(0L);

            output = new ZipArchiveOutputStream(session, stream, flags);
        } else {
            SplitArchiveOutputStream stream = new SplitArchiveOutputStream(file, listener, splitSize, 0);

            output = new ZipArchiveOutputStream(session, stream, flags);
        }

        setRelativePath(new File(".").getCanonicalPath());
    }

    @Override
    public void addEntry(ArchiveEntry item, InputStream stream) throws IOException {
        output.addEntry(item, stream);
    }

    @Override
    public ZipArchiveEntry addFile(File target, String path) throws IOException {
        return output.addFile(target, path);
    }

    @Override
    public ZipArchiveEntry addFile(String filename, String path) throws IOException {
        return output.addFile(filename, path);
    }

    @Override
    public int addFilePattern(String pattern, ItemFilter filter, int recurse) throws IOException {
        return output.addFilePattern(pattern, filter, recurse);
    }

    @Override
    public void addRecipient(X509Certificate recipient) {
        output.addRecipient(recipient);
    }

    @Override
    public void clearRecipients() {
        output.clearRecipients();
    }

    public void close() throws IOException {
        output.close();
    }

    @Override
    public ZipArchiveEntry createArchiveEntry(File source, String path) throws IOException {
        return output.createArchiveEntry(source, path);
    }

    @Override
    public Enumeration<? extends ZipArchiveEntry> entries() {
        return output.entries();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            output.finish();
            output.close();
        } finally {
            super.finalize();
        }
    }

    public void finish() throws IOException {
        output.finish();
        output.close();
    }

    @Override
    public String getComment() {
        return output.getComment();
    }

    @Override
    public int getCompressLevel() {
        return output.getCompressLevel();
    }

    @Override
    public int getCompressMethod() {
        return output.getCompressMethod();
    }

    @Override
    public int getContentType() {
        return output.getContentType();
    }

    @Override
    public int getCryptAlgorithm() {
        return output.getCryptAlgorithm();
    }

    @Override
    public int getCryptFlags() {
        return output.getCryptFlags();
    }

    @Override
    public int getCryptLength() {
        return output.getCryptLength();
    }

    @Override
    public ZipArchiveEntry getEntry(int index) {
        return output.getEntry(index);
    }

    @Override
    public ZipArchiveEntry getEntry(String name) {
        return output.getEntry(name);
    }

    @Override
    public EntryFilterListener getEntryFilterListener() {
        return output.getEntryFilterListener();
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public int getLineTranslate() {
        return output.getLineTranslate();
    }

    @Override
    public int getPathStorage() {
        return output.getPathStorage();
    }

    @Override
    public ProgressListener getProgressListener() {
        return output.getProgressListener();
    }

    @Override
    public X509Certificate getRecipient(int index) {
        return output.getRecipient(index);
    }

    @Override
    public int getRecipientCount() {
        return output.getRecipientCount();
    }

    @Override
    public String getRelativePath() {
        return output.getRelativePath();
    }

    @Override
    public int getSignatureHashAlgorithm() {
        return output.getSignatureHashAlgorithm();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void setComment(String comment) {
        output.setComment(comment);
    }

    @Override
    public void setCompressMethod(int value) {
        setCompressMethod(value, 0);
    }

    @Override
    public void setCompressMethod(int value, int level) {
        output.setCompressMethod(value, level);
    }

    @Override
    public void setContentType(int value) {
        output.setContentType(value);
    }

    @Override
    public void setCryptAlgorithm(int value) {
        output.setCryptAlgorithm(value, 0);
    }

    @Override
    public void setCryptAlgorithm(int value, int length) {
        output.setCryptAlgorithm(value, length);
    }

    @Override
    public void setCryptFlags(int value) {
        output.setCryptFlags(value);
    }

    @Override
    public void setEntryFilterListener(EntryFilterListener value) {
        output.setEntryFilterListener(value);
    }

    @Override
    public void setLineTranslate(int value) {
        output.setLineTranslate(value);
    }

    @Override
    public void setPassword(byte[] password) {
        output.setPassword(password);
    }

    @Override
    public void setPathStorage(int value) {
        output.setPathStorage(value);
    }

    @Override
    public void setProgressListener(ProgressListener value) {
        output.setProgressListener(value);
    }

    @Override
    public void setRelativePath(String value) {
        output.setRelativePath(value);
    }

    @Override
    public void setSignatureCert(KeyStore keyStore, String alias, char[] password) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        output.setSignatureCert(keyStore, alias, password);
    }

    @Override
    public void setSignatureCert(X509Certificate cert, Key key, X509Certificate[] certChain) {
        output.setSignatureCert(cert, key, certChain);
    }

    @Override
    public void setSignatureHashAlgorithm(int value) {
        output.setSignatureHashAlgorithm(value);
    }

    @Override
    public long size() {
        return output.size();
    }
}
