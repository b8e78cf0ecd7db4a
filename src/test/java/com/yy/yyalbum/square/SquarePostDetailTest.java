/*
 * Drives SquarePostDetailActivity for one post of Ann's. Each test registers Ann, posts and then
 * registers Bob, who stays logged in unless the test switches. Bob's taps on the post's row are
 * checked against the server's copy of the post through serverPost and against the fragment's
 * PostInfo. open builds the activity and returns its detail fragment, and typeComment fills and
 * sends the comment bar of the newest dialog. Login is switched only where a step must run as Ann:
 * deleting, either from the owner's screen or, in the third test, behind Bob's open screen.
 */
package com.yy.yyalbum.square;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.proto.cmn.PPostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 55, 56, 58, 61: one post opened in SquarePostDetailActivity; like, comment, reply, delete. */
@RunWith(RobolectricTestRunner.class)
public class SquarePostDetailTest {

    /**
     * Returns the fragment placed in post_detail_fragment_container. The owner uid and post id
     * extras tell the activity which post to load.
     */
    private static SquarePostDetailFragment open(int owner, long postId) {
        Intent i = new Intent(YYAlbumApplication.instance(), SquarePostDetailActivity.class);
        i.putExtra(SquarePostDetailActivity.OWNER_UID_KEY, owner);
        i.putExtra(SquarePostDetailActivity.POST_ID_KEY, postId);
        SquarePostDetailActivity a = Robolectric.buildActivity(SquarePostDetailActivity.class, i).setup().get();
        return (SquarePostDetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.post_detail_fragment_container);
    }

