/*
 * Checked exception that getTrustStore throws when the BKS trust store file still has no entries
 * after every password has been tried.
 */
package com.ralrizo.android.exception;

public class TrustStoreOpenFailedException extends Exception {

    public TrustStoreOpenFailedException(String msg) {
        super(msg);
    }

}
