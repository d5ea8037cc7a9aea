/*
 * Follows the path from a signed archive's info screen to its certificate details. An archive
 * signed with the test key store is written under external storage, and its signature row is
 * clicked in ArchiveInfoActivity. The intent that click starts is then used to build
 * CertificateInfoActivity. The shown names, validity dates and trusted status are compared with
 * the signer's certificate, and then the issuer view is checked to show the root.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.archive.PKSession;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: certificate info from a signature row, and its issuer. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void signatureRowShowsCertificateAndIssuer() throws Exception {
    KeyStore signer = JobSteps.p12();
    // This is the certificate of the key store's first alias; its validity dates are the expected
    // texts below.
    X509Certificate leaf = (X509Certificate) signer.getCertificate(signer.aliases().nextElement());
    PKSession session = JobSteps.useTestSession();
    // The signer's root is trusted on the session before the archive is made and read, which the
    // trusted status asserted below relies on.
    session.setTrustedKeyStore(JobSteps.trustSignerRoot());
    File zip = JobSteps.zip(new File(Environment.getExternalStorageDirectory(), "signed.zip"), session, signer,
        "a.txt", "signed text");

    Intent info = new Intent(RuntimeEnvironment.getApplication(), ArchiveInfoActivity.class).setData(Uri.fromFile(zip));
    ArchiveInfoActivity infoAct = Robolectric.buildActivity(ArchiveInfoActivity.class, info).setup().get();
    final ListView sigs = (ListView) infoAct.findViewById(android.R.id.list);
    JobSteps.waitFor(() -> sigs.getCount() == 2); // header row, signature row
    JobSteps.clickRow(sigs, 1);

    // Robolectric records a started activity without launching it, so the certificate screen is
    // built from the recorded intent.
    Intent certIntent = shadowOf(infoAct).getNextStartedActivity();
    CertificateInfoActivity cert = Robolectric.buildActivity(CertificateInfoActivity.class, certIntent).setup().get();
    assertEquals("Test Signer", text(cert, R.id.cert_issued_to));
    assertEquals("Test Root CA", text(cert, R.id.cert_issued_by));
    assertEquals(leaf.getNotBefore().toString(), text(cert, R.id.cert_valid_from));
    assertEquals(leaf.getNotAfter().toString(), text(cert, R.id.cert_valid_until));
    assertEquals(cert.getString(R.string.cif_cert_is_trusted_status), text(cert, R.id.cert_trusted));
    // Only an imported private key can be removed.
    assertFalse(cert.findViewById(R.id.remove_button).isEnabled());

    assertTrue(cert.findViewById(R.id.view_issuer).isEnabled());
    // Viewing the issuer switches the screen to the root, which is issued by itself, so its own
    // issuer button becomes disabled.
    cert.findViewById(R.id.view_issuer).performClick();
    assertEquals("Test Root CA", text(cert, R.id.cert_issued_to));
    assertEquals("Test Root CA", text(cert, R.id.cert_issued_by));
    assertFalse(cert.findViewById(R.id.view_issuer).isEnabled());
  }
}
