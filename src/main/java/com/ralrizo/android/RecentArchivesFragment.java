package com.ralrizo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Shows the recent archives list and re-sorts or reloads it whenever the sort choice, the resume
 * state or the stored list changes.
 */
public class RecentArchivesFragment extends ListFragment
    implements RecentArchivesChangedListener
{
    private static final String TAG = "RecentArchivesFragment";

    // The last recent archive the user long-pressed in the list.  It is needed again when the
    // result of the extract-to-folder selection comes back.
    private RecentArchive lastSelectedFile;

    // Optional callback that is called when the user selects an entry from the list.  If it is not set,
    // the selected archive is opened directly.
    private RecentArchivesSelectionListener selectionListener;

    // Stores any call to take place when a file is deleted.
    private FileDeleteResultListener fileDeleteListener;

    /**
     * Stores the comparison method for sorting the items in the ListView.
     */
    private Comparator<RecentArchive> sortingMethod;

    /**
     * We set the list adapter here rather than statically within the layout XML so that we have
     * a reference to the adapter instance.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Starts with an empty list; items arrive only through repopulate, which clears and
        // refills this same adapter instance.
        setListAdapter(new RecentArchivesItemAdapter(getActivity().getApplicationContext(),
                                                     R.layout.recent_archives_item,
                                                     new ArrayList<RecentArchive>()));

        // Change events can reach notify after the activity is gone, which is why repopulate
        // checks getActivity first. onDestroy removes the listener again.
        RecentArchivesMgr.addListener(this);
    }

    @Override
    public void onDestroy()
    {
        RecentArchivesMgr.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // When not in landscape, display archive options if the user long presses on an archive entry.
        if (!DisplayUtils.usingLandscape(getActivity())) {
            // In landscape no long-press listener is set, so the options dialog is never offered
            // there.
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return onRecentArchiveLongClick(parent, view, position, id);
                }
            });
        }
    }

    /**
     * The user can long press an archive entry to open up a dialog with options for that archive.
     */
    private boolean onRecentArchiveLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Saved before the dialog opens, since an extract-to-folder choice made from it comes back
        // later through onActivityResult.
        lastSelectedFile = (RecentArchive)getListView().getItemAtPosition(position);

        ArchiveUtils.showArchiveOptionsDlg(this, lastSelectedFile.getArchive(),
                                           true, fileDeleteListener);

        // Returning true consumes the long press, so it is not also treated as a normal item
        // click.
        return true;
    }

    @Override
    public void onResume()
    {
        try {
            // Reloads on every resume so entries whose files were deleted while the fragment was
            // hidden are removed.
            repopulate();
        }
        catch (IOException e) {
            Log.w(TAG, "Failed to repopulate RecentArchives list.");
        }

        super.onResume();
    }

    /**
     * The recent archives can be sorted in three different ways:  By the order in which they were added,
     * by name or by date.
     * This has nothing to do with the sorting of the items within an archive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedState)
    {
        View v = inflater.inflate(R.layout.recent_archives_fragment, container, false);

        // These labels are also the keys that setSortingMethod(String) matches on, so the two
        // lists must use the same strings.
        String[] sortModes = new String[] {
            getString(R.string.global_sort_method_by_added_label),
            getString(R.string.global_sort_method_by_name_label),
            getString(R.string.global_sort_method_by_date_label)
        };

        // Get the spinner from the xml.
        Spinner dropdown = (Spinner) v.findViewById(R.id.sortRecentArchivesBySpinner);
        // Create a simple adapter and populate the spinner.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(), R.layout.sort_by_item, sortModes);
        // The listener is set before the adapter, so the spinner's first selection (the first
        // label, "added") already goes through setSortingMethod.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                setSortingMethod(parent.getItemAtPosition(pos).toString());
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // A null comparator leaves the list in the iteration order of the set returned by
                // RecentArchivesMgr, which is a HashSet.
                setSortingMethod((Comparator<RecentArchive>)null);
            }
        });
        dropdown.setAdapter(adapter);

        return v;
    }

    /**
     * Changes the sorting method for the ListView.
     * @param sortingMethod - the string with the name of the sorting method that the user selected.
     */
    public void setSortingMethod(String sortingMethod) {
        if (sortingMethod.equals(getString(R.string.global_sort_method_by_name_label))) {
            Log.d(TAG, "Now sorting by name");
            setSortingMethod(RecentArchive.getComparator(new FileSort(FileSort.NAME_LOCALE)));
        }
        else if (sortingMethod.equals(getString(R.string.global_sort_method_by_added_label))) {
            Log.d(TAG, "Now sorting by date added");
            // A null FileSort gives the "by date added" ordering.
            setSortingMethod(RecentArchive.getComparator(null));
        }
        else if (sortingMethod.equals(getActivity().getString((R.string.global_sort_method_by_date_label)))) {
            Log.d(TAG, "Now sorting by date");
            setSortingMethod(RecentArchive.getComparator(new FileSort(FileSort.MODIFY_DATE)));
        }
        else {
            // Any label not built in onCreateView is rejected here, not silently ignored.
            throw new IllegalArgumentException("Unknown sorting mode: " + sortingMethod);
        }
    }
    
    /**
     * Changes the sorting method for the ListView.
     * @param sortingMethod - the comparison method to sort the ListView by.
     */
    public void setSortingMethod(Comparator<RecentArchive> sortingMethod) {
        this.sortingMethod = sortingMethod;
        
        try {
            // Changing the sort reloads from storage, not just re-sorting what is already shown.
            repopulate();
        }
        catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }
    
    /** 
     * Reloads the recent archives from storage into the list, sorted by the current sorting method.
     * @throws IOException
     */
    public void repopulate()
        throws IOException
    {
        // in case we are called be asynch callback after activity has been destroyed
        if (getActivity() == null) {
            return;
        }
        // The cast holds because onCreate always installs a RecentArchivesItemAdapter.
        ArrayAdapter<RecentArchive> adapter = (ArrayAdapter<RecentArchive>)getListAdapter();
        adapter.clear();

        Context context = getActivity().getApplicationContext();
        Set<RecentArchive> ras = RecentArchivesMgr.getRecentArchiveFiles(context);
        RecentArchive[] raa = ras.toArray(new RecentArchive[ras.size()]);
        
        if (this.sortingMethod != null) {
            // Sorted as an array, since the set itself has no order to sort.
            Arrays.sort(raa, sortingMethod);
        }
        
        if (ras != null) {
            for (RecentArchive ra : raa) {
                adapter.add(ra);
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void notify(RecentArchivesChangedEvt evt)
    {
        try {
            repopulate();
        }
        catch (IOException e) {
            Log.w(TAG, "Failed to repopulate RecentArchives list.");
        }
    }

    /**
     * Tapping an item either notifies the registered selection listener of the archive, or, if there is
     * none, opens the archive directly.
     */
    @Override
    public void onListItemClick(ListView list,
                                View view,
                                int position,
                                long id)
    {
        // The item is read from the list view by position, so it matches the order the current
        // sort produced.
        RecentArchive recentArchive = (RecentArchive)getListView().getItemAtPosition(position);

        // If a selection listener is registered, let it handle the selection; otherwise open the archive.
        if (selectionListener != null) {
            selectionListener.onRecentArchiveSelected(recentArchive);
        }
        else {
            ArchiveUtils.openZipArchive(getActivity(), recentArchive.getArchive(), false);
        }
    }

    public RecentArchivesSelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    public void setRecentArchiveSelectionListener(RecentArchivesSelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    public FileDeleteResultListener getFileDeleteListener()
    {
        return fileDeleteListener;
    }

    public void setFileDeleteListener(FileDeleteResultListener fileDeleteListener)
    {
        this.fileDeleteListener = fileDeleteListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Result of the extract-to-folder selection.
            case Defs.ARC_FOLDER_SELECTION:
                // If the fragment was recreated between the long press and this result, the field
                // is null and the result is dropped.
                if ((lastSelectedFile != null) && (lastSelectedFile.getArchive() != null)) {
                    ArchiveUtils.handleExtractToFolderSelection(this, data, lastSelectedFile.getArchive());
                }

                break;
        }

        // Every request code, handled or not, is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===== Private Interface =====

    /**
     * Defines a list item for a single recent archive whose UI needs to be supplied when the list is presented on
     * the screen.
     */
    class RecentArchivesItemAdapter extends ArrayAdapter<RecentArchive>
    {
        public RecentArchivesItemAdapter(Context context, int textViewResourceId, List<RecentArchive> recentArchives)
        {
            super(context, textViewResourceId, recentArchives);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckableLinearLayout row = (CheckableLinearLayout)convertView;

            // Create the list item's row if it hasn't already been initialized.
            if (row == null) {
                row = (CheckableLinearLayout)inflater.inflate(R.layout.recent_archives_item, parent, false);
            }

            // Recycled rows may still be checked from an earlier item, so the state is reset each
            // time.
            row.setChecked(false);

            // Retrieve the storage entry being represented by this list item.
            RecentArchive thisRecentArchive = getItem(pos);

            String fullPath = thisRecentArchive.getArchive().getAbsolutePath();
            String fileName = fullPath;
            String pathOnly = "";

            // Splits on the last slash, e.g. "/sdcard/a/b.zip" gives name "b.zip" and path
            // "/sdcard/a"; with no slash the whole string is the name and the path is empty.
            int lastSlashIndex = fullPath.lastIndexOf("/");
            if (lastSlashIndex >= 0) {
                fileName = fullPath.substring(lastSlashIndex + 1);
                pathOnly = fullPath.substring(0, lastSlashIndex);
            }

            // Retrieve and populate the description text area.
            TextView archiveName = (TextView)row.findViewById(R.id.archive_name);
            archiveName.setText(fileName);

            TextView archivePath = (TextView)row.findViewById(R.id.archive_path);
            archivePath.setText(pathOnly);

            TextView archiveSize = (TextView)row.findViewById(R.id.archive_size);

            // TODO: add size to ArchiveFile information?
            archiveSize.setText(FileUtils.toHumanReadableFileSize(thisRecentArchive.getArchive().length()));

            return row;
        }
    }
}
