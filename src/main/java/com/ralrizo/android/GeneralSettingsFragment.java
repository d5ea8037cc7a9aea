/*
 * Shows a settings list with a temporary-directory item, whose description is the stored temp
 * directory, and an About item that appears only outside landscape. Clicking a row runs that
 * item's action. The temp-dir action opens folder selection, and onActivityResult checks the
 * returned folder, saves it through PersistentSettings and rebuilds the list so the new
 * description shows. The About action starts AboutActivity.
 */
package com.ralrizo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.general_settings_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		// The adapter gets the application context and the initial list here. Its resource id is
		// never used for rows, because getView inflates its own layouts.
		setListAdapter(new SettingsItemAdapter(getActivity().getApplicationContext(), R.layout.file_explorer_item,
				SettingsItem.getSettingsList(this)));
		super.onCreate(savedInstance);
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
	}

	private void onSetTempDir() {
		// The chosen folder comes back through onActivityResult under ARC_FOLDER_SELECTION.
		DisplayUtils.displayFolderSelect(this,
				getString(R.string.gsf_set_tmp_dir_info_panel_title),
				getString(R.string.gsf_set_tmp_dir_dlg_confirm_button));
	}

	private void onAbout() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The clicked row's item runs its own action, so no switch on the setting id is needed.
		SettingsItem selection = (SettingsItem) getListView().getItemAtPosition(position);
		selection.invokeAction();
	}

	class SettingsItemAdapter extends ArrayAdapter<SettingsItem> {
		public SettingsItemAdapter(Context context, int textViewResourceId, List<SettingsItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row;
			// convertView is not reused; each call inflates a new row from the layout that matches
			// the item type.
			LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SettingsItem item = getItem(pos);

			/* branch on the setting types */
			if (item.getType() == SettingsItem.SettingType.NORMAL) {
				row = inf.inflate(R.layout.settings_item, parent, false);
				TextView settingDescription = (TextView) row.findViewById(R.id.setting_description);
				settingDescription.setText(item.getDescription());
			} else {
				row = inf.inflate(R.layout.simple_settings_item, parent, false);
			}

			/* set the setting name for either type */
			TextView settingName = (TextView) row.findViewById(R.id.setting_name);
			settingName.setText(item.getName());

			return row;
		}
	}

	static class SettingsItem {

		public enum SettingId {
			TEMP_DIR,
			ABOUT
		}

		public enum SettingType {
			SIMPLE,
			NORMAL
		}

		private final String name;
		private final String description;
		private final SettingAction action;
		private final SettingId id;
		private final SettingType type;

		SettingsItem(String name, String description, SettingId id, SettingType type, SettingAction action) {
			this.name = name;
			this.description = description;
			this.action = action;
			this.id = id;
			this.type = type;
		}

		public static List<SettingsItem> getSettingsList(final GeneralSettingsFragment frag) {
			final ArrayList<SettingsItem> settings = new ArrayList<>();

			// String concatenation turns the stored temp directory into its string form, and into
			// the text "null" if none is stored.
			settings.add(new SettingsItem(frag.getString(R.string.gsf_temp_dir_item_label), "" +
                    PersistentSettings.getTempDir(frag.getActivity()), SettingId.TEMP_DIR, SettingType.NORMAL, new SettingAction() {
                public void onAction() {
                    frag.onSetTempDir();
                }
            }));

			/* don't add the about item to the list for landscape mode - we want to hide it
			 * on landscape mode
			 */
			if (!DisplayUtils.usingLandscape(frag.getActivity())) {
				settings.add(new SettingsItem(frag.getString(R.string.gsf_about_item_label), null, SettingId.ABOUT, SettingType.SIMPLE, new SettingAction() {
                    public void onAction() {
                        frag.onAbout();
                    }
                }));
			}

			return settings;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

        public SettingId getId() {
            return id;
        }

		public SettingType getType() {
			return type;
		}

		public void invokeAction() {
			// Both items built by getSettingsList supply an action, so every listed item can be
			// invoked.
			action.onAction();
		}
	}

	interface SettingAction {
		void onAction();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Defs.ARC_FOLDER_SELECTION:
				// The folder is saved only if the extra is present, the folder exists and it is
				// writable; a missing folder shows the internal-error warning, and a missing extra
				// is ignored.
				if (data != null && data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM) != null) {
					File selectedDir = new File(data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM));
					if (selectedDir.exists()) {
						if (FileUtils.isDirectoryWritable(selectedDir)) {
							PersistentSettings.setTempDir(getActivity(), selectedDir);
							refresh();
						}
						else { /* the selected dir is not writable */
							DisplayUtils.displayWarning(getActivity(),
                                    getString(R.string.global_dir_not_writable_err_msg));
						}
					}
					else { /* the selected directory does not exist */
						DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the whole list, because SettingsItem fields are final and the temp-dir description
	 * cannot change in place.
	 */
	private void refresh() {
		SettingsItemAdapter adapter = (SettingsItemAdapter) getListAdapter();
		adapter.clear();
		for (SettingsItem item : SettingsItem.getSettingsList(this)) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}
}
