/*
 * Serves the chats table of the current user's database through content URIs. A URI ending in a
 * numeric chat id works on that one row; any other URI works on the whole table with the caller's
 * selection. Each operation gets the database from HistoryProvider.db() and returns null or 0 when
 * there is none. Id URIs are narrowed with HistoryProvider.where and whereArgs, which put the chat
 * id first among the arguments. A write that changes rows notifies both the chats URI and the
 * message timeline URI.
 */
package com.yy.yyalbum.im.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.yy.yyalbum.im.db.tables.ChatTable;

/**
 * The chats of the logged-in user's database: all of them, or one by chat id.
 */
public class ChatProvider extends ContentProvider {
	public static final String AUTHORITY = "com.yy.yyalbum.provider.chat";
	public static final Uri CHAT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chats");
	public static final Uri CHAT_CONTENT_CID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/chats/");
	/** A bulkInsert row carrying this key true replaces the chat with the same chat_id. */
	private static final String KEY_INSERT_OR_REPLACE = "__sql_insert_or_replace__";

	/**
	 * Only the id pattern is registered, so the plain chats URI gives NO_MATCH and is treated as a
	 * whole-table request.
	 */
	private static final int CHAT_ID = 1;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "chats/#", CHAT_ID);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = HistoryProvider.db();
		if (db == null) {
			return null;
		}
		boolean byId = sMatcher.match(uri) == CHAT_ID;
		// For an id URI, chats/42 with selection "msg_top = ?" and args {"1"} becomes "chat_id = ?
		// AND (msg_top = ?)" with {"42", "1"}.
		Cursor cursor = db.query(ChatTable.TABLE_NAME, projection, HistoryProvider.where(byId, "chat_id", selection),
				HistoryProvider.whereArgs(byId, uri, selectionArgs), null, null, sortOrder);
		// Registering the request URI lets this cursor's observers hear the notifications sent by
		// notifyChanged.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = HistoryProvider.db();
		if (db == null) {
			return null;
		}
		// chat_id is declared INTEGER PRIMARY KEY, which SQLite uses as the row id, so the id
		// returned here is the chat_id of the inserted row.
		long id = db.insert(ChatTable.TABLE_NAME, null, values);
		notifyChanged();
		return ContentUris.withAppendedId(CHAT_CONTENT_CID_URI_BASE, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = HistoryProvider.db();
		if (db == null) {
			return 0;
		}
		int count = 0;
		// The whole batch is one transaction. A plain insert that fails returns -1 and is not
		// counted, and the other rows still commit.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// Working on a copy leaves the caller's values unchanged. It also keeps the marker
				// key out of the column list, since the table has no such column.
				ContentValues cv = new ContentValues(v);
				// getAsBoolean gives null when the key is absent, so such rows take the plain
				// insert. With CONFLICT_REPLACE, an existing row with the same chat_id is deleted
				// first, so columns not given fall back to their defaults.
				Boolean replace = cv.getAsBoolean(KEY_INSERT_OR_REPLACE);
				cv.remove(KEY_INSERT_OR_REPLACE);
				if ((Boolean.TRUE.equals(replace)
						? db.insertWithOnConflict(ChatTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
						: db.insert(ChatTable.TABLE_NAME, null, cv)) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Observers are told once per batch, and not at all when no row went in.
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = HistoryProvider.db();
		if (db == null) {
			return 0;
		}
		boolean byId = sMatcher.match(uri) == CHAT_ID;
		int count = db.update(ChatTable.TABLE_NAME, values, HistoryProvider.where(byId, "chat_id", selection),
				HistoryProvider.whereArgs(byId, uri, selectionArgs));
		// An update that matched no rows sends no notification.
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = HistoryProvider.db();
		if (db == null) {
			return 0;
		}
		boolean byId = sMatcher.match(uri) == CHAT_ID;
		int count = db.delete(ChatTable.TABLE_NAME, HistoryProvider.where(byId, "chat_id", selection),
				HistoryProvider.whereArgs(byId, uri, selectionArgs));
		// The same applies to deletes: no rows removed means no notification.
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	/** Chat names and settings show in the chat list, so it reloads too. */
	private void notifyChanged() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(CHAT_CONTENT_URI, null);
		cr.notifyChange(HistoryProvider.CHAT_TIMELINE_RECORD_CONTENT_URI, null);
	}
}
