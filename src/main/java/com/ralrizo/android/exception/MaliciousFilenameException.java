package com.ralrizo.android.exception;

/**
 * Thrown for a file name that is refused as malicious; the name is kept for the log.
 */
public class MaliciousFilenameException extends Exception {

    private final String filename;

    public MaliciousFilenameException(String filename, Throwable cause) {
        super("Malicious filename: " + filename, cause);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

}
