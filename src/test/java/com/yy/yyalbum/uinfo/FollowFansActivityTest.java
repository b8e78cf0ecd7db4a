/*
 * Checks FollowFansActivity's two lists for Ann: her fans and whom she follows. Bob and Cat each
 * register and follow Ann, then Ann logs back in and sees a new-fans count of 2. The fans list
 * marks both as new and zeroes the count. A name search narrows the list to Bob, and tapping him
 * opens his profile and clears his mark. A second fetch marks nobody. The follows list holds only
 * Cat after Ann follows her, and its recommended entry starts RecommendedUserActivity.
 */
package com.yy.yyalbum.uinfo;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.square.SquareUsers;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 66: FollowFansActivity lists my fans (new ones marked until fetched once) and whom I
 * follow, searches them by name, opens profiles and leads to the recommended users.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowFansActivityTest {
    /**
     * Starts the activity for one owner's list, with type choosing between fans and follows.
     */
    private static FollowFansActivity open(int uid, int type) {
        Intent i = new Intent(YYAlbumApplication.instance(), FollowFansActivity.class);
        i.putExtra(FollowFansActivity.KEY_OWNER_UID, uid);
        i.putExtra(FollowFansActivity.KEY_TYPE, type);
        return Robolectric.buildActivity(FollowFansActivity.class, i).setup().get();
    }

    /**
     * Scans the adapter for the UserRelationItem with that uid, skipping other entries, and
     * returns null when there is none.
     */
    private static UserRelationItem item(ListView list, int uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof UserRelationItem && ((UserRelationItem) o).miniUserInfo.uid == uid) return (UserRelationItem) o;
        }
        return null;
    }

    @Test
    public void fansAreNewUntilSeenSearchableAndFollowsLeadToRecommended() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        int annUid = SquareUsers.uid(ann);
        // One model object serves all the follow calls, whoever is logged in.
        UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        long bob = SquareUsers.register(SquareUsers.nick("Bob"));
        int bobUid = SquareUsers.uid(bob);
        String bobName = server().account(String.valueOf(bob)).info.f2name;
        // Bob is logged in now, so this follow makes Bob a fan of Ann.
        assertEquals(0, TestSession.await(l -> info.follow(annUid, l)));
        long cat = SquareUsers.register(SquareUsers.nick("Cat"));
        int catUid = SquareUsers.uid(cat);
        // Registering Cat switched the login, so this second follow is Cat's.
        assertEquals(0, TestSession.await(l -> info.follow(annUid, l)));
        SquareUsers.login(ann);
        // The count reaches 2 only after Ann's login has pulled in the two follows made while she
        // was away.
        assertTrue(waitFor(() -> info.getNewFansCountLocal(YYAlbumApplication.instance()) == 2));

        FollowFansActivity fans = open(annUid, FollowFansActivity.TYPE_FANS);
        ListView list = (ListView) fans.findViewById(R.id.follow_fans_list);
        assertTrue(waitFor(() -> item(list, bobUid) != null && item(list, catUid) != null));
        assertTrue(item(list, bobUid).isNew && item(list, catUid).isNew);
        // Fetching the fans list zeroes the stored new-fans count, yet the items of this fetch
        // keep their new marks.
        assertEquals(0, info.getNewFansCountLocal(fans));
        // The recommended entry is hidden on the fans list and shown on the follows list, where it
        // is clicked below.
        assertEquals(View.GONE, fans.findViewById(R.id.recommended_user).getVisibility());

        EditText key = (EditText) fans.findViewById(R.id.friend_search_edt);
        key.setText(bobName);
        // The search runs on the keyboard's search action, not on each typed character.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> item(list, catUid) == null && item(list, bobUid) != null));
        int pos = 0;
        while (list.getAdapter().getItem(pos) != item(list, bobUid)) pos++;
        list.performItemClick(null, pos, 0);
        // The tap clears the new mark on that item only.
        assertFalse(item(list, bobUid).isNew);
        Intent profile = TestSession.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bobUid, profile.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));

        // seen once: the next fetch marks nobody new
        FollowFansActivity again = open(annUid, FollowFansActivity.TYPE_FANS);
        ListView list2 = (ListView) again.findViewById(R.id.follow_fans_list);
        assertTrue(waitFor(() -> item(list2, catUid) != null));
        // Cat was never tapped, yet is no longer new, because the first fetch already counted her
        // as seen.
        assertFalse(item(list2, catUid).isNew);

        // whom I follow, and the way to recommended users
        assertEquals(0, TestSession.await(l -> info.follow(catUid, l)));
        FollowFansActivity follows = open(annUid, FollowFansActivity.TYPE_FOLLOWS);
        ListView list3 = (ListView) follows.findViewById(R.id.follow_fans_list);
        assertTrue(waitFor(() -> item(list3, catUid) != null));
        // Bob follows Ann, but Ann does not follow Bob, so he is absent from her follows.
        assertEquals(null, item(list3, bobUid));
        follows.findViewById(R.id.recommended_user).performClick();
        assertEquals(RecommendedUserActivity.class.getName(),
                TestSession.nextStarted().getComponent().getClassName());
    }
}
