package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An entry added to a PGP archive from a file or a stream, whose data is read
 * when the archive is saved.
 */
class PGPFileEntry extends PGPArchiveEntry {
   protected InputStream stream;

   protected File file;

   protected ArchiveEntry original;

   PGPFileEntry(ArchiveEntry e) {
      super(e);
      original = e;
   }

   PGPFileEntry(String name, File source) {
      super(name, source);
      file = source;
   }

   /**
    * A file takes precedence over a stream. A stream is returned as-is and can be read only once,
    * and null is returned when neither is set.
    */
   InputStream openStream() throws IOException {
      if (file != null) {
         return new FileInputStream(file);
      } else if (stream != null) {
         return stream;
      }

      return null;
   }

   @Override
   public int getStatus() {
      // 2 when replacing an existing entry, 1 when newly added
      return original != null ? STATUS_UPDATE : STATUS_ADD;
   }
}
