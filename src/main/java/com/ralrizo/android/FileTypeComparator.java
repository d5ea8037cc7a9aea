package com.ralrizo.android;

import com.ralrizo.android.util.SortingUtils;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts a list of files by file type using a natural sort.
 */
public class FileTypeComparator implements Comparator<File> {
    @Override
    public int compare(File fst, File snd) {
        // Only the name and the directory flag reach the comparison. isDirectory() queries the
        // file system on every call.
        return SortingUtils.naturalSortByFileType(fst.getName(), fst.isDirectory(), snd.getName(),
                snd.isDirectory());
    }
}
