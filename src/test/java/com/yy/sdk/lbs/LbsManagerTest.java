/*
 * Checks LbsManager while the ReqThread looper is paused: a queued password login still lets a
 * phone registration in, but a second registration for the same number is refused.
 */
package com.yy.sdk.lbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.SDKUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LbsManagerTest {
    @Test
    public void aWaitingLoginDoesNotBlockRegisteringButASecondRegisterIsDropped() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowLooper req = shadowOf(ReqThread.handler().getLooper());
        req.pause(); // no link is dialled, so the ops wait; the queue is cleared after the test
        LbsManager lbs = new LbsManager(ctx, new SDKUserData(ctx));
        // True only means the login was taken on; with the looper paused it never runs.
        assertTrue(lbs.loginWithPassword("8613800000000", "0123456789abcdef0123456789abcdef", null));
        assertTrue(lbs.registerPhone(8613800000000L, false, new HashMap<String, String>(), null));
        // The first registration is still queued, so the identical second one returns false.
        assertFalse(lbs.registerPhone(8613800000000L, false, new HashMap<String, String>(), null));
    }
}
