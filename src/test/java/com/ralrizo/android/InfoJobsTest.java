/*
 * Checks the archive info and entry info screens built on a signed zip whose only file is
 * docs/b.txt. Each screen is built by hand from the intent the app started, because Robolectric
 * does not launch it. The test then waits until the data loads and workers settle. The archive
 * test then goes through the screen's open, extract and delete buttons in order, ending with
 * delete because it removes the archive. The entry tests cover a file, a folder that has no entry
 * of its own, and the two-pane layout in which the info pane follows the selection.
 */
package com.ralrizo.android;

import static com.ralrizo.android.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.archive.TestSession;
import com.ralrizo.archive.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Date;

/** The archive info and entry info screens and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File archive;
  private File out;

  @Before
  public void start() throws Exception {
    // The trust store set here holds the test certificate, so the screens show its signature.
    installSession();
    // signed() comes first among the items, so it applies to the entry that follows it.
    archive = zip(new File(tmp.newFolder("archives"), "info.zip"), 0, signed(), "docs/b.txt", "B");
    out = tmp.newFolder("out");
  }

  private static String text(Activity act, int id) {
    return act.<TextView>findViewById(id).getText().toString();
  }

  /** The signer names listed under the info header. */
  private static String signer(Activity act) {
    ListView list = act.findViewById(android.R.id.list);
    // Row 0 is the header and row 1 the only signature, so the count must be exactly 2.
    assertEquals("header and one signature", 2, list.getAdapter().getCount());
    // getView builds row 1 on demand, so the signer name can be read without the list being laid
    // out.
    return list.getAdapter().getView(1, null, list).<TextView>findViewById(R.id.private_key_name).getText().toString();
  }

  /** Runs the picker the activity started and hands its folder back as the user would. */
  private void extractTo(Activity act, File dir) {
    // This takes the pending request off the queue, so the call must come after the button that
    // starts the picker.
    IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(FileSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
    shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, pickFolder(picker.intent, dir));
  }

  @Test
  public void archiveInfoShowsDetailsAndSignaturesAndItsButtonsWork() throws Exception {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
    shadowOf(Looper.getMainLooper()).idle();
    ListView files = ((FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_file_explorer_tab_label))).getListView();
    browseTo(files, archive.getParentFile());
    longClick(files, R.id.file_name, "info.zip");
    chooseOption(R.string.global_archive_info_button_label);
    IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
    // The request intent is the one HomeActivity started for a result; its result is delivered
    // back later, after the delete.
    ArchiveInfoActivity info = Robolectric.buildActivity(ArchiveInfoActivity.class, request.intent).setup().get();
    // Details load off the main thread, so the name is polled before the other fields are read.
    idleUntil("archive info", () -> text(info, R.id.archive_name).equals("info.zip"));
    settle();

    assertEquals(archive.getPath(), text(info, R.id.archive_location));
    // The size is shown in the app's human-readable form of the file length, not in raw bytes.
    assertEquals(FileUtils.toHumanReadableFileSize(archive.length()), text(info, R.id.archive_size));
    assertEquals(DisplayUtils.TIMESTAMP_FORMAT.format(new Date(archive.lastModified())),
        text(info, R.id.archive_modified_date));
    assertEquals(info.getString(R.string.aif_no_encryption_label), text(info, R.id.archive_encryption));
    assertEquals("Test Signer", signer(info));

    info.findViewById(R.id.open_archive).performClick();
    Intent open = shadowOf(info).getNextStartedActivity();
    assertEquals(ArchiveExplorerActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(archive.getPath(), open.getData().getPath());

    // Extracting the whole archive keeps the entry's path, so the file lands at out/docs/b.txt.
    info.findViewById(R.id.extract_archive).performClick();
    extractTo(info, out);
    AlertDialog done = awaitDialog(info.getString(R.string.au_extract_results_dlg_title));
    done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    assertEquals("B", read(new File(out, "docs/b.txt")));

    info.findViewById(R.id.delete_archive).performClick();
    awaitDialog(info.getString(R.string.display_utils_file_delete_dlg_title))
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the delete and the activity's finish, which follow the confirm click, take
    // effect.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(archive.exists());
    assertTrue(info.isFinishing());
    Intent deleted = shadowOf(info).getResultIntent();
    // Passing info's result intent to home for the original request is what makes the explorer
    // list drop the deleted archive.
    shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, deleted);
    assertFalse(texts(files, R.id.file_name).contains("info.zip"));
  }

  @Test
  public void entryInfoShowsDetailsAndSignaturesAndOpensAndExtracts() throws Exception {
    ArchiveExplorerActivity act = open(openIntent(archive));
    click(entries(act), R.id.archive_item_name, "docs");
    longClick(entries(act), R.id.archive_item_name, "b.txt");
    chooseOption(R.string.global_archive_info_button_label);
    // The entry info screen is started without a result, so it is taken with
    // getNextStartedActivity rather than the for-result queue.
    FileInfoActivity info = Robolectric.buildActivity(FileInfoActivity.class,
        shadowOf(act).getNextStartedActivity()).setup().get();
    idleUntil("entry info", () -> text(info, R.id.file_name).equals("b.txt"));
    settle();

    // The archive is read through the library to get the entry's stored modified date, which the
    // screen must show formatted; the zip is closed once compared.
    ZipFile zip = new ZipFile(TestSession.create());
    zip.open(archive);
    assertEquals("/docs", text(info, R.id.file_location));
    // The entry holds the single byte "B", shown as "1 B".
    assertEquals("1 B", text(info, R.id.file_size));
    assertEquals(DisplayUtils.TIMESTAMP_FORMAT.format(new Date(zip.getEntry("docs/b.txt").getModifiedDate())),
        text(info, R.id.file_modified));
    assertEquals("None", text(info, R.id.file_encryption));
    assertEquals("Test Signer", signer(info));
    zip.close();

    info.findViewById(R.id.open_file).performClick();
    // The open button starts ACTION_VIEW for a result on a copy extracted to disk, so its path can
    // be read back.
    Intent view = awaitStarted(info, Intent.ACTION_VIEW);
    assertEquals("B", read(new File(view.getData().getPath())));
    settle();

    info.findViewById(R.id.extract_file_to).performClick();
    extractTo(info, out);
    File b = new File(out, "b.txt");
    // The file can appear before its data is written; settle then lets the write finish.
    idleUntil("extracted entry", b::exists);
    settle();
    assertEquals("B", read(b));
  }

  @Test
  public void folderInfoShowsNoFileDetails() throws Exception {
    ArchiveExplorerActivity act = open(openIntent(archive));
    // docs exists only as the prefix of docs/b.txt, so there is no archive entry to describe.
    longClick(entries(act), R.id.archive_item_name, "docs"); // no entry of its own, only docs/b.txt
    chooseOption(R.string.global_archive_info_button_label);
    FileInfoActivity info = Robolectric.buildActivity(FileInfoActivity.class,
        shadowOf(act).getNextStartedActivity()).setup().get();
    // The name field also shows "-" for a folder, which marks the moment loading has finished.
    idleUntil("folder info", () -> text(info, R.id.file_name).equals("-"));
    settle();
    assertEquals("-", text(info, R.id.file_size));
    // Open is disabled because there is no file behind the folder row.
    assertFalse(info.findViewById(R.id.open_file).isEnabled());
  }

  @Test
  @Config(qualifiers = "large-land")
  public void twoPaneInfoFollowsTheSelectedEntry() throws Exception {
    // password() applies only to the entries after it, so docs/b.txt stays plain and secret.txt is
    // AES-128 encrypted.
    File both = zip(new File(tmp.getRoot(), "both.zip"), 0, "docs/b.txt", "B", password("right"), "secret.txt", "s");
    ArchiveExplorerActivity act = open(openIntent(both));
    View pane = act.getSupportFragmentManager().findFragmentById(R.id.fiFrag).getView();
    // click idles the main looper, and the pane shows the selected entry right after, with no
    // extra wait.
    click(entries(act), R.id.archive_item_name, "secret.txt");
    assertEquals("secret.txt", pane.<TextView>findViewById(R.id.file_name).getText().toString());
    assertEquals("AES (128-bit)", pane.<TextView>findViewById(R.id.file_encryption).getText().toString());

    // A folder (here one with no entry of its own) shows no file details.
    click(entries(act), R.id.archive_item_name, "docs");
    // Name, size and encryption all reset to "-"; none of them keeps the values of the entry
    // selected before.
    for (int id : new int[] {R.id.file_name, R.id.file_size, R.id.file_encryption}) {
      assertEquals("-", pane.<TextView>findViewById(id).getText().toString());
    }
  }
}
