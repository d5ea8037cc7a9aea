package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;

import java.io.File;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * Entry in a PGP archive.
 */
public class PGPArchiveEntry
  implements ArchiveEntry, Comparable<PGPArchiveEntry> {
  protected TarArchiveEntry data;
  protected long offset;

  PGPArchiveEntry(ArchiveEntry item) {
    if (item instanceof PGPArchiveEntry) {
      data = ((PGPArchiveEntry) item).data;
    } else {
      data = new TarArchiveEntry(item.getName());
      data.setMode(item.getUnixMode());
      data.setModTime(item.getModifiedDate());
      data.setSize(item.getSize());
    }
  }

  PGPArchiveEntry(String name) {
    data = new TarArchiveEntry(name);
  }

  PGPArchiveEntry(String name, File file) {
    if ((name == null) && (file == null))
      throw new NullPointerException();
    if (name == null) {
      data = new TarArchiveEntry(file);
    } else {
      data = new TarArchiveEntry(file, name);
    }
  }

  PGPArchiveEntry(TarArchiveEntry entry) {
    data = entry;
  }

  @Override
  public int compareTo(PGPArchiveEntry other) {
    return (this == other)? 0 : data.getName().compareTo(other.data.getName());
  }

  @Override
  public boolean equals(Object o) {
    boolean b;
    if (this == o) {
      b = true;
    } else if (o instanceof PGPArchiveEntry) {
      PGPArchiveEntry item = (PGPArchiveEntry) o;
      b = data.equals(item.data);
    } else {
      b = false;
    }
    return b;
  }

  /**
   * Return the file attributes.  Directories return a value of 16, all other
   * items return a value of 0.
   * 
   * @return File attributes.
   */
  @Override
  public int getAttributes() {
    return ((data.getMode() & FA_UNIX_DIRECTORY) > 0)? FA_WIN_DIRECTORY : 0;
  }

  /**
   * Return the CRC checksum value.  This base class does not support this
   * functionality and always returns a value of 0.
   * 
   * @return CRC checksum value.
   */
  @Override
  public long getCheckSum() {
    return 0;
  }

  /**
   * Return an item comment.  This base class does not support this
   * functionality and always returns null.
   * 
   * @return Comment text.
   */
  @Override
  public String getComment() {
    return null;
  }

  /**
   * Get the numeric compression method. This base class does not support
   * this functionality and always returns a value of 0.
   * 
   * @return Compression method.
   */
  @Override
  public int getCompressMethod() {
    return 0;
  }

  /**
   * Return a string identifier for the compression method. This base class
   * does not support this functionality and always returns "Store".
   * 
   * @return Compression method string.
   */
  @Override
  public String getCompressMethodName() {
    return "Store";
  }

  /**
   * Returns the compressed size of this entry.
   * 
   * @return Compressed size.
   */
  @Override
  public long getCompressSize() {
    return data.getSize();
  }

  /**
   * Get the encryption algorithm key length. This base class does not support
   * this functionality and always returns a value of 0.
   * 
   * @return Encryption algorithm key length.
   */
  @Override
  public int getEncryptLength() {
    return 0;
  }

  /**
   * Get the numeric encryption algorithm. This base class does not support
   * this functionality and always returns a value of 0.
   * 
   * @return Encryption algorithm.
   */
  @Override
  public int getEncryptMethod() {
    return 0;
  }

  /**
   * Get a string identifier for the encryption algorithm. This base class does
   * not support this functionality and always returns null.
   * 
   * @return Encryption algorithm string.
   */
  @Override
  public String getEncryptMethodName() {
    return null;
  }

  /**
   * Return the modification time for this item.
   * 
   * @return Number of milliseconds which represents the item&rsquo;s
   * modification time.
   */
  @Override
  public long getModifiedDate() {
    return data.getLastModifiedDate().getTime();
  }

  /**
   * Returns the name of the item.
   * 
   * @return Item&rsquo;s name.
   */
  @Override
  public String getName() {
    return data.getName();
  }

  /**
   * Return the offset for this entry.
   * 
   * @return Offset for this item.
   */
  @Override
  public long getOffset() {
    return offset;
  }

  /**
   * Returns the segment for this entry.  This base class does not support this
   * functionality and always returns a value of 0.
   * 
   * @return Start segment for this item.
   */
  @Override
  public int getSegment() {
    return 0;
  }

  /**
   * Returns the uncompressed size of this entry.
   * 
   * @return Item&rsquo;s uncompressed size.
   */
  @Override
  public long getSize() {
    return data.getSize();
  }

  /**
   * Return the status of this item.  Always returns a value of 0.
   * 
   * @return Item status.
   */
  @Override
  public int getStatus() {
    return 0;
  }

  /**
   * Get the UNIX style file mode.
   * 
   * @return UNIX style file mode.
   */
  @Override
  public int getUnixMode() {
    return data.getMode();
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }

  /**
   * Does this entry represent a directory? An entry represents a directory if
   * the directory bit is set in its file mode.
   * 
   * @return True if this item is a directory otherwise false.
   */
  @Override
  public boolean isDirectory() {
    return (data.getMode() & FA_UNIX_DIRECTORY) > 0;
  }

  /**
   * Is this entry part of a password protected item?
   * 
   * @return True if this is an encrypted item otherwise false.
   */
  @Override
  public boolean isEncrypted() {
    return false;
  }

  /**
   * Do we have any signatures for this item?
   * 
   * @return True if there are signatures for this item otherwise false.
   */
  @Override
  public boolean isSigned() {
    return false;
  }

  /**
   * Set file attributes.  This base class does not support this functionality.
   * 
   * @param attributes File attributes.
   */
  @Override
  public void setAttributes(int attributes) {
  }

  /**
   * Set the entry comment.  This base class does not support this functionality.
   * 
   * @param comment New comment.
   */
  @Override
  public void setComment(String comment) {    
  }

  /**
   * Set item modification date.
   * 
   * @param modifiedDate Number of milliseconds which represents the item&rsquo;s
   * modification time.
   * @see #getModifiedDate
   */
  @Override
  public void setModifiedDate(long modifiedDate) {
    data.setModTime(modifiedDate);
  }

  /**
   * Change the item&rsquo;s name.
   * 
   * @param name New item name.
   */
  @Override
  public void setName(String name) {
    data.setName(name);
  }

  /**
   * Set item size.
   * 
   * @param size New size for the item.
   * @see #getSize
   */
  @Override
  public void setSize(long size) {
    data.setSize(size);
  }

  /**
   * Set the item&rsquo;s UNIX file mode.
   * 
   * @param unixMode UNIX file mode.
   */
  @Override
  public void setUnixMode(int unixMode) {
    data.setMode(unixMode);
  }
}
