/*
 * Shows the details of the archive whose path is the launching intent's data URI by handing that
 * file to the embedded ArchiveInfoFragment, and registers itself as the fragment's delete
 * listener. A successful delete ends the activity with RESULT_OK and an action-id extra, so the
 * launching screen can tell that the file is gone.
 */
package com.ralrizo.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.OptionsMgr;

import java.io.File;

public class ArchiveInfoActivity extends FragmentActivity implements FileDeleteResultListener {
  public static final String EXTRA_ACTION_ID = "actionId";
  public static final int EXTRA_ACTION_FILE_DELETED = 1;

  ArchiveInfoFragment archiveInfoFrag;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!DisplayUtils.setAndFreezeOrientation(this))
      setContentView(R.layout.archive_info_activity);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The fragment is looked up again on each start, so the reference and the displayed info
    // follow the current layout and intent.
    archiveInfoFrag = (ArchiveInfoFragment) getSupportFragmentManager().findFragmentById(R.id.aiFrag);
    // The intent must carry a data URI; only its path part is used to build the File.
    String archivePathStr = getIntent().getData().getPath();
    // pass the archive to the fragment so it can render its info
    if (archiveInfoFrag != null) {
      archiveInfoFrag.setDeleteListener(this);
      archiveInfoFrag.displayInfo(new File(archivePathStr));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.global_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return OptionsMgr.onOptionsItemSelected(this, item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFileDeleted(File file, FileDeleteResult result) {
    // Any other result leaves the activity open on the same archive.
    if (result == FileDeleteResult.SUCCESS) {
      Intent intent = getIntent();
      // The launching intent is reused as the result, so the caller gets back the original data
      // URI along with EXTRA_ACTION_FILE_DELETED under EXTRA_ACTION_ID.
      intent.putExtra(ArchiveInfoActivity.EXTRA_ACTION_ID,
                      ArchiveInfoActivity.EXTRA_ACTION_FILE_DELETED);
      setResult(RESULT_OK, intent);
      finish();
    }
  }
}
