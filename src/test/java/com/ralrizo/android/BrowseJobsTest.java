/*
 * Exercises the two home screen tabs of HomeActivity, which is built fresh in start() after
 * installSession(). The file explorer test fills a temporary folder, switches to tab 1 and browses
 * there, checking filtering, spinner sorting, moving in and out of a subfolder and the intent that
 * opens an archive. The recent archives test opens archives to fill the list, then sorts, reopens,
 * removes one and clears it, checking that the files stay on disk. A last test checks that
 * destroying the screen drops the tab's change listener.
 */
package com.ralrizo.android;

import static com.ralrizo.android.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Home screen jobs: the file explorer tab and the recent archives tab. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HomeActivity home;

  @Before
  public void start() throws Exception {
    installSession();
    home = Robolectric.buildActivity(HomeActivity.class).setup().get();
  }

  private void select(Spinner spinner, int pos) {
    // Idles the main looper after each selection so the spinner's listener has re-sorted the list
    // before it is read.
    spinner.setSelection(pos);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void explorerListsArchivesSortsAndGoesUp() throws Exception {
    File dir = tmp.newFolder("browse");
    File sub = new File(dir, "sub");
    sub.mkdir();
    String[] files = {"b.zip", "a.jar", "d.exe", "c.zipx", "notes.txt"};
    long[] dates = {4000000L, 3000000L, 1000000L, 5000000L, 2000000L};
    for (int i = 0; i < files.length; i++) {
      // Each file holds its own name as content, so d.exe, a.jar and b.zip are 5 bytes and c.zipx
      // is 6; each file also gets its own time.
      write(new File(dir, files[i]), files[i]).setLastModified(dates[i]);
    }
    sub.setLastModified(2000000L);

    ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
    // Idles so the tab switch completes before the fragment is looked up by its tab label.
    shadowOf(Looper.getMainLooper()).idle();
    FileExplorerFragment fx = (FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_file_explorer_tab_label));
    ListView list = fx.getListView();
    browseTo(list, dir);

    TextView cdir = home.findViewById(R.id.current_dir);
    assertEquals(dir.getPath(), cdir.getText().toString());
    String up = list.getAdapter().getView(0, null, list).<TextView>findViewById(R.id.file_name).getText().toString();
    // notes.txt is left out, while the other four files and the folder sub are listed by name
    // after the parent row, whose label is read from row 0.
    assertEquals(Arrays.asList(up, "a.jar", "b.zip", "c.zipx", "d.exe", "sub"), texts(list, R.id.file_name));

    Spinner sort = home.findViewById(R.id.sortArchivesBySpinner);
    select(sort, 1);
    // Position 1 orders by time: d.exe at 1000000, sub at 2000000, then a.jar, b.zip and c.zipx.
    assertEquals(Arrays.asList(up, "d.exe", "sub", "a.jar", "b.zip", "c.zipx"), texts(list, R.id.file_name));
    select(sort, 2);
    // Position 2 matches size order: sub comes first, and the three 5-byte files come before
    // c.zipx at 6 bytes.
    assertEquals(Arrays.asList(up, "sub", "d.exe", "a.jar", "b.zip", "c.zipx"), texts(list, R.id.file_name));

    click(list, R.id.file_name, "sub");
    assertEquals(sub.getPath(), cdir.getText().toString());
    assertEquals(Arrays.asList(up), texts(list, R.id.file_name));
    click(list, R.id.file_name, up);
    assertEquals(dir.getPath(), cdir.getText().toString());

    click(list, R.id.file_name, "b.zip");
    // The click does not open the archive in place; it starts ArchiveExplorerActivity with the
    // file's path as data, and Robolectric only records that intent.
    Intent open = shadowOf(home).getNextStartedActivity();
    assertEquals(ArchiveExplorerActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(new File(dir, "b.zip").getPath(), open.getData().getPath());
  }

  @Test
  public void recentArchivesListSortAndRemove() throws Exception {
    File dir = tmp.newFolder("recent");
    File a = zip(new File(dir, "a.zip"), 0, "x.txt", "x");
    File b = zip(new File(dir, "b.zip"), 0, "x.txt", "x");
    File c = zip(new File(dir, "c.zip"), 0, "x.txt", "x");
    a.setLastModified(2000000L);
    b.setLastModified(3000000L);
    c.setLastModified(1000000L);

    RecentArchivesFragment recent = (RecentArchivesFragment) home.getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_archives_tab_label));
    ListView list = recent.getListView();
    assertEquals(0, list.getAdapter().getCount());
    for (File f : new File[] {b, c, a}) {
      open(openIntent(f));
      // The looper clock steps a second after each open; the default order checked below follows
      // the order of opening: b, c, a.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("b.zip", "c.zip", "a.zip"), texts(list, R.id.archive_name));
    assertEquals(dir.getPath(), texts(list, R.id.archive_path).get(0));

    Spinner sort = home.findViewById(R.id.sortRecentArchivesBySpinner);
    select(sort, 1);
    // Position 1 sorts by name, and position 2 by file time: c at 1000000, a at 2000000, b at
    // 3000000.
    assertEquals(Arrays.asList("a.zip", "b.zip", "c.zip"), texts(list, R.id.archive_name));
    select(sort, 2);
    assertEquals(Arrays.asList("c.zip", "a.zip", "b.zip"), texts(list, R.id.archive_name));

    click(list, R.id.archive_name, "c.zip");
    assertEquals(c.getPath(), shadowOf(home).getNextStartedActivity().getData().getPath());

    longClick(list, R.id.archive_name, "a.zip");
    chooseOption(R.string.global_delete_archive_button_label);
    // Removing a.zip from the list leaves c and b in the time order that is still selected.
    assertEquals(Arrays.asList("c.zip", "b.zip"), texts(list, R.id.archive_name));
    assertTrue("removing from the list keeps the file", a.exists());

    shadowOf(home).clickMenuItem(R.id.ra_remove_all);
    AlertDialog confirm = awaitDialog(home.getString(R.string.ha_clear_recent_archives_dlg_msg));
    // The list is unchanged while the confirmation dialog is open; only the positive button clears
    // it.
    assertEquals(2, list.getAdapter().getCount());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, list.getAdapter().getCount());
    assertTrue(b.exists() && c.exists());
  }

  @Test
  public void recentArchivesTabStopsListeningWhenItsScreenIsDestroyed() {
    ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
    // The fragment comes from a second HomeActivity, so destroying it leaves the one built in
    // start() alone; both look up the same tag string.
    RecentArchivesFragment recent = (RecentArchivesFragment) screen.get().getSupportFragmentManager()
        .findFragmentByTag(home.getString(R.string.ha_recent_archives_tab_label));
    screen.pause().stop().destroy();
    // A false return from removeListener means destroy had already unregistered the fragment.
    assertFalse("still told of changes", RecentArchivesMgr.removeListener(recent));
  }
}
