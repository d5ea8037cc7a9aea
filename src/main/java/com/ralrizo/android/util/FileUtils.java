package com.ralrizo.android.util;

import java.io.File;
import java.io.IOException;

public abstract class FileUtils {

    public static final String PATH_SEPARATOR = "/";

    /**
     * Binary multiples: each unit is 1024 times the one before.
     */
    public static final long KB = 1024L;
    public static final long MB = 1024L * 1024L;
    public static final long GB = 1024L * 1024L * 1024L;
    public static final long TB = 1024L * 1024L * 1024L * 1024L;
    public static final long PB = 1024L * 1024L * 1024L * 1024L * 1024L;

    /**
     * Matches names that start with a slash or backslash, or that contain ".." as a whole path
     * component. For example "../a", "a/.." and "a\\..\\b" match, while "a..b" does not. (?s) lets
     * ".*" span newlines.
     */
    private static final String MALICIOUS_FILENAME_REGEX = "(?s)[/\\\\].*|(.*[/\\\\])?\\.\\.([/\\\\].*)?";

    /**
     * Extracts the file extension from the file
     *
     * @param file
     * @return file extension (without a leading period)
     */
    public static String getFileExtension(File file) {
        return FileUtils.getFileExtension(file.getName());
    }

    /**
     * Extracts the file extension from the filename (does not need to be fully namespaced). For example, pass either
     * C:/dir01/test/file_01.txt or file_01.txt and it will return txt.
     *
     * @param name - file Name
     * @return file extension (without a leading period)
     */
    public static String getFileExtension(String name) {
        int idxDot;
        int idxPath;
        String retval = null;

        // Returns null when there is no dot, when the dot is the first character, or when the last
        // dot comes before the last '/' (as in "dir.d/file"). "file." gives "". Only '/' counts as
        // a separator.
        idxDot = name.lastIndexOf('.');

        // Make sure we have the extension of the filename, not the whole path
        if (idxDot != -1) {
            idxPath = name.lastIndexOf('/');

            if (idxPath > idxDot) {
                // Return nothing because no extension.
            } else {
                // Well, this one has an extension, make sure it is not the entire filename.
                if (idxDot > 0) {
                    retval = name.substring(idxDot + 1);
                } else {
                    // Return nothing.
                }
            }
        } else {
            // Return nothing
        }

        return retval;
    }

    /**
     * Given a size, return human readable text format
     *
     * @param size - The Size of the file in bytes.
     *
     * @return String containing the human readable file size.
     */
    public static String toHumanReadableFileSize(long size) {
        final StringBuilder text = new StringBuilder();

        // Each limit is 9999 of the previous unit, so the number shown has at most four digits.
        // For example, 10238976 is 9999 KB and 15000 is 14 KB, since division truncates. Negative
        // sizes print as bytes.
        if (size <= 9999L) {
            // Between 0 and 9,999 bytes
            text.append(size);
            text.append(" B");
        } else if (size <= 10238976) {
            // Between ~9.77KB and ~9.77MB
            text.append(size / KB);
            text.append(" KB");
        } else if (size <= 10484711424L) {
            // Between ~9.77Mb and ~9.77Gb
            text.append(size / MB);
            text.append(" MB");
        } else if (size <= 10736344498176L) {
            // Between ~9.77GB and 9.77TB
            text.append(size / GB);
            text.append(" GB");
        } else if (size <= 10994016766132224L) {
            // Between 9.77TB and 9.77PB (some number)
            text.append(size / TB);
            text.append(" TB");
        } else {
            text.append(size / PB);
            text.append(" PB");
        }

        return text.toString();
    }

    /**
     * Tests whether a directory is writable by attempting to create a temporary file
     *
     * @param dir - Directory to test
     * @return - True if the directory is writable by the system
     */
    public static boolean isDirectoryWritable(File dir) {
        boolean writable = true;

        // The probe name is fixed. If deleteme.tmp already exists, createNewFile returns false
        // without an exception, so the directory counts as writable and that file is deleted.
        final File deleteMe = new File(dir.getAbsolutePath() + "/deleteme.tmp");

        try {
            deleteMe.createNewFile();
        } catch (IOException e) {
            writable = false;
        } finally {
            if (deleteMe.exists()) {
                deleteMe.delete();
            }
        }

        return writable;
    }

    public static boolean isMaliciousFilename(String filename) {
        return filename.matches(MALICIOUS_FILENAME_REGEX);
    }

}
