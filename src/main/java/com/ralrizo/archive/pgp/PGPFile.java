package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.EntryFilterListener;
import com.ralrizo.archive.InputSubStream;
import com.ralrizo.archive.ItemFilter;
import com.ralrizo.archive.LineTranslate;
import com.ralrizo.archive.LineTranslateInputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.util.DateUtil;
import com.ralrizo.util.FileNameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * The PGPFile class represents a PGP archive file, and provides methods for
 * reading, adding, renaming and deleting entries of the archive.
 *
 * <p>
 *
 * To open an existing PGP archive, use the open method. To create a new
 * archive, specify the name of the new archive file when you call the save
 * method. Once an archive is open, you can access its contents via the entries
 * enumerator, or the getEntry method.
 */
public class PGPFile extends ArchiveFile implements PGPArchiveOutput {
   /**
    * When false, getInputStream decodes the archive again for each entry instead of reading a temp
    * file.
    */
   private boolean useTempFile = true;

   /**
    * Holds the decoded data of all entries back to back, and entry offsets index into it.
    */
   private File tempFile;

   /**
    * Keyed by entry name, so adding under an existing name replaces that entry.
    */
   protected HashMap<String, PGPArchiveEntry> items = new HashMap<>();

   protected PGPArchiveEntry[] itemsArray = null;

   protected File archiveFile;

   protected String archiveName;

   protected Provider provider = new BouncyCastleProvider();


   /**
    * 0 means none chosen. performSave may substitute a default.
    */
   protected short encryptMethod = 0;

   protected List<PGPPublicKey> recipients = new ArrayList<>();

   protected char[] password = null;

   protected PasswordListener passwordListener;

   protected PGPPublicKeyRingCollection publicKeyRingCollection;

   protected PGPSecretKeyRingCollection secretKeyRingCollection;

   protected PGPSecretKeyPasswordListener secretKeyListener;

   protected PGPSecretKey signSecretKey;

   protected PGPPrivateKey signPrivateKey;

   /**
    * The default is one of the values accepted by setSignatureHashAlgorithm.
    */
   protected int signHashAlg = ArchiveEntry.HASH_SHA1;

   protected PGPSignatureInfo[] signatureInfo;

   /**
    * Create a new PGPFile object. The object will use the temporary path specified by the session implementation.
    *
    * @param session the PKSession object creating this object
    */
   public PGPFile(PKSession session) {
      this(session, true);
   }

   /**
    * Create a new PGPFile object.
    *
    * @param session     the PKSession object creating this object
    * @param useTempFile true if the PGPFile implementation may create temporary files
    */
   public PGPFile(PKSession session, boolean useTempFile) {
      if (session == null) {
         throw new NullPointerException("Session is null");
      }
      this.session = session;
      this.useTempFile = useTempFile;

      try {
         setRelativePath(new File(".").getCanonicalPath());
      } catch (Exception ex) {
         setRelativePath(null);
      }
   }

   // ---------------------------------------------------------------------------
   /**
    * Add a new entry to the archive, replacing an entry of the same name. The
    * data for the entry will be read from the InputStream when the archive is
    * saved.
    */
   @Override
   public void addEntry(ArchiveEntry entry, InputStream input) throws IOException {
      if (input == null)
         throw new NullPointerException();

      PGPFileEntry item = new PGPFileEntry(entry);

      item.stream = input;

      PGPArchiveEntry old = items.get(entry.getName());
      // Keeping the replaced entry as original makes the new entry report status 2.
      if (old != null) {
         if (old instanceof PGPArchiveEntry)
            item.original = old;

         items.remove(entry.getName());
      }
      items.put(entry.getName(), item);

      // Every change to items clears the cached index array.
      itemsArray = null;
   }

