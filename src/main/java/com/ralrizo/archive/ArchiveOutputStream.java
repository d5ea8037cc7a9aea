package com.ralrizo.archive;

import com.ralrizo.util.FileMatch;
import com.ralrizo.util.FileNameUtil;
import com.ralrizo.util.NameFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Provides shared operations for classes that implement the ArchiveOutput
 *  interface.
 *  
 */
public abstract class ArchiveOutputStream extends java.io.OutputStream implements ArchiveOutput {
   protected EntryFilterListener     entryFilterListener;
   protected ProgressListener        progressListener;
   protected PKSession               session;
   // 0 = name only, 1 = relative path, 2 = path as found, 4 = full path
   protected int                     pathStore = PATH_STORE_RELATIVE;
   protected String                  relativePath;
   protected int                     relativePathLen = 0;
   

   /**
    * Creates the entry before opening the file, so a missing or unreadable file fails after
    * createArchiveEntry has run. The input is always closed, but closeEntry is skipped when
    * putNextEntry or a write throws. Callers count a non-null result as one added entry.
    */
   public ArchiveEntry addFile(File inputFile, String path) throws java.io.IOException {
      ArchiveEntry entry = createArchiveEntry(inputFile, path);
      InputStream in = new FileInputStream(inputFile);
      try {
         putNextEntry(entry, inputFile.getPath());
         byte[] buf = new byte[4096];
         // read returns 0 only for a zero-length buffer, so the loop ends at end of file (-1).
         for (int len = in.read(buf); len > 0; len = in.read(buf)) write(buf, 0, len);
         closeEntry();
      } finally {
         in.close();
      }
      return entry;
   }
   
   public ArchiveEntry addFile(String inputPath, String path) throws java.io.IOException {
      return addFile(new File(inputPath), path);
   }

   // bit 1 of flags requests recursion into directories
   public int addFilePattern(String filePattern, ItemFilter filter, int flags) throws java.io.IOException {
      // Returns the number of entries added. An absolute file or directory is added with a null
      // path, while relative patterns are expanded from a start directory below.
      int count = 0;
      filePattern = FileNameUtil.trimPath(filePattern);
      boolean absolutePath = FileNameUtil.isFullPath(filePattern);
      File input = new File(filePattern);
      // create archive entry for file
      if (absolutePath && input.isFile()) {
         if (filter == null || filter.accept(input)) {
            if (addFile(input, null) != null) count++;
         }
      // a directory itself is only added when recursing
      } else if (absolutePath && input.isDirectory()) {
         if ((flags & ADD_FILE_RECURSE) > 0 && (filter == null || filter.accept(input))) {
            if (addFile(input, null) != null) count++;
         }
      // path or name pattern
      } else {
         // find last / to left of the first wild card, or if no wild card find last /
         int wildCard = filePattern.indexOf('?');
         if (wildCard == -1) wildCard = -1;
         int alt = filePattern.indexOf('*');
         if (alt != -1 && (wildCard == -1 || alt < wildCard)) wildCard = alt;
         int slash = wildCard != -1 ? filePattern.lastIndexOf('/', wildCard) : filePattern.lastIndexOf('/');
         File startPath = null;
         String[] pathPattern = null;
         NameFilter fileMask = null;
         // without recursion each path level is matched separately
         if ((flags & ADD_FILE_RECURSE) == 0) {
            if (slash != -1) {
               startPath = new File(filePattern.substring(0, slash));
               filePattern = filePattern.substring(slash + 1);
            }
            // Continuing the example, the levels become {"a*", "x?.txt"}, and addFiles matches
            // each against one name at its own depth.
            pathPattern = filePattern.split("/");
            filePattern = null;
         // no slash - start in the current directory with the whole pattern
         } else if (slash == -1) {
         // no wild card - split into starting path and name
         } else if (wildCard == -1) {
            startPath = new File(filePattern.substring(0, slash));
            filePattern = filePattern.substring(slash + 1);
         // start at the path before the wild card and match the whole pattern
         } else {
            startPath = new File(filePattern.substring(0, slash));
         }
         // filePattern must be a pattern instead of a series of path entries
         if (filePattern != null) {
            fileMask = new NameFilter();
            fileMask.addPattern(filePattern);
         }
         // if no starting path then start in current directory
         String[] files;
         // list() returns null when the start path is not a readable directory, and then nothing
         // is added.
         if (startPath == null) files = new File(".").list();
         else files = startPath.list();
         if (files != null) {
            String archivePath = null;
            for (int i = 0; i < files.length; i++) {
               // A null parent resolves the name against the current directory, matching the "."
               // listing.
               input = new File(startPath, files[i]);
               if (pathStore == PATH_STORE_SEARCH_RELATIVE) {
                  // Only path-as-found mode builds archivePath; in other modes it stays null and
                  // is not used.
                  archivePath = startPath == null ? files[i] : startPath.getPath() + "/" + files[i];
               }
               count += addFiles(input, archivePath, fileMask, pathPattern, 0, filter, flags);
            }               
         }
      }
      return count;
   }

