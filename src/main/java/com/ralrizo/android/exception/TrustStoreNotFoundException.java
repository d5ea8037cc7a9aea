/*
 * Message-less checked exception that getTrustStore throws when there is no BKS file, no non-empty
 * AndroidCAStore and no cacerts directory.
 */
package com.ralrizo.android.exception;

public class TrustStoreNotFoundException extends Exception {

    public TrustStoreNotFoundException() {
        super();
    }

}
