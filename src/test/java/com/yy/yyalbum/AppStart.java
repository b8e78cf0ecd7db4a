package com.yy.yyalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.login.BasicSetupActivity;
import com.yy.yyalbum.login.LaunchActivity;
import com.yy.yyalbum.login.LoginCirclesActivity;
import com.yy.yyalbum.login.PhoneRegisterActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.TabBarSortManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start (README "Start"): the stand-in server on loopback, the app created from its manifest,
 * LaunchActivity run until it routes on, the screen shown printed and saved as a PNG under target/.
 * Then a sign-up through the app's register screens, and a second start that lands on the tabs.
 * Run alone: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        final StubServer server = StubServer.start();

        // Fresh state: the first start routes on to the logged-out screen.
        Activity shown = launch("start-1-splash");
        show(shown, "start-2-logged-out");
        assertEquals(LoginCirclesActivity.class, shown.getClass());

        // Sign up as a user does: register, phone, PIN from the stand-in's "SMS", profile.
        shown.findViewById(R.id.btn_user_register).performClick();
        final PhoneRegisterActivity reg = (PhoneRegisterActivity) next();
        // Eight digits from nanoTime so runs differ; e.g. nanoTime 123456789012 gives 123456789012
        // % 90000000 = 66789012, + 10000000 = 76789012, phone 13976789012.
        final String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) reg.findViewById(R.id.register_phone_num)).setText(phone);
        ((CheckBox) reg.findViewById(R.id.ck_login_register_user_agreement)).setChecked(true);
        reg.findViewById(R.id.register_pin_confirm_btn).performClick();
        // Drops the first character of the country code text (the sign) and puts the code before
        // the phone, the number the server keys the PIN by.
        final long fullPhone = Long.parseLong(((TextView) reg.findViewById(R.id.register_country_code)).getText().toString().substring(1) + phone);
        // 0 means no PIN sent yet.
        TestSession.waitFor(() -> server.lastPin(fullPhone) != 0);
        ((EditText) reg.findViewById(R.id.register_edit_pin_code)).setText(String.valueOf(server.lastPin(fullPhone)));
        reg.findViewById(R.id.ib_register_info_edit_confirm).performClick();
        final BasicSetupActivity setup = (BasicSetupActivity) next();
        ((EditText) setup.findViewById(R.id.et_setup_nickname)).setText("Starter");
        ((EditText) setup.findViewById(R.id.et_setup_pw)).setText("secret1");
        setup.findViewById(R.id.rb_setup_female).performClick();
        setup.findViewById(R.id.setup_edit_confirm_btn).performClick();
        // MainActivity is only checked as started, not created; started() uses up that intent.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        System.out.println("Registered and logged in: +" + fullPhone + " as " + server.account(String.valueOf(fullPhone)).info.f2name);

        // The login is stored: the user data the app reads at its next creation holds it.
        assertTrue(new SDKUserData(YYAlbumApplication.instance()).hasValidLoginInfo());
        // Second start: with the stored login it must route to MainActivity.
        shown = launch("start-3-splash");
        // MainActivity fetches the profile 2 s after creation; let that and the answers land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // One more wall-clock second for answers on other threads.
        final long until = System.currentTimeMillis() + 1000;
        TestSession.waitFor(() -> System.currentTimeMillis() > until);
        final ViewPager pager = (ViewPager) shown.findViewById(R.id.viewPager);
        final TabBarSortManager tabs = new TabBarSortManager(shown);
        final StringBuilder names = new StringBuilder();
        // Lists tab titles with the current one in brackets, e.g. " A [B] C".
        for (int i = 0; i < tabs.getSortIndexFragmentCount(); i++) {
            names.append(i == pager.getCurrentItem() ? " [" : " ")
                    .append(shown.getString(tabs.getSortIndexTopbarTitleResId(i)))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        System.out.println("Tabs:" + names);
        show(shown, "start-4-logged-in");
        assertEquals(MainActivity.class, shown.getClass());
    }

    /** Starts LaunchActivity as the launcher does and shows the activity it routes on to. */
    private static Activity launch(String splashPng) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        show(launch, splashPng);
        // One second of main-looper time for the splash to route on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return next();
    }

    /** Waits for the next activity started and returns its intent. */
    private static Intent started() {
        final Intent[] intent = new Intent[1];
        // Assigning inside the condition keeps the first intent found; later polls stop at the
        // null check.
        TestSession.waitFor(() -> intent[0] != null || (intent[0] = TestSession.nextStarted()) != null);
        return intent[0];
    }

    /** Waits for the next activity started, then creates and shows it. */
    private static Activity next() {
        final Intent intent = started();
        final Class<? extends Activity> cls;
        try {
            // The started component must be an Activity; asSubclass throws ClassCastException
            // otherwise.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        final Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what creation posted to the main looper before the activity is used.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Prints the activity and saves its window as target/NAME.png. */
    private static void show(Activity a, String name) {
        // Runs pending layout and posts so the drawn window is current.
        shadowOf(Looper.getMainLooper()).idle();
        final View decor = a.getWindow().getDecorView();
        final Bitmap bmp = TestSession.drawn(decor);
        // The path is relative to the working directory; target/ must exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("Shown: " + a.getClass().getName() + " (" + decor.getWidth() + "x" + decor.getHeight()
                + ", target/" + name + ".png)");
    }
}
