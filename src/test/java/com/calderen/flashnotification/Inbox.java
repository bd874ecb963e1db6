/*
 * Serves content-provider calls from one static in-memory SQLite database, which create() must
 * build before any query, insert, delete or update reaches it, since db is null until then. Each
 * call takes the URI's last path segment as the table name and passes its other arguments on to
 * SQLiteDatabase, so the tests seed and read rows with plain SQL semantics.
 */
package com.calderen.flashnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's call log (table calls) and SMS inbox (table inbox), as content providers the tests
 * register; queries run for real on an in-memory database.
 */
public class Inbox extends ContentProvider {
	/**
	 * Shared by every provider instance and by the tests; each create() replaces it, so rows from
	 * an earlier database are gone.
	 */
	static SQLiteDatabase db;

	static void create() {
		// A null path makes the database live in memory only.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (name TEXT, numberlabel TEXT, type INTEGER, new INTEGER)");
		db.execSQL("CREATE TABLE inbox (body TEXT, read INTEGER)");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// A URI ending in /calls queries table calls; no grouping or having clause is ever
		// applied.
		return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db.insert(uri.getLastPathSegment(), null, values);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(uri.getLastPathSegment(), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(uri.getLastPathSegment(), values, selection, args);
	}
}
