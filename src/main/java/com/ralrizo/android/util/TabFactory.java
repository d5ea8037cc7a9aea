package com.ralrizo.android.util;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view. The tab's fragment, not this view, shows its contents.
 */
public class TabFactory implements TabHost.TabContentFactory {

	private final Context context;

	public TabFactory(Context context) {
		this.context = context;
	}

	public View createTabContent(String tag) {
		View v = new View(context);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
