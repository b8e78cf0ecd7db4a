/*
 * Checks the auto-backup setting from three sides. The settings switch turns backup on at once but
 * off only after a confirming dialog. A Wi-Fi connectivity broadcast starts a backup of a local
 * photo under the stored setting. The unbackup reminder's content intent turns auto backup on.
 * SettingModel holds the state each test reads and writes, while the server and the notification
 * manager show the outcomes.
 */
package com.yy.yyalbum.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.local.BackupNotiManager;
import com.yy.yyalbum.photo.PhotoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Job 80, the backup on Wi-Fi by the stored setting, and the backup reminder's "enable auto backup
 * now" action (CommandReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupSettingTest {
    private static SettingModel model() {
        return YYAlbumApplication.instance().getModel(SettingModel.class);
    }

    @Test
    public void switchTurnsAutoBackupOnAndOffOnlyAfterConfirming() {
        TestSession.registerAndLogin("backer");
        // Starting from off makes the first switch click an enable.
        model().disableAutoBackup();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View sw = a.findViewById(R.id.setting_cloud_enable_autobackup);
        // The Wi-Fi and charging options stay hidden while backup is off.
        assertEquals(View.GONE, a.findViewById(R.id.setting_cloud_layout_wifi).getVisibility());

        sw.performClick();
        assertTrue(model().isEnableAutoBackup());
        assertEquals(View.VISIBLE, a.findViewById(R.id.setting_cloud_layout_wifi).getVisibility());
        // Read before toggling, so the end can check that turning backup off leaves the Wi-Fi
        // choice as it was.
        boolean wifiOnly = model().isUploadOnlyWifi();
        boolean charging = model().isUploadOnlyCharging();
        a.findViewById(R.id.setting_cloud_battery).performClick();
        // The battery row flips the charging-only flag.
        assertEquals(!charging, model().isUploadOnlyCharging());

        // turning it off asks first; "cancel" keeps it on
        sw.performClick();
        // The wait is not asserted; if no dialog appears, the next line fails on a null dialog.
        TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(model().isEnableAutoBackup());
        // Reset so that the next wait sees the new dialog and not the cancelled one.
        ShadowAlertDialog.reset();
        sw.performClick();
        TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Turning off is polled, since it may apply after the dialog closes.
        assertTrue(TestSession.waitFor(() -> !model().isEnableAutoBackup()));
        assertEquals(View.GONE, a.findViewById(R.id.setting_cloud_layout_wifi).getVisibility());
        assertEquals(wifiOnly, model().isUploadOnlyWifi());
    }

    @Test
    public void wifiConnectingStartsTheBackupWithTheStoredSetting() throws Exception {
        Context ctx = YYAlbumApplication.instance();
        TestMedia.install();
        TestMedia.addPhoto("Camera", "wifi.jpg", 0xff0000, System.currentTimeMillis());
        TestSession.registerAndLogin("wifier"); // Wi-Fi only, as stored by default; Wi-Fi is off
        PhotoModel photos = YYAlbumApplication.instance().getModel(PhotoModel.class);
        // Local sync must finish so the photo is known before Wi-Fi comes up; the server is then
        // shown to hold nothing yet.
        assertTrue(TestSession.waitFor(photos::isLSyncDone));
        int uid = TestSession.net().sdkUserData().uid;
        assertTrue(TestSession.server().photos(uid).isEmpty());

        // The shadow reports a connected Wi-Fi network, and the broadcast tells the app's
        // receivers that connectivity changed.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the backup task starts 10 s after it is asked for
        assertTrue(TestSession.waitFor(() -> {
            // Each poll moves Robolectric's clock on by 500 ms, so the 10 s delay has passed after
            // about 20 polls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return TestSession.server().photos(uid).size() == 1;
        }));
        // the backup ends with its notification, before the next test's package manager
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestSession.waitFor(() -> shadowOf(nm).getNotification(BackupNotiManager.NOTI_ID_BACKUP_FINISH) != null));
    }

    @Test
    public void reminderActionEnablesAutoBackup() throws Exception {
        Context ctx = YYAlbumApplication.instance();
        model().disableAutoBackup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 blocks with 25 free and available give the 25% in the reminder text checked below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        BackupNotiManager.instance().showUnbackupNotification(ctx, 5);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted: the reminder.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("25% of your phone storage is free. Turn on auto backup now",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent acts like tapping the notification; backup is then enabled
        // and the reminder removed.
        n.contentIntent.send();
        assertTrue(TestSession.waitFor(() -> model().isEnableAutoBackup()));
        assertEquals(0, shadowOf(nm).size());
    }
}
