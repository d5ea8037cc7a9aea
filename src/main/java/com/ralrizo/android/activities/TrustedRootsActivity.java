/*
 * Shows user and system trusted root certificates in two swipeable tabs linked to a sliding tab
 * strip. The user tab receives the optional "uri" extra. Sort requests are sent to one tab chosen
 * by the caller's tag, and the home item is handled in onOptionsItemSelected.
 */
package com.ralrizo.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.av;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.adapters.TabPagerAdapter;
import com.ralrizo.android.callbacks.SortListener;
import com.ralrizo.android.fragments.SystemRootsFragment;
import com.ralrizo.android.fragments.UserRootsFragment;
import com.ralrizo.android.views.SlidingTabLayout;

import java.util.Comparator;

public class TrustedRootsActivity extends AppCompatActivity implements SortListener {

	/**
	 * Both fragments are created in each onCreate and kept here so onSort can reach them.
	 */
	private UserRootsFragment userRootsFragment;
	private SystemRootsFragment systemRootsFragment;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trusted_roots_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.a(true);

		AppComponent.getInstance().inject(this);

		// A missing "uri" extra passes null to the user roots fragment.
		userRootsFragment = UserRootsFragment.newInstance((Uri)getIntent().getParcelableExtra("uri"));
		systemRootsFragment = SystemRootsFragment.newInstance();

		ViewPager pager = (ViewPager)findViewById(R.id.trusted_roots_pager);
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		// Tab order is user roots at position 0 and system roots at 1. The titles are fixed
		// English strings, not string resources.
		pagerAdapter.addFragment(userRootsFragment, "User trusted roots");
		pagerAdapter.addFragment(systemRootsFragment, "System trusted roots");
		pagerAdapter.notifyDataSetChanged();

		pager.setAdapter(pagerAdapter);
		SlidingTabLayout tabs = (SlidingTabLayout)findViewById(R.id.trusted_roots_tabs);
		tabs.setViewPager(pager);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The home item counts as handled. Any other item goes to the superclass.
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
		// Only the exact tag "SystemTrustedRootsFrag" sorts the system list. Any other tag sorts
		// the user list, and a null tag throws NullPointerException at equals.
		if (tag.equals("SystemTrustedRootsFrag")) {
			systemRootsFragment.sort(comparator);
		} else {
			userRootsFragment.sort(comparator);
		}
	}
}
