/*
 * Callback that supplies a password for an entry, given an action of read or write and a tries
 * count.
 */
package com.ralrizo.archive;

public interface PasswordListener
{
  public static final int PWD_ACTION_READ = 1;
  public static final int PWD_ACTION_WRITE = 2;

  public byte[] getPassword( Archive archive,
                             ArchiveEntry entry,
                             int action,
                             int tries )
    throws ArchiveException;
}
