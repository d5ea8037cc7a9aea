/*
 * Accepts every directory and any file whose extension is in a set of lower-cased extensions, and
 * carries that set through a Parcel so the filter can be passed between components. The array
 * constructor lower-cases each entry and drops nulls, while writeToParcel and the Parcel
 * constructor write and restore the set as it stands.
 */
package com.ralrizo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrizo.android.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Locale;

public class AllowedFileFilter implements Parcelable, FileFilter {
	
	public static final Parcelable.Creator CREATOR = new AllowedFileFilterCreator();
	
	public AllowedFileFilter(final String[] extensions) {
		for (final String extension : extensions) {
			if (extension != null) {
				this.m_ExtensionSet.add(extension.toLowerCase(Locale.ENGLISH));
			}
		}
	}
	
	public AllowedFileFilter(final Parcel source) {
		final String[] extensions = source.createStringArray();
		for (String extension : extensions) {
			// Entries come back exactly as writeToParcel wrote them, which the array constructor
			// already lower-cased, so no case conversion is repeated here.
			this.m_ExtensionSet.add(extension);
		}
	}
	
	@Override
	public boolean accept(final File file) {
		boolean shouldAccept = false;
		
		if (file.isDirectory()) {
			shouldAccept = true;
		}
		else {
			final String extension = FileUtils.getExtension(file);
			shouldAccept = this.m_ExtensionSet.contains(extension);
		}
		
		return shouldAccept;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeStringArray((String[]) this.m_ExtensionSet.toArray(new String[this.m_ExtensionSet.size()]));
	}
	
	private HashSet m_ExtensionSet = new HashSet();
}
