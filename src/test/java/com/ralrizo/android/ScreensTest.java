/*
 * Drives the app's screens under Robolectric the way a user reaches them, and checks that each one
 * opens with its views filled. launch() builds the home screen from the package's launch intent.
 * start() builds whichever activity the previous screen asked for last, so each step depends on
 * the click or dialog choice just before it. A small zip made in setUp is the archive opened along
 * the way. waitFor pumps the main looper while worker threads fill lists. Static fields of
 * ArchiveUtils and CertificateUtils are set by reflection in one test and reset after every test.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.archive.TestSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen opens from where the app opens it, started as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class ScreensTest {

  // Gives each test a fresh directory for the sample zip, deleted when the test ends.
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  private File zip;

  @Before
  public void setUp() throws Exception {
    // A new zip is written before every test, so no test sees another test's changes to it.
    zip = tmp.newFile("sample.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // A name ending in "/" marks a directory entry, so no bytes are written for it. With
      // docs/readme.txt inside it and hello.txt beside it, the archive root shows two rows: docs
      // and hello.txt. That count is what the archive explorer check waits for.
      out.putNextEntry(new ZipEntry("docs/"));
      out.putNextEntry(new ZipEntry("docs/readme.txt"));
      out.write("read me".getBytes("US-ASCII"));
      out.putNextEntry(new ZipEntry("hello.txt"));
      out.write("hello".getBytes("US-ASCII"));
    }
  }

  @After
  public void tearDown() throws Exception {
    // Clears both statics after every test, whatever the test order.
    // realRunShowsSessionInitFailure installs no session and expects the failure dialog, so the
    // session set by the full screen walk must not remain.
    setStatic(ArchiveUtils.class, "session", null);
    setStatic(CertificateUtils.class, "trustStore", null);
  }

  @Test
  public void homeOpensWithTabsAndOptionsMenu() {
    HomeActivity home = launch();

    TabHost tabs = home.findViewById(android.R.id.tabhost);
    // Home has two tabs. The recent-archives tab is current at launch, which is checked through
    // its tag.
    assertEquals(2, tabs.getTabWidget().getTabCount());
    assertEquals(context.getString(R.string.ha_recent_archives_tab_label), tabs.getCurrentTabTag());
    assertNotNull(home.findViewById(R.id.sortRecentArchivesBySpinner));
    // Switching to the second tab shows the file explorer, which starts at the root "/" and
    // already lists files there.
    tabs.setCurrentTab(1);
    assertEquals("/", text(home, R.id.current_dir));
    FileExplorerFragment explorer = (FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(context.getString(R.string.ha_recent_file_explorer_tab_label));
    assertTrue(explorer.getListView().getCount() > 0);
    // The home screen's explorer has no create-folder button; only the folder picker shows one.
    assertEquals(null, home.findViewById(R.id.create_new_dir));

    // A PopupMenu is used only for its empty Menu object, so onCreateOptionsMenu can fill it and
    // the items can be inspected without a real action bar.
    Menu menu = new PopupMenu(home, tabs).getMenu();
    assertTrue(home.onCreateOptionsMenu(menu));
    assertEquals(2, menu.size());
    assertEquals(context.getString(R.string.global_settings_menu_item_label),
        menu.findItem(R.id.settings).getTitle().toString());
    assertEquals(context.getString(R.string.ra_remove_all_menu_item_label),
        menu.findItem(R.id.ra_remove_all).getTitle().toString());
    // Remove all does not clear the list at once. It returns true and shows a confirmation dialog,
    // whose message is checked.
    assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.ra_remove_all)));
    assertEquals(context.getString(R.string.ha_clear_recent_archives_dlg_msg),
        shadowOf(latestDialog()).getMessage().toString());
  }

  @Test
  public void everyScreenOpensWithItsViewsFilled() throws Exception {
    // Installs a session from TestSession so archive work can run. tearDown sets the field back to
    // null.
    setStatic(ArchiveUtils.class, "session", TestSession.create());
    setStatic(CertificateUtils.class, "trustStore", null); // the host's AndroidCAStore (stubs/)

    // Archive explorer: a zip chosen in the home screen's file explorer.
    HomeActivity home = launch();
    ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
    FileExplorerFragment explorer = (FileExplorerFragment) home.getSupportFragmentManager()
        .findFragmentByTag(context.getString(R.string.ha_recent_file_explorer_tab_label));
    // Points the explorer at the temp folder that holds the zip, so the zip appears among the
    // rows.
    explorer.setCurrentDir(zip.getParent());
    ListView files = explorer.getListView();
    // zipRow is kept for the long-press on the same row further down.
    int zipRow = position(files, zip.getName());
    // Clicking a zip row makes home start the archive explorer. start(home) builds it from that
    // intent.
    files.performItemClick(null, zipRow, 0);
    final FragmentActivity archiveExplorer = start(home);
    final ListView entries = archiveExplorer.findViewById(android.R.id.list);
    // Entries load on a worker thread, so the test polls until the two root rows (docs and
    // hello.txt) have arrived.
    waitFor(() -> entries.getCount() == 2);
    assertEquals(zip.getPath(), text(archiveExplorer, R.id.archive_path));
    assertEquals("/", text(archiveExplorer, R.id.archive_cdir));

    // Entry info: the Info choice of an entry's long-press dialog.
    entries.getOnItemLongClickListener().onItemLongClick(entries, null,
        position(entries, "hello.txt"), 0);
    // clickOnItem(2) picks the third entry of the long-press dialog's list.
    shadowOf(latestDialog()).clickOnItem(2);
    final FragmentActivity fileInfo = start(archiveExplorer);
    // The info screen fills its fields from a worker thread, so the test waits for the name before
    // checking the others.
    waitFor(() -> "hello.txt".equals(text(fileInfo, R.id.file_name)));
    assertEquals("/", text(fileInfo, R.id.file_location));
    assertTrue(fileInfo.findViewById(R.id.open_file).isEnabled());

    // Archive info: the Info choice of a zip's long-press dialog in the file explorer.
    files.getOnItemLongClickListener().onItemLongClick(files, null, zipRow, 0);
    shadowOf(latestDialog()).clickOnItem(2);
    // The Info choice in the file explorer is started by the home activity, so the intent is taken
    // from home rather than from the archive explorer.
    final FragmentActivity archiveInfo = start(home);
    waitFor(() -> zip.getName().equals(text(archiveInfo, R.id.archive_name)));
    // The sample zip is written without encryption, so the info screen shows the no-encryption
    // label.
    assertEquals(context.getString(R.string.aif_no_encryption_label),
        text(archiveInfo, R.id.archive_encryption));

    // Folder picker: the archive info's Extract button.
    archiveInfo.findViewById(R.id.extract_archive).performClick();
    // The picker is started by archive info, and its confirm button carries the extract-to label.
    FragmentActivity picker = start(archiveInfo);
    assertEquals(context.getString(R.string.display_utils_extract_to_dlg_confirm_button_label),
        ((Button) picker.findViewById(R.id.select_dir)).getText().toString());
    assertEquals(context.getString(R.string.display_utils_extract_to_rhs_panel_title),
        text(picker, R.id.info_panel_title));
    assertEquals("/", text(picker, R.id.current_dir));

    // Settings, both parts: the home screen's Settings option, with one imported key.
    File p12 = new File(context.getCacheDir(), "signer.p12");
    // The key file comes from the test classpath and is copied into the cache dir, because addKey
    // takes a File. The password passed next must be the one that opens it.
    try (InputStream in = getClass().getResourceAsStream("signer.p12")) {
      Files.copy(in, p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    PrivateKeyMgr.addKey(context, p12, "secret".toCharArray());
    // Sends the Settings menu item to home, which then asks for the settings activity that
    // start(home) builds.
    shadowOf(home).clickMenuItem(R.id.settings);
    FragmentActivity settings = start(home);
    // Settings holds two fragments, found by tag, and each shows its own android.R.id.list. The
    // general list has two rows, and row 1 is About, as used below.
    ListView general = (ListView) settings.getSupportFragmentManager()
        .findFragmentByTag("generalSettings").getView().findViewById(android.R.id.list);
    assertEquals(2, general.getCount());
    ListView keys = (ListView) settings.getSupportFragmentManager()
        .findFragmentByTag("certificateSettings").getView().findViewById(android.R.id.list);
    assertEquals(1, keys.getCount());
    // The row view is built straight from the adapter with getView, so the key's name can be read
    // without laying out the list.
    assertEquals("Test Signer", text(keys.getAdapter().getView(0, null, keys), R.id.private_key_name));

    // Certificate info: a key of the settings' list.
    keys.performItemClick(null, 0, 0);
    // Clicking the key row makes settings start the certificate info screen for that key.
    FragmentActivity certInfo = start(settings);
    assertEquals("Test Signer", text(certInfo, R.id.cert_issued_to));
    assertEquals("Test Signer", text(certInfo, R.id.cert_issued_by));
    // Remove is enabled for an imported key.
    assertTrue(certInfo.findViewById(R.id.remove_button).isEnabled());

    // About: the About item of the general settings.
    general.performItemClick(null, 1, 0);
    FragmentActivity about = start(settings);
    // visibleTexts returns one string, so contains checks that each label appears somewhere in it.
    assertTrue(visibleTexts(about).contains(context.getString(R.string.global_app_name)));
    assertTrue(visibleTexts(about).contains(context.getString(R.string.af_company_name)));
  }

  @Test
  public void realRunShowsSessionInitFailure() {
    // A VIEW intent for a file: URI of the zip. The assertion below checks that the manifest
    // routes it to the archive explorer.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));
    String name = context.getPackageManager().resolveActivity(view, 0).activityInfo.name;
    assertEquals(ArchiveExplorerActivity.class.getName(), name);
    ArchiveExplorerActivity activity = Robolectric.buildActivity(ArchiveExplorerActivity.class, view)
        .setup().get();

    // This test installs no session, so the explorer reports a failed session start in a dialog
    // that appears only after the looper runs.
    waitFor(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(context.getString(R.string.au_pk_session_init_failed_msg),
        shadowOf(latestDialog()).getMessage().toString());
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work posted by the OK click before checking that the activity finishes.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  /** Starts the launcher activity of the manifest. */
  private HomeActivity launch() {
    // The same intent the system uses to start the app, so the manifest's launcher entry is what
    // gets exercised.
    Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(HomeActivity.class, main).setup().get();
  }

  /** Starts the activity that the given one asked for last, as the manifest resolves it. */
  @SuppressWarnings("unchecked")
  private static <T extends FragmentActivity> T start(Activity from)
      throws Exception {
    // Each call consumes the next recorded intent, so successive start() calls take intents in the
    // order they were requested. The null check makes a click that started nothing fail here.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull(intent);
    // The class is loaded from the intent's component name, so the activity built is the one the
    // app asked for, not one chosen by the test.
    Class<?> cls = Class.forName(intent.getComponent().getClassName());
    return (T) Robolectric.buildActivity((Class<T>) cls, intent).setup().get();
  }

  private static AlertDialog latestDialog() {
    // The cast assumes the latest dialog is an AlertDialog; any other kind throws
    // ClassCastException here.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String text(Activity activity, int id) {
    // Searches from the window's decor view, so views inside fragments are found as well.
    return text(activity.getWindow().getDecorView(), id);
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  // Returns the index of the first row whose name matches. Rows are ArchiveItem objects in the
  // archive explorer and File objects in the file explorer. If no row matches, it throws an
  // AssertionError that names the missing row.
  private static int position(ListView list, String name) {
    for (int i = 0; i < list.getCount(); i++) {
      Object item = list.getItemAtPosition(i);
      String label = item instanceof ArchiveItem ? ((ArchiveItem) item).getName() : ((File) item).getName();
      if (label.equals(name)) {
        return i;
      }
    }
    throw new AssertionError(name + " not listed");
  }

  private static String visibleTexts(Activity activity) {
    return AppStart.visibleTexts(activity.getWindow().getDecorView());
  }

  /** Runs the main looper until the worker threads' results have arrived. */
  private static void waitFor(BooleanSupplier done) {
    // Polls for at most 10 seconds, sleeping 20 ms each time. After each sleep it runs the main
    // looper's queued tasks, so results that worker threads post to the main thread are delivered.
    // Without the idle call the condition could never turn true.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  // The fields are static, so set is called with a null receiver. setAccessible lets the test
  // write private fields.
  private static void setStatic(Class<?> cls, String field, Object value) throws Exception {
    Field f = cls.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }
}
