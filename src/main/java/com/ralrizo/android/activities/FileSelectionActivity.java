/*
 * Lets the user pick a file or a directory through the explorer fragment in its layout, then
 * returns its absolute path as "selDir" with RESULT_OK. Intent extras set the mode (folder or
 * file), optional comma-separated allowed extensions and a starting directory. In file mode a
 * selection change returns at once. In folder mode the choice is confirmed from the options menu,
 * which also offers cancel and a new folder.
 */
package com.ralrizo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.common.AllowedFileFilter;
import com.ralrizo.android.common.StorageLocator;
import com.ralrizo.android.events.SelectionEvent;
import com.ralrizo.android.fragments.FileExplorerFragment;
import com.ralrizo.android.listeners.SelectionListener;
import com.ralrizo.android.utils.DialogUtils;
import com.ralrizo.android.utils.FileUtils;

import java.io.File;

public class FileSelectionActivity extends AppCompatActivity implements SelectionListener {

	private FileExplorerFragment fileFragment;
	/**
	 * Set from the intent in onCreate. The title, the selection handling and the menu all read it.
	 */
	private boolean folderSelectEnabled = false;

	/**
	 * Starts the selection in the directory that StorageLocator reports as the default for this
	 * context.
	 */
	public static Intent createIntentWithDir(Context context) {
		Intent result = createIntent(context);

		File dir = StorageLocator.getDefaultDirectory(context);
		result.putExtra("startingDir", dir.getPath());

		return result;
	}

	/**
	 * Turns folder selection on and sets an empty button text. No starting directory is set, so
	 * onCreate falls back to the root.
	 */
	public static Intent createIntent(Context context) {
		Intent result = new Intent(context, FileSelectionActivity.class);

		result.putExtra("selBttnTxt", "");
		result.putExtra("folderSelectEnabled", true);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		folderSelectEnabled = extras.getBoolean("folderSelectEnabled");

		setContentView(R.layout.file_selection_activity);

		if (folderSelectEnabled) {
			setTitle(R.string.title_directory_selection);
		} else {
			setTitle(R.string.title_file_selection);
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		AppComponent.getInstance().inject(this);

		fileFragment = (FileExplorerFragment)getSupportFragmentManager().findFragmentById(R.id.fxFrag);
		fileFragment.setSelectMode(folderSelectEnabled);

		// For example, "zip,apk" splits into {"zip", "apk"} for the filter. Split does not trim,
		// so "zip, apk" yields " apk". Without the extra, no filter is set.
		String extensions = extras.getString("allowedExtensions");

		if (extensions != null) {
			String[] filters = extensions.split(",");
			fileFragment.setFileFilter(new AllowedFileFilter(filters));
		}

		fileFragment.setSelectionListener(this);

		String selectedDir = extras.getString("startingDir");
		// A missing "startingDir" extra means the root path "/".
		File curDir = FileUtils.getFile(selectedDir == null ? "/" : selectedDir);

		// Prevent file not found issues by defaulting to the root
		if (!curDir.exists()) {
			curDir = FileUtils.getFile("/");
		}

		fileFragment.setCurrentDir(curDir);
	}

	/**
	 * The launching intent is reused as the result data, so its extras travel back along with
	 * "selDir". If nothing is selected, an error dialog with code "FSA1" appears and the screen
	 * stays open.
	 */
	private void returnSelection() {
		Intent intent = getIntent();
		File sel = fileFragment.getSelectedFile();

		if (sel != null) {
			intent.putExtra("selDir", sel.getAbsolutePath());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			DialogUtils.showError(this, getString(R.string.error_internal), "FSA1");
		}
	}

	@Override
	public boolean onSelectionEvent(SelectionEvent selEvent) {

		// Only SELECTION_CHANGED is handled, and only in file mode, where picking a file ends the
		// screen. The method returns false in every case.
		switch (selEvent.getType()) {
			case SELECTION_CHANGED:
				if (!folderSelectEnabled) {

					returnSelection();
				}
				break;
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The select, cancel and new-folder menu is inflated only in folder mode. In file mode no
		// items are added.
		if (folderSelectEnabled) {
			getMenuInflater().inflate(R.menu.folder_selecton_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.action_select:
				returnSelection();
				break;
			case R.id.action_cancel:
				// Cancelling sets RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.action_new_folder:
				fileFragment.showNewFolderDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
