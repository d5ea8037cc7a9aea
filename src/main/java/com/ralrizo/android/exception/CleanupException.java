/*
 * Checked exception in the MyException family that carries only a message string.
 */
package com.ralrizo.android.exception;

public class CleanupException extends MyException {

    public CleanupException(String msg) {
        super(msg);
    }

}
