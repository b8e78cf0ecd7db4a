package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 70: a message from a peer makes a conversation row; tapping opens the chat, delete clears it;
 * a sender with no profile shows no name.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
    @Test
    public void incomingMessageListsConversationThatOpensAndDeletes() {
        int[] uids = ChatPeers.register();
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // The empty view shows only after the first load has finished, so this wait keeps the
        // incoming message from racing that load.
        assertTrue(ChatPeers.waitAdvancing(() -> a.findViewById(R.id.tv_chat_list_empty).getVisibility() == View.VISIBLE));

        TestSession.server().chat(uids[0], uids[1], "hello from peer");
        ListView list = a.findViewById(R.id.lv_chat_list);
        ListAdapter adapter = list.getAdapter();
        assertTrue(ChatPeers.waitAdvancing(() -> adapter.getCount() == 1));
        // This row is built once and reused through getView(0, row, list) below, so every bind
        // must overwrite its name.
        View row = adapter.getView(0, null, list);

        // the peer's name is fetched on the first tap; the chat opens once it is known
        Intent[] next = new Intent[1];
        assertTrue(ChatPeers.waitAdvancing(() -> {
            // Taps again on each step until an activity start is seen, because the first tap may
            // only fetch the name. Once next[0] is set there are no more taps, so a later start is
            // not picked up.
            if (next[0] == null) row.findViewById(R.id.ll_content).performClick();
            return next[0] != null || (next[0] = TestSession.nextStarted()) != null;
        }));
        assertEquals(ChatSessionActivity.class.getName(), next[0].getComponent().getClassName());
        ContactInfoStruct c = next[0].getParcelableExtra(ChatSessionActivity.EXTRA_CONTACT_INFO);
        assertEquals(uids[0], c.uid);
        assertEquals("peer", c.name);

        // Rebinds the reused row now that the peer's name is stored.
        adapter.getView(0, row, list);
        assertEquals("peer", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.del_btn).performClick();
        assertEquals(0, adapter.getCount());
        // Deleting the row also removes the chat's stored messages, so no last message is left for
        // it.
        assertNull(ChatUtils.loadLastMessage(a, ChatUtils.genChatIdByUid(uids[0])));

        // a sender with no profile: the reused row shows the empty-name filler, not the last name
        TestSession.server().chat(uids[0] + 777777, uids[1], "no profile");
        assertTrue(ChatPeers.waitAdvancing(() -> adapter.getCount() == 1));
        adapter.getView(0, row, list);
        assertEquals(a.getString(R.string.no_name), ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
    }
}
