/*
 * Drives ChatSessionActivity against StubServer. Typed text must reach the server addressed to the
 * peer with its blank lines collapsed. The server's ack must mark the stored message done, and the
 * peer's replies must appear in the list. The second test sends a message from a peer not yet
 * known, which fetches its contact; the next message then raises the new-message notification,
 * whose intent must reopen the chat with that peer. Both tests take uids from ChatPeers.register
 * (index 0 as the peer, index 1 as this side) and poll, since delivery happens off the test
 * thread.
 */
package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.util.NotifyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Job 71: a text typed in the chat goes through the stand-in to the peer; the peer's text shows. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionActivityTest {
    /**
     * The contact rides in the intent extra, and setup() runs the lifecycle through resume so the
     * views can be found right away.
     */
    private static ActivityController<ChatSessionActivity> open(int peerUid, String name) {
        ContactInfoStruct c = new ContactInfoStruct();
        c.uid = peerUid;
        c.name = name;
        Intent i = new Intent(YYAlbumApplication.instance(), ChatSessionActivity.class);
        i.putExtra(ChatSessionActivity.EXTRA_CONTACT_INFO, c);
        return Robolectric.buildActivity(ChatSessionActivity.class, i).setup();
    }

    @Test
    public void sendsTextToPeerAndShowsReply() {
        StubServer server = TestSession.server();
        int[] uids = ChatPeers.register();
        int peer = uids[0];
        int me = uids[1];
        ChatSessionActivity a = open(peer, "peer").get();
        EditText input = a.findViewById(R.id.et_content);
        input.setText("hello\n\n\npeer");
        a.findViewById(R.id.ib_send).performClick();
        // The field is cleared as soon as send is clicked, before the server has the message.
        assertEquals("", input.getText().toString());
        // The server is polled because the send completes on another thread.
        assertTrue(TestSession.waitFor(() -> server.messages(me).size() == 1));
        StubServer.Message sent = server.messages(me).get(0);
        assertEquals(peer, sent.to);
        assertEquals("hello\npeer", sent.text);
        // the server's ack marks the stored message as sent
        assertTrue(TestSession.waitFor(() -> ChatUtils.loadLastMessage(a, ChatUtils.genChatIdByUid(peer)).isOutStatusDone()));

        // server.chat takes the sender first, so this text goes from the peer to this side.
        server.chat(peer, me, "hi me");
        ListView list = a.findViewById(R.id.lv_chat);
        // Position 0 holds this side's sent message, so the reply is expected at position 1.
        assertTrue(ChatPeers.waitAdvancing(() -> list.getAdapter().getCount() == 2
                && "hi me".equals(((YYMessage) list.getAdapter().getItem(1)).content)));
        // The reply's direction is 1.
        assertEquals(1, ((YYMessage) list.getAdapter().getItem(1)).direction);

        // a card of a kind this version does not know is left out, not drawn half-bound
        server.chat(peer, me, "/{rmexpand:{\"msg\":\"card\"}}");
        // The unknown card still takes adapter position 2; only its view is GONE, so counts keep
        // including it.
        assertTrue(ChatPeers.waitAdvancing(() -> list.getAdapter().getCount() == 3));
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).getVisibility());
    }

    /** A known peer's message notifies; tapping the notification opens the chat with that peer. */
    @Test
    public void notificationOpensTheChat() {
        // Night mode is turned off before anything arrives, since this test needs the notification
        // to be posted.
        NotifyUtil.enableNightMode(false);
        StubServer server = TestSession.server();
        int[] uids = ChatPeers.register();
        Context ctx = YYAlbumApplication.instance();
        server.chat(uids[0], uids[1], "hi"); // the first message fetches the unknown peer
        // The second message is sent only once the peer's contact is stored, so it comes from a
        // known peer.
        assertTrue(ChatPeers.waitAdvancing(() -> ContactInfoUtils.getFriendInfo(ctx, uids[0]) != null));
        server.chat(uids[0], uids[1], "hi again");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The one-element array lets the polling lambda hand the intent out, because captured
        // locals must be effectively final.
        Intent[] open = new Intent[1];
        assertTrue(ChatPeers.waitAdvancing(() -> {
            // The PendingIntent's saved intent is read on each poll until it carries the open-chat
            // action.
            Notification n = shadowOf(nm).getNotification(NotifyUtil.NOTIFY_ID_NEW_MESSAGE);
            open[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            return open[0] != null && NotifyUtil.OPEN_CHAT_SESSION_ACTION.equals(open[0].getAction());
        }));
        // Resolving with MATCH_DEFAULT_ONLY checks that the manifest sends this action to
        // ChatSessionActivity, beyond how the intent was built.
        ResolveInfo target = ctx.getPackageManager().resolveActivity(open[0], PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ChatSessionActivity.class.getName(), target.activityInfo.name);
        // The activity is built from the notification's own intent, so the title must come from
        // what that intent carries.
        ChatSessionActivity a = Robolectric.buildActivity(ChatSessionActivity.class, open[0]).setup().get();
        assertEquals("peer", ((TextView) a.findViewById(R.id.tv_chat_session_name)).getText().toString());
    }
}
