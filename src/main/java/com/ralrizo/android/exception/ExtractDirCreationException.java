/*
 * Checked exception in the MyException family, built from a message string alone.
 */
package com.ralrizo.android.exception;

public class ExtractDirCreationException extends MyException {

    public ExtractDirCreationException(String msg) {
        super(msg);
    }

}
