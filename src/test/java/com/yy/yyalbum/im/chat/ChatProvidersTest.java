package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.lib.ChatTimelineUtils;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.db.provider.ChatProvider;
import com.yy.yyalbum.im.db.provider.HistoryProvider;
import com.yy.yyalbum.netreq.NetModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A received message goes in through MessageUtils and comes back out of the providers the way the
 * chat screen (messages) and the chat list (timeline) read it, and both hear of the change.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProvidersTest {
    private Context mContext;

    static class Flag extends ContentObserver {
        boolean changed;

        Flag() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            changed = true;
        }
    }

    @Before
    public void login() {
        mContext = YYAlbumApplication.instance();
        Robolectric.setupContentProvider(HistoryProvider.class, HistoryProvider.AUTHORITY);
        Robolectric.setupContentProvider(ChatProvider.class, ChatProvider.AUTHORITY);
        // logged in as uid 1001: NetModel opens that user's database
        NetModel net = YYAlbumApplication.instance().getModel(NetModel.class);
        net.sdkUserData().uid = 1001;
        net.onLinkdConnStat(2);
    }

    @Test
    public void receivedMessageReadBackByChatAndChatList() throws Exception {
        long chatId = ChatUtils.genChatIdByUid(2002);
        Flag sessionObserver = new Flag();
        mContext.getContentResolver().registerContentObserver(HistoryProvider.MESSAGE_CONTENT_URI, true, sessionObserver);
        Cursor timeline = mContext.getContentResolver().query(HistoryProvider.CHAT_TIMELINE_RECORD_CONTENT_URI, null, null, null, null);
        assertNull(recordOf(timeline, chatId));
        Flag listObserver = new Flag();
        timeline.registerContentObserver(listObserver);

        YYMessage msg = YYMessage.getInstanceAndValidate("hello");
        msg.uid = 2002;
        msg.seq = 7;
        msg.direction = 1;
        msg.status = 8;
        msg.content = "hello";
        msg.time = 1000L;
        long id = MessageUtils.createNewMsgWithChatId(mContext, msg, chatId);
        assertTrue(id > 0);
        assertTrue(sessionObserver.changed);
        assertTrue(listObserver.changed);

        // as ChatSessionActivity.initChatTimeline reads it
        Cursor c = mContext.getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null, "chat_id = ? AND type = ?",
                new String[] { String.valueOf(chatId), "0" }, "_id DESC limit 10");
        assertTrue(c.moveToFirst());
        YYMessage read = MessageUtils.cursor2data(c);
        c.close();
        assertEquals(id, read.id);
        assertEquals(chatId, read.chatId);
        assertEquals("hello", read.content);
        assertEquals(2002, read.uid);
        assertEquals(7, read.seq);
        assertEquals(8, read.status);
        assertEquals(1000L, read.time);

        // as ChatListActivity reads it: the chat's row, one unread, notifications on
        ChatListAdapter.ChatRecord record = recordOf(timeline, chatId);
        assertEquals(id, record.item.id);
        assertEquals(chatId, record.item.chatId);
        assertEquals("hello", ((YYMessage) record.item).content);
        assertEquals(1, record.unRead);
        assertTrue(record.isNewMsgNotify);

        // opening the chat marks it read
        ChatTimelineUtils.updateUnreadedMsgCount(mContext, chatId);
        assertEquals(0, recordOf(timeline, chatId).unRead);

        // a chat whose messages are cleared leaves the list
        MessageUtils.clearByChatId(mContext, chatId);
        assertNull(recordOf(timeline, chatId));
        timeline.close();
    }

    /** The chat's row, read as ChatListActivity's load task reads the requeried cursor. */
    private static ChatListAdapter.ChatRecord recordOf(Cursor timeline, long chatId) {
        assertTrue(timeline.requery());
        while (timeline.moveToNext()) {
            ChatListAdapter.ChatRecord record = new ChatListAdapter.ChatRecord(timeline);
            if (record.item.chatId == chatId) {
                return record;
            }
        }
        return null;
    }
}
