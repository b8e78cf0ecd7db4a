/*
 * Exercises the login screen, opened in new-login mode, through four routes: phone and password, a
 * number read from the second SIM, QQ sign-in and Weibo sign-in. The QQ and Weibo results are set
 * as static fields on the SDK classes before the tap. These static results outlive a test, so
 * clearSignIns resets them after each one. OAuth logins are checked by finding the account the
 * server created for the open id, and the phone login by the session reaching the online state.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import stubserver.StubServer;

/** Jobs 3 and 4: log in with phone and password, or through QQ / Weibo sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginByAllActivityTest {

    @After
    public void clearSignIns() {
        // A null result makes the next sign-in tap fail, which the QQ test's first attempt relies
        // on.
        Tencent.signInResult = null;
        SsoHandler.signInResult = null;
    }

    private static LoginByAllActivity open() {
        return Robolectric.buildActivity(LoginByAllActivity.class,
                new Intent().putExtra(LoginByAllActivity.LOGIN_MODE, LoginByAllActivity.MODE_NEW)).setup().get();
    }

    private static String dialogText() {
        // Returns null when the latest dialog is not an AlertDialog, so callers polling on it keep
        // waiting instead of hitting a ClassCastException.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()) : null;
    }

    /** The account the stand-in made for an OAuth login ending in openid. */
    private static StubServer.Account oauthAccount(String openid) {
        for (StubServer.Account a : TestSession.server().accounts()) {
            // Matches on the part after an underscore, so the account's open id may carry any
            // prefix ending in "_".
            if (a.openId != null && a.openId.endsWith("_" + openid)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void phoneAndPasswordLogsInAfterAWrongPassword() {
        final long phone = TestSession.registerAndLogin("Logger");
        // Logs out of the settled session as the settings screen does. The app's clock runs on a
        // little for the logout, but stays under the 3 s after which face detection starts (it
        // needs a native library the host lacks).
        assertTrue(TestSession.waitSettled());
        TestSession.net().logout(null);
        // The counter is kept in an array so that the lambda can change it.
        final int[] steps = {0};
        assertTrue(TestSession.waitFor(() -> {
            // Advances the looper 200 ms only on every tenth poll, for old counts 0, 10 and so on
            // up to 110. That makes twelve steps, capping the added clock time at 2400 ms, below
            // the 3 s limit.
            if (steps[0]++ % 10 == 0 && steps[0] < 120) {
                Screens.idle(200);
            }
            return TestSession.net().loginST() == NetModel.ST_LOGOUT;
        }));
        final LoginByAllActivity a = open();
        // Takes the shown code without its leading character, so a shown "+86" gives "86". That
        // many digits are then cut from the front of the full number to get the local part.
        final String prefix = ((TextView) a.findViewById(R.id.tv_country_code)).getText().toString().substring(1);
        ((EditText) a.findViewById(R.id.et_phone)).setText(String.valueOf(phone).substring(prefix.length()));
        ((EditText) a.findViewById(R.id.et_passwd)).setText("wrong");
        a.findViewById(R.id.btn_login).performClick();
        final String refused = a.getString(R.string.tip_user_or_pwd_err);
        // Compares with the app's own string resource, so the expected text follows whatever the
        // resources resolve to.
        assertTrue(TestSession.waitFor(() -> refused.equals(dialogText())));

        ((EditText) a.findViewById(R.id.et_passwd)).setText("secret");
        a.findViewById(R.id.btn_login).performClick();
        Screens.waitStarted(MainActivity.class);
        assertTrue(TestSession.waitFor(() -> TestSession.net().loginST() == NetModel.ST_LOGIN_ONLINE));
    }

    @Test
    public void secondSimNumberFillsThePhoneField() {
        final Context app = YYAlbumApplication.instance();
        // Sets one active subscription, id 2, in slot index 1, so the screen has to read the
        // number from that subscription's TelephonyManager.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        final TelephonyManager sim2 = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(sim2).setSubscriberId("460001234567890");
        shadowOf(sim2).setLine1Number("+8613912345678");
        shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(2, sim2);
        // The field shows the line number without its "+86" prefix.
        assertEquals("13912345678", ((EditText) open().findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void qqSignInRegistersThroughOAuthAndAsksForProfile() throws Exception {
        TestSession.server();
        final LoginByAllActivity a = open();
        a.findViewById(R.id.ll_login_qq).performClick();
        // Runs the pending main-looper work without moving the clock, so the failure dialog is up
        // before it is read.
        Screens.idle(0);
        // The expected failure text, shown because no sign-in result is set for this first tap.
        assertEquals("登录失败", dialogText());

        // nanoTime makes the open id unique, so no account left from an earlier run can match.
        final String openid = "Q" + System.nanoTime();
        Tencent.signInResult = new JSONObject().put("openid", openid).put("access_token", "qq-token").put("expires_in", 3600);
        a.findViewById(R.id.ll_login_qq).performClick();
        final Intent setup = Screens.waitStarted(BasicSetupActivity.class);
        // A default of -1 makes a missing extra fail the check.
        assertEquals(BasicSetupActivity.REGTYPE_3RDPARTY, setup.getIntExtra(BasicSetupActivity.EXTRA_REGTYPE, -1));
        assertNotNull(oauthAccount(openid));
        assertTrue(new SDKUserData(YYAlbumApplication.instance()).hasValidLoginInfo());
    }

    @Test
    public void weiboSignInRegistersThroughOAuth() {
        TestSession.server();
        // A uid unique to this run, reduced modulo 10^9 to at most nine digits.
        final String uid = String.valueOf(System.nanoTime() % 1000000000L);
        final Bundle b = new Bundle();
        b.putString("uid", uid);
        b.putString("access_token", "wb-token");
        b.putString("expires_in", "3600");
        SsoHandler.signInResult = b;
        open().findViewById(R.id.ll_login_wb).performClick();
        Screens.waitStarted(BasicSetupActivity.class);
        assertNotNull(oauthAccount(uid));
    }
}
