/*
 * Checked exception in the MyException family, built from a message string alone.
 */
package com.ralrizo.android.exception;

public class CannotExtractException extends MyException {

    public CannotExtractException(String msg) {
        super(msg);
    }

}
