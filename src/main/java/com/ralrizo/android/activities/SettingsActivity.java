package com.ralrizo.android.activities;

import android.os.Bundle;
import android.support.v4.app.av;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * The suppression covers using getSupportActionBar() without a null check. That call has to
	 * follow setSupportActionBar.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.a(true);

		AppComponent.getInstance().inject(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// Returning true keeps the superclass from handling home a second time.
			case android.R.id.home:
				av.a(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
