package com.ralrizo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

/** Test-only steps shared by the job tests: the session behind the licence check, fixtures, waiting. */
final class JobSteps {
  static final char[] P12_PASSWORD = "secret".toCharArray();

  private JobSteps() {
  }

  /** Puts the test-only session into ArchiveUtils, set up as the app sets up its own. */
  static PKSession useTestSession() throws Exception {
    PKSession session = TestSession.create();
    session.setSecurityProvider(true, null);
    setStatic(ArchiveUtils.class, "session", session);
    return session;
  }

  /** The device trust store does not hold the signer's test root; a store trusting it stands in. */
  static KeyStore trustSignerRoot() throws Exception {
    KeyStore signer = p12();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("root", signer.getCertificateChain(signer.aliases().nextElement())[1]);
    setStatic(CertificateUtils.class, "trustStore", trust);
    return trust;
  }

  private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The signer's .p12 (chain: Test Signer, Test Root CA), copied to a file. */
  static File p12File(File dir) throws Exception {
    File f = new File(dir, "signer-chain.p12");
    try (InputStream in = JobSteps.class.getResourceAsStream("signer-chain.p12")) {
      Files.copy(in, f.toPath());
    }
    return f;
  }

  static KeyStore p12() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = JobSteps.class.getResourceAsStream("signer-chain.p12")) {
      ks.load(in, P12_PASSWORD);
    }
    return ks;
  }

  /** Writes a zip through the library; names and texts alternate; signed when signer is given. */
  static File zip(File file, PKSession session, KeyStore signer, String... namesAndTexts) throws Exception {
    File src = Files.createTempDirectory("src").toFile();
    ZipArchiveOutputStream out = new ZipArchiveOutputStream(session, new FileOutputStream(file));
    if (signer != null) {
      out.setSignatureCert(signer, signer.aliases().nextElement(), P12_PASSWORD);
    }
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      File f = new File(src, "f" + i);
      Files.write(f.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
      out.addFile(f, namesAndTexts[i]);
    }
    out.close();
    return file;
  }

  /** Runs the main looper until the app's worker threads have brought the wanted state. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
    }
    throw new AssertionError("timed out");
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void clickRow(ListView list, int position) {
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    idle();
  }

  /** Position of the first row whose item prints as text (File, or a row view holding the text). */
  static int rowOf(ListView list, String text) {
    for (int i = 0; i < list.getCount(); i++) {
      Object item = list.getItemAtPosition(i);
      if (item instanceof File ? ((File) item).getName().equals(text)
          : findText(list.getAdapter().getView(i, null, list), text) != null) {
        return i;
      }
    }
    return -1;
  }

  static TextView findText(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
      return (TextView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView found = findText(((ViewGroup) v).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static EditText findEditText(View v) {
    if (v instanceof EditText) {
      return (EditText) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        EditText found = findEditText(((ViewGroup) v).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Types into the dialog's text field and presses its positive button. */
  static void answer(AlertDialog dlg, String text) {
    findEditText(dlg.getWindow().getDecorView()).setText(text);
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  static String message(AlertDialog dlg) {
    return shadowOf(dlg).getMessage().toString();
  }
}
