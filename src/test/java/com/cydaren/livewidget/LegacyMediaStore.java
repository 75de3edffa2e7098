package com.cydaren.livewidget;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The audio table of the media store as a phone keeps it for an app that targets API 23: the
 * app names the file by its path. (Robolectric's own media store takes only what newer apps
 * may write.)
 */
public class LegacyMediaStore extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The database is in memory, so each provider set up for a test starts with an empty
		// table.
		db = SQLiteDatabase.create(null);
		// The columns must cover every value the app inserts.
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
				+ " artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A cursor that crosses processes finds a column whatever the case of its name.
		return new CursorWrapper(db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)) {
			@Override
			public int getColumnIndex(String columnName) {
				String[] names = getColumnNames();
				for (int i = 0; i < names.length; i++)
					if (names[i].equalsIgnoreCase(columnName))
						return i;
				return -1;
			}
		};
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id goes after the caller's Uri, e.g. .../audio/media plus row 1 gives
		// .../audio/media/1.
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The Uri is ignored: every update and delete goes to the one audio table, filtered only
		// by the selection.
		return db.update("audio", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
