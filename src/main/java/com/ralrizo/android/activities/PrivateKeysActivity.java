/*
 * Hosts a private-keys fragment in its content container and forwards sort requests to that
 * fragment. The optional "uri" extra is passed on to the fragment. The toolbar serves as the
 * support action bar, and the home item is handled in onOptionsItemSelected.
 */
package com.ralrizo.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.av;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.callbacks.SortListener;
import com.ralrizo.android.fragments.PrivateKeysFragment;

import java.util.Comparator;

public class PrivateKeysActivity extends AppCompatActivity implements SortListener {

	private PrivateKeysFragment keysFragment;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_keys_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The ConstantConditions suppression covers using this action bar without a null check.
		// The toolbar was installed as the support action bar just above.
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.a(true);

		AppComponent.getInstance().inject(this);

		// A new fragment is added only when none is restored. The "uri" extra is passed to the
		// fragment as is. If it is missing, the fragment gets null.
		keysFragment = (PrivateKeysFragment)getSupportFragmentManager().findFragmentById(R.id.content);
		if (keysFragment == null) {
			keysFragment = PrivateKeysFragment.newInstance((Uri)getIntent().getParcelableExtra("uri"));
			getSupportFragmentManager().beginTransaction().a(R.id.content, keysFragment).a();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// The home item counts as handled. Any other item goes to the superclass.
			case android.R.id.home:
				av.a(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onSort(Comparator comparator, String tag) {
		keysFragment.sort(comparator);
	}
}
