/*
 * Extracts a test zip through the app's folder picker, either the whole archive from the explorer
 * tab or a single entry from the archive explorer. The @Before step installs the session and
 * writes x.zip with three items: a.txt, docs/b.txt and the folder entry docs/. Each test drives
 * the UI with the JobsSupport steps, and pickFolder runs FileSelectionActivity in place of the
 * user. Tests wait on worker threads with idleUntil and settle, and they check results through the
 * results dialog's exact message and the extracted files' contents.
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
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

/** Extracting a whole archive or one entry to a folder chosen in the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class ExtractJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File archive;
  private File out;

  @Before
  public void start() throws Exception {
    // This puts the test session into ArchiveUtils, with a trust store that holds the test
    // certificate, before any activity opens the archive.
    installSession();
    // The folder's own entry comes after its file, as zip tools may write it.
    archive = zip(new File(tmp.newFolder("archives"), "x.zip"), 0, "a.txt", "A", "docs/b.txt", "B",
        "docs/", tmp.newFolder("docs"));
    // The output folder starts empty, which the cancel test relies on when it counts the files
    // there.
    out = tmp.newFolder("out");
  }

  /** From the explorer tab: long-press the archive, choose Extract; returns the picker request. */
  private IntentForResult extractFromExplorer(HomeActivity home) {
    ListView list = ((FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_file_explorer_tab_label))).getListView();
    // longClick finds the row by the text in R.id.file_name and fails if the name is not listed.
    longClick(list, R.id.file_name, archive.getName());
    chooseOption(R.string.global_extract_archive_button_label);
    IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(FileSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
    return picker;
  }

  private HomeActivity explorer() {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
    // The tab switch has to be processed before browseTo can click through the explorer's list.
    shadowOf(Looper.getMainLooper()).idle();
    browseTo(((FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_file_explorer_tab_label))).getListView(),
        archive.getParentFile());
    return home;
  }

  private String results(Activity act, int extracted, int total) {
    // This rebuilds the exact dialog text from three string resources. For example, with 3 and 3
    // it gives "<msg1> 3 <msg2> 3 <msg3>", which is compared whole against the shown message.
    return act.getString(R.string.au_extract_results_dlg_msg1) + " " + extracted + " "
        + act.getString(R.string.au_extract_results_dlg_msg2) + " " + total + " "
        + act.getString(R.string.au_extract_results_dlg_msg3);
  }

  private void awaitResults(Activity act, int extracted, int total) {
    AlertDialog done = awaitDialog(act.getString(R.string.au_extract_results_dlg_title));
    assertEquals(results(act, extracted, total), shadowOf(done).getMessage().toString());
    done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Settling after dismissal makes sure no worker is left over when the next extraction starts.
    settle();
  }

  @Test
  public void wholeArchiveExtractsToChosenFolderAskingBeforeOverwriting() throws Exception {
    HomeActivity home = explorer();
    IntentForResult picker = extractFromExplorer(home);
    shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, pickFolder(picker.intent, out));
    // All three items count, including the docs/ folder entry, so the total is 3.
    awaitResults(home, 3, 3);
    assertEquals("A", read(new File(out, "a.txt")));
    assertEquals("B", read(new File(out, "docs/b.txt")));

    write(new File(out, "a.txt"), "old");
    write(new File(out, "docs/b.txt"), "old");
    picker = extractFromExplorer(home);
    shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, pickFolder(picker.intent, out));
    String overwrite = home.getString(R.string.au_overwrite_dlg_title);
    // The two overwrite prompts may come in either order, so each prompt is identified by whether
    // its message starts with a.txt's path.
    for (int i = 0; i < 2; i++) {
      AlertDialog prompt = awaitDialog(overwrite);
      boolean isA = shadowOf(prompt).getMessage().toString().startsWith(new File(out, "a.txt").getPath());
      // press waits until a worker is blocked on the answer; clicking earlier could arrive before
      // the worker is listening.
      press(prompt, isA ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }
    // Declining docs/b.txt drops the extracted count by one, giving 2 of 3. The file contents show
    // that only a.txt was replaced.
    awaitResults(home, 2, 3);
    assertEquals("A", read(new File(out, "a.txt")));
    assertEquals("old", read(new File(out, "docs/b.txt")));
  }

  @Test
  public void cancellingTheFolderPickerExtractsNothing() throws Exception {
    HomeActivity home = explorer();
    IntentForResult picker = extractFromExplorer(home);
    shadowOf(home).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    settle();
    // With the picker cancelled, the output folder stays empty.
    assertEquals(0, out.list().length);
    // The recent list would hold the archive if cancelling had gone on to open it.
    assertTrue("the archive was not opened",
        RecentArchivesMgr.getRecentArchiveFiles(RuntimeEnvironment.getApplication()).isEmpty());
  }

  @Test
  public void oneEntryExtractsToChosenFolder() throws Exception {
    ArchiveExplorerActivity act = open(openIntent(archive));
    // Clicking the folder row enters docs, so that b.txt is listed and can be long-pressed.
    click(entries(act), R.id.archive_item_name, "docs");
    longClick(entries(act), R.id.archive_item_name, "b.txt");
    chooseOption(R.string.global_extract_to_archive_button_label);
    IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
    shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, pickFolder(picker.intent, out));

    File b = new File(out, "b.txt");
    // The file may exist before it is fully written, so settle follows before the file is read.
    idleUntil("extracted entry", b::exists);
    settle();
    assertEquals("B", read(b));
    // Only the chosen entry is written, and it goes straight into out without its docs folder.
    assertFalse(new File(out, "a.txt").exists());
  }
}
