/*
 * Checks SquareMoreActivity for a post of Ann's that Bob has liked. Ann posts and comments on her
 * own post, then Bob registers and likes it. The test then opens the likes tab and switches to the
 * comments tab in the same activity. On the likes tab, tapping the one liker must start Bob's
 * profile. On the comments tab, tapping Ann's comment aims the comment bar at her, and sending a
 * reply must update the tab label, the server's record and the list.
 */
package com.yy.yyalbum.square;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.uinfo.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 57: SquareMoreActivity lists who liked a post and all its comments, and takes replies. */
@RunWith(RobolectricTestRunner.class)
public class SquareMoreActivityTest {
    @Test
    public void likesTabOpensProfilesCommentsTabReplies() {
        // register logs in the new account, so Ann makes the post and the first comment below.
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        // Ann's name as the server holds it, used to build the reply hint expected later.
        String annName = server().account(String.valueOf(ann)).info.f2name;
        long postId = SquareUsers.post("old bridge");
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        // The reply-to uid is 0, as for any plain comment, and a result of 0 from await is taken
        // as success.
        assertEquals(0, TestSession.await(l -> gram.commentPost(postId, annUid, 0, "built 1890", SquareUsers.res(l))));
        // Registering Bob leaves Ann's login, so the like below is Bob's and he must be the only
        // liker.
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        int bobUid = SquareUsers.uid(bob);
        assertEquals(0, TestSession.await(l -> gram.likePost(postId, annUid, SquareUsers.res(l))));

        Intent i = new Intent(YYAlbumApplication.instance(), SquareMoreActivity.class);
        i.putExtra(SquareMoreActivity.SQUARE_MORE_TAB, SquareMoreActivity.TAB_LIKES);
        i.putExtra(SquareMoreActivity.SQUARE_MORE_POST_ID, postId);
        i.putExtra(SquareMoreActivity.SQUARE_MORE_OWNER_ID, annUid);
        i.putExtra(SquareMoreActivity.SQUARE_MORE_LIKES_NUM, 1);
        // The comment count of 1 passed here is why the tab label must read 2 after one reply.
        i.putExtra(SquareMoreActivity.SQUARE_MORE_COMMENTS_NUM, 1);
        // setup() runs the activity through create, start and resume, so the first tab's fragment
        // exists before the list is looked up.
        SquareMoreActivity a = Robolectric.buildActivity(SquareMoreActivity.class, i).setup().get();

        ListView likes = (ListView) a.findViewById(R.id.square_more_list);
        // count only counts UserRelationItem entries, so any other kind of adapter entry does not
        // change the expected 1.
        assertTrue(waitFor(() -> SquareUsers.count(likes.getAdapter(), UserRelationItem.class) == 1));
        UserRelationItem liker = (UserRelationItem) likes.getAdapter().getItem(0);
        assertEquals(bobUid, liker.miniUserInfo.uid);
        likes.performItemClick(null, 0, 0);
        // The profile intent is whatever the item click started next.
        Intent profile = TestSession.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bobUid, profile.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));

        a.findViewById(R.id.square_more_comments_tab).performClick();
        // The tab swap is a fragment transaction, so it is run now before the list is fetched
        // again by the same id from the new fragment.
        a.getSupportFragmentManager().executePendingTransactions();
        ListView comments = (ListView) a.findViewById(R.id.square_more_list);
        assertTrue(waitFor(() -> SquareUsers.count(comments.getAdapter(), CommentInfo.class) == 1));
        comments.performItemClick(null, 0, 0);
        EditText input = (EditText) a.findViewById(R.id.comment_bar_content_et);
        // The hint is the reply prefix followed by the commenter's name, which shows that tapping
        // a comment replies to its author.
        assertEquals(a.getString(R.string.square_reply_to) + annName, input.getHint().toString());
        input.setText("still standing");
        a.findViewById(R.id.comment_bar_btn).performClick();
        TextView tab = (TextView) a.findViewById(R.id.square_more_comments_tab_text);
        String two = String.format(a.getString(R.string.square_comment_times), 2);
        // The label updates after the server answers, so it is polled rather than read at once.
        assertTrue(waitFor(() -> two.equals(tab.getText().toString())));
        // Index 1 is the reply, since index 0 is Ann's first comment, and its reply-to uid is
        // Ann's.
        assertEquals(annUid, server().posts(annUid).get(0).f8comments.get(1).f1reply_to_user.f0uid);
        assertEquals(2, SquareUsers.count(comments.getAdapter(), CommentInfo.class));
    }
}
