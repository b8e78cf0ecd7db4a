package com.yy.yyalbum.im.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.db.tables.MessageTable;
import com.yy.yyalbum.netreq.NetModel;

/**
 * The messages of the logged-in user's database, and the chat timeline built from them. Every call
 * reads the current user database; while logged out there is none and calls return null or 0.
 */
public class HistoryProvider extends ContentProvider {
	public static final String AUTHORITY = "com.yy.yyalbum.provider.history";
	public static final Uri MESSAGE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	public static final Uri MESSAGE_CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/messages/");
	public static final Uri CHAT_TIMELINE_RECORD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/timeline");

	/**
	 * Only "messages/#" and "timeline" match. Any other URI, MESSAGE_CONTENT_URI included, works
	 * on the whole messages table.
	 */
	private static final int MESSAGE_ID = 1;
	private static final int TIMELINE = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "messages/#", MESSAGE_ID);
		sMatcher.addURI(AUTHORITY, "timeline", TIMELINE);
	}

	/**
	 * One row per chat with IM messages: its latest message (columns 0-12 of the messages table),
	 * then chat_name, msg_top, new_msg_notify, the unread count and the contact's phone
	 * (ChatListAdapter.ChatRecord reads them by index). Pinned chats first, then the newest.
	 * Of messages with the same latest time (the server stamps whole seconds), the newest row (the
	 * highest _id) is the latest; chats tie the same way.
	 */
	private static final String TIMELINE_SQL = "SELECT m." + MessageTable.COLUMNS_0_12.replace(",", ",m.") +
			",c.chat_name,c.msg_top,c.new_msg_notify" +
			",(SELECT COUNT(_id) FROM messages WHERE chat_id = m.chat_id AND status = 8 AND type = 0)" +
			",ci.phone" +
			" FROM (SELECT MAX(_id) AS last_id FROM messages l WHERE type = 0" +
			" AND time = (SELECT MAX(time) FROM messages WHERE type = 0 AND chat_id = l.chat_id) GROUP BY chat_id) t" +
			" JOIN messages m ON m._id = t.last_id" +
			" LEFT JOIN chats c ON c.chat_id = m.chat_id" +
			" LEFT JOIN contact_info ci ON (ci.uid & 4294967295) = m.chat_id" +
			" ORDER BY c.msg_top DESC, m.time DESC, m._id DESC";

	/**
	 * Null while logged out. Every caller returns null or 0 in that case.
	 */
	static SQLiteDatabase db() {
		return YYAlbumApplication.instance().getModel(NetModel.class).getUserDatabase();
	}

	/** The selection, narrowed to the row of an id URI when byId. */
	static String where(boolean byId, String column, String selection) {
		if (!byId) {
			return selection;
		}
		// Example: where(true, "_id", "status = ?") gives "_id = ? AND (status = ?)". The
		// parentheses keep an OR in the caller's selection from widening past the id.
		return column + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	static String[] whereArgs(boolean byId, Uri uri, String[] selectionArgs) {
		if (!byId) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id from the URI goes first to fill the leading "column = ?". Example: messages/42
		// with {"8"} gives {"42", "8"}.
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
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
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		Cursor cursor;
		int match = sMatcher.match(uri);
		if (match == TIMELINE) {
			// The timeline takes no arguments, so projection, selection, selectionArgs and
			// sortOrder are ignored here.
			cursor = db.rawQuery(TIMELINE_SQL, null);
		} else {
			boolean byId = match == MESSAGE_ID;
			// sortOrder may carry a LIMIT, e.g. "_id DESC limit 10"
			cursor = db.query(MessageTable.TABLE_NAME, projection, where(byId, "_id", selection),
					whereArgs(byId, uri, selectionArgs), null, null, sortOrder);
		}
		// Registered on the queried URI. notifyChanged reaches both message and timeline cursors.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		long id = db.insert(MessageTable.TABLE_NAME, null, values);
		notifyChanged();
		return ContentUris.withAppendedId(MESSAGE_CONTENT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		if (db == null) {
			return 0;
		}
		boolean byId = sMatcher.match(uri) == MESSAGE_ID;
		int count = db.update(MessageTable.TABLE_NAME, values, where(byId, "_id", selection),
				whereArgs(byId, uri, selectionArgs));
		// Nothing is notified when no row matched.
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		if (db == null) {
			return 0;
		}
		boolean byId = sMatcher.match(uri) == MESSAGE_ID;
		int count = db.delete(MessageTable.TABLE_NAME, where(byId, "_id", selection),
				whereArgs(byId, uri, selectionArgs));
		if (count > 0) {
			notifyChanged();
		}
		return count;
	}

	/** Tells the open chat (messages) and the chat list (timeline) to reload. */
	private void notifyChanged() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(MESSAGE_CONTENT_URI, null);
		cr.notifyChange(CHAT_TIMELINE_RECORD_CONTENT_URI, null);
	}
}
