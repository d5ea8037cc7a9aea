/*
 * Opens a zip that another app hands in through a VIEW intent, once as a file: URI and once as a
 * content: URI served by a small provider. Each case first checks that the manifest routes the
 * intent to ArchiveExplorerActivity. A content URI is copied to a local file named after the
 * provider's display name, shown from there, and the copy's folder is gone once the activity is
 * destroyed. A display name that holds path parts is refused with a dialog, and the activity
 * finishes.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.archive.PKSession;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: a zip handed in by another app (VIEW intent, file: or content: uri). */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentJobsTest {
  private File zip;

  /** Another app's provider: it names the shared file. */
  public static class MailProvider extends ContentProvider {
    /**
     * Static, because Robolectric creates the provider instance itself. Each test sets the name
     * before the activity queries it.
     */
    static String displayName;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      c.addRow(new Object[] {displayName});
      return c;
    }

    @Override
    public String getType(Uri uri) {
      return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws Exception {
    PKSession session = JobSteps.useTestSession();
    File dir = Environment.getExternalStorageDirectory();
    // Writes a zip with the single entry readme.txt, which shownPath expects as the only row.
    zip = JobSteps.zip(new File(dir, "my.v2.backup.zip"), session, null, "readme.txt", "hello");
    // Registers the provider under the authority that the content URIs below use.
    Robolectric.setupContentProvider(MailProvider.class, "com.example.mail");
  }

  private static ActivityController<ArchiveExplorerActivity> view(Uri uri, String type) {
    // For the file: URI the type is null, so the manifest must route on the scheme and path; for
    // content: URIs the zip type is given.
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    // The manifest's filter takes the other app's intent to the archive explorer.
    assertEquals(ArchiveExplorerActivity.class.getName(), RuntimeEnvironment.getApplication()
        .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return Robolectric.buildActivity(ArchiveExplorerActivity.class, intent).setup();
  }

  private static String shownPath(ArchiveExplorerActivity ax) throws InterruptedException {
    final ListView list = (ListView) ax.findViewById(android.R.id.list);
    // Waits until the worker thread has listed the single entry, then checks it is readme.txt.
    JobSteps.waitFor(() -> list.getCount() == 1);
    assertEquals(0, JobSteps.rowOf(list, "readme.txt"));
    return ((TextView) ax.findViewById(R.id.archive_path)).getText().toString();
  }

  @Test
  public void fileUriOpens() throws Exception {
    ArchiveExplorerActivity ax = view(Uri.fromFile(zip), null).get();
    assertEquals(zip.getPath(), shownPath(ax));
  }

  @Test
  public void contentUriIsCopiedOpenedAndItsCopyDeletedOnExit() throws Exception {
    MailProvider.displayName = "attachment.zip";
    Uri uri = Uri.parse("content://com.example.mail/1");
    // The shadow resolver returns this stream when the activity opens the URI, so the zip's bytes
    // arrive as the other app's content.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(uri, new FileInputStream(zip));
    ActivityController<ArchiveExplorerActivity> controller = view(uri, "application/zip");
    File copy = new File(shownPath(controller.get()));
    // The copy takes the provider's display name, not the source file's name.
    assertEquals("attachment.zip", copy.getName());
    assertTrue("the copy stays while its archive is shown", copy.exists());
    // Driving the activity through destroy must delete the copy together with its folder.
    controller.pause().stop().destroy();
    assertFalse(copy.getParentFile().exists());
  }

  @Test
  public void contentNameWithPathIsRefused() throws Exception {
    // A display name with "../" parts would place the copy outside its folder, so the explorer
    // must refuse it.
    MailProvider.displayName = "../../evil.zip";
    Uri uri = Uri.parse("content://com.example.mail/2");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(uri, new FileInputStream(zip));
    ArchiveExplorerActivity ax = view(uri, "application/zip").get();
    // Runs the main looper so the refusal dialog appears before it is read.
    JobSteps.idle();
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ax.getString(R.string.axa_malicious_filename_msg), JobSteps.message(dlg));
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JobSteps.idle();
    assertTrue(ax.isFinishing());
    // Nothing is written where the name's path parts point.
    assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.zip").exists());
  }
}
