package com.yy.yyalbum.im.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.vl.VLResHandler;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** For the chat tests: a peer account registered first (then logged out), and the app's own. */
public final class ChatPeers {
    private ChatPeers() {
    }

    /** Registers the peer, logs out, registers and logs in the app's account: {peerUid, myUid}. */
    static int[] register() {
        TestSession.registerAndLogin("peer");
        int peer = TestSession.net().sdkUserData().uid;
        final AtomicBoolean out = new AtomicBoolean();
        TestSession.net().logout(new VLResHandler() {
            protected void handler(boolean succeed) {
                out.set(true);
            }
        });
        // a listener that does not answer is waited for by an 8 s guard on the app's clock
        assertTrue(waitAdvancing(out::get));
        TestSession.registerAndLogin("me");
        return new int[] {peer, TestSession.net().sdkUserData().uid};
    }

    /** TestSession.waitFor, moving the app's clock on 300 ms a step for the delayed tasks. */
    public static boolean waitAdvancing(BooleanSupplier done) {
        return TestSession.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return done.getAsBoolean();
        });
    }
}
