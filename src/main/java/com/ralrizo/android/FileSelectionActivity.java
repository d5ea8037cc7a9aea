/*
 * Lets the user browse with a FileExplorerFragment and return a chosen file or folder to the
 * activity that started this one. onCreate configures the explorer from the launching intent's
 * extras: whether folders can be selected, whether the create-folder button is removed, the select
 * button label, the info panel title, and a comma-separated extension list that becomes a file
 * filter. Explorer events then enable or disable the select button and show the current path.
 * Pressing select writes the absolute path into the launching intent and finishes with RESULT_OK.
 * The intent must carry an extras bundle, because onCreate reads it without a null check.
 */
package com.ralrizo.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * Activity for selecting a file or folder with a file explorer.
 */
public class FileSelectionActivity extends FragmentActivity implements FileExplorerListener {
    /** The log tag identifier for this class **/
    private static String TAG = "ArchiveExplorerActivity";

    /**
     * Result key holding the absolute path of the selected file or folder; it is absent if nothing
     * was selected.
     */
    public static final String EXTRA_SELECTED_ITEM = "selDir";

    public static final String EXTRA_INFO_PANEL_TITLE = "infoPanelTitle";

    public static final String EXTRA_SELECT_BUTTON_TEXT = "selBttnTxt";

    /**
     * Comma-separated extensions; each part is lowercased but not trimmed before it is stored.
     */
    public static final String EXTRA_ALLOWED_FILE_EXTENSIONS = "allowedExtensions";

    /**
     * Missing boolean extras read as false, so by default folders cannot be selected and the
     * create-folder button stays.
     */
    public static final String EXTRA_FOLDER_SELECTION_ENABLED = "folderSelectEnabled";
    public static final String EXTRA_FOLDER_CREATION_DISABLED = "folderCreationDisabled";

    private FileExplorerFragment fxFrag;

    private TextView selectedDirTxt;
    private TextView infoPanelTitleTxt;
    private Button selectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_selection_activity);

        /*
         * this will handle setting the appropriate orientation for the platform and tell us if 
         * we should continue to set up this activity or not.
         */
        if (!DisplayUtils.setAndFreezeOrientation(this)) {
            // Setup runs only when setAndFreezeOrientation returns false; otherwise none of the
            // views, the filter or the listener are set up.
            fxFrag = (FileExplorerFragment) getSupportFragmentManager().findFragmentById(R.id.fxFrag);

            fxFrag.setFolderSelectionEnabled(getIntent().getExtras().getBoolean(EXTRA_FOLDER_SELECTION_ENABLED));
            if (getIntent().getExtras().getBoolean(EXTRA_FOLDER_CREATION_DISABLED)) {
                fxFrag.removeCreateDirButton();
            }
            selectedDirTxt = (TextView) findViewById(R.id.selected_dir_txt);
            selectButton = (Button) findViewById(R.id.select_dir);

            String bttnTxt = getIntent().getExtras().getString(EXTRA_SELECT_BUTTON_TEXT);
            // A missing label extra falls back to the default extract button label.
            if (bttnTxt != null) {
                selectButton.setText(bttnTxt);
            }
            else {
                /* set button default txt if it was not set by intent extras. */
                selectButton.setText(getString(R.string.fsa_extract_button_label));
            }

            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSelectButtonPressed();
                }
            });
            infoPanelTitleTxt = (TextView) findViewById(R.id.info_panel_title);
            // The info panel title view may be absent from the layout, so it is filled only when
            // found.
            if (infoPanelTitleTxt != null) {
                infoPanelTitleTxt.setText(getIntent().getExtras().getString(EXTRA_INFO_PANEL_TITLE));
            }

            /* if an allowedExtensions param was passed in set it the file filter */
            String allowedExtensionsStr = getIntent().getExtras().getString(EXTRA_ALLOWED_FILE_EXTENSIONS);
            if (allowedExtensionsStr != null) {
                // For "zip,JAR" the set becomes {"zip", "jar"}; "zip, jar" would store " jar" with
                // its leading space.
                final String allowedExtensionsStrArr[] = allowedExtensionsStr.split(",");

                fxFrag.setFileFilter(new FileFilter() {
                    private HashSet<String> allowedExtensionsMap = new HashSet<String>();

                    {
                        for (String extension : allowedExtensionsStrArr) {
                            if (extension != null) {
                                allowedExtensionsMap.add(extension.toLowerCase());
                            }
                        }
                    }

                    @Override
                    public boolean accept(File file) {
                        // Directories always pass, so browsing still works; a file passes only if
                        // its extension from FileUtils is in the set exactly as returned.
                        return file.isDirectory() || allowedExtensionsMap.contains(FileUtils.getFileExtension(file));
                    }
                });
            }
            fxFrag.setFileExplorerListener(this);
        }
    }
    /**
     * Reuses the launching intent as the result. When nothing is selected it still returns
     * RESULT_OK without the path extra, so callers must check for that extra.
     */
    private void onSelectButtonPressed() {

        Intent intent = getIntent();
        File selectedFile = fxFrag.getSelectedItem();
        if (selectedFile != null) {
            intent.putExtra(EXTRA_SELECTED_ITEM, selectedFile.getAbsolutePath());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void notify(FileExplorerEvt evt) {
        File f = evt.getFile();
        switch (evt.getEvtType()) {
            case DIR_CHANGED:
                // On a directory change the button is usable only in folder-selection mode, and
                // the label then shows the new directory.
                selectButton.setEnabled(fxFrag.isFolderSelectionEnabled());
                if (selectedDirTxt != null) {
                    if (fxFrag.isFolderSelectionEnabled()) {
                        selectedDirTxt.setText(f.getPath());
                    }
                    else {
                        selectedDirTxt.setText(getString(R.string.fsa_nothing_selected_label));
                    }
                }
                break;
            case SELECTION_CHANGED:
                // A null file means the selection was cleared, so the label reverts and the button
                // is disabled.
                if (f != null) {
                    if (selectedDirTxt != null) {
                        selectedDirTxt.setText(f.getPath());
                    }
                    selectButton.setEnabled(true);
                }
                else {
                    if (selectedDirTxt != null) {
                        selectedDirTxt.setText(getString(R.string.fsa_nothing_selected_label));
                    }
                    selectButton.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }
}
