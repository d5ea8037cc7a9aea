/*
 * Checked exception in the MyException family that carries only a message string.
 */
package com.ralrizo.android.exception;

public class ArchiveOpenException extends MyException {

    public ArchiveOpenException(String msg) {
        super(msg);
    }

}
