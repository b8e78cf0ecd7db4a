/*
 * Stores chat messages in the history content provider and maps its rows to YYMessage objects.
 * Rows are read back by cursor2data using the COL_IDX column positions, while writes use column
 * names and put path in shared_2 and taskId in shared_1. createMessage inserts without checking,
 * whereas saveMessage skips a message already stored with the same seq and uid. The methods ending
 * in WithChatId first make sure the chat row exists through ChatUtils.getOrCreate. Updates and
 * deletes by message id go through applyBatch on the history authority, and both unread counters
 * filter on the same status and type values.
 */
package com.yy.yyalbum.im.chat.lib;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.yy.yyalbum.im.datatypes.ChatListItem;
import com.yy.yyalbum.im.datatypes.YYChat;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.db.provider.HistoryProvider;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

public class MessageUtils {
	/**
	 * These are the column positions in a full-projection cursor; cursor2data depends on this
	 * order, so the default projection must keep it.
	 */
	public static final int COL_IDX_ID = 0;
	public static final int COL_IDX_CHAT_ID = 1;
	public static final int COL_IDX_TYPE = 2;
	public static final int COL_IDX_UID = 3;
	public static final int COL_IDX_SEQ = 4;
	public static final int COL_IDX_DIRECTION = 5;
	public static final int COL_IDX_STATUS = 6;
	public static final int COL_IDX_CONTENT = 7;
	public static final int COL_IDX_TASK_ID = 8;
	public static final int COL_IDX_PATH = 9;
	public static final int COL_IDX_TIME = 10;
	public static final int COL_IDX_NETWORK_TYPE = 11;
	public static final int COL_IDX_TRAFFIC_TOTAL = 12;
	public static final int COL_IDX_PREV_SEQ = 13;
	public static final int COL_IDX_SERVER_SEQ = 14;

	public static YYMessage cursor2data(Cursor cur) {
		String content = cur.getString(COL_IDX_CONTENT);
		// The object comes from YYMessage.getInstance given the content, and the common fields are
		// then filled in from the row.
		YYMessage ret = YYMessage.getInstance(content);
		ret.id = cur.getLong(COL_IDX_ID);
		ret.chatId = cur.getLong(COL_IDX_CHAT_ID);
		ret.uid = cur.getInt(COL_IDX_UID);
		ret.seq = cur.getInt(COL_IDX_SEQ);
		ret.direction = cur.getInt(COL_IDX_DIRECTION);
		ret.status = cur.getInt(COL_IDX_STATUS);
		ret.content = content;
		// path is read at index 9, while writes store it in shared_2, so that position must be
		// shared_2 for stored paths to come back.
		ret.path = cur.getString(COL_IDX_PATH);
		// taskId is looked up by name, so its position need not match COL_IDX_TASK_ID. The type,
		// network type and traffic columns are not read.
		ret.taskId = cur.getLong(cur.getColumnIndex("shared_1"));
		ret.time = cur.getLong(COL_IDX_TIME);
		ret.prevSeq = cur.getInt(COL_IDX_PREV_SEQ);
		ret.serverSeq = cur.getInt(COL_IDX_SERVER_SEQ);
		return ret;
	}

	public static long createMessage(final Context context, final YYMessage message) {
		ContentValues cv = new ContentValues();
		// The check runs before any write, so a zero chat id never reaches the provider.
		if (message.chatId == 0) {
			throw new IllegalArgumentException("Chat id must not be 0!");
		}
		cv.put("chat_id", message.chatId);
		cv.put("uid", message.uid);
		cv.put("seq", message.seq);
		cv.put("direction", message.direction);
		cv.put("status", message.status);
		cv.put("content", message.content);
		cv.put("shared_2", message.path);
		cv.put("shared_1", message.taskId);
		cv.put("time", message.time);
		cv.put("prev_seq", message.prevSeq);
		cv.put("server_seq", message.serverSeq);
		Uri uri = context.getContentResolver().insert(HistoryProvider.MESSAGE_CONTENT_URI, cv);
		// The new row id, parsed from the returned URI, is also stored on the message so that
		// later update or delete calls can target it.
		long newId = ContentUris.parseId(uri);
		message.id = newId;
		return message.id;
	}

