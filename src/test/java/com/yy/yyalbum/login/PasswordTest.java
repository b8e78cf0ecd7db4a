/*
 * Checks that a new password can be set after the phone PIN step on the register screen, both when
 * it is forgotten and when it is changed while logged in. Both flows enter the local part of the
 * number, which local computes, through SignUpTest.enterPhoneAndPin. The forgotten flow expects a
 * mismatch toast first, and then the server's stored hash to become the MD5 of the new password.
 * The change flow expects the own number prefilled and the country locked, and a different number
 * refused with a toast.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.sdk.udata.PwdUtils;
import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: a new password after a PIN check, when forgotten and when changed while logged in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static PhoneRegisterActivity open(int operation) {
        return Robolectric.buildActivity(PhoneRegisterActivity.class,
                new Intent().putExtra(PhoneRegisterActivity.EXTRA_OPERATION, operation)).setup().get();
    }

    /**
     * Cuts the country code's digits from the front of the full number. The digit count is the
     * shown code's length less one for its leading sign, so a shown "+86" drops two digits.
     */
    private static String local(PhoneRegisterActivity reg, long phone) {
        return String.valueOf(phone).substring(
                ((TextView) reg.findViewById(R.id.register_country_code)).getText().length() - 1);
    }

    @Test
    public void forgottenPasswordIsSetAfterPinAndTypedTwice() {
        final long phone = TestSession.registerAndLogin("Forgetful");
        final PhoneRegisterActivity reg = open(PhoneRegisterActivity.OPERATION_FORGET_PASSWORD);
        SignUpTest.enterPhoneAndPin(reg, local(reg, phone), 0);
        final ResetPasswordActivity reset = Screens.open(ResetPasswordActivity.class);
        // A default of 0 cannot equal the registered phone, so a missing extra fails.
        assertEquals(phone, reset.getIntent().getLongExtra(ResetPasswordActivity.RESET_PASSWD_PHONE, 0));

        ((EditText) reset.findViewById(R.id.et_reset_pw)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.et_reset_pw_verify)).setText("newpass2");
        reset.findViewById(R.id.btn_reset_pw).performClick();
        assertEquals(reset.getString(R.string.tip_password_inconsistent), ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.et_reset_pw_verify)).setText("newpass1");
        reset.findViewById(R.id.btn_reset_pw).performClick();
        Screens.waitStarted(MainActivity.class);
        // Polled, since the stored hash may not have changed yet when the main screen starts.
        assertTrue(TestSession.waitFor(() -> PwdUtils.md5("newpass1").equals(TestSession.server().account(String.valueOf(phone)).passwordMd5)));
    }

    @Test
    public void changePasswordStartsFromOwnPhoneAndRefusesAnother() {
        final long mine = TestSession.registerAndLogin("Changer");
        // As the login screens and the main screen do: a new uid drops the cached profile, which
        // is then fetched (with the phone) from the server.
        final UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        if (info.appUserData().uid != TestSession.net().sdkUserData().uid) {
            info.appUserData().clear();
        }
        // Fetches the profile again through a listener and expects a callback result of 0, so the
        // phone number is cached before the screen opens.
        assertEquals(0, TestSession.await(l -> YYAlbumApplication.instance().getModel(UserInfoModel.class).fetchMyUserInfo(l)));
        final PhoneRegisterActivity reg = open(PhoneRegisterActivity.OPERATION_RESET_PASSWORD);
        assertEquals(local(reg, mine), ((EditText) reg.findViewById(R.id.register_phone_num)).getText().toString());
        // In this mode the country code is locked, so only the prefilled country can be used.
        assertFalse(reg.findViewById(R.id.register_country_code).isEnabled());

        // Drains earlier starts, so the later check sees only screens started by the wrong-number
        // attempt.
        Screens.started();
        SignUpTest.enterPhoneAndPin(reg, SignUpTest.newPhone(), 0);
        final String notMine = reg.getString(R.string.reset_pwd_uid_not_match);
        // The wrong number passes the PIN step but is refused because it does not belong to the
        // logged-in user.
        assertTrue(TestSession.waitFor(() -> notMine.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(Screens.started().contains(ResetPasswordActivity.class.getName()));

        SignUpTest.enterPhoneAndPin(reg, local(reg, mine), 0);
        // The own number passes the check and the reset screen starts; waitStarted throws if it
        // does not.
        Screens.waitStarted(ResetPasswordActivity.class);
    }
}
