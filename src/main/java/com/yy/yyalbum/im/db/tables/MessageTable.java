package com.yy.yyalbum.im.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Chat messages. Readers take rows by column index (MessageUtils.COL_IDX_*), so the column order
 * is fixed. type 0 is an IM message and is the default.
 */
public class MessageTable {
	public static final String TABLE_NAME = "messages";
	/** Columns 0-12, in table order. */
	public static final String COLUMNS_0_12 = "_id,chat_id,type,uid,seq,direction,status,content,shared_1,shared_2,time,shared_3,shared_4";

	/**
	 * AUTOINCREMENT never reuses an _id, so the highest _id is the newest row; the timeline query
	 * relies on this to break time ties. prev_seq and server_seq come after column 12 so the
	 * indexes read through COLUMNS_0_12 do not shift.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"chat_id INTEGER NOT NULL," +
				"type INTEGER NOT NULL DEFAULT 0," +
				"uid INTEGER," +
				"seq INTEGER," +
				"direction INTEGER," +
				"status INTEGER," +
				"content TEXT," +
				"shared_1 INTEGER," +      // task id
				"shared_2 TEXT," +         // path
				"time INTEGER," +
				"shared_3 INTEGER," +      // network type
				"shared_4 INTEGER," +      // traffic total
				"prev_seq INTEGER DEFAULT 0," +
				"server_seq INTEGER DEFAULT 0" +
				")");
		// the chat list's query looks up each chat's latest message by these
		db.execSQL("CREATE INDEX IF NOT EXISTS messages_chat_type_time_idx ON " + TABLE_NAME + " (chat_id, type, time)");
	}
}