   // ---------------------------------------------------------------------------
   @Override
   public PGPArchiveEntry addFile(File file, String entryName) throws IOException {
      PGPFileEntry newEntry;
      PGPArchiveEntry delEntry;
      String fileCanonical;

      // See if the archive file is also the file to add
      fileCanonical = file.getCanonicalPath();
      // archiveName is stored canonical, so the file is compared by canonical path. The archive
      // never adds itself.
      if ((archiveName != null) && (archiveName.equals(fileCanonical))) {
         return null;
      }

      // Create the new entry
      newEntry = (PGPFileEntry) createArchiveEntry(file, entryName);

      // Filter
      if (entryFilterListener != null) {
         // Filter result 1 skips the file and 2 aborts with ArchiveException. Any other value
         // continues.
         int r = entryFilterListener.onFilterEntry(this, newEntry, EntryFilterListener.FILTER_ACTION_ADD);

         if (r == EntryFilterListener.STATUS_SKIP)
            return null;
         else if (r == EntryFilterListener.STATUS_ABORT)
            throw new ArchiveException();
      }

      delEntry = items.get(newEntry.getName());
      // When processMode is 1 or 2, an existing entry is replaced only if the file is newer.
      // Otherwise the call returns null. The file time goes through DOS time and back before the
      // comparison, so it is compared at DOS-time precision rather than raw milliseconds.
      while (delEntry != null) {
         if ((processMode == PROCESS_MODE_FRESHEN) || (processMode == PROCESS_MODE_UPDATE)) {

            long date1, date2;

            date1 = DateUtil.dosToJavaTime(DateUtil.javaToDosTime(file.lastModified()));
            date2 = delEntry.getModifiedDate();
            if (date1 <= date2)
               // No, do not update/freshen
               return null;

            // OK to update/freshen: the entry is replaced below, without asking the filter
         } else if (entryFilterListener != null) {
            // Replace filter: 1 skips the file, 2 aborts with ArchiveException, and 3 keeps both.
            // Any other value goes on to replace.
            int r = entryFilterListener.onReplaceEntry(this, delEntry, newEntry, EntryFilterListener.FILTER_ACTION_ADD);

            if (r == EntryFilterListener.STATUS_SKIP)
               return null;
            else if (r == EntryFilterListener.STATUS_ABORT)
               throw new ArchiveException();
            else if (r == EntryFilterListener.STATUS_INCREMENT_NAME) {
               // Keep both entries, storing the new one under an unused name
               String name;

               // Increment repeatedly until the name is unused, so the new entry never overwrites
               // another entry.
               name = FileNameUtil.incrementName(newEntry.getName());
               while (items.containsKey(name))
                  name = FileNameUtil.incrementName(name);

               newEntry.setName(name);
               items.put(name, newEntry);

               itemsArray = null;
               return newEntry;
            }

            // Look the name up again, which may now differ. When no entry holds it, the loop ends
            // and the file is added as new.
            if (!delEntry.equals(newEntry)) {
               delEntry = items.get(newEntry.getName());
               continue;
            }
         }

         // Replace the existing entry
         if (delEntry instanceof PGPFileEntry)
            newEntry.original = ((PGPFileEntry) delEntry).original;
         else
            newEntry.original = delEntry;
         items.remove(newEntry.getName());

         items.put(newEntry.getName(), newEntry);

         itemsArray = null;

         return newEntry;
      }

      // Do not add file
      if (processMode == PROCESS_MODE_FRESHEN)
         return null;

      // Add file to list
      items.put(newEntry.getName(), newEntry);

      itemsArray = null;

      return newEntry;
   }

   // ---------------------------------------------------------------------------
   @Override
   public PGPArchiveEntry addFile(String fileName, String entryName) throws IOException {
      return addFile(new File(fileName), entryName);
   }

   // ---------------------------------------------------------------------------
   @Override
   public void addRecipient(PGPPublicKey key) {
      recipients.add(key);
   }

   // ---------------------------------------------------------------------------
   @Override
   public void clearRecipients() {
      recipients.clear();
   }

   // ---------------------------------------------------------------------------
   /**
    * Close the archive. Clears the entry list and deletes the temporary file
    * holding the decrypted data, if any.
    */
   @Override
   public void close() {
      // A null name makes isOpen() return false.
      archiveName = null;
      items.clear();
      itemsArray = null;
      signatureInfo = null;

      if (tempFile != null) {
         tempFile.delete();
         tempFile = null;
      }
   }

