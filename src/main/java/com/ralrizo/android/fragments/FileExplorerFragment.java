/*
 * Lists the contents of one directory, loading them asynchronously through the LoaderManager and
 * redrawing when results arrive. navigateTo, navigateUp, setCurrentDir, setComparator and refresh
 * each lead to restartLoader, with refresh doing so only once a directory is set. restartLoader
 * packs the current path and optional extension filter into loader arguments; onLoadFinished hands
 * the resulting File array to displayFiles, which sorts it and rebuilds the adapter. Clicks and
 * directory changes become SelectionEvents for an optional SelectionListener, whose approval lets
 * archives open in ArchiveExplorerActivity. The options menu switches between name, date and type
 * sorting.
 */
package com.ralrizo.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.R;
import com.ralrizo.android.activities.ArchiveExplorerActivity;
import com.ralrizo.android.adapters.FileAdapter;
import com.ralrizo.android.common.AllowedFileFilter;
import com.ralrizo.android.common.SortComparator;
import com.ralrizo.android.common.TypeComparator;
import com.ralrizo.android.dialogs.FileInfoDialog;
import com.ralrizo.android.events.FileEvent;
import com.ralrizo.android.events.FileEventType;
import com.ralrizo.android.events.SelectionEvent;
import com.ralrizo.android.events.SelectionEventType;
import com.ralrizo.android.listeners.FileEventListener;
import com.ralrizo.android.listeners.SelectionListener;
import com.ralrizo.android.loaders.FileLoaderFactory;
import com.ralrizo.android.util.DialogUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileExplorerFragment extends ListFragment implements LoaderManager.LoaderCallbacks, FileEventListener {

	public FileExplorerFragment() {
		super();
	}

	public static FileExplorerFragment newInstance() {
		final FileExplorerFragment instance = new FileExplorerFragment();
		return instance;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c(true);

		this.parentDirLabel = this.getString(R.string.global_parent_dir_label);
		this.sortLabels = new String[]{
				this.getString(R.string.global_sort_method_by_name_label),
				this.getString(R.string.global_sort_method_by_date_label),
				this.getString(R.string.global_sort_method_by_type_label)
		};

		b.a.a_2.a("FileExplorerFragment created.");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View res = inflater.inflate(R.layout.file_explorer_fragment, container, false);

		this.currentDirView = (TextView) res.findViewById(R.id.current_dir);

		this.fileAdapter = new FileAdapter(this.getActivity(), R.layout.file_explorer_item);
		this.setListAdapter(this.fileAdapter);

		return res;
	}

	public void showNewFolderDialog() {
		DialogUtils.showNewFolderDialog(this.getActivity(), this, this.getCurrentDir().getPath());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.getListView().setOnItemLongClickListener(new FileLongClickListener(this));
		// Setting the comparator calls refresh, which reloads only if a caller already set
		// currentDir. Otherwise the root fallback below starts the first load, with name sorting
		// already in place.
		this.setComparator(new SortComparator(8193));
		// Set initial position to root if it's not already set by a different caller.
		if (this.currentDir == null || !this.currentDir.exists()) this.navigateTo("/");
	}

	private boolean handleItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
		// Only archives get a FileInfoDialog; the method reports true for every item, archive or
		// not.
		final File selItem = (File) this.getListView().getItemAtPosition(position);

		if (FileUtils.isArchive(selItem)) {
			final FileInfoDialog dialog = FileInfoDialog.newInstance(selItem);
			dialog.show(this.k(), null);
		}

		return true;
	}

	/**
	 * Returns the selected file, the current directory in select mode, or null if nothing is selected.
	 */
	public File getSelectedFile() {
		// A stored selection wins over the current directory and is not cleared by navigation, so
		// after navigateUp this still returns the file chosen earlier.
		File res = this.getStoredSelection();

		if (res == null) {
			if (this.selectMode) res = this.currentDir;
			else res = null;
		}

		return res;
	}

	private File getStoredSelection() {
		return this.selectedFile;
	}

	public boolean navigateUp() {
		boolean res;

		// At the filesystem root getParent is null and nothing happens. For example,
		// /sdcard/Download goes to /sdcard, while / returns false.
		if (this.currentDir.getParent() != null) {
			this.navigateTo(this.currentDir.getParent());
			res = true;
		}
		else res = false;

		return res;
	}

	@Override
	public void onListItemClick(final ListView list, final android.view.View view, final int position, final long id) {
		final File selFile = (File) this.getListView().getItemAtPosition(position);

		// Any entry named exactly like the parent label, including the pseudo-entry added by
		// displayFiles, means go up.
		if (selFile.getName().compareTo(this.parentDirLabel) == 0) this.navigateUp();
		else {
			// Entries that vanished since loading are ignored; in select mode, entering a
			// directory also selects it without trying to open it.
			if (selFile.exists()) {
				if (selFile.isDirectory()) {
					this.navigateTo(selFile.getAbsolutePath());
					if (this.selectMode) this.selectFile(selFile, false);
				}
				else {
					this.selectFile(selFile, true);
				}
			}
		}
	}

	private void selectFile(final File selFile, final boolean open) {
		this.selectedFile = selFile;

		final SelectionEvent event = new SelectionEvent(SelectionEventType.SELECTION_CHANGED, selFile);

		// The selection is stored before the listener is asked. A listener returning false only
		// stops the open, and without a listener the file is opened directly.
		if (this.selectionListener == null || this.selectionListener.onSelectionEvent(event)) if (open) this.openFile(event);
	}

	public void navigateTo(final String path) {
		this.setCurrentDir(FileUtils.toFile(path));
	}

	public void setCurrentDir(final File dir) {
		this.currentDir = dir;
		this.restartLoader();
	}

	public void restartLoader() {
		final LoaderManager mgr = this.getLoaderManager();
		// Passes loader id 0 with this fragment as callbacks. The current path and filter travel
		// in the args, so currentDir must be set first.
		final Bundle args = FileLoaderFactory.createArgs(this.currentDir.getPath(), this.fileFilter);

		mgr.b(0, args, this);
	}

	public void refresh() {
		// Reloading the same directory is how a new comparator or filter takes effect;
		// setFileFilter itself does not reload.
		if (this.currentDir != null) this.setCurrentDir(this.currentDir);
	}

	public void setFileFilter(final AllowedFileFilter filter) {
		this.fileFilter = filter;
	}

	public String getSortMethodLabel() {
		String res = null;

		// Returns null if no comparator is set, or if a SortComparator uses a code other than 8193
		// (paired with the name label) or 3 (paired with the date label).
		if (this.comparator instanceof SortComparator) {
			final SortComparator sortComp = (SortComparator) this.comparator;

			switch (sortComp.getSortMethod()) {
				case 8193:
					res = this.getString(R.string.global_sort_method_by_name_label);
					break;

				case 3:
					res = this.getString(R.string.global_sort_method_by_date_label);
					break;
			}
		}
		else if (this.comparator instanceof TypeComparator) res = this.getString(R.string.global_sort_method_by_type_label);

		return res;
	}

	public void setSortMethod(final String sortMethodLabel) {
		// Matches the given text against the same label strings used in sortLabels, so only what
		// the sort dialog offers is accepted and anything else throws.
		if (sortMethodLabel.equals(this.getString(R.string.global_sort_method_by_name_label))) this.setComparator(new SortComparator(8193));
		else if (sortMethodLabel.equals(this.getString(R.string.global_sort_method_by_type_label))) this.setComparator(new TypeComparator());
		else if (sortMethodLabel.equals(this.getActivity().getString(R.string.global_sort_method_by_date_label))) this.setComparator(new SortComparator(3));
		else throw new IllegalArgumentException("Unknown sorting mode: " + sortMethodLabel);

		b.a.a_2.a("Now sorting by %s", sortMethodLabel);
	}

	public void setComparator(final Comparator comp) {
		this.comparator = comp;
		this.refresh();
	}

	public void setSelectionListener(final SelectionListener listener) {
		this.selectionListener = listener;
	}

	public void openFile(final SelectionEvent event) {
		if (FileUtils.isArchive(event.getFile())) this.startActivity(ArchiveExplorerActivity.createIntent(this.getActivity(), Uri.fromFile(event.getFile())));
	}

	public void setSelectMode(final boolean state) {
		this.selectMode = state;
	}

	@Override
	public void onFileEvent(final FileEvent event) {
		final FileEventType type = event.getType();

		// A newly created folder is entered directly; every other event reloads the current
		// directory.
		if (type == FileEventType.DIRECTORY_CREATED) this.navigateTo(event.getFile().getPath());
		else this.refresh();
	}

	public File getCurrentDir() {
		return this.currentDir;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.file_explorer_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
			case R.id.action_sort:
				// The current label is passed along with the choices, and SortMethodListener
				// receives this fragment.
				DialogUtils.showChoiceDialog(this.getActivity(), this.sortLabels, this.getSortMethodLabel(), new SortMethodListener(this));
				res = true;
				break;

			default:
				res = false;
				break;
		}

		return res;
	}

	@Override
	public Loader onCreateLoader(final int id, final Bundle args) {
		return FileLoaderFactory.createLoader(this.getActivity(), args);
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		this.displayFiles(loader, (File[]) data);

	}

	@Override
	public void onLoaderReset(final Loader loader) {
	}

	public void displayFiles(final Loader loader, final File[] fileArray) {
		// The checked row is cleared first because positions shift when the adapter is rebuilt.
		final int selIdx = this.getListView().getCheckedItemPosition();

		if (selIdx >= 0) this.getListView().setItemChecked(selIdx, false);

		this.fileAdapter.clear();

		// The parent pseudo-entry is a File built from the label, added first and kept out of
		// sorting; at / it is omitted.
		if (this.currentDir.getParent() != null) this.fileAdapter.add(FileUtils.toFile(this.parentDirLabel));

		if (fileArray != null) {
			// Sorts the loader's array in place; with no comparator the loader's order is kept.
			if (this.comparator != null) Arrays.sort(fileArray, this.comparator);

			for (int i = 0; i < fileArray.length; i++)
				this.fileAdapter.add(fileArray[i]);
		}

		// Collapses doubled slashes for display, e.g. //sdcard becomes /sdcard.
		this.currentDirView.setText(this.currentDir.getPath().replaceAll("//", "/"));

		final SelectionEvent event = new SelectionEvent(SelectionEventType.DIR_CHANGED, this.currentDir);
		// A DIR_CHANGED event follows every load. Unless the listener vetoes it, openFile launches
		// ArchiveExplorerActivity only when the directory itself counts as an archive.
		if (this.selectionListener == null || this.selectionListener.onSelectionEvent(event)) this.openFile(event);

		this.fileAdapter.notifyDataSetChanged();
	}

	private FileAdapter fileAdapter;
	private TextView currentDirView;
	private File currentDir;
	private File selectedFile;
	private Comparator comparator;
	private AllowedFileFilter fileFilter;
	private SelectionListener selectionListener;
	private String parentDirLabel;
	String[] sortLabels;
	/**
	 * Off by default, so getSelectedFile returns null until a file is picked, unless a caller
	 * enables select mode.
	 */
	private boolean selectMode = false;
}
