/*
 * Checks that RecommendedUserActivity lists the newest other account first with no relation, and
 * that tapping its relation icon follows that user. Bob registers before Ann, so Bob is the user
 * Ann sees. Success is confirmed both on the list item and through the server's relation data.
 */
package com.yy.yyalbum.uinfo;

import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.square.SquareUsers;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 67: RecommendedUserActivity shows users I don't follow yet; their follow icon follows. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedUserActivityTest {
    @Test
    public void followFromTheRecommendedList() {
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        int bobUid = SquareUsers.uid(bob);
        // Ann registers last and stays logged in, so Bob is the newest account that isn't hers.
        SquareUsers.register(SquareUsers.nick("Ann"));

        RecommendedUserActivity a = Robolectric.buildActivity(RecommendedUserActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.recommended_user_list);
        // a header row, then the newest accounts: Bob first
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 1));
        UserRelationItem first = (UserRelationItem) list.getAdapter().getItem(1);
        assertEquals(bobUid, first.miniUserInfo.uid);
        // A relation of 0 means Ann does not follow Bob yet.
        assertEquals(0, first.relation);

        // The row is built straight from the adapter with no recycled view, so its icon can be
        // clicked without laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.user_relation_list_item_relation).performClick();
        assertTrue(waitFor(() -> first.relation == 1));
        // isFollowing asks the server, so the follow is checked beyond the item's own relation
        // field.
        assertTrue(SquareUsers.isFollowing(bobUid));
    }
}
