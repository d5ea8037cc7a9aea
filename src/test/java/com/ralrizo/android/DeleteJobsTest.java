/*
 * Puts a zip both in the recent-archives list and in a folder on external storage. It then deletes
 * the zip from the file explorer tab, through its options dialog and a confirm dialog. The test
 * checks that the file is gone and that neither tab lists it any more. Every UI step is followed
 * by JobSteps.idle, because the dialogs and list refreshes only happen once the main looper runs.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: delete an archive after its confirm dialog; the lists refresh. */
@RunWith(RobolectricTestRunner.class)
public class DeleteJobsTest {
  @Test
  public void archiveIsDeletedAfterConfirmAndListsRefresh() throws Exception {
    File dir = new File(Environment.getExternalStorageDirectory(), "archives");
    dir.mkdirs();
    File zip = JobSteps.zip(new File(dir, "old.zip"), JobSteps.useTestSession(), null, "a.txt", "a");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // Without the idle that follows, the recent tab would not yet show the entry and rowOf would
    // return -1.
    RecentArchivesMgr.addEntry(home, zip);
    JobSteps.idle();
    RecentArchivesFragment recent = (RecentArchivesFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_archives_tab_label));
    // rowOf returns the first matching row, or -1 when no row matches, so 0 here means the archive
    // heads the recent list.
    assertEquals(0, JobSteps.rowOf(recent.getListView(), "old.zip"));

    ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
    FileExplorerFragment explorer = (FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_file_explorer_tab_label));
    // This points the explorer straight at the folder, so there is no need to click down from the
    // root.
    explorer.setCurrentDir(dir.getPath());
    ListView files = explorer.getListView();
    int row = JobSteps.rowOf(files, "old.zip");
    // The long-click listener is called directly with a null view; the row found by name decides
    // which file's options open.
    files.getOnItemLongClickListener().onItemLongClick(files, null, row, files.getItemIdAtPosition(row));

    // Options dialog: Open, Extract, Info, Delete.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    JobSteps.idle();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // The confirm message ends with the full path of the file to be deleted.
    assertTrue(JobSteps.message(confirm).endsWith(zip.getPath()));
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JobSteps.idle();

    assertFalse(zip.exists());
    // The explorer list is refreshed in place, so the same ListView no longer holds the name.
    assertEquals(-1, JobSteps.rowOf(files, "old.zip"));
    assertEquals(-1, JobSteps.rowOf(recent.getListView(), "old.zip"));
  }
}
