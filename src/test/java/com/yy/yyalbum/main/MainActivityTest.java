/*
 * Exercises the main screen after a fresh sign-up and login. Each test starts from a MainActivity
 * built in start() and reaches its ViewPager of tab pages. It then checks what taps, a deep link,
 * the tab sort screen's result, the update check, the official-account list and back presses do.
 * Started screens are read from TestSession instead of being launched, and results are fed back
 * through Robolectric's shadow as if they came from the real screen. Native graphics mode lets the
 * avatar be drawn to a real bitmap for comparison.
 */
package com.yy.yyalbum.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cloud.CloudFragment;
import com.yy.yyalbum.im.chat.ChatListActivity;
import com.yy.yyalbum.square.SquareFragment;
import com.yy.yyalbum.ui.PreHandleTouchEventViewPager;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 12-15: the main screen's tabs, tab sorting, top bar and what it does on entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so that tests can deliver new intents to the same activity instance.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private PreHandleTouchEventViewPager mPager;

    @Before
    public void start() {
        // Each test signs up and logs in a new account first, so the main screen opens for a
        // logged-in user.
        TestSession.registerAndLogin("main");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        mPager = (PreHandleTouchEventViewPager) mMain.findViewById(R.id.viewPager);
    }

    private Fragment current() {
        // Looks up the fragment at the current item through the app's adapter, so tests can check
        // the page type and not only the index.
        return ((MainActivity.MainPagerAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());
    }

    private View tabIcon(int position) {
        // The tab strip's first child holds one view per tab in order; position picks that tab's
        // icon, and clicking it switches the page.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mMain.findViewById(R.id.pagescrolltabs)).getChildAt(0);
        return tabs.getChildAt(position).findViewById(R.id.ib_icon);
    }

    @Test
    public void switchTabsByTapAndByDeepLink() {
        assertEquals(0, mPager.getCurrentItem());
        tabIcon(1).performClick();
        assertEquals(1, mPager.getCurrentItem());
        assertTrue(current() instanceof CloudFragment);

        // a notification opens the square page through backToMain
        MainActivity.backToMain(mMain, MainPageController.PAGE_SQUARE);
        // backToMain starts an intent instead of switching in place. The test takes that intent
        // from TestSession and hands it to the same activity with newIntent, as single-top
        // delivery would.
        Intent back = TestSession.nextStarted();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        mController.newIntent(back);
        assertTrue(current() instanceof SquareFragment);
        // Square is at index 5, the last of the six tabs in the default order.
        assertEquals(5, mPager.getCurrentItem());
    }

    @Test
    public void hideATabInSortScreen() {
        assertEquals(6, mPager.getAdapter().getCount());
        mMain.findViewById(R.id.pagescrolltabbar_morebtn).performClick();
        // The more button opens the sort screen for a result; its intent is then used to build a
        // real SortTabActivity.
        Intent sortIntent = TestSession.nextStartedForResult().intent;
        assertEquals(SortTabActivity.class.getName(), sortIntent.getComponent().getClassName());
        SortTabActivity sort = Robolectric.buildActivity(SortTabActivity.class, sortIntent).setup().get();
        // location (alias 2) leaves the selected row for the unselected one
        sort.findViewById(R.id.sorttab_selectedview).findViewWithTag(TabBarSortManager.TAB_ALIAS_INDEX_LOCATION).performClick();
        assertTrue(sort.findViewById(R.id.sorttab_unselectedview).findViewWithTag(TabBarSortManager.TAB_ALIAS_INDEX_LOCATION) != null);
        sort.findViewById(R.id.confirm_btn).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());

        // Feeding the sort screen's result back makes the main screen rebuild its pages, leaving
        // one fewer.
        shadowOf(mMain).receiveResult(sortIntent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        assertEquals(5, mPager.getAdapter().getCount());
        // Fresh TabBarSortManager instances read the stored order, so these checks show the change
        // was saved and not only applied on screen. -1 marks the location tab as absent from the
        // order, and the person tab now sits at index 2.
        assertEquals(-1, new TabBarSortManager(mMain).aliasIndexToSortIndex(TabBarSortManager.TAB_ALIAS_INDEX_LOCATION));
        assertEquals(2, new TabBarSortManager(mMain).aliasIndexToSortIndex(TabBarSortManager.TAB_ALIAS_INDEX_PERSON));
    }

    @Test
    public void topBarOpensProfileAndChats() {
        mMain.findViewById(R.id.user_image).performClick();
        Intent profile = TestSession.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile opened from the avatar belongs to the logged-in user, keyed by uid.
        assertEquals(TestSession.net().sdkUserData().uid, profile.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));
        mMain.findViewById(R.id.msg_action_btn).performClick();
        assertEquals(ChatListActivity.class.getName(), TestSession.nextStarted().getComponent().getClassName());
    }

    /**
     * MainActivity starts the update check 3 s after entry; Robolectric's clock is not moved on
     * here (that leaves later tests' logins waiting), so the same check is run without delay.
     */
    @Test
    public void updateCheckSuggestsNewVersion() {
        StubServer server = TestSession.server();
        // The server is set to report version 99999 named "9.9", and the dialog title is expected
        // to contain that name.
        server.setLatestVersion(99999, "9.9", 0, null);
        try {
            YYAlbumApplication.instance().updateCheckStart(0);
            assertTrue(TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("9.9")));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            // Resets the server's latest version even when an assertion fails, so later tests
            // sharing the server get no update offer.
            server.setLatestVersion(0, null, 0, null);
        }
    }

    @Test
    public void avatarShowsTheOfficialBadgeOnceTheRefreshedListNamesTheUser() {
        Context ctx = YYAlbumApplication.instance();
        // entry's first fetch of the official accounts has answered
        assertTrue(TestSession.waitFor(() -> !ctx.getSharedPreferences("official_uids", 0).getString("official_uids", "").isEmpty()));
        View avatar = mMain.findViewById(R.id.user_image);
        Bitmap before = TestSession.drawn(avatar);
        // a refresh whose list names this user
        YYAlbumApplication.instance().getModel(UserInfoModel.class).saveOfficialUids(ctx,
                new ArrayList<Integer>(Arrays.asList(TestSession.net().sdkUserData().uid)));
        assertFalse(before.sameAs(TestSession.drawn(avatar)));
    }

    @Test
    public void doubleBackToQuit() {
        // The first press only warns with a toast, and the second press finishes the activity.
        mMain.onBackPressed();
        assertFalse(mMain.isFinishing());
        assertEquals(mMain.getString(R.string.double_click_back_to_quit_text), ShadowToast.getTextOfLatestToast());
        mMain.onBackPressed();
        assertTrue(mMain.isFinishing());
    }
}
