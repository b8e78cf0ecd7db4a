/*
 * Calls AlarmReceiver.onReceive directly with the space-reminder action. First, while logged out,
 * the call must schedule no alarm. After a login, any pending alarm is cancelled and a second call
 * must schedule a new alarm carrying the same action, with a trigger time in the future.
 */
package com.yy.yyalbum.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Space reminders: the daily alarm is handled only while logged in, and sets the next one. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Must equal the action the receiver acts on. The intent is built with it because the
     * receiver's own constant isn't used here.
     */
    private static final String ACTION = "com.yy.yyalbum.space.ACTION_ALARM_CHECK_RECOMMEND";

    @Test
    public void alarmIsHandledOnlyWhileLoggedInAndReschedules() {
        Context ctx = YYAlbumApplication.instance();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager sam = shadowOf(am);
        Intent alarm = new Intent(ctx, AlarmReceiver.class).setAction(ACTION);
        new AlarmReceiver().onReceive(ctx, alarm);
        assertNull(sam.getNextScheduledAlarm());

        TestSession.registerAndLogin("spacer");
        // A PendingIntent with the same request code and intent matches one the app may have
        // scheduled during login, so cancelling it leaves no alarm before the receiver runs.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        assertNull(sam.getNextScheduledAlarm());
        new AlarmReceiver().onReceive(ctx, alarm);
        ShadowAlarmManager.ScheduledAlarm next = sam.getNextScheduledAlarm();
        assertEquals(ACTION, shadowOf(next.operation).getSavedIntent().getAction());
        // The rescheduled alarm must lie in the future, not fire again at once.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
    }
}
