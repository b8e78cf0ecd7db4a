/*
 * Checks what Ann finds after logging back in, once Bob has liked her post, commented on it and
 * followed her while she was away. Ann sees two new post messages, one new fan and a single
 * notification whose tap opens her fans list. Opening PostMessageActivity lists the messages
 * newest first and zeroes the new count. Tapping a message opens the post's detail screen, and
 * clearing with confirmation empties both the model and the list.
 */
package com.yy.yyalbum.uinfo;

import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.PostMessage;
import com.yy.yyalbum.square.SquarePostDetailActivity;
import com.yy.yyalbum.square.SquareUsers;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 63 and 68: likes, comments and follows pushed to an owner who was away become post
 * messages, a new-fans count and a notification; PostMessageActivity lists, opens and clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class PostMessageActivityTest {
    @Test
    public void notifiesReachTheOwnerAndAreListedOpenedAndCleared() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        long postId = SquareUsers.post("first snow");
        // Registering Bob logs him in, so the like, comment and follow below all come from Bob.
        SquareUsers.register(SquareUsers.nick("Bob"));
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        assertEquals(0, TestSession.await(l -> gram.likePost(postId, annUid, SquareUsers.res(l))));
        // The comment is a plain one, not a reply, since its reply-to uid is 0.
        assertEquals(0, TestSession.await(l -> gram.commentPost(postId, annUid, 0, "so white", SquareUsers.res(l))));
        assertEquals(0, TestSession.await(l -> info.follow(annUid, l)));

        // login also idles the main looper for just over a second, during which the app fetches
        // what was kept while Ann was away.
        SquareUsers.login(ann);
        // The like and the comment become 2 post messages, while the follow counts as 1 new fan.
        assertTrue(waitFor(() -> gram.getNewPostMessagesCount() == 2 && info.getNewFansCountLocal(YYAlbumApplication.instance()) == 1));
        NotificationManager nm = (NotificationManager) YYAlbumApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Three events, yet only one notification is shown.
        assertEquals(1, shadowOf(nm).size());
        // the last one (the follow) replaces the others; a tap opens my fans
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FollowFansActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(annUid, tap.getIntExtra(FollowFansActivity.KEY_OWNER_UID, 0));
        assertEquals(FollowFansActivity.TYPE_FANS, tap.getIntExtra(FollowFansActivity.KEY_TYPE, -1));

        PostMessageActivity a = Robolectric.buildActivity(PostMessageActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.message_list);
        // Waits until at least the two messages are shown.
        assertTrue(waitFor(() -> list.getAdapter().getCount() >= 2));
        PostMessage newest = (PostMessage) list.getAdapter().getItem(0);
        assertEquals(postId, newest.postId);
        // Opening the list sets the new-message count back to 0.
        assertEquals(0, gram.getNewPostMessagesCount());
        list.performItemClick(null, 0, 0);
        Intent next = TestSession.nextStarted();
        assertEquals(SquarePostDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is opened on the message's post id.
        assertEquals(postId, next.getLongExtra(SquarePostDetailActivity.POST_ID_KEY, 0));

        a.findViewById(R.id.post_message_clear).performClick();
        // Clearing only happens after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> gram.getPostMessages(0, 50).isEmpty()));
        // The model and the adapter are both checked, so neither keeps a message after clearing.
        assertEquals(0, SquareUsers.count(list.getAdapter(), PostMessage.class));
    }
}
