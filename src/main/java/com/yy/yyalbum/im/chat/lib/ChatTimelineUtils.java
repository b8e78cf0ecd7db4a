package com.yy.yyalbum.im.chat.lib;

import android.content.ContentValues;
import android.content.Context;

import com.yy.yyalbum.im.db.provider.HistoryProvider;

public class ChatTimelineUtils {

	/**
	 * Marks the chat's unread messages (status 8) read (status 7); the chat list's unread count is
	 * the number of status 8 messages.
	 */
	public static void updateUnreadedMsgCount(Context context, long chatId) {
		ContentValues cv = new ContentValues();
		cv.put("status", 7);
		// Only this chat's status 8 rows change; rows with other statuses are left alone.
		context.getContentResolver().update(HistoryProvider.MESSAGE_CONTENT_URI, cv, "chat_id = ? AND status = ?",
				new String[] { String.valueOf(chatId), String.valueOf(8) });
	}
}
