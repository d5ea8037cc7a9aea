/*
 * Drives ArchiveExplorerActivity under Robolectric against zip archives written into a fresh
 * temporary folder for each test, after installSession() has run in start(). Each test opens an
 * archive through open(openIntent(...)) and then checks one of these: the entry list, folder
 * navigation, sort orders, password or private-key decryption, or the handling of an opened entry.
 * An opened entry is checked by waiting for the VIEW intent the activity starts and reading the
 * file at that intent's data path, so its content and its temp folder can be asserted.
 */
package com.ralrizo.android;

import static com.ralrizo.android.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Opening an archive, browsing its entries and opening entries. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void start() throws Exception {
    installSession();
  }

  /** An image view of the named entry's row. */
  private static ImageView image(ListView list, String name, int imageId) {
    // Finds the row position by the name shown in archive_item_name and asks the adapter for a new
    // row view (no convert view), so the icon is read from what the adapter builds for that
    // position.
    return list.getAdapter().getView(position(list, R.id.archive_item_name, name), null, list).findViewById(imageId);
  }

  /** Waits for the VIEW intent the app starts for an extracted entry and returns its file. */
  private File viewed(ArchiveExplorerActivity act) {
    return new File(awaitStarted(act, Intent.ACTION_VIEW).getData().getPath());
  }

  @Test
  public void archiveEntriesShowAsFoldersAndFilesWithIconsAndOverlays() throws Exception {
    // The assertions below expect top.txt to show the signed overlay and secret.txt the
    // encrypted-and-signed one, so signed() and password("right") act on the entries listed after
    // them.
    File archive = zip(tmp.newFile("entries.zip"), 0, signed(), "top.txt", "t", "docs/readme.txt", "r",
        password("right"), "secret.txt", "s");
    ArchiveExplorerActivity act = open(openIntent(archive));
    ListView list = entries(act);
    TextView cdir = act.findViewById(R.id.archive_cdir);

    assertEquals(archive.getPath(), act.<TextView>findViewById(R.id.archive_path).getText().toString());
    assertEquals("/", cdir.getText().toString());
    // Only top-level names show at the root: docs/readme.txt appears as the folder docs, listed
    // with the two files.
    assertEquals(Arrays.asList("docs", "secret.txt", "top.txt"), texts(list, R.id.archive_item_name));
    assertTrue(shows(image(list, "docs", R.id.archive_icon), R.drawable.folder));
    assertTrue(shows(image(list, "secret.txt", R.id.archive_encryption_icon), R.drawable.encrypted_signed_valid_overlay));
    assertTrue(shows(image(list, "top.txt", R.id.archive_encryption_icon), R.drawable.signed_replaceme));

    click(list, R.id.archive_item_name, "docs");
    String up = act.getString(R.string.axf_parent_dir_label);
    assertEquals("/docs", cdir.getText().toString());
    // Inside a folder the first row is the parent-directory label, drawn with the back icon,
    // followed by that folder's entries.
    assertEquals(Arrays.asList(up, "readme.txt"), texts(list, R.id.archive_item_name));
    assertTrue(shows(image(list, up, R.id.archive_icon), R.drawable.back));
    click(list, R.id.archive_item_name, up);
    assertEquals("/", cdir.getText().toString());
    assertEquals(3, list.getAdapter().getCount());
  }

  @Test
  public void entriesSortBySizeAndByDateWithAFolderOfNoEntryFirst() throws Exception {
    File newer = write(tmp.newFile("newer"), "rr");
    File older = write(tmp.newFile("older"), "bbbbbb");
    newer.setLastModified(1000000000000L);
    older.setLastModified(900000000000L);
    // Arguments pair a name with its content: readme.txt takes newer (2 bytes), big.txt takes
    // older (6 bytes, the earlier time) and small.txt holds 1 byte; docs has no entry of its own.
    File archive = zip(tmp.newFile("sizes.zip"), 0, "docs/readme.txt", newer, "big.txt", older, "small.txt", "s");
    ArchiveExplorerActivity act = open(openIntent(archive));
    ArchiveExplorerFragment fragment = (ArchiveExplorerFragment) act.getSupportFragmentManager().findFragmentById(R.id.axFrag);

    fragment.setSortingMethod(new ArchiveItemSort(ArchiveItemSort.FILE_SIZE));
    // By size, small.txt (1 byte) comes before big.txt (6 bytes) and the entry-less folder docs
    // leads; the reversed order puts it last.
    assertEquals(Arrays.asList("docs", "small.txt", "big.txt"), texts(entries(act), R.id.archive_item_name));
    fragment.setSortingMethod(new ArchiveItemSort(ArchiveItemSort.FILE_SIZE_REVERSE));
    assertEquals(Arrays.asList("big.txt", "small.txt", "docs"), texts(entries(act), R.id.archive_item_name));
    fragment.setSortingMethod(new ArchiveItemSort(ArchiveItemSort.MODIFY_DATE));
    // By date, big.txt, carrying the older file's time, comes before small.txt, again after docs.
    assertEquals(Arrays.asList("docs", "big.txt", "small.txt"), texts(entries(act), R.id.archive_item_name));
  }

  @Test
  public void passwordProtectedEntryAsksForThePasswordAndRefusesAWrongOne() throws Exception {
    File archive = zip(tmp.newFile("locked.zip"), 0, password("right"), "secret.txt", "s");
    ArchiveExplorerActivity act = open(openIntent(archive));
    click(entries(act), R.id.archive_item_name, "secret.txt");

    String title = act.getString(R.string.au_pwd_protected_file_dlg_title);
    // The prompt is awaited a second time after the wrong password, so a refused password must
    // bring the same dialog back rather than end the open.
    for (String typed : new String[] {"wrong", "right"}) {
      AlertDialog prompt = awaitDialog(title);
      ((EditText) shadowOf(prompt).getView()).setText(typed);
      press(prompt, DialogInterface.BUTTON_POSITIVE);
    }
    assertEquals("s", read(viewed(act)));
    settle();
  }

  @Test
  public void passwordConfirmedWithTheEnterKeyOpensTheEntry() throws Exception {
    File archive = zip(tmp.newFile("enter.zip"), 0, password("right"), "secret.txt", "s");
    ArchiveExplorerActivity act = open(openIntent(archive));
    click(entries(act), R.id.archive_item_name, "secret.txt");

    EditText input = (EditText) shadowOf(awaitDialog(act.getString(R.string.au_pwd_protected_file_dlg_title))).getView();
    input.setText("right");
    // Enter is dispatched only after workerWaiting holds, so the key press reaches the prompt
    // while the extraction waits for it; both the down and the up event are sent.
    idleUntil("worker waiting", JobsSupport::workerWaiting);
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals("s", read(viewed(act)));
    settle();
  }

  @Test
  public void certificateEncryptedArchiveOpensWithImportedPrivateKey() throws Exception {
    // The entry is encrypted for recipient() and the key is imported before the archive is opened;
    // the test awaits no password dialog and expects the entry's content.
    File archive = zip(tmp.newFile("private.zip"), 1, recipient(), "private.txt", "p");
    PrivateKeyMgr.addKey(RuntimeEnvironment.getApplication(), keyFile(tmp.getRoot()), KEY_PASSWORD.toCharArray());

    ArchiveExplorerActivity act = open(openIntent(archive));
    click(entries(act), R.id.archive_item_name, "private.txt");
    assertEquals("p", read(viewed(act)));
    settle();
  }

  @Test
  public void openedEntryIsExtractedToAUniqueTempDirAndViewed() throws Exception {
    File archive = zip(tmp.newFile("plain.zip"), 0, "top.txt", "t");
    ArchiveExplorerActivity act = open(openIntent(archive));
    // The temp dir is read before any entry is opened; each extraction is expected in its own
    // subfolder of it.
    File tempDir = PersistentSettings.getTempDir(act);

    click(entries(act), R.id.archive_item_name, "top.txt");
    File first = viewed(act);
    settle();
    click(entries(act), R.id.archive_item_name, "top.txt");
    File second = viewed(act);
    settle();

    for (File f : new File[] {first, second}) {
      assertEquals("t", read(f));
      assertEquals(tempDir, f.getParentFile().getParentFile());
      assertTrue(f.getParentFile().getName().startsWith("pk"));
    }
    // Opening the same entry twice must give two different folders, both named with the pk prefix,
    // so the second open does not reuse the first one's folder.
    assertNotEquals(first.getParentFile(), second.getParentFile());
  }

  @Test
  public void nestedZipOpensInTheApp() throws Exception {
    File inner = zip(tmp.newFile("inner.zip"), 0, "deep.txt", "d");
    File outer = zip(tmp.newFile("outer.zip"), 0, "inner.zip", inner);
    ArchiveExplorerActivity act = open(openIntent(outer));
    click(entries(act), R.id.archive_item_name, "inner.zip");

    // A nested zip is expected to start ArchiveExplorerActivity again, marked as a temp archive;
    // opening that intent lists the inner archive's one entry.
    Intent nested = awaitStarted(act, null);
    assertEquals(ArchiveExplorerActivity.class.getName(), nested.getComponent().getClassName());
    assertTrue(nested.getBooleanExtra(ArchiveExplorerActivity.EXTRA_IS_TEMP_ARCHIVE, false));
    assertEquals(Arrays.asList("deep.txt"), texts(entries(open(nested)), R.id.archive_item_name));
  }
}
