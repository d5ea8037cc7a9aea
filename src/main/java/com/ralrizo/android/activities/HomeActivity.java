/*
 * Main screen with two swipeable tabs, recent archives and a file explorer, linked to a sliding
 * tab strip and a toolbar. It keeps a broadcast receiver registered from onCreate to onDestroy. It
 * can also hand off at once to a pending intent held by AppComponent. As file-request and
 * operation listener, it asks FileSelectionActivity for a destination (request 101) and refreshes
 * both tabs after a successful operation, or when a result for request 105 carries actionId 1.
 */
package com.ralrizo.android.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.adapters.TabPagerAdapter;
import com.ralrizo.android.broadcast.BroadcastRegistry;
import com.ralrizo.android.callbacks.FileRequestListener;
import com.ralrizo.android.common.Tracker;
import com.ralrizo.android.fragments.FileExplorerFragment;
import com.ralrizo.android.fragments.RecentArchivesFragment;
import com.ralrizo.android.listeners.OperationListener;
import com.ralrizo.android.listeners.OperationResult;
import com.ralrizo.android.utils.ActivityResults;
import com.ralrizo.android.utils.DialogUtils;
import com.ralrizo.android.views.SlidingTabLayout;

import java.io.File;

public class HomeActivity extends AppCompatActivity implements FileRequestListener, OperationListener {

	/**
	 * A new receiver is made and registered for each created instance. onDestroy unregisters that
	 * same object.
	 */
	private BroadcastReceiver receiver;
	private FileExplorerFragment fileFragment;
	private RecentArchivesFragment recentFragment;
	private ViewPager viewPager;
	/**
	 * The archive waiting for a destination. onRequestFile sets it, and the result for request 101
	 * uses it.
	 */
	private File pendingFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		receiver = new HomeBroadcastReceiver(this);
		BroadcastRegistry.register(this, receiver);

		AppComponent.getInstance().inject(this);

		recentFragment = RecentArchivesFragment.newInstance();
		fileFragment = FileExplorerFragment.newInstance();

		viewPager = (ViewPager)this.findViewById(R.id.view_pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

		// The order of adding sets the tab positions: recent archives at 0 and file explorer at 1.
		// onBackPressed relies on this order.
		adapter.addFragment(recentFragment, getString(R.string.title_recent_archives));
		adapter.addFragment(fileFragment, getString(R.string.title_file_explorer));
		adapter.notifyDataSetChanged();

		viewPager.setAdapter(adapter);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		Tracker.track(this);
		// Runs last, so the tabs and toolbar are already set up even if this activity finishes
		// right away.
		launchPendingIntent();
	}

	/**
	 * When AppComponent holds a pending intent, that intent is started and this screen closes, so
	 * the user lands on the target instead of the home tabs.
	 */
	final void launchPendingIntent() {
		Intent intent = AppComponent.getPendingIntent();
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastRegistry.unregister(this, receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.settings:
				startActivity(new Intent(this, SettingsActivity.class));
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The null checks cover calls made before onCreate has created the fragments. Both tabs are
	 * refreshed, so each one shows current state after an operation.
	 */
	private void refreshFragments() {
		if (fileFragment != null) {
			fileFragment.refresh();
		}

		if (recentFragment != null) {
			recentFragment.refresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 101:
				if (pendingFile != null) {
					ActivityResults.handleDestinationResult(this, resultCode, data, pendingFile);
				}
				break;
			case 105:
				if (data != null && data.getIntExtra("actionId", 0) == 1) {
					// A child that reports actionId 1 is treated as a successful operation with no
					// particular file, so the tabs refresh.
					onOperation(null, OperationResult.SUCCESS);
				}
				break;
		}

	}

	@Override
	public void onOperation(File zipFile, OperationResult result) {
		if (result == OperationResult.SUCCESS) {
			refreshFragments();
		}
	}

	@Override
	public void onBackPressed() {
		// On the recent tab (index 0), back behaves as usual. On the explorer tab, it first asks
		// the fragment to navigate up, and the default back action runs only if navigateUp returns
		// false.
		if (viewPager.getCurrentItem() <= 0 || !fileFragment.navigateUp()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestFile(File destArchive) {
		// Stored before launching so the result for 101 knows which archive the chosen directory
		// applies to. A second request before that result replaces it.
		this.pendingFile = destArchive;
		startActivityForResult(FileSelectionActivity.createIntentWithDir(this), 101);
	}

	@Override
	public void onVerify(File zipFile) {
		DialogUtils.verify(this, zipFile, this);
	}

}
