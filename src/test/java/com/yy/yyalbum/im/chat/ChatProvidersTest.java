/*
 * Checks, through Robolectric, that HistoryProvider's chat timeline returns one row per chat,
 * holding that chat's newest message even when times tie, and that
 * ChatTimelineUtils.updateUnreadedMsgCount resets the row's unread count. The @Before method
 * registers both providers and sets the uid before any test runs, so inserts and queries reach
 * that user's database. Messages go in through MessageUtils via receive, or as raw table rows.
 * Rows are read back with recordOf, which requeries one shared cursor and scans it for a chat id.
 */
package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.lib.ChatTimelineUtils;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.db.provider.ChatProvider;
import com.yy.yyalbum.im.db.provider.HistoryProvider;
import com.yy.yyalbum.im.db.tables.MessageTable;
import com.yy.yyalbum.netreq.NetModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat list's row rules over the providers: a chat's last message is its newest, also when two
 * came in the same second, and its unread count drops to 0 when the chat is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProvidersTest {
    private Context mContext;

    @Before
    public void login() {
        // Both providers must be registered before any resolver call, or the timeline URI would
        // resolve to no provider.
        mContext = YYAlbumApplication.instance();
        Robolectric.setupContentProvider(HistoryProvider.class, HistoryProvider.AUTHORITY);
        Robolectric.setupContentProvider(ChatProvider.class, ChatProvider.AUTHORITY);
        // logged in as uid 1001: NetModel opens that user's database
        NetModel net = YYAlbumApplication.instance().getModel(NetModel.class);
        // The uid is set before the connection-state call, so that call already sees user 1001.
        net.sdkUserData().uid = 1001;
        net.onLinkdConnStat(2);
    }

    /**
     * Builds a message from uid 2002 with the given seq and text and stores it under chatId; the
     * returned row id is what the timeline item's id is compared against.
     */
    private long receive(long chatId, int seq, String text) throws Exception {
        // Plain text yields a plain YYMessage here; a prefixed content with bad JSON would give
        // null and fail on the next line.
        YYMessage msg = YYMessage.getInstanceAndValidate(text);
        msg.uid = 2002;
        msg.seq = seq;
        msg.direction = 1;
        msg.status = 8;
        msg.content = text;
        // Every message from this helper has the same time, so the ordering asserted below cannot
        // come from time alone.
        msg.time = 1000L; // the server stamps whole seconds
        return MessageUtils.createNewMsgWithChatId(mContext, msg, chatId);
    }

    @Test
    public void newestOfTheSameSecondIsLastAndOpeningMarksRead() throws Exception {
        long chatId = ChatUtils.genChatIdByUid(2002);
        receive(chatId, 7, "first");
        // Both messages share time 1000 and differ only in seq (7 then 8) and insert order;
        // "second" is expected to win.
        long second = receive(chatId, 8, "second");
        // One cursor with no projection, filter or order is kept and requeried for every later
        // check.
        Cursor timeline = mContext.getContentResolver().query(HistoryProvider.CHAT_TIMELINE_RECORD_CONTENT_URI, null, null, null, null);
        ChatListAdapter.ChatRecord record = recordOf(timeline, chatId);
        assertEquals(second, record.item.id);
        assertEquals("second", ((YYMessage) record.item).content);
        // Both received messages count as unread until the chat is opened.
        assertEquals(2, record.unRead);
        // a chat whose message came later in the same second comes first
        long other = ChatUtils.genChatIdByUid(3003);
        // The third message, in another chat, has seq 9 but the same time 1000.
        receive(other, 9, "later");
        // requery runs the query again on the same cursor, and the first row must now belong to
        // the newer chat.
        assertTrue(timeline.requery() && timeline.moveToFirst());
        assertEquals(other, new ChatListAdapter.ChatRecord(timeline).item.chatId);

        // Only chatId is reset; the other chat's count is not checked.
        ChatTimelineUtils.updateUnreadedMsgCount(mContext, chatId);
        assertEquals(0, recordOf(timeline, chatId).unRead);
        timeline.close();
    }

    /**
     * Rows are inserted straight into the message table, with no MessageUtils step: chat_id 1 + i
     * % 40 gives ids 1..40 with 200 rows each, and time 1000 + i makes i = 7999 (chat 40, time
     * 8999, "m7999") the newest row overall.
     */
    @Test
    public void largeHistoryListsEachChatOnceQuickly() {
        // 8,000 messages over 40 chats; the list reloads on every incoming message
        SQLiteDatabase db = YYAlbumApplication.instance().getModel(NetModel.class).getUserDatabase();
        // One transaction commits all 8000 inserts at once; endTransaction commits only because
        // setTransactionSuccessful ran before it.
        db.beginTransaction();
        for (int i = 0; i < 8000; i++) {
            ContentValues v = new ContentValues();
            v.put("chat_id", 1 + i % 40);
            v.put("status", 8);
            v.put("content", "m" + i);
            v.put("time", 1000L + i);
            db.insert(MessageTable.TABLE_NAME, null, v);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The timed span covers the query and getCount, which makes the cursor actually read its
        // rows.
        long start = System.nanoTime();
        Cursor timeline = mContext.getContentResolver().query(HistoryProvider.CHAT_TIMELINE_RECORD_CONTENT_URI, null, null, null, null);
        assertEquals(40, timeline.getCount());
        long ms = (System.nanoTime() - start) / 1000000;
        assertTrue(timeline.moveToFirst());
        assertEquals("m7999", ((YYMessage) new ChatListAdapter.ChatRecord(timeline).item).content);
        timeline.close();
        // The failure message carries the measured time; the limit is 1000 ms.
        assertTrue("took " + ms + " ms", ms < 1000);
    }

    /** The chat's row, read as ChatListActivity's load task reads the requeried cursor. */
    private static ChatListAdapter.ChatRecord recordOf(Cursor timeline, long chatId) {
        // The moveToNext loop relies on requery leaving the cursor before the first row.
        assertTrue(timeline.requery());
        while (timeline.moveToNext()) {
            ChatListAdapter.ChatRecord record = new ChatListAdapter.ChatRecord(timeline);
            if (record.item.chatId == chatId) {
                return record;
            }
        }
        // Null when no row has chatId; the callers use the result without a check.
        return null;
    }
}
