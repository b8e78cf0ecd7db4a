/*
 * Exercises LinkdManager on the ReqThread looper, which Robolectric pauses and steps: whether
 * reconnect still schedules a connect when the reconnector is already on, whether an empty offline
 * record stops later records from reaching their uri handler, and how many password logins a
 * cookie-expire kick starts while a connection waits in its key exchange. Connects are either
 * counted in an override or aimed at a local socket that never replies.
 */
package com.yy.sdk.linkd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.IPInfo;
import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.linkd.proto.PCS_GlobalKick;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.PwdUtils;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.util.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkdManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The looper ReqThread's tasks run on; idle and idleFor step its delayed work in virtual time.
     */
    private final ShadowLooper req = shadowOf(ReqThread.handler().getLooper());

    private static final ResultListener IGNORE = new ResultListener() {
        public void onOpSuccess() {
        }

        public void onOpFailed(int reason) {
        }
    };

    @Test
    public void reconnectSchedulesAnAttemptWhenTheReconnectorIsAlreadyOn() {
        final AtomicInteger attempts = new AtomicInteger();
        // connect only counts, so no socket is opened.
        LinkdManager linkd = new LinkdManager(ctx, new SDKUserData(ctx), null) {
            @Override
            public void connect(boolean isManual, ResultListener l) {
                attempts.incrementAndGet();
            }
        };
        linkd.enableReconnect(true); // disconnected: one attempt after 2 s
        // Three seconds of looper time cover the 2 s delay.
        req.idleFor(Duration.ofSeconds(3));
        assertEquals(1, attempts.get());
        // Called with the reconnector already enabled, it must still add one attempt, taking the
        // count from 1 to 2.
        linkd.reconnect();
        req.idleFor(Duration.ofSeconds(3));
        assertEquals(2, attempts.get());
    }

    @Test
    public void anEmptyOfflineRecordDoesNotDropTheRestOfTheBatch() {
        LinkdManager linkd = new LinkdManager(ctx, new SDKUserData(ctx), null);
        final AtomicInteger got = new AtomicInteger();
        linkd.regUriHandler(784925, new UriDataHandler() {
            public void onData(int uri, ByteBuffer data, boolean hasHead) {
                got.incrementAndGet();
            }
        });
        OfflineMsgRec empty = new OfflineMsgRec();
        empty.m_uOUri = 784925;
        OfflineMsgRec full = new OfflineMsgRec();
        full.m_uOUri = 784925;
        full.text = new byte[8];
        // The empty record comes first; exactly one delivery is expected, so the batch must go on
        // past it.
        linkd.onOfflineData(4, Arrays.asList(empty, full));
        assertEquals(1, got.get());
    }

    @Test
    public void aCookieKickWhileLoggingInStartsOnePasswordLogin() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); // never answers
        SDKUserData ud = new SDKUserData(ctx);
        ud.uid = 1001;
        ud.name = "8613800000000";
        ud.cookie = new byte[] {1};
        ud.setPasswordMd5(PwdUtils.md5("pw"));
        IPInfo ip = new IPInfo();
        ip.setIP(NetUtils.str2Ip("127.0.0.1"));
        // The only linkd address points at the local server's port, so connect dials it.
        ip.setTcpPorts(new Vector<Short>(Arrays.asList((short) server.getLocalPort())));
        ud.linkAddrs = new ArrayList<IPInfo>(Arrays.asList(ip));
        final AtomicInteger passwordLogins = new AtomicInteger();
        // loginWithAll reports success at once; loginWithPassword only counts its calls.
        LbsManager lbs = new LbsManager(ctx, ud) {
            @Override
            public boolean loginWithAll(ResultListener l) {
                l.onOpSuccess();
                return true;
            }

            @Override
            public boolean loginWithPassword(String name, String passwd, ResultListener l) {
                passwordLogins.incrementAndGet();
                return true;
            }
        };
        LinkdManager linkd = new LinkdManager(ctx, ud, lbs);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // past the linkd address request limit
        linkd.connect(false, IGNORE);
        req.idle(); // a connection now waits in the key exchange
        // The private field holds the connection in progress; reflection reaches it so the kick
        // can be handed to it.
        Field f = LinkdManager.class.getDeclaredField("mConnConnecting");
        f.setAccessible(true);
        final LinkdConn conn = (LinkdConn) f.get(linkd);
        PCS_GlobalKick kick = new PCS_GlobalKick();
        kick.kickCause = PCS_GlobalKick.KICK_CAUSE_COOKIE_EXPIRE;
        final ByteBuffer packet = IProtoHelper.protoToByteBuffer(34839, kick);
        ReqThread.handler().post(new Runnable() { // as LinkdConn hands a received kick on
            public void run() {
                conn.onData(34839, packet, true);
            }
        });
        // ReqThread runs the kick, then the main looper is drained so work posted there has also
        // run before counting.
        req.idle();
        shadowOf(Looper.getMainLooper()).idle();
        // One password login, not zero and not several.
        assertEquals(1, passwordLogins.get());
        server.close();
    }
}
