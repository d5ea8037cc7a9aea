/*
 * Resolves the data of the launching intent to a local archive file and hands it to the explorer
 * fragment, wiring that fragment to the file-info pane when the layout has one. Content URIs are
 * streamed into a freshly generated extract directory and flagged as temporary, so the fragment
 * queues the copy for cleanup. Other URIs are opened directly from their path. Failures while
 * copying show a warning and return before the fragment is called. Menu creation and item handling
 * go to the global menu resource and OptionsMgr.
 */
package com.ralrizo.android;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrizo.android.exception.ArchiveOpenException;
import com.ralrizo.android.exception.ExtractDirCreationException;
import com.ralrizo.android.exception.MaliciousFilenameException;
import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.android.util.OptionsMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves as the glue between the intent that opens an archive and the
 * ArchiveExplorerFragment.
 */
public class ArchiveExplorerActivity extends FragmentActivity {

  /**
   * Intent extra indicating whether the activity is displaying a temp file
   * that needs to be cleaned up when the user exits.
   */
  public static final String EXTRA_IS_TEMP_ARCHIVE = "isTempArchive";

  private static final String TAG = "ArchiveExplorerActivity";

  private ArchiveExplorerFragment archiveExplorerFragment;

  private FileInfoFragment fileInfoFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When setAndFreezeOrientation returns true, onCreate does nothing more, so no layout is
    // inflated and no archive is loaded in that call.
    if (!DisplayUtils.setAndFreezeOrientation(this)) {
      setContentView(R.layout.archive_explorer_activity);

      archiveExplorerFragment = (ArchiveExplorerFragment) getSupportFragmentManager().findFragmentById(R.id.axFrag);
      fileInfoFragment = (FileInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fiFrag);

      // Only layouts with the fiFrag pane yield a FileInfoFragment. Without it the explorer has no
      // selection listener, so a click opens the item instead of reporting it.
      if (fileInfoFragment != null) {
        archiveExplorerFragment.setSelectionListener(fileInfoFragment);
      }

      String archivePathStr = null;

      Bundle extras = getIntent().getExtras();
      boolean isTempArchive = false;
      if (extras == null) {
        // the isTempArchive value stays false
      } else {
        // getBoolean yields false when the extra is absent, the same as having no extras at all.
        isTempArchive = extras.getBoolean(EXTRA_IS_TEMP_ARCHIVE);
      }

      // Content URIs (e.g. mail attachments) are copied to a temp file first.
      if (getIntent().getDataString().startsWith("content:")) {
        Log.i(TAG, "Processing mail attachment...");
        String fileName = null;
        // Forced to true whatever the extra says, because the copy made below must be queued for
        // deletion.
        isTempArchive = true;
        Cursor c = getContentResolver().query(getIntent().getData(),
          new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        c.moveToFirst();
        // getColumnIndex returns -1 when the provider lacks the display-name column. fileName then
        // stays null and falls back to the default name below.
        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (idx >= 0) {
          fileName = c.getString(idx);
        }
        c.close();
        try {
          if (fileName == null) {
            fileName = "Attachment.zip";
          }

          // Refuse attachment names that are considered malicious.
          if (FileUtils.isMaliciousFilename(fileName)) {
            throw new MaliciousFilenameException(fileName, null);
          }

          File tmpDir;
          try {
            // Each attachment gets its own directory, so two attachments with the same display
            // name do not overwrite each other.
            tmpDir = ArchiveUtils.generateUniqueExtractDir(this);
          } catch (ExtractDirCreationException e) {
            DisplayUtils.displayWarning(this,
              this.getString(R.string.axa_tmp_dir_creation_failed_msg), true);
            return;
          }
          File attachmentFile = new File(tmpDir, fileName);
          Log.i(TAG, "Saving a copy of mail attachment to: "
            + attachmentFile.getPath());
          InputStream attachment = getContentResolver().openInputStream(
            getIntent().getData());
          FileOutputStream fos = new FileOutputStream(attachmentFile);
          int nRead;
          byte[] data = new byte[1024];
          // read returns -1 at end of stream; only the nRead bytes actually filled are written, so
          // a short final chunk adds no stale bytes.
          while ((nRead = attachment.read(data)) != -1) {
            fos.write(data, 0, nRead);
          }
          attachment.close();
          fos.flush();
          fos.close();
          // If the copy did not produce a file, archivePathStr stays null and the internal-error
          // warning below is shown.
          if (attachmentFile.exists()) {
            archivePathStr = attachmentFile.getPath();
          }
        } catch (FileNotFoundException e) {
          Log.w(TAG, "Failed to open InputStream for file; " + e.getMessage());
          DisplayUtils.displayWarning(this, this.getString(R.string.axa_attachment_not_found_msg), true);
          return;
        } catch (IOException e) {
          Log.w(TAG, "Failed to save InputStream to file; " + e.getMessage());
          DisplayUtils.displayWarning(this, this.getString(R.string.axa_save_attachment_failed_msg), true);
          return;
        } catch (MaliciousFilenameException e) {
          Log.w(TAG, "Attempt to open malicious file; " + e.getFilename());
          DisplayUtils.displayWarning(this,
            this.getString(R.string.axa_malicious_filename_msg), true);
          return;
        }
      } else {
        archivePathStr = getIntent().getData().getPath();
      }

      if (archivePathStr == null) {
        Log.w(TAG, "Failed determine the phyiscal location of target file.");
        DisplayUtils.displayWarning(this, this.getString(R.string.axa_open_archive_internal_err_msg), true);
      } else {
        try {
          Log.i(TAG, "(DELETEME) Archive Path: " + archivePathStr);
          // isTempArchive makes the fragment queue this file with CleanupService. The archive is
          // then shown once its opened handler runs.
          archiveExplorerFragment.displayArchive(new File(archivePathStr), isTempArchive);
        } catch (ArchiveOpenException e) {
          DisplayUtils.displayWarning(this, this.getString(R.string.axa_open_archive_internal_err_msg), true);
        }
      }
    }
  }

  /**
   * Inflates the global options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Take care of this generally, not per Activity/Fragment
    getMenuInflater().inflate(R.menu.global_menu, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  /**
   * Delegates menu item handling to {@link OptionsMgr}.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return OptionsMgr.onOptionsItemSelected(this, item);
  }
}
