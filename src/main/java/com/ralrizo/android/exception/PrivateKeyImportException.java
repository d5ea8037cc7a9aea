/*
 * Checked exception holding a message; it extends Exception directly, not MyException.
 */
package com.ralrizo.android.exception;

public class PrivateKeyImportException extends Exception {

    public PrivateKeyImportException(String msg) {
        super(msg);
    }

}
