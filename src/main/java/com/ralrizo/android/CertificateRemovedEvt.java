/*
 * Carries the certificate whose key was just deleted to a CertificateRemovedListener.
 */
package com.ralrizo.android;

import java.security.cert.X509Certificate;

public class CertificateRemovedEvt {
  private X509Certificate cert;
  
  public CertificateRemovedEvt(X509Certificate cert) {
    super();
    this.cert = cert;
  }
}
