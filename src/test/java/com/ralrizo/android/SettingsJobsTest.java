/*
 * Runs the settings screen's jobs end to end: picking a temp folder, importing and removing a
 * private key, the key store passphrase, opening About, and creating a folder in the picker. Each
 * job clicks a settings row or button, takes the request for result that settings recorded, and
 * builds the picker or info activity from that request. It then hands that activity's result back
 * with receiveResult, as the framework would on return. JobSteps helpers click rows, answer
 * dialogs and idle the looper between steps, so a dialog a step shows is the latest one when the
 * next step looks.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs: settings (temp dir, private keys), About, and the folder picker's new folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
  /**
   * A fresh settings activity is built in setUp for every test. general(), keys() and the result
   * hand-off all use it.
   */
  private SettingsActivity settings;

  @Before
  public void setUp() throws Exception {
    // Runs before the settings screen is built, so the screen starts with the signer root already
    // set up.
    JobSteps.trustSignerRoot();
    // As OptionsMgr starts it from the options menu.
    settings = Robolectric.buildActivity(SettingsActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
  }

  /** The settings screen's list whose adapter is of the given kind. */
  private static ListView list(View v, Class<?> adapterClass) {
    // A depth-first search for the first ListView whose adapter is of the given class, or null if
    // there is none. Both settings lists use the android.R.id.list id, so an id lookup on the
    // whole window could not tell them apart; the adapter class can.
    if (v instanceof ListView && adapterClass.isInstance(((ListView) v).getAdapter())) {
      return (ListView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ListView found = list(((ViewGroup) v).getChildAt(i), adapterClass);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private ListView general() {
    // Searches again on every call, so callers always get the list as it is after earlier changes.
    return list(settings.getWindow().getDecorView(), GeneralSettingsFragment.SettingsItemAdapter.class);
  }

  private ListView keys() {
    return list(settings.getWindow().getDecorView(), CertificateListView.CertWrapperAdapter.class);
  }

  /** Starts the folder picker the settings screen asked for. */
  private ShadowActivity.IntentForResult pickerRequest() {
    // Consumes the request settings made most recently, and fails if it was not for the folder
    // picker.
    ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(FileSelectionActivity.class.getName(), request.intent.getComponent().getClassName());
    return request;
  }

  private static FileSelectionActivity picker(Intent intent, String dir) {
    FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class, intent).setup().get();
    ((FileExplorerFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fxFrag)).setCurrentDir(dir);
    return picker;
  }

  /** Presses the picker's select button and hands its result back to the settings screen. */
  private void select(ShadowActivity.IntentForResult request, FileSelectionActivity picker) {
    picker.findViewById(R.id.select_dir).performClick();
    // Pressing select must finish the picker; its result code and intent are then delivered to
    // settings as a real return would be.
    assertTrue(picker.isFinishing());
    shadowOf(settings).receiveResult(request.intent, shadowOf(picker).getResultCode(),
        shadowOf(picker).getResultIntent());
    // Lets settings finish handling the result, including any dialog it shows, before the test
    // checks.
    JobSteps.idle();
  }

  @Test
  public void tempDirIsPickedStoredAndShown() {
    File dir = new File(Environment.getExternalStorageDirectory(), "mytemp");
    dir.mkdirs();
    // Row 0 of the general list opens the picker for the temp folder.
    JobSteps.clickRow(general(), 0);
    ShadowActivity.IntentForResult request = pickerRequest();
    select(request, picker(request.intent, dir.getPath()));
    assertEquals(dir, PersistentSettings.getTempDir(settings));
    View row = general().getAdapter().getView(0, null, general());
    // The row's description is rebuilt from the adapter, so it shows the stored path and not a
    // stale view.
    assertEquals(dir.getPath(), ((TextView) row.findViewById(R.id.setting_description)).getText().toString());

    // A folder nothing can be written into (even by root) is refused.
    JobSteps.clickRow(general(), 0);
    // /proc cannot be written, so settings refuses it with an error dialog and the earlier folder
    // stays stored.
    request = pickerRequest();
    select(request, picker(request.intent, "/proc"));
    assertEquals(settings.getString(R.string.global_dir_not_writable_err_msg),
        JobSteps.message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(dir, PersistentSettings.getTempDir(settings));
  }

  @Test
  public void privateKeyIsImportedListedAndRemoved() throws Exception {
    // The key file is written under external storage so that the picker can browse to it.
    File p12 = JobSteps.p12File(Environment.getExternalStorageDirectory());
    settings.findViewById(R.id.add_button).performClick();
    ShadowActivity.IntentForResult request = pickerRequest();
    FileSelectionActivity picker = picker(request.intent, p12.getParent());
    ListView files = ((FileExplorerFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fxFrag))
        .getListView();
    // Clicking the file's row selects it in the picker before select is pressed.
    JobSteps.clickRow(files, JobSteps.rowOf(files, "signer-chain.p12"));
    select(request, picker);

    // A wrong password is refused; picking the file again with its password imports it.
    JobSteps.answer(ShadowAlertDialog.getLatestAlertDialog(), "wrong");
    assertEquals(settings.getString(R.string.csf_pk_import_failed_dlg_msg),
        JobSteps.message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(0, keys().getCount());
    // Hands the same picker result to settings again, which stands for picking the file a second
    // time and brings the password dialog back.
    shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    JobSteps.answer(ShadowAlertDialog.getLatestAlertDialog(), "secret");
    assertEquals(settings.getString(R.string.csf_pk_import_success_dlg_msg),
        JobSteps.message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(1, keys().getCount());
    assertNotNull(JobSteps.findText(keys().getAdapter().getView(0, null, keys()), "Test Signer"));

    // Its certificate info offers Remove; confirming it removes the key and the list follows.
    JobSteps.clickRow(keys(), 0);
    // The key row opens certificate info for a result, so its request is taken here and the info
    // activity is built from it.
    ShadowActivity.IntentForResult infoRequest = shadowOf(settings).getNextStartedActivityForResult();
    CertificateInfoActivity info = Robolectric.buildActivity(CertificateInfoActivity.class, infoRequest.intent)
        .setup().get();
    assertTrue(info.findViewById(R.id.remove_button).isEnabled());
    info.findViewById(R.id.remove_button).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(info.getString(R.string.cif_cert_remove_prompt_msg), JobSteps.message(confirm));
    // Confirming removes the key. The info screen finishes with RESULT_OK, and returning that
    // result makes settings reload its list, which comes back empty, matching PrivateKeyMgr.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JobSteps.idle();
    assertTrue(info.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    shadowOf(settings).receiveResult(infoRequest.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
    assertEquals(0, keys().getCount());
    assertEquals(0, PrivateKeyMgr.getX509Certs(settings).size());
  }

  @Test
  public void eachInstallGetsItsOwnKeyStorePassphrase() throws Exception {
    // The passphrase is made once and read back unchanged on the next call. After both settings
    // and key store are cleared, a new passphrase differs from the first one.
    String first = PersistentSettings.getPrivateKeystorePass(settings);
    assertEquals(first, PersistentSettings.getPrivateKeystorePass(settings));
    // A fresh install: no settings and no key store yet.
    PersistentSettings.clear(settings);
    PrivateKeyMgr.clear(settings);
    assertNotEquals(first, PersistentSettings.getPrivateKeystorePass(settings));
  }

  @Test
  public void aboutOpensFromSettings() {
    JobSteps.clickRow(general(), 1);
    // About is started without asking for a result, so it is taken from the plain started-activity
    // queue.
    Intent about = shadowOf(settings).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    AboutActivity aboutAct = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
    assertNotNull(JobSteps.findText(aboutAct.getWindow().getDecorView(), aboutAct.getString(R.string.global_app_name)));
  }

  @Test
  public void folderPickerCreatesFolderAndRefusesEmptyName() {
    File parent = new File(Environment.getExternalStorageDirectory(), "picked");
    parent.mkdirs();
    JobSteps.clickRow(general(), 0);
    // The picker opens in the new parent folder, so folders are created there.
    FileSelectionActivity picker = picker(pickerRequest().intent, parent.getPath());

    picker.findViewById(R.id.create_new_dir).performClick();
    // Answering the name dialog creates the folder and makes it the picker's selected folder,
    // which is shown in selected_dir_txt.
    JobSteps.answer(ShadowAlertDialog.getLatestAlertDialog(), "fresh");
    File fresh = new File(parent, "fresh");
    assertTrue(fresh.isDirectory());
    assertEquals(fresh.getPath(), ((TextView) picker.findViewById(R.id.selected_dir_txt)).getText().toString());

    picker.findViewById(R.id.create_new_dir).performClick();
    // An empty name shows a message instead of creating anything, so the parent still holds only
    // "fresh".
    JobSteps.answer(ShadowAlertDialog.getLatestAlertDialog(), "");
    assertEquals(picker.getString(R.string.fsf_create_new_dir_empty_string_msg),
        JobSteps.message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(1, fresh.getParentFile().list().length);
  }
}
