package com.ralrizo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrizo.android.exception.ArchiveOpenException;
import com.ralrizo.android.exception.CleanupException;
import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.android.util.IconCache;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * A Fragment representing a single zip file.
 */
public class ArchiveExplorerFragment extends ListFragment {

  private static final String TAG = "ArchiveExplorerFragment";

  /**
   * Longer names are cut to their first 19 characters plus an ellipsis; a 25-character name loses
   * its last 6.
   */
  private static final int MAX_FILENAME_LEN = 19;

  /**
   * Displays the path of the currently opened archive.
   */
  private TextView currentArchiveTv;

  /**
   * Displays the current directory within the archive.
   */
  private TextView workingDirTv;

  /**
   * The zip file currently opened.
   */
  private ArchiveFile archive;

  /**
   * The last item selected from this list.
   */
  private ArchiveEntry lastSelectedEntry;

  /**
   * Cache for the icons/labels of entries.
   */
  private IconCache iconCache;

  /**
   * A filter that may be provided to limit the visible files/folders in this fragment.
   */
  private FileFilter fileFilter;

  /**
   * The method by which the list of ArchiveItems will be sorted. If null, no
   * sorting is performed.
   */
  private Comparator<ArchiveItem> sortingMethod;

  /**
   * The current archive path
   */
  private ArchiveItem currentArchiveDir;

  /**
   * The internal storage location for the ArchiveDir for the zip file currently
   * opened.
   */
  private ArchiveDir archiveRoot;

  /**
   * Optional listener that will be passed ArchiveEntries as they are selected.
   */
  private ZipEntrySelectionListener selectionListener;

  /**
   * The ID (Q identifier) for this instance's temp file handle.
   */
  private Integer qId = null;

  // Receives the opened archive and displays it on the UI thread.
  private ZipOpenedHandler zipOpenedHandler;

