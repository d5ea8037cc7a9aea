/*
 * Shows the details of one certificate: its trust status, validity dates, subject and issuer
 * names. It also lets the user step up to the issuer or delete the stored key for the certificate.
 * Input arrives through the public display(path, ...) or through notify(evt). A one-element path
 * is first extended with CertificateUtils.getChain against the key store from PrivateKeyMgr, then
 * wrapped in a ZipCertificate with the trust store. The private display fills the views, so
 * onCreateView must already have bound them. The view-issuer button re-enters display with the
 * first path element dropped, and the remove button confirms, deletes the key and tells
 * certRemovedListener.
 */
package com.ralrizo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrizo.android.exception.TrustStoreNotFoundException;
import com.ralrizo.android.exception.TrustStoreOpenFailedException;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.archive.zip.ZipCertificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class CertificateInfoFragment extends Fragment implements CertificateSelectionChangedListener{
  public CertificateInfoFragment() {
    super();
  }
  
  private static final String TAG="CertificateInfoFragment";
  /**
   * The certificate last passed to the private display, or null if that call got null; the remove
   * dialog reads it when the user confirms, not when the dialog opens.
   */
  private ZipCertificate certificate;
  private TextView validFromTv;
  private TextView validUntilTv;
  private TextView issuedByTv;
  private TextView issuedToTv;
  private TextView issuedToDetailsTv;
  private TextView issuerDetailsTv;
  private TextView isTrustedTv;
  private Button removeButton;
  private Button viewIssuerButton;
  
  @Override
  /**
   * Inflates the layout and binds its views
   */
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    final View v =
    inflater.inflate(R.layout.certificate_info_fragment, container,
                     false);
    validFromTv = (TextView)v.findViewById(R.id.cert_valid_from);
    validUntilTv = (TextView)v.findViewById(R.id.cert_valid_until);
    issuedToTv = (TextView)v.findViewById(R.id.cert_issued_to);
    issuedByTv = (TextView)v.findViewById(R.id.cert_issued_by);
    issuedToDetailsTv =
    (TextView)v.findViewById(R.id.cert_issued_to_details);
    issuerDetailsTv = (TextView)v.findViewById(R.id.cert_issuer_details);
    isTrustedTv = (TextView)v.findViewById(R.id.cert_trusted);
    removeButton = (Button)v.findViewById(R.id.remove_button);
    viewIssuerButton = (Button)v.findViewById(R.id.view_issuer);
    
    removeButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        onRemoveButtonPressed();
      }
    });
    return v;
  }
  
  /**
   * Requires a non-empty path, or an IllegalArgumentException is thrown. path[0] is the
   * certificate shown and later elements are its issuers in order. Checked failures are logged and
   * shown as a warning dialog, and the views are left as they were.
   */
  public void display(X509Certificate[] path,boolean isRemovable){
    if (path==null||path.length<1)
      throw new IllegalArgumentException("Cannot display a certificate that has no path.");
    try {
      
      // Only a lone certificate is replaced by a chain built from the private key store; a longer
      // path is used as given.
      if (path.length==1){
        KeyStore ks = PrivateKeyMgr.load(this.getActivity());
        path = CertificateUtils.getChain(path[0], ks);
      }
      KeyStore trustStore = CertificateUtils.getTrustStore();
      ZipCertificate pkzc = ZipCertificate.getInstance(path[0], null, path, trustStore);
      display(pkzc,isRemovable);
    } catch (KeyStoreException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
    } catch (IOException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
    } catch (CertificateException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
    } catch(TrustStoreNotFoundException e){
      Log.w(TAG,e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_no_trust_store));
    } catch(TrustStoreOpenFailedException e){
      Log.w(TAG,e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_report_this_err_dlg_msg));
    }
  }
  
  private void display(ZipCertificate certificate,boolean isRemovable) {
    // Stored before the null check, so a null certificate also replaces the one the remove button
    // acts on.
    this.certificate=certificate;
    if (certificate!=null){
      int trust = certificate.getTrust();
      // Trust is a bit mask and only the TRUST_IS_UNTRUSTED_ROOT bit is tested here. Any value
      // with that bit set shows red, whatever other bits are set, and every other value shows
      // green.
      if ((trust & ZipCertificate.TRUST_IS_UNTRUSTED_ROOT)==0){
        //GREEN
        isTrustedTv.setTextColor(Color.GREEN);
        isTrustedTv.setText(getString(R.string.cif_cert_is_trusted_status));
      } else {
        //RED
        isTrustedTv.setTextColor(Color.RED);
        isTrustedTv.setText(getString(R.string.cif_cert_untrusted_status));
      }
      final X509Certificate x509=certificate.getCertificate();
      try {
        // checkValidity compares against the current time. On success both dates turn green. An
        // expired certificate reddens only the end date and a not-yet-valid one only the start
        // date, and the other date keeps the color it already had.
        x509.checkValidity();
        validFromTv.setTextColor(Color.GREEN);
        validUntilTv.setTextColor(Color.GREEN);
      } catch (CertificateExpiredException e) {
        validUntilTv.setTextColor(Color.RED);
      } catch (CertificateNotYetValidException e) {
        validFromTv.setTextColor(Color.RED);
      }
      validFromTv.setText(x509.getNotBefore().toString());
      validUntilTv.setText(x509.getNotAfter().toString());
      
      
      // The issuer name is taken from the issuer DN string, while the subject name is read from
      // the certificate itself.
      String issuedBy = CertificateUtils.getCNFromDNString(x509.getIssuerDN().getName());
      String issuedTo = CertificateUtils.getCN(x509);
      
      issuedByTv.setText(issuedBy);
      issuedToTv.setText(issuedTo);
      issuedToDetailsTv.setText(formatDN(x509.getSubjectDN().getName()));
      issuerDetailsTv.setText(formatDN(x509.getIssuerDN().getName()));
      
      final X509Certificate[] path=certificate.getCertificatePath();
      // A path of one element or none has no issuer to step to. Otherwise the listener captures
      // this path, and the button passes it on to onViewIssuerButtonPressed.
      if (path==null||path.length<=1) viewIssuerButton.setEnabled(false);
      else {
        viewIssuerButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onViewIssuerButtonPressed(path);
          }
        });
        viewIssuerButton.setEnabled(true);
      }
      
      // Removability is decided by whether PrivateKeyMgr holds a key for this certificate, and it
      // starts false.
      boolean removable=false;
      try {
        if (PrivateKeyMgr.containsKey(this.getActivity(), x509))
          removable=true;
      } catch (IOException e) {
          e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
          return;
      } catch (KeyStoreException e) {
          e.printStackTrace();
          return;
      } catch (CertificateException e) {
          e.printStackTrace();
          return;
      }finally{
        // The finally block runs even after the early returns above, so the button state is always
        // updated; any exception leaves it disabled.
        removeButton.setEnabled(removable);
      }
    } else {
      //YELLOW
      isTrustedTv.setTextColor(Color.YELLOW);
      isTrustedTv.setText(getString(R.string.cif_cert_unknown_trust_status));
    }
  }
  
  /**
   * Drops the first element so the issuer becomes the shown certificate, e.g. [leaf, intermediate,
   * root] becomes [intermediate, root]. The issuer is shown as not removable. A one-element result
   * is re-chained by the public display.
   */
  private void onViewIssuerButtonPressed(X509Certificate[] path) {
    if (path==null||path.length<=1) throw new RuntimeException("Self signed certs do not have issuers.");
    X509Certificate[] newPath = new X509Certificate[path.length-1];
    for(int i = 1; i < path.length; i++)
      newPath[i-1] = path[i];
    display(newPath,false);
  }
  
  /**
   * Splits on every comma and joins with newlines, so "CN=A, O=B" becomes "CN=A" and " O=B" on two
   * lines, with the leading space kept. A DN with no comma comes back unchanged.
   */
  private static String formatDN(String dn){
    String[] elementsArr = dn.split(",");
    String formatted = "";
    for(int i = 0; i < elementsArr.length; i++){
      formatted += elementsArr[i];
      if (i<elementsArr.length-1)
        formatted+="\n";
    }
    return formatted;
  }
  
  private void clearDisplay() {
    certificate = null;
  }
  
  
  /**
   * A selection is shown through the private display using the wrapper's resolved certificate.
   */
  @Override
  public void notify(CertificateSelectionChangedEvt evt) {
    display(evt.getCertificate(),evt.isSelectionRemovable());
  }
  
  /**
   * The dialog can't be cancelled by tapping outside, so the user must pick a button. On confirm,
   * the key for the current certificate is deleted and the listener is told. Any failure shows a
   * warning instead, and the listener is not called.
   */
  private void onRemoveButtonPressed(){
    final Activity thisAct=this.getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(thisAct);
    builder.setMessage(getString(R.string.cif_cert_remove_prompt_msg))
      .setCancelable(false).setPositiveButton(getString(R.string.cif_cert_remove_confirm_button_label),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            try {
              PrivateKeyMgr.deleteKey(thisAct, certificate.getCertificate());
              if (certRemovedListener!=null)
                certRemovedListener.onCertificateRemoved(new CertificateRemovedEvt(certificate.getCertificate()));
            } catch (IOException | NoSuchAlgorithmException
                | KeyStoreException | CertificateException e) {
              DisplayUtils.displayWarning(thisAct,getString(R.string.cif_cert_remove_failed_dlg_msg));
            }
          }
        }).setNegativeButton(getString(R.string.cif_cert_remove_cancel_button_label), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
          }
        });
    builder.show();
  }
  
  /**
   * Optional receiver of removal events; when it is null, deletion still happens but no one is
   * notified.
   */
  private CertificateRemovedListener certRemovedListener;
  public CertificateRemovedListener getCertRemovedListener() {
    return certRemovedListener;
  }
  
  public void setCertRemovedListener(
      CertificateRemovedListener certRemovedListener) {
    this.certRemovedListener = certRemovedListener;
  }
}
