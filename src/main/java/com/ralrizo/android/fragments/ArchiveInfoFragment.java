/*
 * Shows details of one archive file: its name, path, size, modification time, whether it is
 * encrypted, and the certificates of its signatures in a list. onCreateView inflates the layout
 * and caches its views. showArchiveInfo, which depends on those cached views, fills them in and
 * remembers the file. That remembered file is handed on when the extraction-destination result
 * with request code 101 comes back in onActivityResult.
 */
package com.ralrizo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrizo.android.R;
import com.ralrizo.android.adapters.CertificateAdapter;
import com.ralrizo.android.util.ActivityResults;
import com.ralrizo.android.util.FileUtils;
import com.ralrizo.android.views.CertificateListLayout;
import com.ralrizo.security.cert.Certificate;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Fragment that displays information about a compressed archive.
 */
public class ArchiveInfoFragment extends Fragment {
	CertificateAdapter certificateAdapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.file_info_fragment, container, false);

		final View header = fragmentView.findViewById(R.id.file_info_fragment_header);

		this.nameView = (TextView) header.findViewById(R.id.file_name);
		this.locationView = (TextView) header.findViewById(R.id.file_location);
		this.sizeView = (TextView) header.findViewById(R.id.file_size);
		this.modifiedView = (TextView) header.findViewById(R.id.file_modified);
		this.encryptionView = (TextView) header.findViewById(R.id.file_encryption);
		this.infoTable = (TableLayout) header.findViewById(R.id.file_info_table);

		// The adapter is recreated with each view, so certificates shown before a view rebuild
		// stay absent until showArchiveInfo runs again.
		this.certificateAdapter = new CertificateAdapter(getActivity(), R.layout.private_key_item, 0);
		this.certificateList = (CertificateListLayout) fragmentView.findViewById(R.id.certificate_list_layout);
		this.certificateList.setAdapter(this.certificateAdapter);
		this.certificateList.setEmptyText(R.string.signature_list_empty);
		this.certificateList.setOnItemClickListener(new CertificateItemClickListener(this));
		
		return fragmentView;
	}
	
	public void showArchiveInfo(final File archiveFile, final boolean isEncrypted, final Certificate[] certificateInfos) {
		// When m() returns false nothing is updated, not even the stored archive file.
		if (!m()) {
			return;
		}
		
		this.archiveFile = archiveFile;
		
		String name;
		String location;
		String size;
		String detail;
		
		// The placeholder text fills every field when there is no file; with a file, detail is
		// overwritten by the formatted modification time.
		detail = getString(R.string.global_empty_field_txt);
		
		if (archiveFile != null) {
			name = archiveFile.getName();
			location = archiveFile.getPath();
			size = FileUtils.formatSize(archiveFile.length());
			detail = DateFormat.getDateTimeInstance().format(new Date(archiveFile.lastModified()));
		}
		else {
			location = detail;
			size = detail;
			name = detail;
		}
		
		this.nameView.setText(name);
		this.locationView.setText(location);
		this.sizeView.setText(size);
		this.modifiedView.setText(detail);
		this.encryptionView.setText(getString(isEncrypted ? R.string.archive_info_fne_encryption : R.string.archive_info_no_encryption));
		
		// Clearing first keeps repeated calls from stacking certificates; a null array simply
		// leaves the list empty.
		this.certificateAdapter.clear();
		if (certificateInfos != null) {
			for (int i = 0; i < certificateInfos.length; i++) {
				this.certificateAdapter.add(certificateInfos[i].getCertificate());
			}
		}

		this.certificateAdapter.notifyDataSetChanged();

		// The table is asked to lay out again because the new texts can change its row widths.
		this.infoTable.requestLayout();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 101) {
			b.a.a_2.a("Extraction destination set. Current archive is: " + this.archiveFile);
			// archiveFile is whatever the last showArchiveInfo call stored, and is null if none
			// has run.
			ActivityResults.handleExtractionResult(getActivity(), resultCode, data, this.archiveFile);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private TextView nameView;
	private TextView locationView;
	private TextView sizeView;
	private TextView modifiedView;
	private TextView encryptionView;
	private TableLayout infoTable;
	private CertificateListLayout certificateList;
	private File archiveFile;
}