    /**
     * Returns the owner's first post on the server, or null when the owner has none.
     */
    private static PPostInfo serverPost(int owner) {
        List<PPostInfo> l = server().posts(owner);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Only works once a tap has opened the comment bar as the most recent dialog; it then types
     * the text and presses send.
     */
    private static void typeComment(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.comment_bar_content_et)).setText(text);
        d.findViewById(R.id.comment_bar_btn).performClick();
    }

    @Test
    public void otherUserLikesUnlikesCommentsAndRepliesOnPost() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        long postId = SquareUsers.post("sunset at the lake");
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        assertEquals(0, TestSession.await(l -> gram.commentPost(postId, annUid, 0, "first!", SquareUsers.res(l))));
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        int bobUid = SquareUsers.uid(bob);

        // Opened while Bob is logged in, so every like and comment below is Bob's on Ann's post.
        SquarePostDetailFragment f = open(annUid, postId);
        ListView list = f.mListView;
        // waitRow lays the list out at 480 by 4000 on each poll, because rows only exist as
        // children once laid out.
        View row = SquareUsers.waitRow(list, R.id.square_list_item_body_desc, "sunset at the lake");
        assertNotNull(row);

        // like: the icon turns liked at once, the stand-in records Bob's like
        row.findViewById(R.id.square_list_item_footer_like_icon).performClick();
        // The like count goes from 0 to 1 only after the server answers, so it is polled.
        assertTrue(waitFor(() -> serverPost(annUid).f5like_count == 1));
        assertEquals(bobUid, serverPost(annUid).f6likes.get(0).f0liker.f0uid);
        // Item 0 of the adapter is the post itself.
        assertTrue(((PostInfo) f.mAdapter.getItem(0)).isLiked);
        // unlike, once the like's answer is in
        assertTrue(waitFor(() -> !SquareUsers.<Boolean>field(f, SquareListBaseFragment.class, "mLikeing")));
        row.findViewById(R.id.square_list_item_footer_like_icon).performClick();
        assertTrue(waitFor(() -> serverPost(annUid).f5like_count == 0));

        // comment through the comment bar
        row.findViewById(R.id.square_list_item_footer_comment_icon).performClick();
        typeComment("lovely");
        // A count of 2 means Ann's earlier comment plus this one, which is why index 1 below is
        // Bob's.
        assertTrue(waitFor(() -> serverPost(annUid).f7comment_count == 2));
        assertEquals("lovely", serverPost(annUid).f8comments.get(1).f2content);
        // A reply-to uid of 0 marks a plain comment, as opposed to the reply in the next test.
        assertEquals(0, serverPost(annUid).f8comments.get(1).f1reply_to_user.f0uid);
    }

    @Test
    public void replyGoesToTheCommenterAndOnlyTheOwnerDeletes() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        String annName = server().account(String.valueOf(ann)).info.f2name;
        long postId = SquareUsers.post("my garden");
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        assertEquals(0, TestSession.await(l -> gram.commentPost(postId, annUid, 0, "roses", SquareUsers.res(l))));
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));

        SquarePostDetailFragment f = open(annUid, postId);
        View row = SquareUsers.waitRow(f.mListView, R.id.square_list_item_body_desc, "my garden");
        // tapping Ann's comment replies to her
        ListView comments = (ListView) row.findViewById(R.id.square_list_item_footer_comment_detail_list);
        // Position 0 of the row's comment list is Ann's comment, so the bar must name her.
        comments.performItemClick(comments.getChildAt(0), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(f.getString(R.string.square_reply_to) + annName,
                ((EditText) d.findViewById(R.id.comment_bar_content_et)).getHint().toString());
        typeComment("which kind?");
        assertTrue(waitFor(() -> serverPost(annUid).f7comment_count == 2));
        // The reply is stored with Ann as the user replied to.
        assertEquals(annUid, serverPost(annUid).f8comments.get(1).f1reply_to_user.f0uid);
        // someone else's post offers no delete
        row.findViewById(R.id.square_list_item_footer_more_action).performClick();
        // Bob does not own the post, so the popup keeps the delete entry hidden.
        assertEquals(View.GONE, f.mDeleteActionView.getVisibility());
        // The popup is closed before the login switch so it does not linger over the next screen.
        f.mActionsPopupWindow.dismiss();

        SquareUsers.login(ann);
        // A fresh screen opened after Ann's login, so the owner check now passes.
        SquarePostDetailFragment own = open(annUid, postId);
        View ownRow = SquareUsers.waitRow(own.mListView, R.id.square_list_item_body_desc, "my garden");
        ownRow.findViewById(R.id.square_list_item_footer_more_action).performClick();
        assertEquals(View.VISIBLE, own.mDeleteActionView.getVisibility());
        own.mDeleteActionView.performClick();
        // The delete only goes to the server after the confirm dialog's positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are polled together: the server drops the post and the list then
        // empties.
        assertTrue(waitFor(() -> server().posts(annUid).isEmpty() && own.mAdapter.getCount() == 0));
    }

    @Test
    public void likeAndCommentOnAPostDeletedMeanwhileAreTakenBack() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        long postId = SquareUsers.post("gone soon");
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        SquarePostDetailFragment f = open(annUid, postId);
        View row = SquareUsers.waitRow(f.mListView, R.id.square_list_item_body_desc, "gone soon");
        // The same PostInfo object is held so its fields can be watched as the failed calls undo
        // them.
        PostInfo post = (PostInfo) f.mAdapter.getItem(0);

        // Ann deletes the post through the model, then Bob logs back in, so Bob's open screen
        // still shows a post that is gone.
        SquareUsers.login(ann);
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        assertEquals(0, TestSession.await(l -> gram.deletePosts(postId, SquareUsers.res(l))));
        SquareUsers.login(bob);

        row.findViewById(R.id.square_list_item_footer_like_icon).performClick();
        // isLiked flips at the tap, before any answer arrives.
        assertTrue(post.isLiked);
        // When the server refuses, the like is undone in full: flag off, count 0 and likes list
        // empty.
        assertTrue(waitFor(() -> !post.isLiked && post.likeCount == 0 && post.likes.isEmpty()));
        assertEquals(f.getString(R.string.square_like_failed), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.square_list_item_footer_comment_icon).performClick();
        typeComment("hello?");
        // The failure toast comes after the server's answer, so it is polled instead of read at
        // once.
        assertTrue(waitFor(() -> f.getString(R.string.square_comment_failed).equals(ShadowToast.getTextOfLatestToast())));
        // The local comment is removed again, leaving the count at 0 and no comments.
        assertTrue(waitFor(() -> post.commentCount == 0 && post.comments.isEmpty()));
    }
}
