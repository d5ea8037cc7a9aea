package com.ralrizo.android;

import com.ralrizo.android.util.ArchiveUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * A concrete implementation of FileFilter that accepts directories and ZIP archives.
 *
 */
public class ZipFileFilter
    implements FileFilter
{
    private static final char DOT = '.';

    private boolean filterDirs;

    public ZipFileFilter()
    {
        // By default directories are kept so the user can browse into them.
        this.filterDirs = false;
    }

    /**
     * Constructs a ZipFileFilter.
     * @param filterDirs - if true, filter out any subdirectories found within the parent.
     */
    public ZipFileFilter(boolean filterDirs)
    {
        this.filterDirs = filterDirs;
    }

    /**
     * Returns true for directories (unless directories are filtered out) and for ZIP archives.
     */
    public boolean accept(File pathname)
    {
        // Directories never reach the ZIP check; they are kept or dropped only by filterDirs.
        return
            pathname.isDirectory() ? !filterDirs : ArchiveUtils.isZipArchive(pathname);
    }
}
