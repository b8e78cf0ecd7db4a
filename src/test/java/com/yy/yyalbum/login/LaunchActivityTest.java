/*
 * Checks the splash screen's timed routing while the main looper's clock is advanced by hand
 * through Screens.idle. Nothing starts in the first 700 ms, and the intro starts within the next
 * 200 ms when no login is stored. The main screen starts when a login is stored. A second launch
 * also checks that the home-screen shortcut broadcast is sent once across both launches.
 */
package com.yy.yyalbum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 1: the splash routes on after its show time, to the intro or (with a stored login) to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void withoutLoginGoesToIntroAfterSplashAndAsksForShortcutOnce() {
        TestSession.server();
        final LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Together with the 200 ms step below, this bounds the splash delay to between 700 and 900
        // ms of looper time.
        Screens.idle(700);
        assertTrue(Screens.started().isEmpty());
        Screens.idle(200);
        assertEquals(Arrays.asList(LoginCirclesActivity.class.getName()), Screens.started());
        assertTrue(a.isFinishing());

        // A second launch in the same app. Broadcasts from both launches are counted, so a total
        // of one shows that the shortcut request is not repeated.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Screens.idle(1000);
        int shortcuts = 0;
        for (Intent i : Shadows.shadowOf(YYAlbumApplication.instance()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                shortcuts++;
            }
        }
        assertEquals(1, shortcuts);
    }

    @Test
    public void withStoredLoginGoesToMain() {
        TestSession.registerAndLogin("Router");
        assertTrue(new SDKUserData(YYAlbumApplication.instance()).hasValidLoginInfo());
        // Drains the activities started during registration and login, so the check below sees
        // only what the splash started.
        Screens.started();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Screens.idle(800);
        assertTrue(Screens.started().contains(MainActivity.class.getName()));
    }
}
