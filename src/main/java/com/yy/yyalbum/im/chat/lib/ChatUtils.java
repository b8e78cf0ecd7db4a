/*
 * Reads and writes chat rows through the chat content provider, and packs chat ids into 64-bit
 * longs. Lookups query by chat id, map the row into a YYChat with cursor2data and close the cursor
 * afterwards. The sequence getters and setters each touch a single column of that same row.
 * getOrCreate combines chatByChatId and createSingleChat so that MessageUtils has a chat row
 * before it stores messages. batchUpdateChats and cursor2data are the two ends of the full row
 * mapping, so they must agree on column names and on how the chat setting flags are encoded.
 */
package com.yy.yyalbum.im.chat.lib;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.os.RemoteException;
import android.util.Log;

import com.yy.yyalbum.im.datatypes.YYChat;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.db.provider.ChatProvider;
import com.yy.yyalbum.im.db.provider.HistoryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ChatUtils {
	private static final String LOG_TAG = "ChatUtils";

	/**
	 * chat id storage: [64 bits long, the higher 32 is timestamp, the lower 32
	 * is uid or sid]
	 */
	public static long genChatIdByUid(int uid) {
		// Masking keeps the uid's 32 bits without sign extension, so uid -1 gives 4294967295, and
		// the upper half read by getTimeStampFromChatId is 0.
		return ((long) uid & 0xFFFFFFFFL);
	}

	public static long genChatIdBySidTimestamp(int sid, int timestamp) {
		// Example: sid 5 and timestamp 2 give (2 << 32) | 5 = 8589934597. Both halves are masked
		// first, so a negative sid cannot fill the timestamp half with sign bits.
		return ((((long) timestamp) & 0xFFFFFFFFL) << 32) | (((long) sid) & 0xFFFFFFFFL);
	}

	public static int getUidFromChatId(long chatId) {
		// The int cast keeps only the lower 32 bits, which is the same value getSidFromChatId
		// returns; the timestamp half is dropped.
		return (int) (chatId);
	}

	public static int getSidFromChatId(long chatId) {
		return (int) (chatId & 0xFFFFFFFFL);
	}

	public static int getTimeStampFromChatId(final long groupid) {
		// The shift and int cast return the upper 32 bits unchanged, so 8589934597 gives 2.
		return (int) (groupid >> 32);
	}

	/**
	 * Columns are read by name from the current row, so the cursor must already be positioned;
	 * both _id and chatId take chat_id.
	 */
	public static YYChat cursor2data(final Cursor cursor) {
		YYChat ret = new YYChat();
		ret._id = cursor.getLong(cursor.getColumnIndex("chat_id"));
		ret.chatId = cursor.getLong(cursor.getColumnIndex("chat_id"));
		ret.chatName = cursor.getString(cursor.getColumnIndex("chat_name"));
		ret.lastActiveTime = cursor.getLong(cursor.getColumnIndex("last_active_time"));
		ret.lastContentId = cursor.getLong(cursor.getColumnIndex("last_content_id"));
		ret.lastContentType = cursor.getInt(cursor.getColumnIndex("last_content_type"));
		ret.sendSeq = cursor.getInt(cursor.getColumnIndex("send_seq"));
		ret.sendAckSeq = cursor.getInt(cursor.getColumnIndex("ack_seq"));
		ret.receiveSeq = cursor.getInt(cursor.getColumnIndex("receive_seq"));
		// msg_top is stored as 1 for true. new_msg_notify is inverted, so a stored 0 sets
		// mChatSetting[2] to true, and batchUpdateChats writes it back the same way.
		ret.mChatSetting[1] =
				cursor.getInt(cursor.getColumnIndex("msg_top")) == 1 ? true : false;
		ret.mChatSetting[2] =
				cursor.getInt(cursor.getColumnIndex("new_msg_notify")) == 0 ? true : false;
		return ret;
	}

	/**
	 * Returns null when the provider gives no cursor or no row for the id.
	 */
	public static YYChat chatByChatId(final Context context, final long chatId) {
		YYChat chat = null;
		Cursor cursor = null;

		cursor =
				context.getContentResolver().query(
						ContentUris.withAppendedId(ChatProvider.CHAT_CONTENT_CID_URI_BASE, chatId), null, null, null,
						null);
		if (cursor != null && cursor.moveToFirst()) {
			chat = cursor2data(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return chat;
	}

	public static String getChatNameByChatId(final Context context, final long chatId) {
		String chatName = null;
		YYChat chat = null;
		Cursor cursor =
				context.getContentResolver().query(
						ContentUris.withAppendedId(ChatProvider.CHAT_CONTENT_CID_URI_BASE, chatId), null, null, null,
						null);
		if (cursor != null && cursor.moveToFirst()) {
			chat = cursor2data(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}

		if (chat != null) {
			chatName = chat.chatName;
		}

		return chatName;
	}

	/*
	 * find YYChat by selection 'chat_id', and return a seqId for usage
	 */
	public static int getChatSendSeq(final Context context, final long chatId) {
		// Returns 1 when no chat row matches, unlike getChatAckSeq (0) and
		// getOne2OneChatReceiveSeq (-1).
		int seqId = 1;

		Cursor cursor =
				context.getContentResolver().query(ChatProvider.CHAT_CONTENT_URI, null,
						"chat_id = ?", new String[] {
							String.valueOf(chatId)
						}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				seqId = cursor.getInt(cursor.getColumnIndex("send_seq"));
			}
			cursor.close();
		}
		return seqId;
	}

	/**
	 * Only send_seq is sent, selected by chat_id; call getOrCreate beforehand when the row may not
	 * exist yet.
	 */
	public static void updateOne2OneChatSendSeq(final Context context, final long chatId, final int seqId) {
		ContentValues val = new ContentValues();
		val.put("send_seq", seqId);
		context.getContentResolver().update(ChatProvider.CHAT_CONTENT_URI, val, "chat_id = ?",
				new String[] {
					String.valueOf(chatId)
				});
	}

	/*
	 * @return: 0, means no acked seq found in this chat; > 0, the acked seq
	 * id;
	 */
	public static int getChatAckSeq(final Context context, final long chatId) {
		int ackSeqId = 0;

		Cursor cursor =
				context.getContentResolver().query(ChatProvider.CHAT_CONTENT_URI, null,
						"chat_id = ? ", new String[] {
							String.valueOf(chatId)
						}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ackSeqId = cursor.getInt(cursor.getColumnIndex("ack_seq"));
			}
			cursor.close();
		}
		return ackSeqId;
	}

	public static void updateChatAckSeq(final Context context, final long chatId, final int seqId) {
		ContentValues val = new ContentValues();
		val.put("ack_seq", seqId);
		context.getContentResolver().update(ChatProvider.CHAT_CONTENT_URI, val, "chat_id = ?",
				new String[] {
					String.valueOf(chatId)
				});
	}

	public static int getOne2OneChatReceiveSeq(final Context context, final long chatId) {
		// -1 marks that no chat row was found.
		int seqId = -1;

		Cursor cursor =
				context.getContentResolver().query(ChatProvider.CHAT_CONTENT_URI, null,
						"chat_id = ? ", new String[] {
							String.valueOf(chatId)
						}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				seqId = cursor.getInt(cursor.getColumnIndex("receive_seq"));
			}
			cursor.close();
		}
		return seqId;
	}

	public static void updateOne2OneChatReceiveSeq(final Context context, final long chatId, final int seqId) {
		ContentValues val = new ContentValues();
		val.put("receive_seq", seqId);
		context.getContentResolver().update(ChatProvider.CHAT_CONTENT_URI, val, "chat_id = ?",
				new String[] {
					String.valueOf(chatId)
				});
	}

	/*
	 * insert a new chat row with the given chat id and an empty name,
	 * return true if the batch was applied
	 */
	public static boolean createSingleChat(final Context context, final long chatId, final int uid) {
		// Stays false when context is null or when the batch throws one of the three caught
		// exceptions; any other exception reaches the caller.
		boolean isSucc = false;

		if (context != null) {
			Log.d(LOG_TAG, "createSingleChat: chatId = " + chatId + ", uid = " + uid);
			List<Integer> uids = new ArrayList<Integer>();
			uids.add(uid);

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Only chat_id and an empty chat_name are given, so the other columns take the table's
			// defaults.
			ops.add(ContentProviderOperation.newInsert(ChatProvider.CHAT_CONTENT_URI).withValue(
					"chat_id", chatId).withValue("chat_name", "").build());

			try {
				// This authority must match the one in ChatProvider.CHAT_CONTENT_URI for the
				// insert to reach the chat table.
				context.getContentResolver().applyBatch("com.yy.yyalbum.provider.chat", ops);
				isSucc = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return isSucc;
	}

	public static YYChat getOrCreate(Context context, long chat_id, int _uid) {
		Log.d(LOG_TAG, "chatUtils will getOrCreate new YYChat with chatId " + chat_id);
		YYChat chat = ChatUtils.chatByChatId(context, chat_id);
		// Success is judged by reading the row again, so the result is null if the insert left no
		// row; the MessageUtils callers turn that null into IllegalStateException.
		if (chat == null) {
			ChatUtils.createSingleChat(context, chat_id, _uid);
			chat = ChatUtils.chatByChatId(context, chat_id);
		}

		return chat;
	}

	/**
	 * Writes only the name and last-content fields of the row selected by chat.chatId; sequence
	 * numbers and settings stay as stored.
	 */
	public static void updateChat(final Context context, YYChat chat) {
		ContentValues cv = new ContentValues();
		cv.put("chat_name", chat.chatName);
		cv.put("last_active_time", chat.lastActiveTime);
		cv.put("last_content_id", chat.lastContentId);
		cv.put("last_content_type", chat.lastContentType);
		context.getContentResolver().update(ChatProvider.CHAT_CONTENT_URI, cv, "chat_id = ?",
					new String[] { String.valueOf(chat.chatId) });
	}

	/*
	 * generate hash value for member list, [member list must be not null] first
	 * sort the member list, then call hashCode() to generate hash value
	 */
	public static int genHashByUids(final List<Integer> uidList) {
		int hash = 0;

		if (uidList == null) {
			throw new IllegalArgumentException("Member list must be not null!");
		}

		// The sort runs in place on the caller's list, which makes the hash independent of input
		// order. [3,1] becomes [1,3], and List.hashCode gives 31*(31*1+1)+3 = 995.
		Collections.sort(uidList);
		hash = uidList.hashCode();
		return hash;
	}

	/*
	 * call YYChats query provider check if YYChat exists
	 */
	public static boolean isChatExist(final Context context, final long chatId) {
		Cursor cur =
				context.getContentResolver().query(
						ContentUris.withAppendedId(ChatProvider.CHAT_CONTENT_CID_URI_BASE, chatId), null, null, null,
						null);
		// A null cursor counts as not existing.
		boolean isExist = (cur == null || cur.getCount() == 0) ? false : true;
		if (cur != null) {
			cur.close();
		}
		return isExist;
	}

	/*
	 * remove the chat row with the given chat id
	 */
	public static void removeChat(final Context context, final long chatId) {
		// Only the chat row is deleted; its messages are in the history provider and are removed
		// by MessageUtils.clearByChatId.
		ContentResolver cr = context.getContentResolver();
		cr.delete(ChatProvider.CHAT_CONTENT_URI, "chat_id=?", new String[] {
			String.valueOf(chatId)
		});
	}

	public static HashMap<Long, YYChat> YYChatsByChatIds(final Context context, final Collection<Long> chatIds) {
		HashMap<Long, YYChat> yychats = null;

		// Null or empty input returns null, not an empty map, so callers must check for null.
		if (chatIds == null || chatIds.isEmpty()) {
			return yychats;
		}

		yychats = new HashMap<Long, YYChat>();
		StringBuilder selection = new StringBuilder();
		selection.append("chat_id").append(" IN (");
		int size = chatIds.size();
		int index = 0;
		// The ids are written into the SQL text rather than bound as arguments; longs need no
		// quoting. For example, {7, 9} gives chat_id IN (7,9).
		for (long chatId : chatIds) {
			selection.append(chatId);
			++index;
			if (index < size) {
				selection.append(",");
			}
		}
		selection.append(")");
		Cursor cursor =
				context.getContentResolver().query(ChatProvider.CHAT_CONTENT_URI, null, selection.toString(), null,
						null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					YYChat yychat = cursor2data(cursor);
					// Ids with no row are absent from the map, and the keys come from each row's
					// chat_id.
					yychats.put(yychat.chatId, yychat);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return yychats;
	}

	public static YYMessage loadLastMessage(Context context, long chatId) {
		YYMessage chatMsg = null;
		// The LIMIT is appended to the sort order, so at most the newest message by time is
		// returned. MessageUtils.cursor2data reads by column position, so the full default
		// projection is needed here.
		Cursor cursor = context.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null,
				"chat_id = ? ", new String[] {
					String.valueOf(chatId)
				}, "time DESC LIMIT 1 OFFSET 0");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				chatMsg = MessageUtils.cursor2data(cursor);
			}
			cursor.close();
		}
		return chatMsg;
	}

	/**
	 * Wraps one chat in a list for batchUpdateChats and returns its result.
	 */
	public static boolean insertChats(Context context, YYChat chat) {
		ArrayList<YYChat> yychats = new ArrayList<YYChat>();
		yychats.add(chat);
		return batchUpdateChats(context, yychats);
	}

	public static boolean batchUpdateChats(Context context, Collection<YYChat> yychats) {
		boolean res = true;

		// Null or empty input counts as success, with nothing written.
		if (yychats == null || yychats.isEmpty()) {
			return res;
		}

		int count = yychats.size();
		ContentValues[] cvArray = new ContentValues[count];
		int index = 0;
		for (YYChat yychat : yychats) {
			ContentValues cv = new ContentValues();
			cv.put("chat_id", yychat.chatId);
			cv.put("chat_name", yychat.chatName);
			cv.put("last_active_time", yychat.lastActiveTime);
			cv.put("last_content_id", yychat.lastContentId);
			cv.put("last_content_type", yychat.lastContentType);
			// The settings are encoded the way cursor2data decodes them: msg_top is 1 for true,
			// and new_msg_notify is 0 for true.
			cv.put("msg_top", yychat.mChatSetting[1] ? 1 : 0);
			cv.put("new_msg_notify",
					yychat.mChatSetting[2] ? 0 : 1);
			cv.put("send_seq", yychat.sendSeq);
			cv.put("receive_seq", yychat.receiveSeq);
			// sendAckSeq maps to ack_seq, matching cursor2data.
			cv.put("ack_seq", yychat.sendAckSeq);
			cv.put("__sql_insert_or_replace__", true);
			cvArray[index++] = cv;
		}
		int ret = context.getContentResolver().bulkInsert(ChatProvider.CHAT_CONTENT_URI, cvArray);
		if (ret != count) {
			Log.e(LOG_TAG, "batchUpdateChats partial failed, succ:" + ret + ", total:" + count);
		}

		// True only when the provider reports every row inserted; with 3 of 4, the error is logged
		// and false is returned.
		res = (ret == count);
		return res;
	}
}
