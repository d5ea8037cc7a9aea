package com.ralrizo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipArchiveEntry;
import com.ralrizo.archive.zip.ZipArchiveOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Steps of the archive job tests: session, zips, waiting for the app's threads, dialogs, lists, picker. */
final class JobsSupport {
  static final String KEY_PASSWORD = "secret";

  private JobsSupport() {
  }

  /**
   * Puts the test-only session into ArchiveUtils (JobSteps); its trust store, the device's in the
   * app (getPkSession), trusts the self-signed test signer.
   */
  static void installSession() throws Exception {
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("test", cert());
    JobSteps.useTestSession().setTrustedKeyStore(trust);
  }

  interface Setup {
    void apply(ZipArchiveOutputStream zip) throws Exception;
  }

  /**
   * Writes a zip through the library. Items: a Setup is applied where it stands; a name is followed
   * by its text or by a File holding its data.
   */
  static File zip(File file, int flags, Object... items) throws Exception {
    File src = Files.createTempDirectory("src").toFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      ZipArchiveOutputStream zip = new ZipArchiveOutputStream(TestSession.create(), out, flags);
      for (int i = 0; i < items.length; i++) {
        if (items[i] instanceof Setup) {
          ((Setup) items[i]).apply(zip);
        } else {
          Object data = items[i + 1];
          File f = data instanceof File ? (File) data : write(new File(src, "e" + i), (String) data);
          zip.addFile(f, (String) items[i++]);
        }
      }
      zip.close();
    }
    return file;
  }

  /** Encrypts the following entries (AES) with the password. */
  static Setup password(String password) {
    return zip -> {
      zip.setCryptFlags(ZipArchiveEntry.CRYPT_PASSWORD_KEY);
      zip.setCryptAlgorithm(ArchiveEntry.CRYPT_AES_128);
      zip.setPassword(password.getBytes(StandardCharsets.ISO_8859_1));
    };
  }

  /** Encrypts the following entries for the test key's certificate. */
  static Setup recipient() {
    return zip -> {
      zip.setCryptFlags(ZipArchiveEntry.CRYPT_CERTIFICATE_KEY);
      zip.setCryptAlgorithm(ArchiveEntry.CRYPT_AES_128);
      zip.addRecipient(cert());
    };
  }

  /** True when the image view shows the given drawable resource. */
  static boolean shows(ImageView iv, int resId) {
    Drawable d = iv.getDrawable();
    return d != null && d.getConstantState() == iv.getContext().getDrawable(resId).getConstantState();
  }

  static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The test key pair (CN=Test Signer) as a PKCS#12 file, for importing. */
  static File keyFile(File dir) throws Exception {
    File p12 = new File(dir, "signer.p12");
    try (InputStream in = JobsSupport.class.getResourceAsStream("signer.p12")) {
      Files.copy(in, p12.toPath());
    }
    return p12;
  }

  static KeyStore keyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = JobsSupport.class.getResourceAsStream("signer.p12")) {
      ks.load(in, KEY_PASSWORD.toCharArray());
    }
    return ks;
  }

  static X509Certificate cert() throws Exception {
    return (X509Certificate) keyStore().getCertificate("test");
  }

  /** Signs entries and the central directory with the test key. */
  static Setup signed() {
    return zip -> zip.setSignatureCert(cert(), (PrivateKey) keyStore().getKey("test", KEY_PASSWORD.toCharArray()),
        new X509Certificate[] {cert()});
  }

  /** Runs the main looper until the condition holds; the app works on its own threads. */
  static void idleUntil(String what, BooleanSupplier condition) {
    // The app's clock is Robolectric's; real waiting is counted in sleeps.
    for (int i = 0; ; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (i == 3000) {
        // Stop the app's stuck workers so that later tests do not wait on them too.
        Thread.getAllStackTraces().forEach((t, st) -> {
          if (Arrays.toString(st).contains(ArchiveUtils.class.getName())) {
            System.err.println(t + Arrays.toString(st));
            t.interrupt();
          }
        });
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets the app's worker threads finish what they started. */
  static void settle() {
    idleUntil("app threads", () -> !workerRunning());
  }

  /** True while an app worker thread runs or waits (ArchiveUtils runs archive work on its own threads). */
  static boolean workerRunning() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        if (e.getClassName().startsWith(ArchiveUtils.class.getName()) && e.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }

  /** True once an app worker thread waits for the user's answer. */
  static boolean workerWaiting() {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      if (t.getKey().getState() == Thread.State.WAITING) {
        for (StackTraceElement e : t.getValue()) {
          if (!e.getClassName().startsWith("java.")) {
            if (e.getClassName().startsWith(ArchiveUtils.class.getName())) {
              return true;
            }
            break;
          }
        }
      }
    }
    return false;
  }

  /** Waits for a shown alert (not the progress dialog) whose title or message holds the text. */
  static AlertDialog awaitDialog(String text) {
    AlertDialog[] found = new AlertDialog[1];
    idleUntil("dialog '" + text + "'", () -> {
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      for (int i = shown.size() - 1; i >= 0; i--) {
        Dialog d = shown.get(i);
        if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
            && (String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(text)
                || String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))) {
          found[0] = (AlertDialog) d;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** Presses a dialog button once the worker that asked is waiting for it. */
  static void press(AlertDialog dialog, int which) {
    idleUntil("worker waiting", JobsSupport::workerWaiting);
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Shown row texts of a list, read from the given text view of each row. */
  static List<String> texts(ListView list, int textViewId) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      TextView tv = list.getAdapter().getView(i, null, list).findViewById(textViewId);
      texts.add(tv.getText().toString());
    }
    return texts;
  }

  static int position(ListView list, int textViewId, String text) {
    int pos = texts(list, textViewId).indexOf(text);
    assertTrue(text + " not listed in " + texts(list, textViewId), pos >= 0);
    return pos;
  }

  static void click(ListView list, int textViewId, String text) {
    int pos = position(list, textViewId, text);
    list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void longClick(ListView list, int textViewId, String text) {
    int pos = position(list, textViewId, text);
    list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks a labelled item of the latest item dialog (the archive or entry options). */
  static void chooseOption(int labelId) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    CharSequence[] items = shadowOf(dialog).getItems();
    String label = dialog.getContext().getString(labelId);
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(label)) {
        shadowOf(dialog).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError(label + " not offered");
  }

  /** Walks a file explorer list from its root down to dir, clicking one folder at a time. */
  static void browseTo(ListView list, File dir) {
    List<String> names = new ArrayList<>();
    for (File f = dir.getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile()) {
      names.add(0, f.getName());
    }
    for (String name : names) {
      click(list, R.id.file_name, name);
    }
  }

  /** The intent the app builds to open an archive (FileExplorerFragment, ArchiveUtils). */
  static Intent openIntent(File archive) {
    return new Intent(RuntimeEnvironment.getApplication(), ArchiveExplorerActivity.class)
        .setData(Uri.fromFile(archive));
  }

  /** Opens an archive in the app and waits until its entries show. */
  static ArchiveExplorerActivity open(Intent intent) {
    ArchiveExplorerActivity act = Robolectric.buildActivity(ArchiveExplorerActivity.class, intent).setup().get();
    ListView list = entries(act);
    idleUntil("archive entries", () -> list.getAdapter().getCount() > 0);
    settle();
    return act;
  }

  static ListView entries(ArchiveExplorerActivity act) {
    return ((ArchiveExplorerFragment) act.getSupportFragmentManager().findFragmentById(R.id.axFrag)).getListView();
  }

  /** Waits until the activity has started an activity for the given action and returns its intent. */
  static Intent awaitStarted(Activity act, String action) {
    idleUntil(action + " started", () -> shadowOf(act).peekNextStartedActivityForResult() != null
        && Objects.equals(action, shadowOf(act).peekNextStartedActivityForResult().intent.getAction()));
    return shadowOf(act).getNextStartedActivityForResult().intent;
  }

  /** Runs the folder picker the app started: walks to dir and presses its select button. */
  static Intent pickFolder(Intent pickerIntent, File dir) {
    FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class, pickerIntent).setup().get();
    FileExplorerFragment fx = (FileExplorerFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fxFrag);
    browseTo(fx.getListView(), dir);
    picker.findViewById(R.id.select_dir).performClick();
    return shadowOf(picker).getResultIntent();
  }
}
