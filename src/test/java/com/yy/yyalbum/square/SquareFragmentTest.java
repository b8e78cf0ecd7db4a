/*
 * Tests SquareFragment hosted in a bare FragmentActivity. tab() returns the child fragment in
 * square_container after running any pending child transactions. Data is made through SquareUsers.
 * After a register call the session's uid is the new account's, so the posts and follows after it
 * belong to that account. recommended() asks GramModel for the first recommended page and looks
 * for a post id. One test checks the order and paging of the follow feed. The other recommends a
 * post, withdraws it from the recommended tab, then runs the user search through to a profile.
 */
package com.yy.yyalbum.square;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.proto.PGetRecommendedPostsResp;
import com.yy.yyalbum.im.contact.ContactListActivity;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 53, 54, 59, 62: the square tab (SquareFragment) with its follow feed (the posts of those
 * followed and one's own, paging by 20) and recommended feed, recommending (debug builds) and the
 * user search.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareFragmentTest {

    /**
     * Committing and then executing the pending transactions attaches the fragment and creates its
     * view before it is returned.
     */
    private static SquareFragment open() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SquareFragment square = new SquareFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, square).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return square;
    }

    private static SquareBaseFragment tab(SquareFragment square) {
        // Switching tabs leaves child transactions pending, so they run before the container is
        // read.
        square.getChildFragmentManager().executePendingTransactions();
        return (SquareBaseFragment) square.getChildFragmentManager().findFragmentById(R.id.square_container);
    }

    /** The post ids of the recommended feed's first page, as the stand-in answers it. */
    private static boolean recommended(long postId) {
        // Fetches 100 posts from offset 0 and reports whether postId is among them, so a post
        // beyond the first 100 reads as not recommended.
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        // A one-element array lets the anonymous listener store the response for use after await
        // returns.
        final PGetRecommendedPostsResp[] r = {null};
        TestSession.await(l -> gram.getRecommendedPosts(0, 100, new com.yy.sdk.req.ResResultListener<PGetRecommendedPostsResp>() {
                    public void onOpSuccess(PGetRecommendedPostsResp res) {
                        r[0] = res;
                        l.onOpSuccess();
                    }

                    public void onOpFailed(int seq, int reason) {
                        l.onOpFailed(reason);
                    }
                }));
        for (PPostInfo p : r[0].f3posts) {
            if (p.f0post_id == postId) return true;
        }
        return false;
    }

    @Test
    public void followFeedHoldsFollowedUsersAndOwnPostsPagedByTwenty() {
        // Cat's post comes from an account nobody here follows, so it must stay out of the feed.
        SquareUsers.register(SquareUsers.nick("Cat"));
        SquareUsers.post("stranger");
        int annUid = SquareUsers.uid(SquareUsers.register(SquareUsers.nick("Ann")));
        // Ann posts 21 times, "view 0" through "view 20", one more than a page holds.
        for (int i = 0; i <= 20; i++) SquareUsers.post("view " + i);
        SquareUsers.register(SquareUsers.nick("Bob"));
        // Bob, now logged in, follows Ann; the follow must report 0.
        assertEquals(0, TestSession.await(l -> YYAlbumApplication.instance().getModel(UserInfoModel.class).follow(annUid, l)));
        SquareUsers.post("mine");

        SquareFollowFragment feed = (SquareFollowFragment) tab(open());
        ListView list = feed.getListView();
        // The newest post, "view 20", must show on the first page.
        assertNotNull(SquareUsers.waitRow(list, R.id.square_list_item_body_desc, "view 20"));
        // reaching the end of the list loads the next page, from offset 20
        list.setSelection(list.getCount() - 1);
        // Selecting the last row triggers the next page, so this waits for more than 20 posts.
        assertTrue(waitFor(() -> SquareUsers.count(feed.mAdapter, PostInfo.class) > 20));
        // Bob's own post, then the 21 of Ann whom he follows; Cat's is not there
        assertEquals(22, SquareUsers.count(feed.mAdapter, PostInfo.class));
        assertEquals("mine", ((PostInfo) feed.mAdapter.getItem(0)).description);
        assertEquals("view 1", ((PostInfo) feed.mAdapter.getItem(20)).description);
        assertEquals("view 0", ((PostInfo) feed.mAdapter.getItem(21)).description);
    }

    @Test
    public void recommendShowsInRecommendedFeedWhichTakesItBackAndSearchOpens() {
        // Setting the debuggable flag makes the recommend action available.
        YYAlbumApplication.instance().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SquareUsers.register(SquareUsers.nick("Ann"));
        long postId = SquareUsers.post("lighthouse");
        int annUid = TestSession.net().sdkUserData().uid;
        // The display name is read from the server's account list for the search step below.
        String annName = server().accounts().stream().filter(a -> a.uid == annUid).findFirst().get().info.f2name;
        SquareUsers.register(SquareUsers.nick("Bob"));
        assertEquals(0, TestSession.await(l -> YYAlbumApplication.instance().getModel(UserInfoModel.class).follow(annUid, l)));

        SquareFragment square = open();
        SquareBaseFragment feed = tab(square);
        View row = SquareUsers.waitRow(feed.getListView(), R.id.square_list_item_body_desc, "lighthouse");
        row.findViewById(R.id.square_list_item_footer_more_action).performClick();
        // The row's more-action reveals the recommend view.
        assertEquals(View.VISIBLE, feed.mRecommendActionView.getVisibility());
        feed.mRecommendActionView.performClick();
        // Recommending goes through the server, so this polls the recommended page until the post
        // shows up.
        assertTrue(waitFor(() -> recommended(postId)));

        square.getView().findViewById(R.id.square_bt_recommended).performClick();
        SquareBaseFragment rec = tab(square);
        // The recommended button must swap the child tab to SquareRecommendedFragment.
        assertTrue(rec instanceof SquareRecommendedFragment);
        View recRow = SquareUsers.waitRow(rec.getListView(), R.id.square_list_item_body_desc, "lighthouse");
        assertNotNull(recRow);
        recRow.findViewById(R.id.square_list_item_footer_more_action).performClick();
        // The same action in the recommended feed withdraws the post, so the poll waits for it to
        // disappear.
        rec.mRecommendActionView.performClick();
        assertTrue(waitFor(() -> !recommended(postId)));

        square.getView().findViewById(R.id.square_bt_search).performClick();
        Intent search = TestSession.nextStarted();
        assertEquals(ContactListActivity.class.getName(), search.getComponent().getClassName());
        // getIntExtra falls back to 0, so the mode must have been set explicitly.
        assertEquals(ContactListActivity.MODE_SEARCH_USERS, search.getIntExtra(ContactListActivity.KEY_MODE, 0));

        // the search screen finds Ann by name and opens her profile
        ContactListActivity found = Robolectric.buildActivity(ContactListActivity.class, search).setup().get();
        EditText key = (EditText) found.findViewById(R.id.friend_search_edt);
        key.setText(annName);
        // Firing the search action on the field starts the lookup by name.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = (ListView) found.findViewById(R.id.lv_contacts);
        // Exactly one user must match Ann's name.
        assertTrue(waitFor(() -> SquareUsers.count(users.getAdapter(), UserRelationItem.class) == 1));
        UserRelationItem hit = (UserRelationItem) users.getAdapter().getItem(0);
        assertEquals(annUid, hit.miniUserInfo.uid);
        // Clicking position 0 with no view opens that user's profile.
        users.performItemClick(null, 0, 0);
        Intent profile = TestSession.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(annUid, profile.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));
    }
}
