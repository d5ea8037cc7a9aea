/*
 * Called by the info fragment after it deletes the key of the shown certificate.
 */
package com.ralrizo.android;

public interface CertificateRemovedListener {
  void onCertificateRemoved(CertificateRemovedEvt evt);
}
