/*
 * Reads and writes chat contacts in the contact table of the per-user database from NetModel.
 * Every method first fetches that database and does nothing when it is null. In that case reads
 * return null and writes are dropped.
 */
package com.yy.yyalbum.im.chat.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.db.tables.ContactInfoTable;
import com.yy.yyalbum.netreq.NetModel;

/**
 * Chat contacts stored in the logged-in user's database (none while logged out).
 */
public class ContactInfoUtils {

	/**
	 * Fetched on each call, not cached, so a logout or a user switch takes effect on the next
	 * call.
	 */
	private static SQLiteDatabase db() {
		return YYAlbumApplication.instance().getModel(NetModel.class).getUserDatabase();
	}

	/** The stored contact, or null. */
	public static ContactInfoStruct getFriendInfo(Context context, int uid) {
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		ContactInfoStruct info = null;
		// The column order here sets the cursor indexes 0 to 6 that are read below; the two lists
		// must change together.
		Cursor cursor = db.query(ContactInfoTable.TABLE_NAME,
				new String[] { "uid", "name", "head_icon_url", "other_name", "phone", "remark", "email" },
				"uid = ?", new String[] { String.valueOf(uid) }, null, null, null);
		// Only the first matching row is read; no match leaves info null.
		if (cursor.moveToFirst()) {
			info = new ContactInfoStruct();
			info.uid = cursor.getInt(0);
			info.name = cursor.getString(1);
			info.headIconUrl = cursor.getString(2);
			info.othername = cursor.getString(3);
			info.phone = cursor.getString(4);
			info.remark = cursor.getString(5);
			info.email = cursor.getString(6);
		}
		// Closed on both the found and not-found paths before the method returns.
		cursor.close();
		return info;
	}

	/** Stores the contacts, replacing those with the same uid. */
	public static void addOrUpdateUserInfos(Context context, ContactInfoStruct[] infos) {
		SQLiteDatabase db = db();
		if (db == null) {
			return;
		}
		// Each contact is inserted as its own statement; the Context parameter is not used.
		for (ContactInfoStruct info : infos) {
			ContentValues cv = new ContentValues();
			cv.put("uid", info.uid);
			cv.put("name", info.name);
			cv.put("head_icon_url", info.headIconUrl);
			cv.put("other_name", info.othername);
			cv.put("phone", info.phone);
			cv.put("remark", info.remark);
			cv.put("email", info.email);
			// CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts the
			// new values, so fields not given here come back empty or at their defaults.
			db.insertWithOnConflict(ContactInfoTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
