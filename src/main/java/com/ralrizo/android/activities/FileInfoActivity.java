/*
 * Shows details of a single archive entry in the fragment declared in its layout. The entry comes
 * as a serializable "archiveEntry" extra, together with optional zip signatures. onStart repeats
 * this each time the screen becomes visible.
 */
package com.ralrizo.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralrizo.zip.ArchiveEntry;
import com.ralrizo.zip.signing.ZipSignature;
import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.fragments.FileInfoFragment;

import java.util.Arrays;

public class FileInfoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_info_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		AppComponent.getInstance().inject(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		FileInfoFragment infoFragment = (FileInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fiFrag);

		Bundle extras = getIntent().getExtras();

		ArchiveEntry archiveEntry = (ArchiveEntry)extras.getSerializable("archiveEntry");
		ZipSignature[] zipSignatures = null;
		// A serialized Object[] is copied into a ZipSignature[] of the same length. Without the
		// extra, the fragment receives null signatures.
		Object obj = extras.getSerializable("zipSignatures");

		if (obj != null) {
			zipSignatures = Arrays.copyOf((Object[])obj, ((Object[])obj).length, ZipSignature[].class);
		}

		infoFragment.showFileInfo(archiveEntry, zipSignatures);

	}
}
