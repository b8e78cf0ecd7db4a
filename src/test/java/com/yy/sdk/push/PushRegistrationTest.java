/*
 * Before each test the PushManager singleton's fields are reset, a package named
 * com.google.android.gsf is installed in the shadow package manager, and a user is registered and
 * logged in through TestSession. fromGcm then carries a GCM broadcast along the app's chain:
 * GcmBroadcastReceiver starts GcmIntentService, which starts YYAlubmService. One test waits until
 * the server holds the registration id for the user; the other reads the notification a type 1
 * push posts.
 */
package com.yy.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.yy.sdk.push.gcm.GcmBroadcastReceiver;
import com.yy.sdk.push.gcm.GcmIntentService;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.service.YYAlubmService;
import com.yy.yyalbum.uinfo.UserProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Push registration: the id GCM hands out goes through GcmIntentService and the service to linkd;
 * a pushed message becomes a notification that opens the screen its type names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final android.app.Application app = YYAlbumApplication.instance();
    /**
     * Set in loginWithGcm; both tests compare against it.
     */
    private int uid;

    @Before
    public void loginWithGcm() throws Exception {
        // the singleton outlives the Application of earlier tests in this JVM
        for (String f : new String[] {"mNetModel", "mPushType"}) {
            Field field = PushManager.class.getDeclaredField(f);
            field.setAccessible(true);
            // mPushType goes back to 0, mNetModel to null.
            field.set(PushManager.getInstance(), f.equals("mPushType") ? (Object) 0 : null);
        }
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // With this package installed, checkPushCondition is expected to pass.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        TestSession.registerAndLogin("pushed");
        uid = TestSession.net().sdkUserData().uid;
        // as MainActivity does
        assertTrue(PushManager.getInstance().checkPushCondition());
    }

    /** Hands a GCM broadcast through GcmBroadcastReceiver and GcmIntentService to YYAlubmService. */
    private void fromGcm(Intent broadcast) throws Exception {
        new GcmBroadcastReceiver().onReceive(app, broadcast);
        // The shadow records started services in order; this takes the oldest one not yet read.
        Intent toGcm = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), toGcm.getComponent().getClassName());
        GcmIntentService gcm = Robolectric.buildService(GcmIntentService.class, toGcm).create().get();
        // Called directly, as the built service is created but not started.
        gcm.onStartCommand(toGcm, 0, 1);
        Intent toApp = null;
        // Polls for up to 100 × 20 ms, about two seconds, because the next service start does not
        // happen before onStartCommand returns.
        for (int i = 0; i < 100 && toApp == null; i++) {
            Thread.sleep(20);
            toApp = shadowOf(app).getNextStartedService();
        }
        assertEquals(YYAlubmService.class.getName(), toApp.getComponent().getClassName());
        Robolectric.buildService(YYAlubmService.class, toApp).create().startCommand(0, 1);
    }

    @Test
    public void gcmRegistrationIdReachesTheServer() throws Exception {
        PushManager.getInstance().register(app);
        // GCM answers the registration
        fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));

        StubServer server = TestSession.server();
        // waitFor retries until the server has stored token-1 for this uid.
        assertTrue(TestSession.waitFor(() -> "token-1".equals(server.deviceToken(uid))));
    }

    @Test
    public void pushOfTypeOneOpensTheProfile() throws Exception {
        // GCM data arrives as strings
        fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_type", "1")
                .putExtra("push_title", "Album").putExtra("push_content", "new fans"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's PendingIntent, and the intent it was built from.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        // The logged-in user's uid; a missing extra would read as 0.
        assertEquals(uid, open.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));
    }
}
