/*
 * Shows details of one archive file through the fragment in its layout, and acts for that fragment
 * as file-request and operation listener. onStart reads the archive path, an "fne" flag and
 * optional signatures from the launching intent and hands them to the fragment. A destination
 * request opens directory selection for request code 101, and its answer is applied to the stored
 * archive file. A successful operation closes this screen with RESULT_OK and actionId 1.
 */
package com.ralrizo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralrizo.zip.signing.ZipSignature;
import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.callbacks.FileRequestListener;
import com.ralrizo.android.fragments.ArchiveInfoFragment;
import com.ralrizo.android.listeners.OperationListener;
import com.ralrizo.android.listeners.OperationResult;
import com.ralrizo.android.utils.ActivityResults;
import com.ralrizo.android.utils.DialogUtils;
import com.ralrizo.android.utils.FileUtils;

import java.io.File;
import java.util.Arrays;

public class ArchiveInfoActivity extends AppCompatActivity implements FileRequestListener, OperationListener {

	private ArchiveInfoFragment infoFragment;
	private File archiveFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.archive_info_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		AppComponent.getInstance().inject(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every start, so the fragment gets the archive info again each time the
		// screen becomes visible. Without the fragment, archiveFile stays null and results for
		// code 101 are ignored.
		infoFragment = (ArchiveInfoFragment)getSupportFragmentManager().findFragmentById(R.id.aiFrag);

		if (infoFragment != null) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			archiveFile = FileUtils.getFile(intent.getData().getPath());
			boolean fne = extras.getBoolean("fne");
			ZipSignature[] zipSignatures = null;
			Object obj = extras.getSerializable("zipSignatures");

			if (obj != null) {
				// The serialized extra arrives as an Object array, so copyOf with
				// ZipSignature[].class builds a correctly typed array. For example, a
				// three-element Object[] becomes a three-element ZipSignature[].
				zipSignatures = Arrays.copyOf((Object[])obj, ((Object[])obj).length, ZipSignature[].class);
			}

			infoFragment.showArchiveInfo(archiveFile, fne, zipSignatures);
		}
	}

	@Override
	public void onOperation(File zipFile, OperationResult result) {
		if (result == OperationResult.SUCCESS) {
			Intent intent = getIntent();

			// The caller reads actionId. HomeActivity, for example, refreshes its tabs when a
			// result for request 105 carries actionId 1.
			intent.putExtra("actionId", 1);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 101:
				if (archiveFile != null) {
					ActivityResults.handleDestinationResult(this, resultCode, data, archiveFile);
				}
				break;
		}
	}

	@Override
	public void onRequestFile(File destArchive) {
		// The chosen directory is later applied to archiveFile, which onStart set.
		startActivityForResult(FileSelectionActivity.createIntentWithDir(this), 101);
	}

	@Override
	public void onVerify(File zipFile) {
		DialogUtils.verify(this, zipFile, this);
	}

}
