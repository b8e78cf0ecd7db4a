/*
 * Three Robolectric tests drive the app's forced-login paths against the test server. The first
 * opens a screen while logged out and checks that it redirects. The second logs in, then signs the
 * same account in from a second client and follows the alert back to launch. The third logs in
 * through the QQ path while the login screens are still open, then has the server kick the
 * session. Started activities come from Robolectric's single app-wide queue through
 * TestSession.nextStarted. Work done on the app's threads is polled with waitFor, which idles the
 * main looper between checks.
 */
package com.yy.yyalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tencent.tauth.Tencent;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.login.LaunchActivity;
import com.yy.yyalbum.login.LoginByAllActivity;
import com.yy.yyalbum.login.LoginCirclesActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.qrcode.QRCodeScanResultActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11: a screen that needs login bounces to the intro; a login elsewhere kicks this one off, also
 * while the login screens hold the login notices.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLoginTest {

    @Test
    public void screenNeedingLoginBouncesToIntroWithReason() {
        // The server is started but no account logs in, so the activity is built with no session.
        TestSession.server();
        // setup() runs the activity's create path, where the redirect and finish are expected to
        // happen.
        final QRCodeScanResultActivity a = Robolectric.buildActivity(QRCodeScanResultActivity.class).setup().get();
        final Intent i = TestSession.nextStarted();
        assertEquals(LoginCirclesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(LoginCirclesActivity.REASON_NOT_LOGIN, i.getIntExtra(LoginCirclesActivity.EXTRA_START_REASON, 0));
        // The bounced screen must close itself rather than stay under the login screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInElsewhereShowsAlertThenGoesBackToLaunch() {
        // registerAndLogin returns only after the online message, so MainActivity opens on a live
        // session; the phone number is the login name the second client reuses.
        final long phone = TestSession.registerAndLogin("Kicked");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the same account signs in with its password on another device (a second client)
        final SDKUserData other = new SDKUserData(main);
        // await gives 0 on success and the failure reason otherwise; it stays -1 if nothing
        // answers within waitFor's 60 s.
        assertEquals(0, TestSession.await(l -> new LinkdManager(main, other, new LbsManager(main, other))
                .connectWithPassword(true, String.valueOf(phone), TestSession.PASSWORD_MD5, l)));
        final String text = main.getString(R.string.user_kicked_off);
        // The type is checked before the cast, so the poll does not throw while some other dialog
        // is the newest.
        assertTrue(TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && text.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
        // The session is already logged out before the user answers the alert.
        assertEquals(NetModel.ST_LOGOUT, TestSession.net().loginST());
        // Drains every queued start so the next read sees only what the alert's button starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LaunchActivity.class.getName(),
                TestSession.nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void kickedOffWhileTheLoginScreensHoldTheNoticesLogsOut() throws Exception {
        TestSession.server();
        Robolectric.buildActivity(LoginCirclesActivity.class).setup(); // holds the login notices
        // A nanoTime-based openid makes each run sign in as a new QQ account.
        Tencent.signInResult = new JSONObject().put("openid", "K" + System.nanoTime()).put("access_token", "qq-token")
                .put("expires_in", 3600);
        try {
            Robolectric.buildActivity(LoginByAllActivity.class,
                    new Intent().putExtra(LoginByAllActivity.LOGIN_MODE, LoginByAllActivity.MODE_NEW)).setup().get()
                    .findViewById(R.id.ll_login_qq).performClick();
        } finally {
            // Clearing the static in finally keeps later tests from receiving a QQ sign-in they
            // did not set up.
            Tencent.signInResult = null;
        }
        // on the profile screen, online, when the account signs in elsewhere
        assertTrue(TestSession.waitFor(() -> TestSession.net().loginST() == NetModel.ST_LOGIN_ONLINE));
        // The uid is the one now online, so the kick targets this app's own session.
        TestSession.server().kick(TestSession.net().sdkUserData().uid, false);
        assertTrue(TestSession.waitFor(() -> TestSession.net().loginST() == NetModel.ST_LOGOUT));
    }
}
