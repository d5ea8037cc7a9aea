package com.ralrizo.android;

import com.ralrizo.archive.ArchiveFile;

import java.io.File;

/**
 * Handles the event that an archive file has been opened.
 *
 */
public interface ZipFileOpenedListener
{
    /**
     * Receives both the opened ArchiveFile and the File it came from, plus a result code: 0, an
     * ArchiveException's code, or -1 for another I/O error.
     */
    void onZipFileOpened(ArchiveFile archive, File file, int code);
}