	public static long saveMessage(final Context context, final YYMessage message) {
		long newId = -1;
		ContentValues cv = new ContentValues();
		if (message.chatId == 0) {
			throw new IllegalArgumentException("Chat id must not be 0!");
		}
		// Duplicates are found by seq and uid only, so the same seq from the same sender in
		// another chat is also skipped.
		if (!isMessageExist(context, message)) {
			cv.put("chat_id", message.chatId);
			cv.put("uid", message.uid);
			cv.put("seq", message.seq);
			cv.put("direction", message.direction);
			cv.put("status", message.status);
			cv.put("content", message.content);
			cv.put("shared_2", message.path);
			cv.put("shared_1", message.taskId);
			cv.put("time", message.time);
			cv.put("prev_seq", message.prevSeq);
			cv.put("server_seq", message.serverSeq);
			Uri uri = context.getContentResolver().insert(HistoryProvider.MESSAGE_CONTENT_URI, cv);
			if (uri != null) {
				newId = ContentUris.parseId(uri);
				message.id = newId;
			}
		}
		// -1 means nothing was inserted, either because the message was a duplicate or because
		// insert gave no URI; message.id is then unchanged.
		return newId;
	}

	public static void update(final Context context, final YYMessage msg) throws RemoteException, OperationApplicationException {
		if (context != null) {
			if (msg.chatId == 0) {
				throw new IllegalArgumentException("Chat id must not be 0!");
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Every mapped column is overwritten from msg, so fields that should not change must
			// still hold their stored values. The row is chosen by msg.id, not by seq.
			ops.add(ContentProviderOperation
					.newUpdate(ContentUris.withAppendedId(HistoryProvider.MESSAGE_CONTENT_ID_URI_BASE, msg.id))
					.withValue("chat_id", msg.chatId)
					.withValue("uid", msg.uid)
					.withValue("seq", msg.seq)
					.withValue("direction", msg.direction)
					.withValue("status", msg.status)
					.withValue("content", msg.content)
					.withValue("shared_2", msg.path)
					.withValue("shared_1", msg.taskId)
					.withValue("time", msg.time)
					.withValue("prev_seq", msg.prevSeq)
					.withValue("server_seq", msg.serverSeq)
					.build()
				);
			context.getContentResolver().applyBatch("com.yy.yyalbum.provider.history", ops);
		}
	}

	/*
	 * only seq and uid are matched, message id and chat id are ignored
	 */
	private static boolean isMessageExist(final Context context, final YYMessage msg) {
		boolean isExist = true;

		Cursor cursor = context.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null,
				"seq = ? AND uid = ?",
				new String[] {
						String.valueOf(msg.seq), String.valueOf(msg.uid)
				}, null);

		// A null cursor is treated as not existing, which lets saveMessage insert.
		isExist = (cursor == null || cursor.getCount() == 0) ? false : true;
		if (cursor != null) {
			cursor.close();
		}
		return isExist;
	}

	public static void delete(final Context context, final ChatListItem msg) throws RemoteException, OperationApplicationException {
		if (context != null) {
			if (msg.chatId == 0) {
				throw new IllegalArgumentException("Chat id must not be 0!");
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
					.newDelete(ContentUris.withAppendedId(HistoryProvider.MESSAGE_CONTENT_ID_URI_BASE, msg.id))
					.build());
			context.getContentResolver().applyBatch("com.yy.yyalbum.provider.history", ops);
		}
	}

	public static void clearByChatId(final Context context, final long chatId) {
		if (context != null) {
			context.getContentResolver().delete(HistoryProvider.MESSAGE_CONTENT_URI, "chat_id = ?",
					new String[] {
						String.valueOf(chatId)
					});
		}
	}

	public static long saveReceivedMsgWithChatId(final Context context, final YYMessage msg, final long chatId) throws RemoteException, OperationApplicationException {
		long insertedId = -1;
		// The uid passed along is the lower 32 bits of the chat id. msg.chatId is then replaced by
		// the stored chat's id before saving, and a missing chat throws IllegalStateException.
		YYChat chat = ChatUtils.getOrCreate(context, chatId, ChatUtils.getUidFromChatId(chatId));
		if (chat != null) {
			msg.chatId = chat.chatId;
			insertedId = MessageUtils.saveMessage(context, msg);
		} else {
			throw new IllegalStateException("Create chat failed!");
		}
		return insertedId;
	}

