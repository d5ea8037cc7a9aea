/*
 * Runs ArchiveExplorerActivity on a one-entry zip and clicks that entry, so the app extracts it
 * and starts an ACTION_VIEW activity for result. It then hands back a cancelled result and checks
 * that the extracted file's own directory has been removed. The helper stores the activity and the
 * viewer request in fields, and each test must call it before reading them. The third test
 * delivers that same stored request a second time.
 */
package com.ralrizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job: the temp dir queued for a viewer is deleted when the viewer returns. */
@RunWith(RobolectricTestRunner.class)
public class CleanupJobsTest {
  /**
   * Set by openEntryAndReturnFromViewer; it stays null until that helper runs.
   */
  private ArchiveExplorerActivity ax;
  /**
   * Kept so that a test can deliver a second result for the same request after the helper has
   * returned.
   */
  private ShadowActivity.IntentForResult viewer;

  /** Opens an archive's only entry; returns the extracted file once the viewer is started. */
  private File openEntryAndReturnFromViewer() throws Exception {
    // Passing null as the signer writes an unsigned zip. useTestSession also puts the test session
    // into ArchiveUtils, so the app opens the archive with that same session.
    File zip = JobSteps.zip(new File(Environment.getExternalStorageDirectory(), "notes.zip"),
        JobSteps.useTestSession(), null, "note.txt", "some text");
    Intent open = new Intent(RuntimeEnvironment.getApplication(), ArchiveExplorerActivity.class)
        .setData(Uri.fromFile(zip));
    ax = Robolectric.buildActivity(ArchiveExplorerActivity.class, open).setup().get();
    ListView list = (ListView) ax.findViewById(android.R.id.list);
    // The app lists entries off the main thread, so waitFor keeps idling the main looper, polling
    // for up to 30 seconds, until the single row appears.
    JobSteps.waitFor(() -> list.getCount() == 1);

    JobSteps.clickRow(list, 0);
    // Peeking leaves the request queued while waiting; the get on the next line then takes it off
    // the queue.
    JobSteps.waitFor(() -> shadowOf(ax).peekNextStartedActivityForResult() != null);
    viewer = shadowOf(ax).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
    File extracted = new File(viewer.intent.getData().getPath());
    assertTrue(extracted.exists());

    // The extracted file's path was read before this point because the cleanup runs as soon as the
    // result is received.
    shadowOf(ax).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);
    return extracted;
  }

  @Test
  public void viewerTempDirIsDeletedWhenViewerReturns() throws Exception {
    // The parent is the directory the app made for this viewer; the file itself sits inside it.
    assertFalse(openEntryAndReturnFromViewer().getParentFile().exists());
  }

  @Test
  public void viewerGetsItsOwnDirEvenWhenTheChosenTempDirIsGone() throws Exception {
    File temp = new File(Environment.getExternalStorageDirectory(), "gone");
    // The folder "gone" is never created, yet extraction must still succeed under it.
    PersistentSettings.setTempDir(RuntimeEnvironment.getApplication(), temp);
    File extracted = openEntryAndReturnFromViewer();
    // The file sits two levels below the chosen temp dir, for example gone/<viewer dir>/note.txt.
    assertEquals(temp, extracted.getParentFile().getParentFile());
    assertFalse(extracted.getParentFile().exists());
  }

  @Test
  public void viewerResultForADirNoLongerQueuedIsIgnored() throws Exception {
    openEntryAndReturnFromViewer();
    // Its id is no longer queued, as when the app's process was restarted while the viewer ran.
    shadowOf(ax).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);
    // Getting a result for an id that is no longer queued must neither finish nor crash the
    // activity.
    assertFalse(ax.isFinishing());
  }
}
