package com.yy.yyalbum.im.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * One row per chat. ack_seq 0 means nothing acked yet; receive_seq -1 means not known yet;
 * new_msg_notify 0 means notifications on.
 */
public class ChatTable {
	public static final String TABLE_NAME = "chats";

	/**
	 * IF NOT EXISTS makes a second call on an existing database leave the table and its rows as
	 * they are. chat_id is the primary key, so a second insert of the same chat fails unless it is
	 * done as a replace.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"chat_id INTEGER PRIMARY KEY," +
				"chat_name TEXT DEFAULT ''," +
				"last_active_time INTEGER DEFAULT 0," +
				"last_content_id INTEGER DEFAULT 0," +
				"last_content_type INTEGER DEFAULT 0," +
				"send_seq INTEGER DEFAULT 0," +
				"ack_seq INTEGER DEFAULT 0," +
				"receive_seq INTEGER DEFAULT -1," +
				"msg_top INTEGER DEFAULT 0," +
				"new_msg_notify INTEGER DEFAULT 0" +
				")");
	}
}
