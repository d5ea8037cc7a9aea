/*
 * Callback interface for the progress of long operations, where type is one of the PROGRESS_
 * constants and total is the expected size. In the progress streams, returning STATUS_ABORT from
 * onProgressBegin or onProgress stops the operation, and the value returned by onProgressEnd is
 * ignored. Those streams pass STATUS_OK as error on close.
 */
package com.ralrizo.archive;

public interface ProgressListener
  extends PKStatus
{
  public static final int PROGRESS_COMPRESS = 1;
  public static final int PROGRESS_EXTRACT = 2;
  public static final int PROGRESS_CHECK_SUM_CHECK = 3;
  public static final int PROGRESS_CERT_AUTH_CHECK = 4;
  public static final int PROGRESS_CERT_AUTH_SIGNATURE = 5;
  public static final int PROGRESS_CERT_CHECK = 6;
  public static final int PROGRESS_COPY = 7;
  public static final int PROGRESS_MOVE_FILE = 8;
  public static final int PROGRESS_CALCULATE = 9;
  public static final int PROGRESS_ADD_ITEM = 10;
  public static final int PROGRESS_SAVE_ITEM = 11;
  public static final int PROGRESS_EXTRACT_FILE = 12;
  public static final int PROGRESS_INVALID_ITEM_NAME = 13;
  public static final int PROGRESS_VERSION_CHECK = 14;

  public int onProgressBegin( Archive archive,
                              ArchiveEntry entry,
                              int type,
                              Object param,
                              long total );

  /**
   * current is the count of bytes handled so far; the progress streams report it at intervals
   * rather than for each byte.
   */
  public int onProgress( Archive archive,
                         ArchiveEntry entry,
                         int type,
                         Object param,
                         long current,
                         long total );

  public int onProgressEnd( Archive archive,
                            ArchiveEntry entry,
                            int type,
                            Object param,
                            int error );

}
