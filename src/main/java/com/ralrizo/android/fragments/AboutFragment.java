/*
 * Builds the about screen from the about_fragment layout. It fills in the version line through the
 * about_version format string and hides the about_good text when the layout supplies none. It also
 * wires the rate, company and support buttons to listener objects that each receive this fragment.
 */
package com.ralrizo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrizo.android.R;

/**
 * Presents information about this app.
 */
public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View res = inflater.inflate(R.layout.about_fragment, container, false);
		
		((TextView) res.findViewById(R.id.about_version_text)).setText(getString(com.ralrizo.android.R.string.about_version, "2.0.140"));
		
		final TextView aboutGoodTxt = (TextView) res.findViewById(R.id.about_good);
		
		// GONE rather than INVISIBLE, so an empty blurb takes no room in the layout.
		if (TextUtils.isEmpty(aboutGoodTxt.getText())) {
			aboutGoodTxt.setVisibility(View.GONE);
		}
		
		((Button) res.findViewById(R.id.about_rate)).setOnClickListener(new RateClickListener(this));
		((Button) res.findViewById(R.id.about_ralrizo)).setOnClickListener(new CompanyInfoClickListener(this));
		((Button) res.findViewById(R.id.about_support)).setOnClickListener(new SupportClickListener(this));
		
		return res;
	}
	
}