   /**
    * Adds input and, where allowed, its children, and returns the number of entries added. level
    * is the index into pathPattern that input's name is matched against.
    */
   protected int addFiles(File input, String archivePath, NameFilter filePattern, String[] pathPattern, int level, ItemFilter filter, int flags) throws java.io.IOException {
      boolean match = true;
      boolean directory = input.isDirectory();
      if (filePattern != null) {
         match = filePattern.isMatch(input, 0);
      } else if (pathPattern != null) {
         // Nothing deeper than the pattern is visited, a plain file can only match at the last
         // level, and the name must match the pattern for its level.
         if (level >= pathPattern.length) {
            return 0;
         } else if (!directory && level + 1 < pathPattern.length) {
            return 0;
         } else if (!FileMatch.isMatch(pathPattern[level], input.getName())) {
            return 0;
         }
      }

      // A rejection here still lets a directory be descended, so its children are filtered on
      // their own.
      if (match && filter != null) match = filter.accept(input);
      int count = 0;
      // add entry for the current item if we are not a directory or if recursing
      if (!directory || (flags & ADD_FILE_RECURSE) > 0) {
         if (match) {
            String path;
            switch (pathStore) {
               case PATH_STORE_FULL:
                  path = input.getCanonicalPath();
                  break;
               case PATH_STORE_SEARCH_RELATIVE:
                  path = archivePath;
                  break;
               case PATH_STORE_RELATIVE:
                  path = input.getCanonicalPath();
                  // When the canonical path starts with relativePath, its separator included (case
                  // per session.ignoreCase), that prefix is removed. Otherwise the full canonical
                  // path is kept.
                  if (relativePath != null && path.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1)) {
                     path = path.substring(relativePathLen + 1);
                  }
                  break;
               case PATH_STORE_NONE:
                  path = input.getName();
                  break;
               // setPathStorage accepts only 0, 1, 2 and 4, so any other value set by a subclass
               // falls back to the full path.
               default:
                  path = input.getCanonicalPath();
                  break;
            }
            if (addFile(input, path) != null) count++;
         }
      }
      // descend if the path pattern has more levels or if recursing
      if (directory) {
         // level is advanced before the test. With {"a*", "x?.txt"}, a matching directory at level
         // 0 is descended (2 > 1), but one at level 1 is not.
         level++;
         if ((pathPattern != null && pathPattern.length > level) || (flags & ADD_FILE_RECURSE) > 0) {
            String[] files = input.list();
            if (files != null) {
               for (int i = 0; i < files.length; i++) {
                  // Children extend the built path only in path-as-found mode.
                  count += addFiles(new File(input, files[i]), pathStore == PATH_STORE_SEARCH_RELATIVE ? archivePath + "/" + files[i] : archivePath, filePattern, pathPattern, level, filter, flags);
               }               
            }               
         }
      }
      return count;
   }
   
   /**
    *  Returns whether the license allows encryption with the given method.
    * @param type
    * @return true if allowed
    */
   protected boolean allowEncrypt(int type) {
      return session.license.supportsAlgorithm(true, type); 
   }
   
   /**
    *  Returns whether the license allows compression with the given method.
    * @param type
    * @return true if allowed
    */
   protected boolean allowCompress(int type) {
      return session.license.supportsMethod(true, type);
   }

   // license checks for optional features
   protected boolean allowEncryptCertificate() {return session.license.hasFeatureBit15(true);}
   protected boolean allowEncryptPassword() {return session.license.hasFeatureBit14(true);}
   protected boolean allowSignature() {return (session.license.getFeaturesA() & 0x20000) > 0;}
   
   public abstract void close() throws java.io.IOException;
   
   public abstract void closeEntry() throws java.io.IOException;
   
   public abstract ArchiveEntry createArchiveEntry(File inputFile, String path) throws java.io.IOException;
   
   public abstract void finish() throws java.io.IOException; 
      
   public EntryFilterListener getEntryFilterListener() {
      return entryFilterListener;
   }
   
   public int getPathStorage() {
      return pathStore;
   }

   public ProgressListener getProgressListener() {
      return progressListener;
   }

   // wraps the stream to report progress when a listener is set
   protected OutputStream getProgressOutputStream(OutputStream out, ArchiveEntry entry, int type, Object entity, long length) {
      // Callers must write to the returned stream, which is out itself when no listener is set.
      return progressListener != null ? new ProgressOutputStream(out, progressListener, this, entry, type, entity, length) : out;
   }
   
   public String getRelativePath() {
      return relativePath;
   }

   public void putNextEntry(ArchiveEntry entry) throws java.io.IOException {
      putNextEntry(entry, null);
   }

   public abstract void putNextEntry(ArchiveEntry entry, String file) throws java.io.IOException;

   public void setEntryFilterListener(EntryFilterListener listener) {
      this.entryFilterListener = listener;
   }

   public void setPathStorage(int value) {
      // Only the four listed modes are accepted, so 3 is rejected.
      switch (value) {
      case PATH_STORE_FULL:
      case PATH_STORE_RELATIVE:
      case PATH_STORE_SEARCH_RELATIVE:
      case PATH_STORE_NONE:
         pathStore = value;
         break;
      default:
         throw new IllegalArgumentException("Invalid path store option: " + value);
      }   
   }
   
   public void setProgressListener(ProgressListener listener) {
      this.progressListener = listener;
   }
   
   public void setRelativePath(String path) {
      if (path == null) {
         relativePath = null;
         relativePathLen = 0;
      } else {
         relativePath = (new File(path)).getAbsolutePath() + File.separator;
         relativePathLen = relativePath.length() - 1;
      }
   }
      
   public abstract void write(int b) throws java.io.IOException;
   
   public void write(byte[] b) throws java.io.IOException {
      write(b, 0, b.length);
   }

   public abstract void write(byte[] b, int off, int len) throws java.io.IOException;
}
