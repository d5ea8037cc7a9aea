/*
 * Shows one archive file's name, location, size, modification time, encryption kind and signature
 * certificates, and offers open, extract-to and delete actions. displayInfo opens the file through
 * ArchiveUtils.openZip, whose callback stores the opened archive and its file; each path then
 * posts an empty message to a Handler, whose handleMessage runs doDisplayInfo to refresh the views
 * from that stored state. The same state is read by the button handlers and by onActivityResult
 * for extraction, and onDestroy closes the open archive. As a FileExplorerListener it redisplays
 * on selection changes and clears the display on any other event.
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

import com.ralrizo.android.util.ArchiveUtils;
import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Date;

public class ArchiveInfoFragment extends Fragment implements FileExplorerListener {
  private static final String TAG = "ArchiveInfoFragment";
  private TableLayout archiveInfoTable;
  private TextView archiveNameTv;
  private TextView archiveEncryptionTv;
  private TextView archiveLocTv;
  private TextView archiveSizeTv;
  private TextView archiveModifiedTv;
  /**
   * Every message it receives triggers a full refresh through doDisplayInfo, whatever the message
   * holds.
   */
  private ArchiveInfoUpdateHandler archiveInfoUpdateHandler = new ArchiveInfoUpdateHandler(this);
  private Button openButton;
  private Button extractToButton;
  private Button deleteButton;
  private CertificateListView certsLv;
  /**
   * May be set while currentArchive is null, when the file could not be opened; delete then still
   * acts on this file.
   */
  private File currentArchiveFile;
  private ArchiveFile currentArchive;
  private int currentArchiveCode;
  private boolean isArchiveTemp;
  /**
   * Handed to the delete dialog; ArchiveInfoActivity sets itself here so a successful delete
   * closes that screen.
   */
  private FileDeleteResultListener deleteListener;

  public FileDeleteResultListener getDeleteListener() {
    return deleteListener;
  }

  public void setDeleteListener(FileDeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
   * android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container itself.
    View v = inflater.inflate(R.layout.archive_info_fragment, container, false);
    // buttons
    openButton = (Button) v.findViewById(R.id.open_archive);
    openButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOpenButtonClicked();
      }
    });
    extractToButton = (Button) v.findViewById(R.id.extract_archive);
    extractToButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onExtractToButtonClicked();
      }
    });
    deleteButton = (Button) v.findViewById(R.id.delete_archive);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDeleteButtonClicked();
      }
    });
    // text fields
    View header = getLayoutInflater(savedInstanceState).inflate(R.layout.archive_info_fragment_header, null);
    // These views are found in the separately inflated header, not in v, because the header is
    // given to CertificateListView together with the list.
    archiveNameTv = (TextView) header.findViewById(R.id.archive_name);
    archiveLocTv = (TextView) header.findViewById(R.id.archive_location);
    archiveSizeTv = (TextView) header.findViewById(R.id.archive_size);
    archiveModifiedTv = (TextView) header.findViewById(R.id.archive_modified_date);
    archiveEncryptionTv = (TextView) header.findViewById(R.id.archive_encryption);
    archiveInfoTable = (TableLayout) header.findViewById(R.id.archive_info_table);
    // init certs listview
    certsLv = new CertificateListView(this, (ListView) v.findViewById(android.R.id.list), header,
                                      false);
    return v;
  }

  private void onDeleteButtonClicked() {
    // Acts on currentArchiveFile, so deletion works even when the file failed to open as an
    // archive.
    DisplayUtils.displayDeleteFile(this, currentArchiveFile, deleteListener);
  }

  private void onExtractToButtonClicked() {
    Log.d(TAG, "ExtractTo button clicked. current archive is: " + currentArchive);
    // currentArchive is not passed here; the archive actually extracted is the one held when the
    // folder-selection result arrives.
    DisplayUtils.displayExtractTo(this);
  }

  private void onOpenButtonClicked() {
    // Opening goes by the File, not by the already opened currentArchive object.
    if (currentArchiveFile != null) {
      ArchiveUtils.openZipArchive(this, currentArchiveFile, false);
    } else {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
    }
  }

  /**
   * Three outcomes all end in a posted refresh: the same file already open reuses it, a new file
   * is opened and stored by the callback, and a null file clears the state to show placeholders.
   */
  public void displayInfo(File file) {
    if (file != null) {
      try {
        if (currentArchive != null) {
          // Canonical paths are compared so that different spellings of the same file, such as
          // through "..", reuse the open archive instead of reopening it.
          if (currentArchive.isOpen() && currentArchive.getFile().getCanonicalFile().equals(file.getCanonicalFile())) {
            archiveInfoUpdateHandler.sendEmptyMessage(1);
            return;
          } else {
            // The previous archive is closed before another is opened, so only one archive is held
            // open at a time; a failure here lands in the catch below.
            ArchiveUtils.closeArchive(currentArchive);
          }
        }
        ArchiveUtils.openZip(getActivity(), file, isArchiveTemp, true, new ZipFileOpenedListener() {
          @Override
          public void onZipFileOpened(com.ralrizo.archive.ArchiveFile zipFile, File file, int code) {
            // The callback is the only place a successfully opened archive is stored, and the
            // refresh is posted only after all three fields are set.
            currentArchive = zipFile;
            currentArchiveFile = file;
            currentArchiveCode = code;
            archiveInfoUpdateHandler.sendEmptyMessage(1);
          }
        });
      } catch (Exception e) {
        // currentArchiveFile becomes the selected file while currentArchive is cleared. The view
        // then shows its details with unknown encryption, and only delete enabled.
        Log.w(TAG, e);
        currentArchive = null;
        currentArchiveFile = file;
        archiveInfoUpdateHandler.sendEmptyMessage(1);
        DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg));
      }
    } else {
      // With no file, both fields are cleared so doDisplayInfo shows empty-field text and disables
      // every button.
      currentArchive = null;
      currentArchiveFile = null;
      archiveInfoUpdateHandler.sendEmptyMessage(1);
    }
  }

  /**
   * Reads only currentArchiveFile and currentArchive. With a file and an open archive all buttons
   * are enabled; with a file but no archive, the file details show with unknown encryption and
   * only delete enabled.
   */
  private void doDisplayInfo() {
    // Check that the activity is using the fragment, and that the fragment is attached to its activity
    if (isAdded()) {
      if (currentArchiveFile != null) {
        archiveNameTv.setText(currentArchiveFile.getName());
        archiveLocTv.setText(currentArchiveFile.getPath());
        archiveSizeTv.setText(FileUtils.toHumanReadableFileSize(currentArchiveFile.length()));
        Date modified = new Date(currentArchiveFile.lastModified());
        archiveModifiedTv.setText(DisplayUtils.TIMESTAMP_FORMAT.format(modified));
        deleteButton.setEnabled(true);
        // The file's own stats above are shown whether or not it opened as an archive.
        if (currentArchive != null) {
          if (currentArchive instanceof ZipFile) {
            ZipFile zf = (ZipFile) currentArchive;
            // Only two cases are told apart for zip files: file-name encryption, or no encryption.
            if (zf.isFileNameEncrypted())
              archiveEncryptionTv.setText(getString(R.string.aif_fne_encryption_label));
            else
              archiveEncryptionTv.setText(getString(R.string.aif_no_encryption_label));
            try {
              // If reading the signatures throws ArchiveException, the certificate list is emptied
              // instead of left showing the previous archive's certificates.
              certsLv.setModel(zf.getSignatures(null));
            } catch (ArchiveException e) {
              Log.w(TAG, e);
              certsLv.setModel((KeyStore) null);
            }
          } else {
            // Archives other than ZipFile show no certificates but still keep open and extract
            // enabled.
            certsLv.setModel((KeyStore) null);
          }
          openButton.setEnabled(true);
          extractToButton.setEnabled(true);
        } else {
          archiveEncryptionTv.setText(getString(R.string.aif_unknown_encryption_label));
          certsLv.setModel((KeyStore) null);
          openButton.setEnabled(false);
          extractToButton.setEnabled(false);
        }
      } else {
        // The same placeholder text fills every field, so no stale values remain from an earlier
        // archive.
        String emptyFieldTxt = getString(R.string.global_empty_field_txt);
        archiveNameTv.setText(emptyFieldTxt);
        archiveLocTv.setText(emptyFieldTxt);
        archiveSizeTv.setText(emptyFieldTxt);
        archiveModifiedTv.setText(emptyFieldTxt);
        archiveEncryptionTv.setText(emptyFieldTxt);
        openButton.setEnabled(false);
        extractToButton.setEnabled(false);
        deleteButton.setEnabled(false);
        certsLv.setModel((KeyStore) null);
      }
      // force layout
      archiveInfoTable.requestLayout();
    }
  }

  @Override
  public void notify(FileExplorerEvt evt) {
    // Any event other than a selection change clears the display, as displayInfo(null) does.
    if (evt.getEvtType() == FileExplorerEvt.EvtType.SELECTION_CHANGED)
      displayInfo(evt.getFile());
    else
      displayInfo(null);
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // ARC_FOLDER_SELECTION is the request code for choosing an extraction destination; the
      // archive extracted is the one open when the result arrives.
      case Defs.ARC_FOLDER_SELECTION:
        Log.d(TAG, "Extraction destination set.  Current archive is: " + currentArchive);
        ArchiveUtils.handleExtractToFolderSelection(this, data, currentArchive);
        break;
    }
    // The base class still gets every result after the extraction case has been handled.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closing here releases the archive held since the last successful displayInfo; a close error
    // is only logged, since the fragment is already being destroyed.
    if (currentArchive != null) {
      try {
        ArchiveUtils.closeArchive(currentArchive);
      } catch (IOException e) {
        Log.w(TAG, e);
      }
    }
  }

  /**
   * Static so it holds the fragment only through the explicit aif field it is given.
   */
  private static class ArchiveInfoUpdateHandler extends Handler {
    private ArchiveInfoFragment aif;

    public ArchiveInfoUpdateHandler(ArchiveInfoFragment aif) {
      this.aif = aif;
    }

    @Override
    public void handleMessage(Message msg) {
      aif.doDisplayInfo();
    }
  }
}
