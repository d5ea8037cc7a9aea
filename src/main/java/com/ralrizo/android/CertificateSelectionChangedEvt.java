/*
 * Describes a click on a list row: it holds the clicked wrapper and whether it may be removed.
 * getCertificate resolves to the signature's certificate when the row holds a signature.
 */
package com.ralrizo.android;

import com.ralrizo.archive.zip.ZipCertificate;

public class CertificateSelectionChangedEvt {
  private final CertificateListView.CertWrapper wrapper;

  private final boolean isSelectionRemovable;
  
  public CertificateSelectionChangedEvt(CertificateListView.CertWrapper wrapper,boolean isRemovable){
    this.wrapper=wrapper;
    this.isSelectionRemovable=isRemovable;
  }
  
  public ZipCertificate getCertificate(){
    return wrapper.getCert();
  }
  
  public boolean isSelectionRemovable(){
    return this.isSelectionRemovable;
  }
}
