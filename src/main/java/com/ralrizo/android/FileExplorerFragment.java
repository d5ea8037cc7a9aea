package com.ralrizo.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This fragment displays the contents of a directory, lets the user browse
 * the file system and allows the user to select an archive.
 */
public class FileExplorerFragment extends ListFragment implements FileExplorerListener, FileSystemChangeListener {
	private static final String TAG = "FileExplorerFragment";

	/** Current directory displayed */
	private String cdir;

	/** Reference to current directory text view */
	private TextView cdirTextView;

	/**
	 * This is the filter that should be used by the file explorer to hide
	 * either files or dir. This can be used when selecting a directory to
	 * hide files. This can also be used to only show some files. If the
	 * filter is set to null, then all files and dir are shown.
	 */
	private FileFilter fileFilter;

	/** The method used to sort the list of file/dir */
	private Comparator<File> sortingMethod;

	/** This is the file selected by the user */
	private File selectedFile;

	private FileExplorerListener fileExplorerListener;

	private FileDeleteResultListener fileDeleteListener;

	private boolean folderSelectionEnabled = false;

	public static final String DEFAULT_BASEDIR = "/";

	private static final String PARENT_DIR_TXT = ".. <To Parent Dir>";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts empty here so that setCurrentDir() can cast getListAdapter() to
		// FileExplorerItemAdapter.
		setListAdapter(new FileExplorerItemAdapter(getActivity()
				.getApplicationContext(), R.layout.file_explorer_item,
				new ArrayList<File>()));