	public static long createNewMsgWithChatId(final Context context, final YYMessage msg, final long chatId) throws RemoteException, OperationApplicationException {
		long insertedId = -1;
		// Sets up the chat the same way as saveReceivedMsgWithChatId, but the insert skips the
		// duplicate check.
		YYChat chat = ChatUtils.getOrCreate(context, chatId, ChatUtils.getUidFromChatId(chatId));
		if (chat != null) {
			msg.chatId = chat.chatId;
			insertedId = MessageUtils.createMessage(context, msg);
		} else {
			throw new IllegalStateException("Create chat failed!");
		}
		return insertedId;
	}

	public static void insertMessagesWithoutCheck(final Context context, final Vector<YYMessage> yyMsgs, long chatId) throws RemoteException, OperationApplicationException {
		if (yyMsgs != null && yyMsgs.size() > 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (YYMessage msg : yyMsgs) {
				// Every row takes the chatId argument instead of msg.chatId. No duplicate check is
				// done, and msg.id is not set from the results.
				ops.add(ContentProviderOperation.newInsert(HistoryProvider.MESSAGE_CONTENT_URI).withValue("chat_id", chatId)
						.withValue("uid", msg.uid).withValue("seq", msg.seq)
						.withValue("direction", msg.direction)
						.withValue("status", msg.status)
						.withValue("content", msg.content)
						.withValue("shared_2", msg.path)
						.withValue("shared_1", msg.taskId)
						.withValue("time", msg.time)
						.withValue("prev_seq", msg.prevSeq)
						.withValue("server_seq", msg.serverSeq)
						.build());
			}
				// All inserts go in one applyBatch call, and its exceptions reach the caller.
				context.getContentResolver().applyBatch("com.yy.yyalbum.provider.history", ops);
		}
	}

	public static YYMessage messageById(final Context context, final long id) {
		YYMessage message = null;
		Cursor cursor = context.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null,
				"_id = ?", new String[] {String.valueOf(id)}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				message = MessageUtils.cursor2data(cursor);
			}
			cursor.close();
		}

		return message;
	}

	// Get total unread count given chat id
	public static int unReadMessageNum(final Context context, final long chatId) {
		int num = 0;
		// The count is done in SQL with a COUNT(_id) projection, so the single result row holds
		// the number in column 0.
		Cursor cursor = context.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI,
				new String[] { "COUNT(_id)" },
				"chat_id = ? AND status = ? AND type = ?",
				new String[] {
						String.valueOf(chatId),
						String.valueOf(8),
						String.valueOf(0)
				}, null
		);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0);
			}
			cursor.close();
		}
		return num;
	}

	// Get unread message numbers and the chat ids having unread messages
	public static int unReadMessageNum(final Context context, Set<Long> unReadChatIds) {
		int num = 0;
		Cursor cursor = context.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI,
				new String[] { "chat_id" },
				"status = ? AND type = ?",
				new String[] {
						String.valueOf(8),
						String.valueOf(0)
				}, null);
		// Each matching row is one unread message: 3 rows in chat 7 and 1 in chat 9 return 4 and
		// add 7 and 9 to the set.
		if (cursor != null && !cursor.isAfterLast()) {
			int count = cursor.getCount();
			num = count;
			int chatId_index = cursor.getColumnIndex("chat_id");
			// The cursor starts before the first row, so moveToNext visits every row, and the set
			// keeps each chat id once.
			while (cursor.moveToNext()) {
				Long _uid = cursor.getLong(chatId_index);
				/* Using the uid as field name here, but here we keep the chat id */
				unReadChatIds.add(_uid);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return num;
	}

	public static void clear(final Context context) {
		if (context != null) {
			// A null selection deletes the message rows of all chats.
			context.getContentResolver().delete(HistoryProvider.MESSAGE_CONTENT_URI, null, null);
		}
	}

	public static void updateMessageContent(final Context context, final long msgId, final String content) {
		if (context != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
					.newUpdate(ContentUris.withAppendedId(HistoryProvider.MESSAGE_CONTENT_ID_URI_BASE, msgId))
					.withValue("content", content).build());
			// Only content changes. Failures are printed and not passed on, so the caller cannot
			// tell whether the update happened.
			try {
				context.getContentResolver().applyBatch("com.yy.yyalbum.provider.history", ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}
}