  public ArchiveExplorerFragment() {
    this.iconCache = new IconCache();
    // The handler binds to the looper of the thread that constructs the fragment, so handleMessage
    // runs there.
    this.zipOpenedHandler = new ZipOpenedHandler(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up an empty adapter for the archive items
    setListAdapter(new ArchiveItemAdapter(getActivity().getApplicationContext(), R.layout.archive_explorer_item, new ArrayList<>()));

    Log.d(TAG, "ArchiveExplorerFragment created.");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (archive != null) {
      try {
        // The fragment owns the archive it displays and closes it here.
        ArchiveUtils.closeArchive(archive);
      } catch (IOException e) {
        Log.w(TAG, e.getMessage());
      }
    }

    if (qId != null) {
      try {
        // The archive is closed above before its temp copy is deleted.
        CleanupService.delete(qId);
      } catch (CleanupException e) {
        // the user does not need to know about this since
        // archive extrcation/management was successful
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.archive_explorer_fragment, container, false);

    workingDirTv = (TextView) v.findViewById(R.id.archive_cdir);

    currentArchiveTv = (TextView) v.findViewById(R.id.archive_path);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstance) {
    // Set-up the spinner
    Spinner spinner = (Spinner) getActivity().findViewById(
      R.id.sortArchivesBySpinner);

    // These labels must be exactly the ones setSortingMethod(String) recognises. Any other label
    // makes it throw IllegalArgumentException.
    String sortModes[] = {getString(R.string.global_sort_method_by_name_label),
      getString(R.string.global_sort_method_by_type_label),
      getString(R.string.global_sort_method_by_date_label)};
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
      getActivity(), R.layout.sort_by_item, sortModes);

    // Apply the sorting method chosen in the spinner
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // This can fire before any archive is loaded; refresh() returns early until a directory is
        // set.
        setSortingMethod(adapterView.getItemAtPosition(pos).toString());
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        // This uses the same value as the by-name choice in setSortingMethod(String).
        setSortingMethod(new ArchiveItemSort(ArchiveItemSort.NAME_LOCALE));
      }
    });

    spinner.setAdapter(adapter);

    // The long-press menu is only installed when the layout is not landscape.
    if (!DisplayUtils.usingLandscape(getActivity())) {
      final ArchiveExplorerFragment fragment = this;

      // Open/extract on long click
      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
          final ArchiveItem selection = (ArchiveItem) getListView()
            .getItemAtPosition(position);

          // This is kept for onActivityResult, which extracts it to the directory chosen there.
          lastSelectedEntry = selection.getEntry();
          final String openStr = getString(R.string.global_open_archive_button_label);
          final String infoStr = getString(R.string.global_archive_info_button_label);
          final String extractToStr = getString(R.string.global_extract_to_archive_button_label);

          final CharSequence[] items;
          if (selection != null) {
            items = new CharSequence[]{openStr, extractToStr, infoStr
            };
          } else {
            items = new CharSequence[]{};
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(getString(R.string.global_file_context_dlg_title));
          builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
              // The choice is matched by label text, so the three labels must differ from each
              // other.
              if (items[item].toString().equals(openStr)) {
                openSelection(selection);
              } else if (items[item].toString().equals(infoStr)) {
                // A folder with no entry of its own goes by its folder name, which no entry has, so
                // it shows as a folder.
                ArchiveUtils.showFileInfo(getActivity(), archive.getFile().getPath(), selection.getEntry() == null
                    ? selection.getPath().substring(1) + "/" : selection.getEntry().getName());
              } else if (items[item].toString().equals(extractToStr)) {
                DisplayUtils.displayExtractTo(fragment);
              } else {
                Log.w(TAG, "Unexpected selection: " + items[item]);
              }
            }
          });
          AlertDialog alert = builder.create();

          alert.show();
          return true;
        }
      });
    }
    super.onActivityCreated(savedInstance);
  }

  private void openSelection(ArchiveItem selection) {
    String parentDir = selection.getParentDir();
    String parentDirLabel = getString(R.string.axf_parent_dir_label);
    if (selection.isDir()) {
      // Handle the item 'navigate to parent dir'
      if (selection.getName().compareTo(parentDirLabel) == 0) {
        // The parent link carries the parent path of the current directory; an empty or null path
        // means the root. From "a/b" it goes to "a"; from "a" it goes to "/".
        if (parentDir == null || parentDir.length() == 0) {
          setCurrentDir("/");
        } else {
          setCurrentDir(parentDir);
        }
      } else if (parentDir != null && parentDir.length() > 0) {
        // For parentDir "a" and name "b" this opens "a/b".
        setCurrentDir(selection.getParentDir() + "/" + selection.getName());
      } else {
        setCurrentDir(selection.getName());
      }
    } else {
      ArchiveUtils.extractAndOpen(this, archive, selection.getEntry());
    }
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    final ArchiveItem selection = (ArchiveItem) getListView().getItemAtPosition(position);
    if (selectionListener != null) {
      // With a listener attached, files are only reported, not opened.
      selectionListener.onEntrySelected(archive, selection.getEntry());

      // In two-pane view, clicking a dir still opens it.
      if (selection.isDir()) {
        openSelection(selection);
      }
    } else {
      openSelection(selection);
    }
  }

  /**
   * Changes the current working directory.
   *
   * @param dirPath the fully-qualified path to the desired destination, where
   *                '/' is considered the root. The provided path should have no leading
   *                or trailing '/'s.
   */
  public void setCurrentDir(String dirPath) {
    // refresh() does nothing when this lookup yields null.
    this.currentArchiveDir = this.archiveRoot.getItem(dirPath);
    refresh();
    // Paths are stored without a leading "/", so "a/b" is shown as "/a/b".
    if (dirPath.equals("/")) {
      workingDirTv.setText("/");
    } else {
      workingDirTv.setText("/" + dirPath);
    }
  }

  /**
   * Update the adaptor to display the new directory or archive.
   */
  private void refresh() {
    // Sorting changes and archive loads can arrive while the fragment is detached or before a
    // directory exists.
    if (!isAdded() || currentArchiveDir == null) {
      return;  // (nothing to do)
    }

    Collection<ArchiveItem> items = currentArchiveDir.getDir().getItems();
    ArchiveItemAdapter adapter = (ArchiveItemAdapter) getListAdapter();
    adapter.clear();

    // The checked position would otherwise highlight the row at that index in the new directory.
    int checkedPos = getListView().getCheckedItemPosition();
    if (checkedPos >= 0) {
      // Clear any checked items when opening a new directory.
      getListView().setItemChecked(checkedPos, false);
    }

    // The parent link is added before the sorted items, so it stays first under every sort.
    if (!currentArchiveDir.isRoot()) {
      // The first item in each directory should be a link to the parent
      // directory, unless the current dir is the root of this archive.
      adapter.add(new ArchiveItem(getString(R.string.axf_parent_dir_label), currentArchiveDir.getParentDir(), null, true));
    }

    // The items are copied into an array for sorting. Without a comparator they keep the
    // Hashtable's iteration order.
    ArchiveItem[] archiveItems = items.toArray(new ArchiveItem[items.size()]);
    if (sortingMethod != null) {
      Arrays.sort(archiveItems, sortingMethod);
    }
    // The empty label is set even when the parent link is the only row shown.
    if (items == null || items.isEmpty() == true) {
      TextView tv = (TextView) getActivity().findViewById(android.R.id.empty);
      tv.setText(getString(R.string.axf_empty_archive_label));
    } else {
      for (ArchiveItem item : archiveItems) {
        adapter.add(item);
      }
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Get the fileFilter to be applied to the archive.
   */
  public FileFilter getFileFilter() {
    return this.fileFilter;
  }

  /**
   * Set the fileFilter to apply to the archive.
   */
  public void setFileFilter(FileFilter fileFilter) {
    this.fileFilter = fileFilter;
  }

  /**
   * Gets the current method by which the entries in this activity are sorted.
   *
   * @return The method by which items in this activity are sorted.
   * This will return null if no sorting is being performed.
   */
  public Comparator<ArchiveItem> getSortingMethod() {
    return this.sortingMethod;
  }

  /**
   * Sets the method by which this activity's ArchiveItems will be sorted and
   * refreshes the list.
   *
   * @param sortingMethod The method by which items in this activity will be
   *                      sorted.
   */
  public void setSortingMethod(Comparator<ArchiveItem> sortingMethod) {
    this.sortingMethod = sortingMethod;
    refresh();
  }

  /**
   * Sorts the ArchiveItems in this Activity's Adaptor. This method uses the
   * provided String to select the provided Comparator, which is then passed to
   * {@link ArchiveExplorerFragment#setSortingMethod(Comparator)}.
   *
   * @param sortingMethod The label of the sort method; must be one of the
   *                      sort method labels shown in the spinner.
   */
  public void setSortingMethod(String sortingMethod) {
    // Labels are compared with the same localized strings the spinner shows.
    if (sortingMethod.equals(getActivity().getString(R.string.global_sort_method_by_name_label))) {
      Log.d(TAG, "Now sorting by name");
      setSortingMethod(new ArchiveItemSort(ArchiveItemSort.NAME_LOCALE));
    } else if (sortingMethod.equals(getActivity().getString(R.string.global_sort_method_by_type_label))) {
      Log.d(TAG, "Now sorting by type");
      setSortingMethod(new ArchiveItemSort(ArchiveItemSort.TYPE));
    } else if (sortingMethod.equals(getActivity().getString(R.string.global_sort_method_by_date_label))) {
      Log.d(TAG, "Now sorting by date");
      setSortingMethod(new ArchiveItemSort(ArchiveItemSort.MODIFY_DATE));
    } else {
      throw new IllegalArgumentException("Unknown sorting mode: " + sortingMethod);
    }
  }

  /**
   * Sets the provided archive instance as the current living zip file.
   *
   * @param archive the ArchiveFile representing the desired (already opened) zip
   *            file. Providing a null value results in no files being contained.
   *            Note that the given ZIP will be closed when this fragment is destroyed.
   */
  private void displayArchive(ArchiveFile archive) {
    // Clean up any old archive
    if (this.archive != null) {
      try {
        // Only one archive is held at a time; the previous one is closed before it is replaced.
        ArchiveUtils.closeArchive(this.archive);
      } catch (IOException e) {
        Log.w(TAG, e.getMessage());
      }
    }

    // Look at this new archive
    this.archive = archive;
    if (this.archive != null) {
      Enumeration<? extends ArchiveEntry> entries = this.archive.entries();

      // The tree is rebuilt from scratch for each archive. parseAndAdd copes with entries that
      // appear before their parent folders.
      archiveRoot = new ArchiveDir("/");
      while (entries.hasMoreElements()) {
        ArchiveEntry entry = entries.nextElement();

        ArchiveDir.parseAndAdd(this.archiveRoot, entry);
      }

      setCurrentDir("/");

      currentArchiveTv.setText(archive.getFile().getPath());
    }
  }

  /**
   * Opens the given file via {@link ArchiveUtils#openZip}; the result is
   * displayed once the archive has been opened. Temp archives are queued for
   * cleanup.
   *
   * @param file      the File to open.
   * @param cleanUpOnFinish whether the file is a temp file to be cleaned up.
   */
  public void displayArchive(File file, boolean cleanUpOnFinish) throws ArchiveOpenException {
    // The previous temp archive goes before the new one is queued; qId then holds the new one.
    if (qId != null) {
      try {
        CleanupService.delete(qId);
        // qId is cleared only when deletion succeeds, so onDestroy tries again otherwise.
        qId = null;
      } catch (CleanupException e) {
        // notify user if we can't remove the temp archive (shouldn't happen)
        DisplayUtils.displayWarning(getActivity(), getString(R.string.axf_cleanup_err_msg));
      }
    }

    try {
      // The opened archive arrives through zipOpenedHandler, not as a return value.
      ArchiveUtils.openZip(getActivity(), file, cleanUpOnFinish, false, zipOpenedHandler);
    } finally {
      if (cleanUpOnFinish) {
        // Being in finally, the temp file is queued even when openZip throws. qId is the handle
        // later passed to CleanupService.delete.
        qId = CleanupService.queueTempFile(file);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case Defs.ARC_FOLDER_SELECTION:
        // Nothing is extracted unless the result carries a "selDir" path.
        if (data != null && data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM) != null) {
          File selectedDir = new File(data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM));
          if (selectedDir.exists()) {
            if (FileUtils.isDirectoryWritable(selectedDir)) {
              if (archive != null && lastSelectedEntry != null) {
                ArchiveEntry[] toExtract = {lastSelectedEntry};
                ArchiveUtils.extract(getActivity(), null, archive, toExtract, selectedDir, true, false);
              }
            } else {
              DisplayUtils.displayWarning(getActivity(), getString(R.string.global_dir_not_writable_err_msg));
            }
          } else {
            DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
          }
        }
        break;
      default:
        // Request codes not handled here are handed to CleanupService.
        CleanupService.handleCleanup(this, requestCode, resultCode, data);
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Gets the listener that will be signaled when an entry in this fragment is selected.
   *
   * @return The current ZipEntrySelectionListener.
   */
  public ZipEntrySelectionListener getSelectionListener() {
    return selectionListener;
  }

  /**
   * Allows external classes to attach a selection listener.
   */
  public void setSelectionListener(ZipEntrySelectionListener selectionListener) {
    this.selectionListener = selectionListener;
  }

  class ArchiveItemAdapter extends ArrayAdapter<ArchiveItem> {
    public ArchiveItemAdapter(Context context, int textViewResourceId,
                              List<ArchiveItem> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      CheckableLinearLayout row = (CheckableLinearLayout) convertView;

      if (row == null) {
        row = (CheckableLinearLayout) inf.inflate(R.layout.archive_explorer_item, parent, false);
      }
      // Recycled rows may still be checked from a previous position.
      row.setChecked(false);

      ArchiveItem item = this.getItem(pos);
      ImageView fileIcon = (ImageView) row.findViewById(R.id.archive_icon);
      ImageView statusIcon = (ImageView) row.findViewById(R.id.archive_encryption_icon);
      // The size text stays empty for folders and the parent link.
      String fSz = "";

      // Set the icon
      if (item.getName().
        compareTo(getString(R.string.axf_parent_dir_label)) == 0) {
        fileIcon.setImageResource(R.drawable.back);
      } else if (item.isDir()) {
        fileIcon.setImageResource(R.drawable.folder);
      } else {
        fSz = FileUtils.toHumanReadableFileSize(item.getEntry().getSize());
        boolean isSigned = item.getEntry().isSigned();
        if (item.getEntry().isEncrypted()) {
          if (isSigned) {
            statusIcon.setImageResource(R.drawable.encrypted_signed_valid_overlay);
          } else {
            statusIcon.setImageResource(R.drawable.encrypted_overlay);
          }
        } else {
          if (isSigned) {
            statusIcon.setImageResource(R.drawable.signed_replaceme);
          } else {
            // set a clear circle because we can reuse views and the icon would
            // otherwise show up when we don't want it to
            statusIcon.setImageResource(android.R.color.transparent);
          }
        }

        // Zip entries get the zip icon without an icon cache lookup.
        if (ArchiveUtils.isZipArchive(item.getEntry())) {
          fileIcon.setImageResource(R.drawable.zip);
        } else {
          Pair<Drawable, String> iconInfo = iconCache.get(item.getName(),
            getContext());
          // The default app icon is used when the cache has no drawable for the name.
          if (iconInfo == null || iconInfo.first == null) {
            fileIcon.setImageResource(android.R.drawable.sym_def_app_icon);
          } else {
            fileIcon.setImageDrawable(iconInfo.first);
          }

        }
      }

      // Set the text
      TextView label = (TextView) row.findViewById(R.id.archive_item_name);
      TextView fileSize = (TextView) row.findViewById(R.id.file_size);
      String fname = item.getName();
      if (fname.length() > MAX_FILENAME_LEN) {
        fname = fname.substring(0, MAX_FILENAME_LEN)
          + getString(R.string.global_ellipsis);
      }

      label.setText(fname);
      fileSize.setText(fSz);
      return row;
    }
  }

  /**
   * Receives the opened archive and hands it to the fragment on the handler's
   * thread; finishes the activity if no archive could be opened.
   */
  private static class ZipOpenedHandler extends Handler implements ZipFileOpenedListener {
    private ArchiveExplorerFragment frag;
    private ArchiveFile archive;

    public ZipOpenedHandler(ArchiveExplorerFragment frag) {
      this.frag = frag;
    }

    @Override
    public void handleMessage(Message msg) {
      // This shows the archive stored by the latest onZipFileOpened call.
      frag.displayArchive(archive);
    }

    @Override
    public synchronized void onZipFileOpened(ArchiveFile archive, File file, int code) {
      // Without an archive there is nothing to show, so the activity is finished.
      if (archive != null) {
        this.archive = archive;
        // Posting the message moves displayArchive onto the handler's thread, where the views are
        // touched.
        sendEmptyMessage(0);
      } else {
        // Nothing to display without an archive
        frag.getActivity().finish();
      }
    }
  }
}
