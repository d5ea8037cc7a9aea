/*
 * Shows the settings layout on a screen whose action bar home button leads up to the parent
 * activity.
 */
package com.ralrizo.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public class SettingsActivity extends FragmentActivity {

	/**
	 * The suppression covers using getActionBar() without a null check; the app's theme has an
	 * action bar.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// For the home item, navigateUpFromSameTask goes to the parent activity declared for this
		// one and the item counts as handled. Any other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
