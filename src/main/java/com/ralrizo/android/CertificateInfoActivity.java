/*
 * Shows a certificate chain in the embedded CertificateInfoFragment. The static launch methods
 * copy the chain into an ArrayList extra together with an installed-private-key flag and start
 * this activity for a result under Defs.ARC_CERTIFICATE_INFO, from an activity or from a fragment.
 * onStart rebuilds the array from that extra and hands it to the fragment, which reports a removal
 * back here; the activity then returns RESULT_OK with its launching intent and finishes.
 */
package com.ralrizo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.OptionsMgr;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Activity displaying certificate information.
 * 
 */
public class CertificateInfoActivity extends FragmentActivity implements CertificateRemovedListener {
  /**
   * Extra key for the chain, stored as an ArrayList of X509Certificate by setupIntent and read
   * back in onStart.
   */
  public static final String EXTRA_CERT_PATH = "certificate";
  public static final String EXTRA_IS_INSTALLED_CERT = "isInstalledPk";
  private X509Certificate[] certPath;

  /**
   * Reread from the intent extras on each start; false when the flag is absent.
   */
  private boolean isInstalledPk = false;

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike ArchiveInfoActivity, the layout is set unconditionally, before the orientation call.
    setContentView(R.layout.certificate_info_activity);
    DisplayUtils.setAndFreezeOrientation(this);
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();
    // getExtras must not be null, which holds when the intent was built through launch.
    isInstalledPk = getIntent().getExtras().getBoolean(EXTRA_IS_INSTALLED_CERT);
    CertificateInfoFragment ciFrag = (CertificateInfoFragment) getSupportFragmentManager()
                                                                                          .findFragmentById(R.id.ciFrag);
    @SuppressWarnings("unchecked")
    ArrayList<X509Certificate> cal = (ArrayList<X509Certificate>) getIntent().getExtras()
                                                                                         .getSerializable(EXTRA_CERT_PATH);
    certPath = cal.toArray(new X509Certificate[cal.size()]);
    ciFrag.setCertRemovedListener(this);
    // An empty chain leaves the fragment without anything displayed.
    if (certPath != null && certPath.length > 0) {
      ciFrag.display(certPath, true);
    }
  }

  /**
   * Launches activity.
   */
  public static void launch(Activity activity, X509Certificate[] certPath, boolean isInstalledPrivateKey) {
    Intent intent = new Intent(activity, CertificateInfoActivity.class);
    setupIntent(intent, certPath, isInstalledPrivateKey);
    // ARC_CERTIFICATE_INFO is the request code the caller sees in onActivityResult; RESULT_OK
    // there means the certificate was removed.
    activity.startActivityForResult(intent, Defs.ARC_CERTIFICATE_INFO);
  }

  /**
   * Launches activity.
   */
  public static void launch(Fragment frag, X509Certificate[] certPath, boolean isInstalledPrivateKey) {
    // Started through the fragment, so the result is delivered to that fragment's onActivityResult
    // rather than only to its activity.
    Intent intent = new Intent(frag.getActivity(), CertificateInfoActivity.class);
    setupIntent(intent, certPath, isInstalledPrivateKey);
    frag.startActivityForResult(intent, Defs.ARC_CERTIFICATE_INFO);
  }

  private static void setupIntent(Intent intent, X509Certificate[] certPath, boolean isInstalledPrivateKey) {
    // The array is copied element by element into an ArrayList sized to the chain, keeping the
    // chain order for the rebuild in onStart.
    ArrayList<X509Certificate> certPathArr = new ArrayList<X509Certificate>(certPath.length);
    for (X509Certificate cert : certPath) {
      certPathArr.add(cert);
    }
    intent.putExtra(EXTRA_CERT_PATH, certPathArr);
    intent.putExtra(EXTRA_IS_INSTALLED_CERT, isInstalledPrivateKey);
  }

  /*
   * (non-Javadoc)
   * @see com.ralrizo.android.CertificateRemovedListener#onCertificateRemoved(com.ralrizo.android.CertificateRemovedEvt)
   */
  @Override
  public void onCertificateRemoved(CertificateRemovedEvt evt) {
    // Returning the launching intent gives the caller back the same certificate extras along with
    // RESULT_OK.
    Intent intent = getIntent();
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.global_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return OptionsMgr.onOptionsItemSelected(this, item);
  }
}