   // ---------------------------------------------------------------------------
   /**
    * Creates a {@link ArchiveEntry} from a file system object.
    *
    * @param file      the file system object to create an entry for
    * @param entryName the name for the entry or null to use the file path name
    * @return a new archive entry
    * @throws IOException
    */
   @Override
   public PGPArchiveEntry createArchiveEntry(File file, String entryName) throws IOException {
      String name;

      // See if upper layer specified entry name
      if (entryName == null) {
         if (file == null) {
            throw new IllegalArgumentException("file and entry name are both null");
         }
         // Check for path store mode
         if ((pathStore == PATH_STORE_NONE) || (pathStore == PATH_STORE_SEARCH_RELATIVE)) {
            name = file.getName();
         } else if (pathStore == PATH_STORE_RELATIVE) {
            name = file.getAbsolutePath();
            // A prefix equal to relativePath (compared per session.ignoreCase) is dropped along
            // with the separator after it. For example, relativePath "/home/u" (len 7) turns
            // "/home/u/a/b.txt" into "a/b.txt".
            if ((relativePath != null) && (name.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1))) {

               name = name.substring(relativePathLen + 1);
            }
         } else {
            name = file.getAbsolutePath();
         }
      } else {
         name = entryName;
      }

      return new PGPFileEntry(name, file);
   }

   // ---------------------------------------------------------------------------
   /**
    * Deletes an entry from the archive. If the passed entry name is not found in
    * the archive, this method does nothing.
    *
    * @return true if the entry was deleted, false if it was not found
    */
   @Override
   public boolean deleteEntry(ArchiveEntry entry) {
      // Check parameter
      if (entry == null)
         throw new NullPointerException("Entry is null");

      // Check if this entry is in the archive
      if (!items.containsKey(entry.getName()))
         return false;

      // Delete the entry
      items.remove(entry.getName());

      itemsArray = null;

      return true;
   }

   // ---------------------------------------------------------------------------
   @Override
   public Enumeration<? extends PGPArchiveEntry> entries() {
      return Collections.enumeration(items.values());
   }

   // ---------------------------------------------------------------------------
   /**
    * Extracts all the files matching the specified pattern(s) from the archive.
    *
    * @return the number of files extracted
    */
   @Override
   public int extractFilePattern(String pattern, String destDir, ItemFilter itemFilter, int options)
         throws IOException {
      return performExtractFilePattern(items.values().iterator(), items.size(), pattern, destDir, itemFilter, options);
   }

   // ---------------------------------------------------------------------------
   @Override
   public int getCryptAlgorithm() {
      return encryptMethod;
   }

   // ---------------------------------------------------------------------------
   /**
    * Retrieve an entry from the archive by its position.
    *
    * @return The requested entry
    */
   @Override
   public PGPArchiveEntry getEntry(int index) {
      // The array is built lazily and cleared on every change to items. Index order follows
      // HashMap iteration, not insertion order.
      if (itemsArray == null) {
         itemsArray = items.values().toArray(new PGPArchiveEntry[0]);
      }
      return itemsArray[index];
   }

   // ---------------------------------------------------------------------------
   /**
    * Retrieve an entry from the archive. Returns null if the requested entry is
    * not found
    *
    * @param entryName The name of the requested entry
    * @return The requested entry
    */
   @Override
   public PGPArchiveEntry getEntry(String entryName) {
      // Get the entry, using forward slashes as separators
      return items.get(entryName.replace('\\', '/'));
   }

   // ---------------------------------------------------------------------------
   @Override
   public File getFile() {
      return archiveFile;
   }

   // ---------------------------------------------------------------------------
   /**
    * Get an input stream that reads the data of an entry.
    *
    * @return The input stream obtained, or null for a directory
    * @throws IOException
    */
   @Override
   public InputStream getInputStream(ArchiveEntry entry) throws IOException {
      return getInputStream(entry, null);
   }

   // ---------------------------------------------------------------------------
   /**
    * Get an input stream that reads the data of an entry. Data of entries read
    * from the archive is taken from the temporary file holding the decrypted
    * data, which is created on first use if needed.
    *
    * @param password use this password if not null
    * @return The input stream obtained, or null if no data is available
    * @throws IOException
    */
   @Override
   public InputStream getInputStream(ArchiveEntry entry, String password) throws IOException {
      InputStream rc = null;

      // Check parameter
      if (entry == null)
         throw new NullPointerException("Entry is null");

      // Make sure not a directory
      if (entry.isDirectory())
         return null;

      // New entry type?
      if (entry instanceof PGPFileEntry) {
         // Get the source stream
         InputStream stream = ((PGPFileEntry) entry).openStream();

         rc = getProgressInputStream(stream, entry, ProgressListener.PROGRESS_EXTRACT, password, entry.getSize(), true);
      } else if (entry instanceof PGPArchiveEntry) {
         PGPArchiveEntry e = (PGPArchiveEntry) entry;
         PGPArchiveInputStream pgpIn;
         // Used as-is when the temp file already exists, since open set offsets to positions in
         // that file.
         long thisStart = entry.getOffset();

         // Check for temp file
         if (tempFile == null) {
            pgpIn = new PGPArchiveInputStream(session, new FileInputStream(archiveFile));
            if (this.password != null) {
               // The decoding stream receives its own copy of the password array.
               pgpIn.password = new char[this.password.length];
               System.arraycopy(this.password, 0, pgpIn.password, 0, this.password.length);
            }
            pgpIn.setProgressListener(progressListener);
            pgpIn.setPasswordListener(passwordListener);
            pgpIn.setPublicKeyRing(publicKeyRingCollection);
            pgpIn.setSecretKeyRing(secretKeyRingCollection, secretKeyListener);

            byte buf[] = new byte[32768];
            OutputStream outstream = null;

            // Use temp file
            if (useTempFile) {
               tempFile = session.createTempFile();
               tempFile.deleteOnExit();
               outstream = new FileOutputStream(tempFile);
            }

            // Read each entry
            PGPArchiveEntry nextEntry;
            long pos = 0;
            // where each entry starts in the temp file, by its place in the archive
            List<Long> starts = new ArrayList<>();
            try {
               nextEntry = pgpIn.getNextEntry();
               while (nextEntry != null) {
                  // Check for start of entry requested
                  if (e.getOffset() == nextEntry.getOffset()) {
                     // Without a temp file, the decoding stream is returned positioned at the
                     // requested entry's data.
                     if (!useTempFile) {
                        InputStream is = getProgressInputStream(pgpIn, entry, ProgressListener.PROGRESS_EXTRACT, password,
                              entry.getSize(), true);

                        if (lineTranslate != LineTranslate.NONE) {
                           is = new LineTranslateInputStream(is, lineTranslate);
                        }

                        return is;
                     }

                     // Reset starting point
                     thisStart = pos;
                  }

                  // Set position of each entry
                  if (useTempFile) {
                     // Offsets become positions in the temp file. For example, entries of 100 and
                     // 50 bytes get offsets 0 and 100.
                     starts.add(pos);
                     nextEntry.offset = pos;
                  }

                  // Read entry
                  int bytesRead = pgpIn.read(buf);
                  while (bytesRead > 0) {
                     if (outstream != null)
                        outstream.write(buf, 0, bytesRead);
                     pos += bytesRead;

                     bytesRead = pgpIn.read(buf);
                  }

                  nextEntry = pgpIn.getNextEntry();
               }
            } catch (IOException ex) {
               // On success the decoder is closed below, or returned positioned at the entry.
               pgpIn.close();
               throw ex;
            } finally {
               if (outstream != null)
                  outstream.close();
            }

            pgpIn.close();

            // The archive's own entries, which after a save are not the decoder's, take their
            // positions in the temp file too.
            for (PGPArchiveEntry item : items.values()) {
               if (!(item instanceof PGPFileEntry) && (item.offset < starts.size()))
                  item.offset = starts.get((int) item.offset);
            }
         }

         // Revert to saved offset
         if (tempFile != null) {
            // Jump to the requested position in the temp file
            InputStream is = new FileInputStream(tempFile);
            // Entry data starts at its recorded offset. InputSubStream stops reading after the
            // entry's size.
            is.skip(thisStart);

            if (rc == null) {
               // Create sub stream
               InputSubStream stream = new InputSubStream(is, entry.getSize());

               rc = getProgressInputStream(stream, entry, ProgressListener.PROGRESS_EXTRACT, password, entry.getSize(), true);

               if (lineTranslate != LineTranslate.NONE) {
                  rc = new LineTranslateInputStream(rc, lineTranslate);
               }
            }
         }
      }

      return rc;
   }

   // ---------------------------------------------------------------------------
   public PasswordListener getPasswordListener() {
      return passwordListener;
   }

   // ---------------------------------------------------------------------------
   @Override
   public PGPPublicKey getRecipient(int index) {
      return recipients.get(index);
   }

   // ---------------------------------------------------------------------------
   @Override
   public int getRecipientCount() {
      return recipients.size();
   }

   // ---------------------------------------------------------------------------
   @Override
   public int getSignatureHashAlgorithm() {
      return signHashAlg;
   }

   // ---------------------------------------------------------------------------
   public PGPSignatureInfo[] getSignatures() {
      return signatureInfo;
   }

   // ---------------------------------------------------------------------------
   /**
    * @return the PGP archive type
    */
   @Override
   public int getType() {
      return TYPE_PGP;
   }

   // ---------------------------------------------------------------------------
   /**
    * @return true if an archive is currently open, false if not
    */
   @Override
   public boolean isOpen() {
      return archiveName != null;
   }

   // ---------------------------------------------------------------------------
   /**
    * Opens an archive for use. The archive is opened and the contents decoded.
    *
    * @return true if the archive has entries, false if not
    */
   @Override
   public boolean open(File f) throws IOException {
      PGPArchiveInputStream pgpIn;
      OutputStream outstream = null;

      // Close the current archive
      close();

      archiveFile = f;

      // Parse the archive
      boolean rc = false;
      pgpIn = new PGPArchiveInputStream(session, new FileInputStream(archiveFile));
      try {
         pgpIn.password = password;
         pgpIn.setPasswordListener(passwordListener);
         pgpIn.setPublicKeyRing(publicKeyRingCollection);
         pgpIn.setSecretKeyRing(secretKeyRingCollection, secretKeyListener);

         byte buf[] = new byte[32768];
         long pos;

         // Create temp file for uncompressed/decrypted data
         if (useTempFile) {
            tempFile = session.createTempFile();
            tempFile.deleteOnExit();
            outstream = new FileOutputStream(tempFile);
         }

         // Read to end of archive, storing uncompressed/decrypted data
         PGPArchiveEntry e;
         pos = 0;
         e = pgpIn.getNextEntry();
         // Every entry is read to the end, even when no temp file is kept, so that the entry list
         // and signature info are complete.
         while (e != null) {
            // Set position of each entry
            if (useTempFile) {
               // Offsets become positions in the temp file. For example, entries of 100 and 50
               // bytes get offsets 0 and 100.
               e.offset = pos;
            }
            // Read entry
            long start = pos;
            int bytesRead = pgpIn.read(buf);
            while (bytesRead > 0) {
               if (outstream != null)
                  outstream.write(buf, 0, bytesRead);
               pos += bytesRead;

               bytesRead = pgpIn.read(buf);
            }
            // A literal packet carries no size: take the count read.
            if (e.getSize() == 0)
               e.setSize(pos - start);

            e = pgpIn.getNextEntry();
         }
      } finally {
         pgpIn.close();
         if (outstream != null)
            outstream.close();
      }

      // Get the canonical name
      archiveName = archiveFile.getCanonicalPath();

      // Set entries
      items = pgpIn.items;
      signatureInfo = pgpIn.signatureInfo;

      if (!items.isEmpty())
         rc = true;

      return rc;
   }

   // ---------------------------------------------------------------------------
   protected void performMoveFiles(int total) throws IOException {
      PGPFileEntry item;
      int count = 0;
      int error = 0;

      reportProgressBegin(null, ProgressListener.PROGRESS_MOVE_FILE, null, total);

      // Loop through file entries
      Iterator<PGPArchiveEntry> it = items.values().iterator();
      while (it.hasNext()) {
         Object o = it.next();
         if (o instanceof PGPFileEntry) {
            item = (PGPFileEntry) o;
            if (item.file != null) {
               // Delete the source file
               try {
                  // A failed delete is reported as error 1 when progress ends. It is not thrown,
                  // and the remaining files are still processed.
                  if (!item.file.delete()) {
                     error = 1;
                  }
               } catch (SecurityException exc) {
                  error = 1;
               }

               count++;

               reportProgress(item, ProgressListener.PROGRESS_MOVE_FILE, item.file.getPath(), count, total);
            }
         }
      }

      reportProgressEnd(null, ProgressListener.PROGRESS_MOVE_FILE, null, error);
   }

   // ---------------------------------------------------------------------------
   protected PGPArchiveOutputStream performSave(OutputStream stream, int quality) throws IOException {
      PGPArchiveOutputStream pgpOut = new PGPArchiveOutputStream(session, stream, quality);
      PGPArchiveEntry e;
      int files = 0;

      // With a password or recipients but no method chosen, 26128 is used. The field keeps that
      // value afterwards.
      if ((password != null) || (!recipients.isEmpty())) {
         if (encryptMethod == ArchiveEntry.CRYPT_NONE)
            encryptMethod = ArchiveEntry.CRYPT_AES_256;
      }
      pgpOut.setCryptAlgorithm(encryptMethod);
      pgpOut.setPassword(password);
      for (int i = 0; i < recipients.size(); i++)
         pgpOut.addRecipient(recipients.get(i));

      // Set listener
      pgpOut.setProgressListener(progressListener);
      pgpOut.setSignatureHashAlgorithm(signHashAlg);
      pgpOut.signSecretKey = signSecretKey;
      pgpOut.signPrivateKey = signPrivateKey;

      // Loop through entries
      Iterator<PGPArchiveEntry> it = items.values().iterator();
      while (it.hasNext()) {
         e = it.next();

         // Report entry being added
         if (progressListener != null)
            progressListener.onProgressBegin(pgpOut, e, ProgressListener.PROGRESS_SAVE_ITEM, null, 0L);

         if (e instanceof PGPFileEntry) {
            if (((PGPFileEntry) e).file != null)
               files++;
         }

         // Add a copy of the entry, reading the data through the original
         PGPArchiveEntry copy = new PGPArchiveEntry(e);
         InputStream source = getInputStream(e);
         pgpOut.addEntry(copy, source);
         pgpOut.closeEntry();
         // a folder has no data stream
         if (source != null)
            source.close();

         // Report entry completed
         if (progressListener != null)
            progressListener.onProgressEnd(pgpOut, e, ProgressListener.PROGRESS_SAVE_ITEM, null, 0);

      }

      // Finishing comes before moving files, so source files are deleted only after the whole
      // archive has been written.
      pgpOut.finish();

      // Move files as needed
      if (moveFiles && (files > 0)) {
         performMoveFiles(files);
      }

      return pgpOut;
   }

   // ---------------------------------------------------------------------------
   /**
    * Renames an item in the archive.
    *
    * @param entry   the entry to rename
    * @param newName the new name for the entry
    */
   @Override
   public void renameItem(ArchiveEntry entry, String newName) {
      if (entry == null)
         throw new NullPointerException("Entry is null");

      if (newName == null)
         throw new NullPointerException("Name is null");

      String oldName = entry.getName();
      int len = oldName.length();

      PGPArchiveEntry item = items.get(oldName);

      // Ensure it matches and the new name is not in use
      if ((item != entry) || (items.containsKey(newName)))
         return;

      // Rename the entry
      items.remove(oldName);
      item.setName(newName);
      items.put(item.getName(), item);

      itemsArray = null;

      // Check for directory
      if (item.isDirectory()) {
         String key;
         Iterator<String> it;

         // Iterate over a copy of the keys, since the map is changed in the loop
         it = new ArrayList<>(items.keySet()).iterator();
         while (it.hasNext()) {
            key = it.next();
            if ((!key.equals(newName)) && (key.startsWith(oldName))) {
               item = items.get(key);
               if (item != null) {
                  items.remove(key);
                  item.setName(newName + item.getName().substring(len));
                  items.put(item.getName(), item);
               }
            }
         }
      }
   }

   // ---------------------------------------------------------------------------
   /**
    * Save the archive to a stream. Writes all entries in the archive to the
    * stream.
    *
    * @param quality passed on to the archive output stream
    */
   @Override
   public void save(OutputStream outstream, int quality) throws IOException {
      performSave(outstream, quality);
   }

   // ---------------------------------------------------------------------------
   /**
    * Save the archive. If the archive file name supplied is null or equals the
    * current name of the archive file, the archive file is replaced. Otherwise
    * the archive is written to the new file, which becomes the archive file.
    *
    * @param baseFileName The archive file name to save as, or null to replace the
    *                     current archive file.
    * @param quality      passed on to the archive output stream
    */
   @Override
   public void save(String baseFileName, int quality) throws IOException {
      // This local file receives the new archive; the field this.tempFile holds the decoded data
      // of the old one.
      File tempFile = null;
      FileOutputStream stream;
      PGPArchiveOutputStream pgpOut;
      String name;

      // Check for name change
      name = baseFileName;

      // A first save needs a name.
      if ((name == null) && (archiveName == null))
         throw new IllegalArgumentException("Missing archive name");

      // Changing file name to same name as current or leaving name the same?
      if ((name != null) && (archiveName != null)) {
         String nameCanonical = new File(name).getCanonicalPath();

         // Saving under the current name writes to a temp file first and then replaces the
         // archive.
         if (archiveName.equals(nameCanonical)) {
            name = null;
         }
      }

      // Open the new file
      if (name == null) {
         tempFile = session.createTempFile();
         stream = new FileOutputStream(tempFile);
         tempFile.getCanonicalPath();
      } else {
         stream = new FileOutputStream(name);
      }

      // Build new archive
      pgpOut = performSave(stream, quality);

      stream.close();

      // The new file becomes the archive only now: until then the old entries are read from the
      // old one.
      if (name != null) {
         archiveFile = new File(name);
         archiveName = archiveFile.getCanonicalPath();
      }

      // Delete the temp file after it has been closed
      if (this.tempFile != null) {
         this.tempFile.delete();
         this.tempFile = null;
      }

      // Move the new archive to the original file
      if (tempFile != null) {
         // The original must be deleted before rename. If that fails, the new archive is discarded
         // and the original kept.
         if (archiveFile.delete()) {
            // First try a rename
            if (!tempFile.renameTo(archiveFile)) {
               // That failed, so copy the file
               InputStream inStream;
               int l;

               inStream = new FileInputStream(tempFile);
               stream = new FileOutputStream(archiveFile);

               byte[] buf = new byte[32768];

               l = inStream.read(buf);
               while (l > 0) {
                  stream.write(buf, 0, l);
                  l = inStream.read(buf);
               }

               inStream.close();
               stream.close();

               tempFile.delete();
            }
         } else {
            tempFile.delete();
            throw new ArchiveException("Unable to delete original archive");
         }
      }

      // Create the list of entries in the archive
      items = new HashMap<>((int) (pgpOut.items.size() / 0.75 + 1.0));
      Iterator<PGPArchiveEntry> it = pgpOut.items.iterator();
      while (it.hasNext()) {
         PGPArchiveEntry e = it.next();
         items.put(e.getName(), e);
      }

      itemsArray = null;
   }

   // ---------------------------------------------------------------------------
   @Override
   public void setCryptAlgorithm(int algorithm) {
      switch (algorithm) {
         case ArchiveEntry.CRYPT_NONE:
         case ArchiveEntry.CRYPT_3DES:
         case ArchiveEntry.CRYPT_AES_128:
         case ArchiveEntry.CRYPT_AES_192:
         case ArchiveEntry.CRYPT_AES_256:
            break;

         default:
            throw new IllegalArgumentException("Encryption algorithm not supported: " + algorithm);
      }
      // All accepted values fit in a short, so the mask does not change them.
      encryptMethod = (short) (algorithm & 0xffff);
   }

   // ---------------------------------------------------------------------------
   @Override
   public void setPassword(char[] password) {
      this.password = password;
   }

   // ---------------------------------------------------------------------------
   public void setPasswordListener(PasswordListener listener) {
      passwordListener = listener;
   }

   // ---------------------------------------------------------------------------
   public void setPublicKeyRing(PGPPublicKeyRingCollection ring) {
      publicKeyRingCollection = ring;
   }

   // ---------------------------------------------------------------------------
   public void setSecretKeyRing(PGPSecretKeyRingCollection ring, PGPSecretKeyPasswordListener listener) {
      secretKeyRingCollection = ring;
      secretKeyListener = listener;
   }

   // ---------------------------------------------------------------------------
   @Override
   public void setSignatureHashAlgorithm(int algorithm) {
      switch (algorithm) {
         case ArchiveEntry.HASH_MD5:
         case ArchiveEntry.HASH_SHA1:
         case ArchiveEntry.HASH_SHA_256:
         case ArchiveEntry.HASH_SHA_384:
         case ArchiveEntry.HASH_SHA_512:
            signHashAlg = algorithm;
            break;
         default:
            throw new IllegalArgumentException("Hash algorithm not supported: " + algorithm);
      }
   }

   // ---------------------------------------------------------------------------
   @Override
   public void setSignatureKey(PGPSecretKey key, char pass[]) throws PGPException {
      try {
         signSecretKey = key;
         signPrivateKey = signSecretKey.extractPrivateKey(pass, provider);
      } catch (PGPException ex) {
         // On failure both keys are cleared, so a previous key is never left paired with the new
         // one.
         signSecretKey = null;
         signPrivateKey = null;

         throw ex;
      }
   }

   // ---------------------------------------------------------------------------
   @Override
   public long size() {
      return items.size();
   }

   // ---------------------------------------------------------------------------
   @Override
   public boolean verifyExtraction(InputStream stream, ArchiveEntry entry) throws ArchiveException {
      // Extraction is always reported as verified.
      return true;
   }
}
