/*
 * Package-private abstract base that passes its message to Exception, so only classes in this
 * package can extend it.
 */
package com.ralrizo.android.exception;

abstract class MyException extends Exception {

    public MyException(String msg) {
        super(msg);
    }
}
