package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.TestSession;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** For the chat tests: a peer account registered over LBS only, then the app's own logged in. */
public final class ChatPeers {
    private ChatPeers() {
    }

    /** Registers the peer "peer" (never online), then registers and logs in "me": {peerUid, myUid}. */
    static int[] register() {
        // Called only for its effect, before any LBS request goes out.
        TestSession.server();
        // A fresh number on each call, so accounts from earlier calls don't collide. The offset is
        // 0 to 999999999, which keeps the number between 8613800000000 and 8614799999999.
        final long phone = 8613800000000L + System.nanoTime() % 1000000000L;
        assertEquals(0, TestSession.await(l -> TestSession.net().lbs().getPin(phone, false, new ResResultListener<Integer>() {
            public void onOpSuccess(Integer pin) {
                l.onOpSuccess();
            }

            public void onOpFailed(int seq, int reason) {
                l.onOpFailed(reason);
            }
        })));
        HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("nick_name", "peer");
        infos.put("user_password", TestSession.PASSWORD_MD5);
        // The getPin listener only reports success, so the pin itself is read from the server.
        String pin = String.valueOf(TestSession.server().lastPin(phone));
        assertEquals(0, TestSession.await(l -> TestSession.net().lbs().registerWithPin(phone, false, pin, infos, null, l)));
        int peer = TestSession.server().account(String.valueOf(phone)).uid;
        TestSession.registerAndLogin("me");
        return new int[] {peer, TestSession.net().sdkUserData().uid};
    }

    /** TestSession.waitFor, moving the app's clock on 300 ms a step for the delayed tasks. */
    public static boolean waitAdvancing(BooleanSupplier done) {
        return TestSession.waitFor(() -> {
            // Each poll runs the main-looper tasks that fall due within the next 300 ms, so
            // delayed posts get to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return done.getAsBoolean();
        });
    }
}
