/*
 * Shows details of one archive entry by reading the archive path and entry name from the launching
 * intent's extras and passing them to the file info fragment each time the activity starts.
 * Orientation is frozen at creation, and menu choices go to OptionsMgr.
 */
package com.ralrizo.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.OptionsMgr;

public class FileInfoActivity extends FragmentActivity {

  /**
   * Extra keys a caller must put in the launching intent; onStart reads both.
   */
  public final static String EXTRA_ARCHIVE_PATH = "archivePath";
  public final static String EXTRA_ENTRY_NAME = "entryName";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.file_info_activity);
    
    DisplayUtils.setAndFreezeOrientation(this);
  }
  
  @Override
  public void onStart() {
    super.onStart();

    FileInfoFragment fileInfoFragment = (FileInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fiFrag);
    // The intent must carry extras, since getExtras() returns null otherwise.
    String archivePath = getIntent().getExtras().getString(EXTRA_ARCHIVE_PATH);
    String entryName = getIntent().getExtras().getString(EXTRA_ENTRY_NAME);
    
    // Runs on every onStart, so the info is shown again whenever the activity becomes visible.
    fileInfoFragment.displayInfo(archivePath, entryName);
  }
  
  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    this.getMenuInflater().inflate( R.menu.global_menu, menu );
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return OptionsMgr.onOptionsItemSelected(this, item);
  }
}
