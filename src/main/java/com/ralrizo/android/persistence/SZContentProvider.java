/*
 * A FileProvider that also records URIs in a "files" table. insert stores the URI with the current
 * time in milliseconds. delete, when FileProvider removes nothing, marks the matching rows
 * should_delete instead. onCreate must obtain the DatabaseHelper before either call.
 */
package com.ralrizo.android.persistence;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.FileProvider;

/**
 * A custom {@link FileProvider} which persists file URIs.
 */
public class SZContentProvider extends FileProvider {

	private DatabaseHelper database;

	@Override
	public boolean onCreate() {
		database = DatabaseHelper.getInstance(getContext());

		return super.onCreate();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The passed values are ignored, the result of the insert is discarded, and the same URI
		// is returned.
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues contentValues = new ContentValues(2);
		contentValues.put("uri", uri.toString());
		contentValues.put("created_at",
				System.currentTimeMillis());

		db.insert("files", null, contentValues);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// When nothing is deleted, the returned count becomes the number of rows flagged, so it
		// stays 0 only for a URI that was never recorded.
		int result = super.delete(uri, selection, selectionArgs);
		if (result == 0) {
			// Not deleted by the provider; flag the stored entry for later deletion
			SQLiteDatabase db = database.getWritableDatabase();
			WhereClause whereClause = new QueryBuilder()
					.where("uri", "=",
							uri.toString())
					.build();

			ContentValues contentValues = new ContentValues(1);
			// SQLite stores this boolean as the integer 1.
			contentValues.put("should_delete", true);
			result = db.update("files", contentValues,
					whereClause.selection, whereClause.selectionArgs);
		}

		return result;
	}
}
