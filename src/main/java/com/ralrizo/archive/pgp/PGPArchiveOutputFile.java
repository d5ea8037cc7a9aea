package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveOutput;
import com.ralrizo.archive.EntryFilterListener;
import com.ralrizo.archive.ItemFilter;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * PGP archive output file.
 */
public class PGPArchiveOutputFile
  implements ArchiveOutput, PGPArchiveOutput {
  protected OutputStream output;
  protected PGPArchiveOutputStream archive;
  protected File file;

  /**
   * Create a PGP archive file from a File object.
   * 
   * @param session RALRIZO Session object.
   * @param file File for the archive.
   * @throws FileNotFoundException
   */
  public PGPArchiveOutputFile(PKSession session, File file)
    throws FileNotFoundException {
    this(session, file, 0);
  }

  /**
   * Create a PGP archive file.
   * 
   * @param session RALRIZO Session object.
   * @param file File object for the archive.
   * @param mode Archive mode passed to the archive output stream.
   * @throws FileNotFoundException
   */
  public PGPArchiveOutputFile(PKSession session, File file, int mode)
    throws FileNotFoundException {
    output = new FileOutputStream(file);
    archive = new PGPArchiveOutputStream(session, output, mode);
    this.file = file;
  }

  /**
   * Create a PGP archive file.
   * 
   * @param session RALRIZO Session object.
   * @param archiveFile File name for the archive.
   * @throws IOException On invalid filename or other I/O error.
   */
  public PGPArchiveOutputFile(PKSession session, String archiveFile)
    throws IOException {
    this(session, new File(archiveFile), 0);
  }

  /**
   * Create a PGP archive file.
   * 
   * @param session RALRIZO Session object.
   * @param filename File name for the archive.
   * @param mode Archive mode passed to the archive output stream.
   * @throws FileNotFoundException
   */
  public PGPArchiveOutputFile(PKSession session, String filename, int mode)
    throws FileNotFoundException {
    this(session, new File(filename), mode);
  }

  @Override
  public void addEntry(ArchiveEntry entry, InputStream data)
    throws IOException {
    archive.addEntry(entry, data);
  }

  @Override
  public PGPArchiveEntry addFile(File item, String name)
    throws IOException {
    return archive.addFile(item, name);
  }

  @Override
  public PGPArchiveEntry addFile(String fileName, String entryName)
    throws IOException {
    return archive.addFile(fileName, entryName);
  }

  @Override
  public int addFilePattern(String pattern, ItemFilter filter, int flags)
    throws IOException {
    return archive.addFilePattern(pattern, filter, flags);
  }

  @Override
  public void addRecipient(PGPPublicKey certificate) {
    archive.addRecipient(certificate);
  }

  @Override
  public void clearRecipients() {
    archive.clearRecipients();
  }

  public void close()
    throws IOException {
    try {
      archive.close();
    } finally {
      output.close();
    }
  }

  @Override
  public PGPArchiveEntry createArchiveEntry(File inputFile, String name)
    throws IOException {
    return archive.createArchiveEntry(inputFile, name);
  }

  @Override
  public Enumeration<? extends PGPArchiveEntry> entries() {
    return archive.entries();
  }

  @Override
  public int getCryptAlgorithm() {
    return archive.getCryptAlgorithm();
  }

  @Override
  public PGPArchiveEntry getEntry(int offset) {
    return archive.getEntry(offset);
  }

  @Override
  public PGPArchiveEntry getEntry(String name) {
    return archive.getEntry(name);
  }

  @Override
  public EntryFilterListener getEntryFilterListener() {
    return archive.getEntryFilterListener();
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public int getPathStorage() {
    return archive.getPathStorage();
  }

  @Override
  public ProgressListener getProgressListener() {
    return archive.getProgressListener();
  }

  @Override
  public PGPPublicKey getRecipient(int offset) {
    return archive.getRecipient(offset);
  }

  @Override
  public int getRecipientCount() {
    return archive.getRecipientCount();
  }

  @Override
  public String getRelativePath() {
    return archive.getRelativePath();
  }

  @Override
  public int getSignatureHashAlgorithm() {
    return archive.getSignatureHashAlgorithm();
  }

  @Override
  public int getType() {
    return TYPE_PGP;
  }

  @Override
  public void setCryptAlgorithm(int algorithm) {
    archive.setCryptAlgorithm(algorithm);
  }

  @Override
  public void setEntryFilterListener(EntryFilterListener listener) {
    archive.setEntryFilterListener(listener);
  }

  @Override
  public void setPassword(char []password) {
    archive.setPassword(password);
  }

  @Override
  public void setPathStorage(int type) {
    archive.setPathStorage(type);
  }

  @Override
  public void setProgressListener(ProgressListener listener) {
    archive.setProgressListener(listener);
  }

  @Override
  public void setRelativePath(String path) {
    archive.setRelativePath(path);
  }

  @Override
  public void setSignatureHashAlgorithm(int algorithm) {
    archive.setSignatureHashAlgorithm(algorithm);
  }

  @Override
  public void setSignatureKey(PGPSecretKey signatureKey, char []password)
    throws PGPException {
    archive.setSignatureKey(signatureKey, password);
  }

  /**
   * Get the number of items in this archive.
   * 
   * @return The number items.
   */
  @Override
  public long size() {
    return archive.size();
  }
}
