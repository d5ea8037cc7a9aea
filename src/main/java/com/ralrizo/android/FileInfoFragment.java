/*
 * Shows the details of one archive entry: its name split from its folder path, the modified time,
 * the size, the encryption method name and, for zip archives, the signing certificates. The open
 * and extract buttons are enabled only while a non-directory entry is shown. An entry arrives
 * either directly through displayInfo(ArchiveFile, ArchiveEntry) or onEntrySelected, or by archive
 * path. In the path case the archive is opened through ArchiveUtils.openZip, and the listener
 * posts to a Handler so that doDisplayInfo runs on that handler's thread. The archiveFile and
 * entry fields are the state shared by the display, the buttons, the signature refresh and the
 * extraction result, and onCreateView must run before any display call because doDisplayInfo
 * writes to the views it finds.
 */
package com.ralrizo.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrizo.android.exception.ArchiveOpenException;
import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.zip.ZipArchiveEntry;
import com.ralrizo.archive.zip.ZipFile;

import java.io.File;
import java.security.KeyStore;
import java.util.Date;

/**
 * Provides a Fragment UI for displaying information about an entry of an opened zip file such as
 * name, location, size, mod date, encryption method, and digital certificates stored in the zip
 * metadata.
 */
public class FileInfoFragment extends Fragment implements ZipEntrySelectionListener {
    /** The log tag identifier for this class **/
    private static final String TAG = "FileInfoFragment";

    /**
     * Header text fields that doDisplayInfo fills for a file entry or sets to the empty-field
     * string otherwise.
     */
    private TextView fileNameTv;
    private TextView filePathTv;
    private TextView fileSizeTv;
    private TextView fileModifiedTv;
    private TextView fileEncryptionTv;
    /**
     * Both buttons are enabled only in the file branch of doDisplayInfo and disabled in the empty
     * branch.
     */
    private Button openButton;
    private Button extractToButton;

    /**
     * Inflated separately from the fragment layout and passed to CertificateListView together with
     * the list, so the detail views are looked up on this view rather than on the root.
     */
    private View header;

    private TableLayout infoTable;

    private CertificateListView certsLv;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment, and that is where doDisplayInfo runs for path-based lookups.
     */
    private FileInfoUpdateHandler fileInfoUpdateHandler = new FileInfoUpdateHandler(this);

