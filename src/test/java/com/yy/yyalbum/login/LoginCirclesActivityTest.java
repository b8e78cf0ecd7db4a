/*
 * Checks the intro pager and its two buttons, and the dialog shown when the intro starts because
 * the user is not logged in. The page timer is tested by waiting for each page change. From page 0
 * the pager moves to 1, and after a manual jump to page 3 it moves to 4, so the timer turns from
 * the current page. Button taps are read in order from the activity's started-intent queue.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the intro pages turn by themselves, on from the page shown; its buttons open sign-up and log-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginCirclesActivityTest {

    @Test
    public void guidePagesTurnAndButtonsOpenSignUpAndLogin() {
        TestSession.server();
        final LoginCirclesActivity a = Robolectric.buildActivity(LoginCirclesActivity.class).setup().get();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The result of waitFor is not asserted here; the assertEquals after it reports the page
        // actually reached.
        TestSession.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(1, pager.getCurrentItem());
        // swiped on to the fourth page, the timer turns on from there
        pager.setCurrentItem(3);
        // Waits for any change, so a move to a page other than 4 fails on the next line with that
        // page shown.
        TestSession.waitFor(() -> pager.getCurrentItem() != 3);
        assertEquals(4, pager.getCurrentItem());

        a.findViewById(R.id.btn_user_register).performClick();
        final Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoneRegisterActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals(PhoneRegisterActivity.OPERATION_SIGNUP,
                reg.getIntExtra(PhoneRegisterActivity.EXTRA_OPERATION, PhoneRegisterActivity.OPERATION_SIGNUP));
        a.findViewById(R.id.btn_login_quick).performClick();
        final Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginByAllActivity.class.getName(), login.getComponent().getClassName());
        // Compared with a literal, so the extra must be the string "new".
        assertEquals("new", login.getStringExtra(LoginByAllActivity.LOGIN_MODE));
    }

    @Test
    public void startedForNotLoggedInSaysSo() {
        TestSession.server();
        Robolectric.buildActivity(LoginCirclesActivity.class,
                new Intent().putExtra(LoginCirclesActivity.EXTRA_START_REASON, LoginCirclesActivity.REASON_NOT_LOGIN)).setup();
        // The dialog is shown from posted work; idling the looper without moving the clock runs
        // that work.
        Screens.idle(0);
        assertEquals(YYAlbumApplication.instance().getString(R.string.not_login_yet),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
