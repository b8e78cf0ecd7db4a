/*
 * Sets up two accounts through SquareUsers so that Ann follows Bob and has two posts, then
 * switches the session to Bob and opens Ann's profile activity. The test reads the fragment's
 * private header view and waits for the counts and posts, which load asynchronously. It then
 * clicks follow twice, checking both the button label and the server-side relation after each
 * click. A final click on chat is checked through the next intent the activity started.
 */
package com.yy.yyalbum.uinfo;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.ChatSessionActivity;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.square.SquareUsers;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 64 and 65: another user's profile shows counts and posts; follow steps the relation
 * (they follow me: follow makes it mutual, again unfollows), chat opens a session with them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * The cast assumes the id names a TextView; any other view type throws ClassCastException.
     */
    private static String text(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsCountsPostsAndFollowsBackAndChats() {
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        int bobUid = SquareUsers.uid(bob);
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        // The server fake keys accounts by the registered number as a string; f2name is the name
        // the header must show.
        String annName = server().account(String.valueOf(ann)).info.f2name;
        UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        // await returns the listener's result code, and 0 means accepted; this follow is what
        // later makes Ann's follow count 1.
        assertEquals(0, TestSession.await(l -> info.follow(bobUid, l)));
        SquareUsers.post("one");
        SquareUsers.post("two");
        // Logging in as Bob makes the opened profile someone else's, which hides the edit button
        // and the share bar.
        SquareUsers.login(bob);

        Intent i = new Intent(YYAlbumApplication.instance(), UserProfileActivity.class);
        i.putExtra(UserProfileActivity.KEY_OWNER_UID, annUid);
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, i).setup().get();
        UserProfileFragment f = (UserProfileFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.user_profile_fragment_container);
        View header = SquareUsers.field(f, UserProfileFragment.class, "mHeader");
        // waitFor polls until both the label and the fragment's data source agree on two posts.
        assertTrue(waitFor(() -> "2".equals(text(header, R.id.tv_post_count)) && f.ds().posts().size() == 2));
        assertEquals(annName, text(header, R.id.tv_user_name));
        assertEquals("1", text(header, R.id.tv_follow_count));
        // Bob has not followed Ann yet, so she has no fans and the button still offers follow.
        assertEquals("0", text(header, R.id.tv_fans_count));
        assertEquals(View.GONE, header.findViewById(R.id.btn_edit_user_profile).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.square_share_bar).getVisibility());
        assertEquals(a.getString(R.string.follow), text(header, R.id.btn_follow_text));

        // Ann already follows Bob, so this follow makes the relation mutual; the second click
        // below undoes it.
        header.findViewById(R.id.btn_follow).performClick();
        assertTrue(waitFor(() -> a.getString(R.string.mutual).equals(text(header, R.id.btn_follow_text))));
        assertTrue(SquareUsers.isFollowing(annUid));
        header.findViewById(R.id.btn_follow).performClick();
        assertTrue(waitFor(() -> a.getString(R.string.follow).equals(text(header, R.id.btn_follow_text))));
        assertFalse(SquareUsers.isFollowing(annUid));

        header.findViewById(R.id.btn_chat).performClick();
        // nextStarted hands back the intent the chat click started, without launching that
        // activity.
        Intent chat = TestSession.nextStarted();
        assertEquals(ChatSessionActivity.class.getName(), chat.getComponent().getClassName());
        ContactInfoStruct c = chat.getParcelableExtra(ChatSessionActivity.EXTRA_CONTACT_INFO);
        assertEquals(annUid, c.uid);
    }
}
