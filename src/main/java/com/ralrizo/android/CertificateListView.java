/*
 * Fills a ListView with certificates or signatures, each wrapped in CertWrapper so one adapter can
 * render both kinds. Each setModel overload turns its input into wrappers and replaces the adapter
 * contents. A row click builds a CertificateSelectionChangedEvt for the selection listener. By
 * default that listener is this object, whose notify opens CertificateInfoActivity with the
 * clicked certificate's path. An optional header view changes how the adapter is fetched and how
 * positions are counted.
 */
package com.ralrizo.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.exception.TrustStoreNotFoundException;
import com.ralrizo.android.exception.TrustStoreOpenFailedException;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.archive.zip.ZipCertificate;
import com.ralrizo.archive.zip.ZipSignature;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CertificateListView implements CertificateSelectionChangedListener, AdapterView.OnItemClickListener {
  public CertificateSelectionChangedListener getCertificateSelectionChangedListener() {
    return certificateSelectionChangedListener;
  }
  
  public void setCertificateSelectionChangedListener(
      CertificateSelectionChangedListener certificateSelectionChangedListener) {
    this.certificateSelectionChangedListener = certificateSelectionChangedListener;
  }
  
  /**
   * Defaults to this object, so clicks open the info activity unless another listener is set;
   * setting null makes clicks do nothing.
   */
  private CertificateSelectionChangedListener certificateSelectionChangedListener=this;
  
  private android.support.v4.app.Fragment frag;
  private ListView listView;
  private boolean areCertsRemovable=false;
  
  /**
   * The header is added before the adapter is set, and ListView then wraps the adapter in a
   * HeaderViewListAdapter, which getAdapter unwraps. The header is not selectable. The adapter
   * starts empty and uses the application context.
   */
  public CertificateListView(android.support.v4.app.Fragment frag, ListView listView,View headerView,boolean areCertsRemovable) {
    super();
    this.frag=frag;
    this.listView=listView;
    if (headerView!=null){
      listView.addHeaderView(headerView, null, false);  
    }
    this.areCertsRemovable=areCertsRemovable;
    listView.setAdapter(new CertWrapperAdapter(frag.getActivity().getApplicationContext(),
        R.layout.private_key_item,new ArrayList<CertWrapper>()));
    listView.setOnItemClickListener(this);
    setCertificateSelectionChangedListener(this);
  }
  
  public void refresh(){
    getAdapter().notifyDataSetChanged();
  }

  /**
   * Pairs a row with either a bare certificate or a signature; at least one must be non-null, or
   * construction throws NullPointerException.
   */
  class CertWrapper {
    private final ZipCertificate cert;
    private final ZipSignature sig;

    public CertWrapper(ZipCertificate cert, ZipSignature sig) {
      super();
      if (cert == null && sig == null)
        throw new NullPointerException();
      this.cert = cert;
      this.sig = sig;
    }

    public ZipCertificate getCert() {
      // When a signature is present, its certificate wins over the stored one.
      return sig != null ? sig.getCertificate() : this.cert;
    }

    public ZipSignature getSig() {
      return this.sig;
    }
  }
  
  private static final String TAG="CertificateListView";
  
  private CertWrapper getItemAtPosition(int pos) {
      // Positions count header rows too, because ListView resolves them through the header-wrapped
      // adapter.
      return (CertWrapper) listView.getItemAtPosition(pos);
  }

  @Override
  public void notify(CertificateSelectionChangedEvt evt) {
    // Passes the certificate's full path, so the info screen needs no chain lookup.
    CertificateInfoActivity.launch(frag,evt.getCertificate().getCertificatePath(),areCertsRemovable);
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i,
      long l) {
    if (certificateSelectionChangedListener!=null)
      certificateSelectionChangedListener.notify(new CertificateSelectionChangedEvt(getItemAtPosition(i),areCertsRemovable));
  }
  
  /**
   * The keystore argument is only checked for null; the certificates themselves come from
   * PrivateKeyMgr. A null keystore empties the list. An IOException is only logged, while the
   * other failures also show a warning.
   */
  public void setModel(KeyStore keystore){
    try {
      ZipCertificate[] certs = null;
      if (keystore!=null){
        Collection<ZipCertificate> items = PrivateKeyMgr.getPKZipCerts(frag.getActivity());
        certs = items.toArray(new ZipCertificate[items.size()]);
      }
      setModel(certs);
    } catch (TrustStoreNotFoundException e) {
        Log.w(TAG, e);
        DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_err_dlg_msg),true);
    } catch (UnrecoverableKeyException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_err_dlg_msg),true);
    } catch (CertificateException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_err_dlg_msg),true);
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_err_dlg_msg),true);
    } catch (KeyStoreException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_err_dlg_msg),true);
    } catch (IOException e) {
      Log.w(TAG, e);
    } catch (TrustStoreOpenFailedException e) {
        Log.w(TAG, e);
        DisplayUtils.displayWarning(frag.getActivity(),frag.getString(R.string.global_internal_report_this_err_dlg_msg),true);
    }
  }
  
  class CertWrapperAdapter extends ArrayAdapter<CertWrapper>{
    public CertWrapperAdapter(Context context, int textViewResourceId,
        List<CertWrapper> objects) {
      super(context, textViewResourceId, objects);
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      LayoutInflater inf = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      // A recycled row is reused when Android supplies one, and it is unchecked below so an
      // earlier checked state is not carried over.
      CheckableLinearLayout row = (CheckableLinearLayout) convertView;
      if (row == null) {
          row = (CheckableLinearLayout) inf.inflate(R.layout.private_key_item,
                  parent, false);
      }
      row.setChecked(false);
      CertWrapper item = getItem(pos);

      ZipSignature sig = item.getSig();
      
      ZipCertificate zipCert = null;
      
      if (sig==null){
        zipCert=item.getCert();
      } else {
        zipCert=sig.getCertificate();
      } 

      X509Certificate x509 = zipCert.getCertificate();

        TextView pkCommonName = (TextView)row.findViewById(R.id.private_key_name);
        String cn = CertificateUtils.getCN(x509);
        pkCommonName.setText(cn);
        TextView pkEmail = (TextView)row.findViewById(R.id.private_key_email);
        String e = CertificateUtils.getE(x509);
        pkEmail.setText(e);
        TextView pkStatus = (TextView)row.findViewById(R.id.certificate_status);
        ImageView certIcon = (ImageView)row.findViewById(R.id.certificate_icon);
        
        // The defaults are a red invalid label and an invalid icon, which stay in place unless the
        // certificate's trust is exactly TRUST_NO_ERROR.
        int statusLabel=R.string.csf_cert_invalid_label;
        int statusColor=Color.RED;
        
        // Unlike the info fragment's single-bit test, any trust bit at all counts as invalid here.
        boolean isCertValid = zipCert.getTrust()==ZipCertificate.TRUST_NO_ERROR;
        int drawableIcon = R.drawable.invalid_certificate_icon;
        
        if (isCertValid){
          drawableIcon = R.drawable.valid_certificate_icon;
          // For a trusted certificate, a signature's status picks the label: valid is green,
          // invalid is red, and any other status is yellow "unknown". A bare certificate is shown
          // as valid.
          if (sig!=null){
            switch(sig.getStatus()){
            case ZipSignature.STATUS_VALID:
              statusLabel=R.string.csf_cert_valid_label;
              statusColor=Color.GREEN;
              break;
            case ZipSignature.STATUS_INVALID:
              statusLabel=R.string.csf_cert_invalid_label;
              statusColor=Color.RED;
              break;
            default:
              statusLabel=R.string.csf_cert_unknown_label;
              statusColor=Color.YELLOW;
              break;
            }
          } else {
            statusLabel=R.string.csf_cert_valid_label;
            statusColor=Color.GREEN;
          }
        }
        
        pkStatus.setTextColor(statusColor);
        pkStatus.setText(statusLabel);
        certIcon.setImageResource(drawableIcon);
      return row;
      }
    }
  
  public CertWrapperAdapter getAdapter(){
    // With a header present, ListView holds a HeaderViewListAdapter, so the CertWrapperAdapter is
    // taken from inside it.
    return listView.getHeaderViewsCount()>0?(CertWrapperAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter():(CertWrapperAdapter)listView.getAdapter();
  }
  
  /**
   * Replaces all rows; a null array leaves the list empty.
   */
  public void setModel(CertWrapper[] wrappers){
    CertWrapperAdapter adapter=getAdapter();
    adapter.clear();
    if (wrappers!=null)
      for(CertWrapper wrapper:wrappers)
          adapter.add(wrapper);
      adapter.notifyDataSetChanged();
    }

  public void setModel(ZipSignature[] sigs) {
    CertWrapper[] wrappers=null;
    // A null or empty array becomes null wrappers, which clears the list.
    if (sigs!=null&&sigs.length>0){
      wrappers=new CertWrapper[sigs.length];
      for(int i=0;i<wrappers.length;i++){
        wrappers[i]=new CertWrapper(null,sigs[i]);
      }
    }
    setModel(wrappers);
  }
  
  public void setModel(ZipCertificate[] certs){
    CertWrapper[] wrappers=null;
    if (certs!=null&&certs.length>0){
      wrappers=new CertWrapper[certs.length];
      for(int i=0;i<wrappers.length;i++){
        wrappers[i]=new CertWrapper(certs[i],null);
      }
    }
    setModel(wrappers);
  }
}
