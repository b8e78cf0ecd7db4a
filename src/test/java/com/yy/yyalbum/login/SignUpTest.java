/*
 * Drives phone sign-up end to end against the StubServer from TestSession. The register screen
 * asks for a PIN, the test reads the PIN the server recorded for the full number and types it
 * back, and then the profile screen or the main screen is expected to open. The static helpers
 * newPhone, fullPhone and enterPhoneAndPin are shared by the tests so each test can use a fresh
 * number. enterPhoneAndPin needs a register screen that is already set up, and it waits on the
 * server before typing. Assertions check both the UI (dialogs, toasts, started screens) and the
 * account the server stored.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.sdk.udata.PwdUtils;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.ResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Jobs 5, 6 and 8: sign-up by phone and SMS PIN, the agreement, and the profile set after it. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Counter mixed into newPhone so that two calls in the same microsecond still give different
     * numbers; it is shared by every test in the run.
     */
    private static final AtomicInteger sPhones = new AtomicInteger();

    /** A phone number not used before in this run, without the country prefix. */
    static String newPhone() {
        // nanoTime/1000 is microseconds, the counter adds multiples of 7919, and % 90000000 then +
        // 10000000 keeps the tail in 10000000..99999999, eight digits. For example, a remainder of
        // 12345 gives "13710012345", eleven digits in all.
        return "137" + (10000000 + (System.nanoTime() / 1000 + sPhones.incrementAndGet() * 7919) % 90000000);
    }

    /** The prefix the register screen shows plus phone, as the app sends it. */
    static long fullPhone(Activity reg, String phone) {
        // substring(1) drops the first character of the country-code view before the digits are
        // joined with the phone. A view showing "+86" and phone 13712345678 give 8613712345678,
        // which fits in a long.
        return Long.parseLong(((TextView) reg.findViewById(R.id.register_country_code)).getText().toString().substring(1) + phone);
    }

    /** Types phone, asks for the PIN, types the PIN the stand-in made, confirms. Returns the PIN. */
    static int enterPhoneAndPin(Activity reg, String phone, int pinOffset) {
        final StubServer server = TestSession.server();
        final long full = fullPhone(reg, phone);
        // Remembers the PIN already stored for this number (0 when none, as the agreement test
        // checks), so the wait below notices a newly issued PIN rather than an old one.
        final int before = server.lastPin(full);
        ((EditText) reg.findViewById(R.id.register_phone_num)).setText(phone);
        reg.findViewById(R.id.register_pin_confirm_btn).performClick();
        // Waits until the server has issued a PIN different from the earlier one; the assertion
        // fails the test if waitFor gives up.
        assertTrue(TestSession.waitFor(() -> server.lastPin(full) != before));
        final int pin = server.lastPin(full);
        ((EditText) reg.findViewById(R.id.register_edit_pin_code)).setText(String.valueOf(pin + pinOffset));
        reg.findViewById(R.id.ib_register_info_edit_confirm).performClick();
        // Returns the issued PIN, not the typed one, so callers that pass a non-zero offset still
        // know the true value.
        return pin;
    }

    /**
     * Covers the whole path: PIN, profile with an uploaded avatar, a refused and then an accepted
     * nickname, and finally the account as the server stored it.
     */
    @Test
    public void signUpWithPinAndProfileWithAvatarRegistersAndOpensMain() throws Exception {
        final StubServer server = TestSession.server();
        final PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        ((CheckBox) reg.findViewById(R.id.ck_login_register_autobackup)).setChecked(false);
        final String phone = newPhone();
        final long full = fullPhone(reg, phone);
        enterPhoneAndPin(reg, phone, 0);
        final BasicSetupActivity setup = Screens.open(BasicSetupActivity.class);
        assertFalse(YYAlbumApplication.instance().getSharedPreferences("settingPrefs", 0).getBoolean("enalbeAutoBackup", true));

        // Avatar: pick from the gallery, crop, upload to the stand-in's HTTP.
        setup.findViewById(R.id.iv_setup_image_avatar).performClick();
        // The avatar tap shows a chooser dialog; tapping its album entry starts a pick intent for
        // a result.
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), setup.getString(R.string.choose_from_album));
        Screens.idle(0);
        final ShadowActivity.IntentForResult pick = TestSession.nextStartedForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 64x64 PNG is written so that the URI returned as the pick result points at a file
        // that can be decoded.
        final File picked = new File(setup.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the pick result the app starts a crop screen for a result with the target path in
        // image_path, and the test answers with that same path.
        final ShadowActivity.IntentForResult crop = TestSession.nextStartedForResult();
        final String cropped = crop.intent.getStringExtra("image_path");
        assertNotNull(cropped);
        shadowOf(setup).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("image_path", cropped));
        // The upload counts as done only when the cropped file has been deleted and the latest
        // dialog is hidden.
        assertTrue(TestSession.waitFor(() -> !new File(cropped).exists() && !ShadowDialog.getLatestDialog().isShowing()));

        // A one-letter nickname is refused before anything is sent.
        ((EditText) setup.findViewById(R.id.et_setup_nickname)).setText("S");
        ((EditText) setup.findViewById(R.id.et_setup_pw)).setText("secret1");
        setup.findViewById(R.id.rb_setup_female).performClick();
        // The screens started so far are read and dropped, so that the emptiness check below sees
        // only what the confirm click starts.
        Screens.started();
        setup.findViewById(R.id.setup_edit_confirm_btn).performClick();
        Screens.idle(0);
        assertTrue(Screens.started().isEmpty());
        ((EditText) setup.findViewById(R.id.et_setup_nickname)).setText("Signer");
        setup.findViewById(R.id.setup_edit_confirm_btn).performClick();
        Screens.waitStarted(MainActivity.class);

        // The server keys accounts by the full number as a string, the same value fullPhone built.
        final StubServer.Account a = server.account(String.valueOf(full));
        assertEquals("Signer", a.info.f2name);
        // The server keeps only the MD5 of the password, so the typed password is hashed with the
        // same helper before comparing.
        assertEquals(PwdUtils.md5("secret1"), a.passwordMd5);
        assertTrue(a.info.f1head_icon_url.startsWith("http://upload.example/"));
        // Sex is polled rather than read at once, since it may be saved after the main screen
        // opens; 1 is what the tapped female button is expected to give.
        assertTrue(TestSession.waitFor(() -> a.info.f4sex == 1));
        // Valid login info on the device shows that sign-up also logged the user in.
        assertTrue(new SDKUserData(YYAlbumApplication.instance()).hasValidLoginInfo());
    }

    /**
     * Runs three refusals on one register screen in order: no agreement, a wrong PIN, then an
     * over-long PIN. Each step starts from the state the previous one left.
     */
    @Test
    public void registerScreenRefusesWithoutAgreementAndOnWrongPin() {
        final StubServer server = TestSession.server();
        final PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        final String phone = newPhone();
        ((CheckBox) reg.findViewById(R.id.ck_login_register_user_agreement)).setChecked(false);
        ((EditText) reg.findViewById(R.id.register_phone_num)).setText(phone);
        reg.findViewById(R.id.register_pin_confirm_btn).performClick();
        Screens.idle(0);
        assertEquals(reg.getString(R.string.tip_user_agreement_unread),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // With the agreement unticked no PIN was requested, so the server still holds 0 for this
        // number.
        assertEquals(0, server.lastPin(fullPhone(reg, phone)));

        ((CheckBox) reg.findViewById(R.id.ck_login_register_user_agreement)).setChecked(true);
        enterPhoneAndPin(reg, phone, 1);
        final String wrong = ResUtil.error2String(reg, 521);
        // The toast appears only once the server has answered, so it is polled for.
        assertTrue(TestSession.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Screens.started().isEmpty());
        // While the resend countdown runs the PIN cannot be asked for again.
        assertFalse(reg.findViewById(R.id.register_pin_confirm_btn).isEnabled());

        // A PIN too long for a number is refused, and the screen is not left blocked.
        ((EditText) reg.findViewById(R.id.register_edit_pin_code)).setText("12345678901");
        // "12345678901" is above the int maximum of 2147483647, so it cannot be taken as a numeric
        // PIN.
        reg.findViewById(R.id.ib_register_info_edit_confirm).performClick();
        Screens.idle(0);
        assertEquals(reg.getString(R.string.pin_input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A number is first signed up through TestSession; running the register flow again with it
     * makes the server treat it as taken.
     */
    @Test
    public void alreadyRegisteredPhoneOffersLoginAndOpensMain() {
        final long full = TestSession.registerAndLogin("Known");
        final PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        final String prefix = ((TextView) reg.findViewById(R.id.register_country_code)).getText().toString().substring(1);
        // The local part is the full number with the shown prefix cut off. With prefix 86 and full
        // number 8613712345678 this gives 13712345678, and fullPhone rebuilds the same full number
        // from it.
        enterPhoneAndPin(reg, String.valueOf(full).substring(prefix.length()), 0);
        // The login offer is identified by its confirm-login button, which tells it apart from
        // other dialogs shown along the way.
        assertTrue(TestSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_reg_confirm_login) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reg_confirm_login).performClick();
        Screens.waitStarted(MainActivity.class);
    }

    /**
     * After a PIN is requested, an incoming SMS carrying it must be read by the app, filled in and
     * confirmed without any typing.
     */
    @Test
    public void pinFromIncomingSmsIsFilledInAndConfirmed() throws Exception {
        final StubServer server = TestSession.server();
        final PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        final String phone = newPhone();
        final long full = fullPhone(reg, phone);
        ((EditText) reg.findViewById(R.id.register_phone_num)).setText(phone);
        reg.findViewById(R.id.register_pin_confirm_btn).performClick();
        // Waiting for any non-zero PIN is enough here because the number is new, so there is no
        // earlier PIN.
        assertTrue(TestSession.waitFor(() -> server.lastPin(full) != 0));

        // The SMS a real server would send: the app's own prefix, then ":" and the PIN, as a GSM
        // deliver PDU in UCS-2 from a short number.
        final Field prefix = MyTextUtil.class.getDeclaredField("SMS_PIN_CODE_PREFIX");
        // The prefix is a private static field, read by reflection so that the message matches
        // what the app parses.
        prefix.setAccessible(true);
        final byte[] text = (prefix.get(null) + ":" + server.lastPin(full)).getBytes(StandardCharsets.UTF_16BE);
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header bytes end with one byte holding the text's length in bytes; the (byte)
        // cast wraps for lengths above 255.
        pdu.write(new byte[] {0x00, 0x04, 0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x10, 0x10, 0x10, 0x00, (byte) text.length});
        pdu.write(text);
        // The platform's SMS_RECEIVED action with a pdus array of raw PDUs is the form an SMS
        // receiver reads.
        reg.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}));
        final Intent setup = Screens.waitStarted(BasicSetupActivity.class);
        // REG_MODE_PIN_AUTO in the register info passed on shows that the PIN came from the SMS
        // and not from typing.
        assertEquals(UserRegisterInfo.REG_MODE_PIN_AUTO,
                ((UserRegisterInfo) setup.getParcelableExtra(UserRegisterInfo.KEY_REGISTER_INFO)).regMode);
    }

    /**
     * The agreement screen loads its page into the WebView during setup, and the shadow records
     * the last URL it loaded.
     */
    @Test
    public void agreementShowsItsPage() {
        final UserAgreementActivity a = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        assertEquals("http://album.example/help/agreements.html",
                shadowOf((WebView) a.findViewById(R.id.wv_webview)).getLastLoadedUrl());
    }
}