    /**
     * The archive and entry currently shown; both are null until a displayInfo call, and the
     * buttons, refreshSigs and onActivityResult all read them.
     */
    private ArchiveFile archiveFile;
    private ArchiveEntry entry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.file_info_fragment, container, false);

        /* setup the "open" and "extract to" buttons */
        openButton = (Button) v.findViewById(R.id.open_file);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenButtonClicked();
            }
        });

        extractToButton = (Button) v.findViewById(R.id.extract_file_to);
        extractToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtractToButtonClicked();
            }
        });

        header = getLayoutInflater(savedInstanceState).inflate(R.layout.file_info_fragment_header,
                null);

        /* get reference to the text elements we will later be setting the data on */
        fileNameTv = (TextView) header.findViewById(R.id.file_name);
        filePathTv = (TextView) header.findViewById(R.id.file_location);
        fileSizeTv = (TextView) header.findViewById(R.id.file_size);
        fileModifiedTv = (TextView) header.findViewById(R.id.file_modified);
        fileEncryptionTv = (TextView) header.findViewById(R.id.file_encryption);

        infoTable = (TableLayout) header.findViewById(R.id.file_info_table);

        // The certificate list wraps the layout's android.R.id.list view and receives the header
        // built above.
        certsLv = new CertificateListView(this, (ListView) v.findViewById(android.R.id.list), header,
                false);

        return v;
    }

    private void onOpenButtonClicked() {
        // Does nothing until both an archive and an entry have been set.
        if (archiveFile != null && entry != null) {
            ArchiveUtils.extractAndOpen(this, archiveFile, entry);
        }
    }

    private void onExtractToButtonClicked() {
        // The folder the user picks is handled under ARC_FOLDER_SELECTION in onActivityResult,
        // which extracts the current entry there.
        DisplayUtils.displayExtractTo(this);
    }

    public void displayInfo(ArchiveFile archiveFile, ArchiveEntry entry) {
        // Passing null for either argument makes doDisplayInfo fall into the empty branch and
        // disable both buttons.
        this.archiveFile = archiveFile;
        this.entry = entry;
        doDisplayInfo();
    }

    private void doDisplayInfo() {
        /* update UI with all the information */
        if (archiveFile != null && entry != null && !entry.isDirectory()) {
            String path = "/";
            String name;
            // For "docs/a/readme.txt" the last slash is at index 6, so the path becomes "/docs/a"
            // and the name becomes "readme.txt". For "readme.txt" the index is -1, and for "/x" it
            // is 0; both keep the path "/" and the full name.
            int lastSeparatorIndex = entry.getName().lastIndexOf("/");
            name = entry.getName();
            // if the entry has a path
            if (lastSeparatorIndex > 0) {
                path = "/" + entry.getName().substring(0, lastSeparatorIndex);
                name = entry.getName().substring(lastSeparatorIndex + 1);
            }

            fileNameTv.setText(name);
            filePathTv.setText(path);
            // The modified value is used as epoch milliseconds for the Date that the shared
            // timestamp format prints.
            fileModifiedTv.setText(DisplayUtils.TIMESTAMP_FORMAT.format(new Date(entry.getModifiedDate())));
            fileSizeTv.setText(FileUtils.toHumanReadableFileSize(entry.getSize()));

            String encryption = entry.getEncryptMethodName();
            fileEncryptionTv.setText(encryption == null ? "None" : encryption);

            /* we have a file object so we can enable the buttons */
            openButton.setEnabled(true);
            extractToButton.setEnabled(true);
            // Runs after the buttons are enabled; only zip archives change the certificate list
            // here.
            refreshSigs();
        }
        else { // file is null, directory
            // Reached when the archive or the entry is null, or when the entry is a directory.
            String emptyTxt = getString(R.string.global_empty_field_txt);
            fileNameTv.setText(emptyTxt);
            filePathTv.setText(emptyTxt);
            fileModifiedTv.setText(emptyTxt);
            fileSizeTv.setText(emptyTxt);
            fileEncryptionTv.setText(emptyTxt);
            // we don't have a file object, so we can't allow any action
            openButton.setEnabled(false);
            extractToButton.setEnabled(false);
            // no entry to read certificates from, so clear them
            certsLv.setModel((KeyStore) null);
        }
        // Requests a new layout because the text lengths in the table may have changed.
        infoTable.requestLayout();
    }

    /**
     * Replaces the certificate list model with the signatures of the current zip entry. The entry
     * is cast to ZipArchiveEntry on the assumption that a ZipFile yields zip entries. If
     * getSignatures throws, the warning is logged and the list keeps its previous model.
     */
    private void refreshSigs() {
        // only zip files provide signatures to display
        if (archiveFile instanceof ZipFile) {
            ZipFile zip = (ZipFile) archiveFile;
            ZipArchiveEntry zipEntry = (ZipArchiveEntry) entry;

            try {
                certsLv.setModel(zip.getSignatures(zipEntry));
            } catch (ArchiveException e) {
                Log.w(TAG, e);
            }
        }
    }

    public void displayInfo(String archivePath, final String fileName) {
        // Does nothing if either argument is null.
        if (archivePath != null && fileName != null) {
            try {
                ArchiveUtils.openZip(getActivity(), new File(archivePath), false, true, new ZipFileOpenedListener() {
                    @Override
                    public void onZipFileOpened(ArchiveFile zipFile, File file, int code) {
                        archiveFile = zipFile;
                        // The entry is looked up by name in the newly opened archive; if the
                        // lookup yields null, doDisplayInfo shows empty fields.
                        entry = archiveFile.getEntry(fileName);
                        // update the UI on the main thread
                        fileInfoUpdateHandler.sendEmptyMessage(1);
                    }
                });
            } catch (ArchiveOpenException e) {
                DisplayUtils.displayWarning(getActivity(), getString(R.string.fif_archive_open_failed_msg));
                // Clearing the archive makes the posted redisplay take the empty branch, so
                // details from a previous archive are not left on screen.
                archiveFile = null;
                fileInfoUpdateHandler.sendEmptyMessage(1);
            }
        }
    }
    /**
     * Handler to do our UI updates on our main thread for display
     */
    private static class FileInfoUpdateHandler extends Handler {
        private FileInfoFragment fif;

        public FileInfoUpdateHandler(FileInfoFragment fif) {
            this.fif = fif;
        }

        @Override
        public void handleMessage(Message msg) {
            fif.doDisplayInfo();
        }
    }
    @Override
    public void onEntrySelected(ArchiveFile file, ArchiveEntry entry) {
        // Selection events go through the same path as a direct displayInfo call.
        displayInfo(file, entry);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // ARC_FOLDER_SELECTION returns a folder from FileSelectionActivity as an absolute path.
            // Extraction runs only if it exists, is writable and an archive is loaded.
            switch (requestCode) {
                case Defs.ARC_FOLDER_SELECTION:
                    // A result without the selected-item extra, for example when nothing was
                    // selected, is ignored without a message.
                    if (data != null && data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM) != null) {
                        File selectedDir = new File(data.getStringExtra(FileSelectionActivity.EXTRA_SELECTED_ITEM));
                        if (selectedDir.exists()) {
                            if (FileUtils.isDirectoryWritable(selectedDir)) {
                                if (archiveFile != null) {
                                    // Only the currently shown entry is extracted, as a
                                    // one-element array, into the chosen folder.
                                    ArchiveEntry[] toExtract = { entry };
                                    ArchiveUtils.extract(getActivity(), null, archiveFile, toExtract, selectedDir, true, false);
                                }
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
                    // Any other request code re-reads the signatures before passing the result on
                    // to CleanupService.
                    refreshSigs();
                    CleanupService.handleCleanup(this, requestCode, resultCode, data);
                    break;
            }
            // The base class is called after the switch for every request code.
            super.onActivityResult(requestCode, resultCode, data);
    }
}