		// By default the fragment listens to itself, so selecting a zip archive opens it. Setting
		// another listener replaces this.
		setFileExplorerListener(this);
		Log.d(TAG, "FileExplorerFragment created.");
	}

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.file_explorer_fragment, container, false);
    cdirTextView = (TextView) v.findViewById(R.id.current_dir);

    // These labels must match the ones compared in setSortingMethod(String). An unmatched label
    // throws IllegalArgumentException.
    final String[] sortModes = {FileExplorerFragment.this
        .getString(R.string.global_sort_method_by_name_label),
        FileExplorerFragment.this
            .getString(R.string.global_sort_method_by_date_label),
        FileExplorerFragment.this
            .getString(R.string.global_sort_method_by_type_label) };

    final Spinner spinner = (Spinner) v.findViewById(R.id.sortArchivesBySpinner);
    final ArrayAdapter<CharSequence> sortAdapter = new ArrayAdapter<CharSequence>(
        FileExplorerFragment.this.getActivity(), R.layout.sort_by_item,
        sortModes);
    // A selection re-lists the directory through setSortingMethod(). Before a directory is set,
    // repopulate() does nothing.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(final AdapterView<?> adapterView,
          final View view, final int pos, final long id) {
        setSortingMethod(adapterView.getItemAtPosition(pos).toString());
      }

      @Override
      public void onNothingSelected(final AdapterView<?> adapterView) {
        // With nothing selected, the comparator falls back to the same default that
        // onActivityCreated() sets.
        setSortingMethod(new FileSort(FileSort.NAME_LOCALE));
      }
    });
    spinner.setAdapter(sortAdapter);

    final Button newDir = (Button) v.findViewById(R.id.create_new_dir);
    newDir.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        onDisplayNewDir();
      }

    });

    return v;
  }

  private void onDisplayNewDir() {
    DisplayUtils.displayNewDir(FileExplorerFragment.this.getActivity(), this, getCurrentDirectory());
  }

  @Override
	public void onActivityCreated(final Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						return onLongClick(parent, view, position, id);
					}
				});

		// this will sort the list of archives by name by default
		setSortingMethod(new FileSort(FileSort.NAME_LOCALE));

		// The default comparator is set first, so this first listing comes out sorted. The earlier
		// repopulate() skipped because cdir was still null.
		setCurrentDir(DEFAULT_BASEDIR);
	}

	private boolean onLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Archive options open on long press only when not in landscape. True is returned either
		// way, so the long press does not also count as a click.
		if (!DisplayUtils.usingLandscape(getActivity())) {
			selectedFile = (File) getListView().getItemAtPosition(position);
			if (ArchiveUtils.isZipArchive(selectedFile)) {
				ArchiveUtils.showArchiveOptionsDlg(this, selectedFile, false, fileDeleteListener);
			}
		}

		return true;
	}

	/**
	 * Retrieve the file selected by the user.
	 */
	public File getSelectedItem() {
	  // With no file selected, the current directory is returned only when folder selection is
	  // enabled; otherwise the result is null.
	  File selectedFile = getSelectedFile();
	  
	  if (selectedFile == null) {
	    if (folderSelectionEnabled) {
	      selectedFile = new File(this.cdir);
	    } else {
	      selectedFile = null;
	    }
	  }
	  
		return selectedFile;
	}
	
	private File getSelectedFile() {
	  return this.selectedFile;
	}

	@Override
	public void onListItemClick(final ListView list, final View view,
			final int position, final long id) {
		final File selection = (File) this.getListView().getItemAtPosition(position);
		// The parent row is matched by name only. It is added only when a parent exists, so
		// getParent() is not null here.
		if (selection.getName().compareTo(PARENT_DIR_TXT) == 0) {
			setCurrentDir(new File(cdir).getParent());
		} else {
		  // Entries removed since the listing was built are ignored.
		  if (selection.exists()) {
		    if (selection.isDirectory()) {
		      setCurrentDir(selection.getAbsolutePath());
		    } else {
		      selectedFile = selection;
		      this.fileExplorerListener.notify(new FileExplorerEvt(FileExplorerEvt.EvtType.SELECTION_CHANGED, selection));
		    }
		  }
		}
	}
	
	public void removeCreateDirButton() {
	  // Both views are looked up in the activity's layout, not in this fragment's view.
	  final LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.bottom_bar);
    final Button newDirBttn = (Button) getActivity().findViewById(R.id.create_new_dir);
	  layout.removeView(newDirBttn);
	}

	/**
	 * Set this fragment's current directory.
	 */
	public void setCurrentDir(final String dirPath) {
		final File dir = new File(dirPath);
		// A path that is missing or is not a directory leaves the listing, cdir and the selection
		// unchanged.
		if (dir.exists() && dir.isDirectory()) {
			// reset the state of this explorer since a new directory is
			// specified
			selectedFile = null;

			// clear the listing of the previous directory
			final FileExplorerItemAdapter fxItemAdapter = (FileExplorerItemAdapter) getListAdapter();
      fxItemAdapter.clear();
			
			// uncheck the last item checked, if any
			// TODO need to make sure we work on clicks, touch, key board
			final int checkedPos = getListView().getCheckedItemPosition();
			if (checkedPos >= 0) {
				getListView().setItemChecked(checkedPos, false);
      }

			cdir = dirPath;

			if (dir.getParent() != null) {
				// do not add the parent link if there is no parent
				fxItemAdapter.add(new File(PARENT_DIR_TXT));
			}

			// get the list of files from dir and sort them out
			final File[] files = fileFilter == null ? dir.listFiles()
					: dir.listFiles(fileFilter);

			// files can be null if no access rights. In such a case, we still
			// want to display the parent dir, which is why the listing code
			// is here. Otherwise, the parent link would have not been added.
			if (files != null) {
				// With no comparator, the order is whatever listFiles() returns.
				if (getSortingMethod() != null) {
				  Arrays.sort(files, getSortingMethod());
				}
        
        for (final File file : files)
          fxItemAdapter.add(file);
        
			}

			// this will display the current directory path to the user
			cdirTextView.setText(this.cdir);
			// DIR_CHANGED is also sent when repopulate() re-lists the same directory.
			fileExplorerListener.notify(new FileExplorerEvt(
					FileExplorerEvt.EvtType.DIR_CHANGED, new File(this.cdir)));
			
      fxItemAdapter.notifyDataSetChanged();
		} 
	}
	
	/**
	 * Repopulate the file explorer with files and folders. This should
	 * only be used when needing to refresh the folder contents. For instance,
	 * creating an archive should trigger a refresh.
	 * 
	 */
	public void repopulate() {
    // Does nothing until a first directory has been set.
    if (cdir != null) 
      setCurrentDir(cdir);
	}

	class FileExplorerItemAdapter extends ArrayAdapter<File> {

		public FileExplorerItemAdapter(final Context context,
				final int textViewResourceId, final List<File> files) {
			super(context, textViewResourceId, files);
		}

		@Override
		public View getView(final int pos, final View convertView, final ViewGroup parent) {
			final LayoutInflater inf = (LayoutInflater) getContext()
					.getSystemService(
							android.content.Context.LAYOUT_INFLATER_SERVICE);
			// Rows are reused through convertView, so the check state and every field below must
			// be reset for each position.
			CheckableLinearLayout row = (CheckableLinearLayout) convertView;
			if (row == null) {
				row = (CheckableLinearLayout) inf.inflate(
						R.layout.file_explorer_item, parent, false);
			}
			
			row.setChecked(false);

			// set the icon and file size depending on the file type
			final File file = this.getItem(pos);
			final ImageView icon = (ImageView) row.findViewById(R.id.file_icon);
			final TextView fileSizeTv = (TextView) row
					.findViewById(R.id.file_size);
			// The parent-link File does not exist, so isDirectory() is false for it. That is why
			// its name check sits in the file branch.
			if (!file.isDirectory()) {
				if (file.getName().compareTo(PARENT_DIR_TXT) == 0) {
					icon.setImageResource(R.drawable.back);
					fileSizeTv.setText("");
				} else if (ArchiveUtils.isZipArchive(file)) {
					icon.setImageResource(R.drawable.zip);
					fileSizeTv.setText(FileUtils.toHumanReadableFileSize(file
							.length()));
				} else {
					icon.setImageResource(android.R.drawable.sym_def_app_icon);
					fileSizeTv.setText(FileUtils.toHumanReadableFileSize(file
							.length()));
				}
			} else {
				icon.setImageResource(R.drawable.folder);
				fileSizeTv.setText("");
			}

			// display file name
			final TextView filename = (TextView) row
					.findViewById(R.id.file_name);
			filename.setText(file.getName());

			return row;
		}
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(final FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public Comparator<File> getSortingMethod() {
		return sortingMethod;
	}

	/**
	 * Re-lists at once so that the new order shows.
	 */
	public void setSortingMethod(final Comparator<File> sortingMethod) {
		this.sortingMethod = sortingMethod;
		
		// we need to repopulate the file explorer with file to reflect
		// the new sorting method to use
		this.repopulate();
	}

	/**
	 * The labels are compared against localized strings and must match the spinner entries built
	 * in onCreateView().
	 */
	public void setSortingMethod(final String sortingMethod) {
		if (sortingMethod.equals(getString(R.string.global_sort_method_by_name_label))) {
			Log.d(TAG, "Now sorting by name");
			setSortingMethod(new FileSort(FileSort.NAME_LOCALE));
		} else if (sortingMethod
				.equals(getString(R.string.global_sort_method_by_type_label))) {
			Log.d(TAG, "Now sorting by type");
			setSortingMethod(new FileTypeComparator());
		} else if (sortingMethod
				.equals(getActivity().getString(R.string.global_sort_method_by_date_label))) {
			Log.d(TAG, "Now sorting by date");
			setSortingMethod(new FileSort(FileSort.MODIFY_DATE));
		} else {
			throw new IllegalArgumentException("Unknown sorting mode: "
					+ sortingMethod);
		}
	}

	public void setFileExplorerListener(
			final FileExplorerListener fileExplorerListener) {
		this.fileExplorerListener = fileExplorerListener;
	}

	@Override
	public void notify(final FileExplorerEvt evt) {
		// The event type is not checked; any event whose file is a zip archive opens it in
		// ArchiveExplorerActivity.
		if (ArchiveUtils.isZipArchive(evt.getFile())) {
			final Intent intent = new Intent(this.getActivity(),
					ArchiveExplorerActivity.class);
			intent.setData(Uri.fromFile(evt.getFile()));
			startActivity(intent);
		}
	}

	public boolean isFolderSelectionEnabled() {
		return folderSelectionEnabled;
	}

	public void setFolderSelectionEnabled(final boolean folderSelectionEnabled) {
		this.folderSelectionEnabled = folderSelectionEnabled;
	}
	
	@Override
	public void notify(FileSystemChangeEvt evt) {
		// A newly created directory is opened. Any other change re-lists the current directory.
		if (evt.getType() == FileSystemChangeEvt.EvtType.DIRECTORY_CREATED) {
			this.setCurrentDir(evt.getFile().getPath());
		}
		else {
			this.repopulate();
		}
	}

	public FileDeleteResultListener getFileDeleteListener() {
		return fileDeleteListener;
	}

	public void setFileDeleteListener(FileDeleteResultListener fileDeleteListener) {
		this.fileDeleteListener = fileDeleteListener;
	}
	
	public String getCurrentDirectory() {
	  return this.cdir;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	  switch (requestCode) {
	    case Defs.ARC_FOLDER_SELECTION:
	      // ARC_FOLDER_SELECTION is handled only while a file is still selected. The super call runs
	      // for every request code.
	      if (selectedFile != null) { // not sure we need these precautions
	        ArchiveUtils.handleExtractToFolderSelection(this, data, selectedFile);
	      }
	      break;
      default:
        break;
	  }
	  
	  super.onActivityResult(requestCode, resultCode, data);
	}
}
