package com.yy.yyalbum.im.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unsent text of each chat, by chat id.
 */
public class DraftPreferences {
	private static final String PREFS_NAME = "im_draft";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveDraft(Context context, long chatId, String draft) {
		// The key is the chat id in decimal. commit writes synchronously, so the calling thread
		// waits for the disk.
		prefs(context).edit().putString(String.valueOf(chatId), draft).commit();
	}

	/** The draft, or null when there is none. */
	public static String getDraft(Context context, long chatId) {
		return prefs(context).getString(String.valueOf(chatId), null);
	}

	public static void removeDraft(Context context, long chatId) {
		// Uses the same decimal key as saveDraft, and writes synchronously.
		prefs(context).edit().remove(String.valueOf(chatId)).commit();
	}
}
