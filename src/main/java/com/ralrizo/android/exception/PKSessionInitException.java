package com.ralrizo.android.exception;

/**
 * Checked exception for a PKSession that could not be created. The code goes into the message.
 */
public class PKSessionInitException extends MyException {

    public PKSessionInitException(String msg, int code) {
        super(msg + " (code " + code + ")");
    }

}
