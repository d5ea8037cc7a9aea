/*
 * Holds a tab's tag, fragment class and argument bundle; the constructor leaves the fragment field
 * null.
 */
package com.ralrizo.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {

	public String tag;
	public Class clss;
	public Fragment fragment;
	public Bundle args;

	public TabInfo(String tag, Class clz, Bundle args) {
		this.tag = tag;
		this.clss = clz;
		this.args = args;
	}
}
