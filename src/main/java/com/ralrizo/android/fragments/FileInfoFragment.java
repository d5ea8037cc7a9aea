/*
 * Shows the details of one archive entry: its name and folder split from the entry path, formatted
 * size, modification time, encryption method, and a list of certificates. onCreateView must run
 * before showFileInfo, because it inflates the layout and stores the header text views, the table
 * and the certificate adapter that showFileInfo fills. finishWithResult, the FileInfoListener
 * callback, puts an entry and an action into the host activity's result and closes that activity.
 */
package com.ralrizo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrizo.android.R;
import com.ralrizo.android.actions.FileAction;
import com.ralrizo.android.adapters.CertificateAdapter;
import com.ralrizo.android.listeners.FileInfoListener;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.android.views.CertificateListLayout;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.security.Certificate;

import java.text.DateFormat;

/**
 * A fragment for displaying detailed information about an archive entry.
 */
public class FileInfoFragment extends Fragment implements FileInfoListener {

	/**
	 * The entry passed to the latest showFileInfo call, which may be null.
	 */
	private ArchiveEntry archiveEntry;

	private TextView fileNameView;
	private TextView fileLocationView;
	private TextView fileSizeView;
	private TextView fileModifiedView;
	private TextView fileEncryptionView;
	private TableLayout infoTable;

	/**
	 * Created in onCreateView and emptied and refilled on each showFileInfo call.
	 */
	CertificateAdapter certificateAdapter;

	private CertificateListLayout certificateListLayout;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here because the fragment manager adds the returned root to the
		// container itself.
		View rootView = inflater.inflate(R.layout.file_info_fragment, container, false);
		View headerView = rootView.findViewById(R.id.file_info_fragment_header);

		fileNameView = (TextView) headerView.findViewById(R.id.file_name);
		fileLocationView = (TextView) headerView.findViewById(R.id.file_location);
		fileSizeView = (TextView) headerView.findViewById(R.id.file_size);
		fileModifiedView = (TextView) headerView.findViewById(R.id.file_modified);
		fileEncryptionView = (TextView) headerView.findViewById(R.id.file_encryption);
		infoTable = (TableLayout) headerView.findViewById(R.id.file_info_table);

		certificateAdapter = new CertificateAdapter(getActivity(), R.layout.private_key_item, 0);

		certificateListLayout = (CertificateListLayout) rootView.findViewById(R.id.certificate_list_layout);
		certificateListLayout.setAdapter(certificateAdapter);
		certificateListLayout.setEmptyText(R.string.signature_list_empty);
		// The listener is given this fragment.
		certificateListLayout.setOnItemClickListener(new FileItemClickListener(this));

		return rootView;
	}

	/**
	 * Display the provided file information.
	 *
	 * @param archiveEntry The {@code ArchiveEntry} associated with this file
	 * @param certificates The certificates to list, or null
	 */
	public void showFileInfo(ArchiveEntry archiveEntry, Certificate[] certificates) {
		this.archiveEntry = archiveEntry;
		// This placeholder is used for every field when the entry is null.
		String none = getString(R.string.global_empty_field_txt);

		String fileName = none;
		String filePath = none;
		String fileSize = none;
		String modified = none;
		String encryption = none;

		if (this.archiveEntry != null) {

			String entryName = this.archiveEntry.getName();
			// For example, "docs/a/readme.txt" has its last slash at index 6, giving the path
			// "/docs/a" and the name "readme.txt". A name with no slash gives the path "/" and the
			// whole name. A name ending in "/" gives an empty file name.
			int directoryIndex = entryName.lastIndexOf('/');
			if (directoryIndex != -1) {
				filePath = "/" + entryName.substring(0, directoryIndex);
				fileName = entryName.substring(directoryIndex + 1);
			} else {
				filePath = "/";
				fileName = entryName;
			}

			// This uses the default locale's date and time style.
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			fileSize = FileUtils.formatSize(this.archiveEntry.getSize());
			modified = dateFormat.format(this.archiveEntry.getLastModified());
			String encryptionMethod = this.archiveEntry.getEncryptionMethod();
			// A null method is shown as the literal "None" rather than the empty-field
			// placeholder.
			encryption = encryptionMethod != null ? encryptionMethod : "None";
		}

		fileNameView.setText(fileName);
		fileLocationView.setText(filePath);
		fileModifiedView.setText(modified);
		fileSizeView.setText(fileSize);
		fileEncryptionView.setText(encryption);

		// Clearing first stops the previous entry's certificates from staying listed. Null
		// certificates leave the list empty, which shows the empty text set in onCreateView.
		certificateAdapter.clear();
		if (certificates != null) {
			for (int i = 0; i < certificates.length; i++) {
				// The adapter receives the object from getCertificate(), not the Certificate
				// wrapper itself.
				certificateAdapter.add(certificates[i].getCertificate());
			}
		}

		certificateAdapter.notifyDataSetChanged();

		// This asks the table to measure again, since the new texts may differ in width.
		infoTable.requestLayout();
	}

	/**
	 * Finishes the current activity and returns the specified result.
	 *
	 * @param archiveEntry The {@code ArchiveEntry} that was selected.
	 * @param action The {@code FileAction} specifying the type of action requested for
	 * the archive
	 */
	@Override
	public void finishWithResult(ArchiveEntry archiveEntry, FileAction action) {
		// The receiving activity must read the results under the keys "archiveEntry" and "action".
		Intent returnIntent = new Intent();
		returnIntent.putExtra("archiveEntry", archiveEntry);
		returnIntent.putExtra("action", action);
		Activity activity = getActivity();
		// The result is set before finish() so that it is delivered with the closing activity.
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}
}
