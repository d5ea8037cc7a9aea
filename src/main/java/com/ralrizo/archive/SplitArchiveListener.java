/*
 * Callback that returns the directory to use for a given segment of a split archive, with mode
 * READ or WRITE.
 */
package com.ralrizo.archive;

public interface SplitArchiveListener
{
  public static final int READ = 1;
  public static final int WRITE = 2;

  public String getSplitDirectory( String file,
                                   int segment,
                                   String directory,
                                   int mode )
    throws ArchiveException;
}
