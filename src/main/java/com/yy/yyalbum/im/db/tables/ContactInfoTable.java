/*
 * Creates the contact_info table keyed by uid; IF NOT EXISTS makes onCreate do nothing when the
 * table is already there.
 */
package com.yy.yyalbum.im.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Users known to the chats, by uid.
 */
public class ContactInfoTable {
	public static final String TABLE_NAME = "contact_info";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"uid INTEGER PRIMARY KEY," +
				"name TEXT," +
				"other_name TEXT," +
				"head_icon_url TEXT," +
				"phone TEXT," +
				"remark TEXT," +
				"email TEXT" +
				")");
	}
}
