/*
 * Lists four settings: the temp directory with its current path, private keys, trusted roots and
 * about. Each item holds a click listener built with this fragment. onListItemClick fetches the
 * clicked item and calls its onClick, and the package-private open* methods start the matching
 * activities. openFileSelection launches file selection with request code 101. onActivityResult
 * checks that the chosen directory exists and is writable, stores it through StorageLocator, and
 * rebuilds the list so the new path shows.
 */
package com.ralrizo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrizo.android.R;
import com.ralrizo.android.activities.AboutActivity;
import com.ralrizo.android.activities.FileSelectionActivity;
import com.ralrizo.android.activities.PrivateKeysActivity;
import com.ralrizo.android.activities.TrustedRootsActivity;
import com.ralrizo.android.common.StorageLocator;
import com.ralrizo.android.util.DialogUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment for managing configurable application settings.
 */
public class GeneralSettingsFragment extends ListFragment {

	/**
	 * As a ListFragment, the inflated layout has to contain a ListView with the id
	 * android.R.id.list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.general_settings_fragment, container, false);
	}

	/**
	 * The list adapter is installed before super.onCreate is called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// buildItems already needs getActivity() and getString here, which works because the
		// fragment is attached by onCreate.
		FileExplorerAdapter fileExplorerAdapter = new FileExplorerAdapter(getActivity().getApplicationContext(),
				R.layout.file_explorer_item, buildItems());
		setListAdapter(fileExplorerAdapter);

		super.onCreate(savedInstanceState);
	}

	// -------------------------------------------------------------------------------------------------
	// UI operations
	// -------------------------------------------------------------------------------------------------

	/**
	 * Opens the Private keys activity.
	 */
	final void openPrivateKeys() {
		Intent intent = new Intent(getActivity(), PrivateKeysActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the Trusted roots activity.
	 */
	final void openTrustedRoots() {
		Intent intent = new Intent(getActivity(), TrustedRootsActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the About activity.
	 */
	final void openAbout() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the file selection activity.
	 */
	final void openFileSelection() {
		Intent intent = FileSelectionActivity.createIntent(getActivity());
		// The request code 101 must match the case handled in onActivityResult.
		startActivityForResult(intent, 101);
	}

	/** {@inheritDoc} */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast holds because buildItems adds only SettingsItem objects.
		SettingsItem item =
				(SettingsItem) getListView().getItemAtPosition(position);

		item.onClick();
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 101:
				// Only the presence of data is tested, not resultCode, and a null intent leaves
				// the setting unchanged.
				if (data != null) {
					// The chosen directory comes back as a path string under the key "selDir".
					String fileName = data.getStringExtra("selDir");

					if (fileName != null) {
						File fileToSaveTo = FileUtils.toFile(fileName);

						// A missing or read-only directory shows an error and returns before
						// anything is stored.
						if (!fileToSaveTo.exists() || !FileUtils.isWritable(fileToSaveTo)) {
							DialogUtils.showMessage(getActivity(),
									getString(R.string.error_dir_not_writable));
							return;
						}

						// The directory is stored first, so that refreshItems, which calls
						// buildItems, reads the new path from StorageLocator.
						StorageLocator.setTempDirectory(getActivity(), fileToSaveTo);
						refreshItems();
					} else {
						DialogUtils.showMessage(getActivity(), getString(R.string.error_internal));
					}
				}
				break;
		}
	}

	// -------------------------------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------------------------------

	/**
	 * Replaces the adapter's items with a freshly built list.
	 * <p/>
	 * This is useful if items change as a result of some user action.
	 */
	@SuppressWarnings("unchecked")
	private void refreshItems() {
		// The adapter is reused and refilled in place instead of being replaced, so the list keeps
		// the same adapter instance.
		FileExplorerAdapter adapter = (FileExplorerAdapter) getListAdapter();
		adapter.clear();

		// buildItems returns a raw List, hence the cast for each element and the unchecked
		// suppression.
		Iterator iterator = this.buildItems().iterator();

		while (iterator.hasNext()) {
			SettingsItem item = (SettingsItem) iterator.next();
			adapter.add(item);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds and returns the list of items to display in the fragment.
	 *
	 * @return The list of items to display in the fragment.
	 */
	public List buildItems() {
		List items = new ArrayList();

		// The concatenation below turns the directory into its path text, or into "null" if no
		// directory is returned.
		File tempDir = StorageLocator.getTempDirectory(getActivity());
		// This is the only item given a second text value and the NORMAL style. The others pass
		// null with SIMPLE.
		items.add(new SettingsItem(getString(R.string.gsf_temp_dir_item_label),
						"" + tempDir,
						SettingsItemType.TEMP_DIR,
						SettingsItemStyle.NORMAL,
						new TempDirClickListener(this)
		));

		items.add(new SettingsItem(getString(R.string.gsf_private_keys_item_label),
						null,
						SettingsItemType.PRIVATE_KEYS,
						SettingsItemStyle.SIMPLE,
						new PrivateKeysClickListener(this)
		));

		items.add(new SettingsItem(getString(R.string.gsf_trusted_roots_item_label),
						null,
						SettingsItemType.TRUSTED_ROOTS,
						SettingsItemStyle.SIMPLE,
						new TrustedRootsClickListener(this)
		));

		items.add(new SettingsItem(getString(R.string.gsf_about_item_label),
						null,
						SettingsItemType.ABOUT,
						SettingsItemStyle.SIMPLE,
						new AboutClickListener(this)));

		// The order of insertion is the order of rows on screen.
		return items;
	}
}
