/*
 * Hosts an archive browsing fragment for a URI given as the intent data, plus a flag telling
 * whether the archive is temporary. The two factory methods build that intent. onCreate builds the
 * fragment only on a fresh start, and results for request code 106 are passed on to it.
 */
package com.ralrizo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.common.Tracker;
import com.ralrizo.android.fragments.ArchiveFragment;

public class ArchiveExplorerActivity extends AppCompatActivity {

	private ArchiveFragment fragment;

	/**
	 * Same as createIntent, except that "isTemp" is set to true.
	 */
	public static Intent createTempIntent(Context context, Uri uri) {

		Intent result = new Intent(context, ArchiveExplorerActivity.class);
		result.setData(uri);
		result.putExtra("isTemp", true);

		return result;
	}

	public static Intent createIntent(Context context, Uri uri) {

		Intent result = new Intent(context, ArchiveExplorerActivity.class);
		result.setData(uri);
		result.putExtra("isTemp", false);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.archive_explorer_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		AppComponent.getInstance().inject(this);

		fragment = (ArchiveFragment)getSupportFragmentManager().findFragmentById(R.id.content);

		// After a configuration change the fragment is restored into the content container, so a
		// new one is made and tracked only when none exists. A missing "isTemp" extra defaults to
		// true.
		if (fragment == null) {
			fragment = ArchiveFragment.newInstance(getIntent().getData(), getIntent().getBooleanExtra("isTemp", true));

			getSupportFragmentManager().beginTransaction().a(R.id.content, fragment).a();
			Tracker.track(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 106:
				if (fragment != null) {
					// Only request 106 reaches the fragment. The super call below still runs for
					// every request code.
					fragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
