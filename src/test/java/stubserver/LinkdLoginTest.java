package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.netreq.NetModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Register by PIN, then log in with the password, through LbsManager and LinkdManager as NetModel
 * joins them, against the stand-in server; a wrong password comes back as the app's error 23.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkdLoginTest {
    private static final String PASSWORD_MD5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";
    private static final AtomicInteger sPhones = new AtomicInteger();

    private StubServer mServer;
    private NetModel mNet;
    private final AtomicBoolean mOnline = new AtomicBoolean();

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mNet = YYAlbumApplication.instance().getModel(NetModel.class);
        // message 4: the app went online
        YYAlbumApplication.instance().getMessageManager().registerMessageHandler((id, param) -> mOnline.set(true), 4);
    }

    /** Waits for done, for at most 60 s, idling the main looper the answers come on. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs call and waits for its answer; 0 is success. */
    private static int await(Consumer<ResultListener> call) throws InterruptedException {
        final AtomicInteger res = new AtomicInteger(-1);
        call.accept(new ResultListener() {
            public void onOpSuccess() {
                res.set(0);
            }

            public void onOpFailed(int reason) {
                res.set(reason);
            }
        });
        waitFor(() -> res.get() != -1);
        return res.get();
    }

    private long register() throws InterruptedException {
        final long phone = 8613900000000L + sPhones.incrementAndGet();
        assertEquals(0, await(l -> mNet.lbs().getPin(phone, false, new ResResultListener<Integer>() {
            public void onOpSuccess(Integer pin) {
                l.onOpSuccess();
            }

            public void onOpFailed(int seq, int reason) {
                l.onOpFailed(reason);
            }
        })));
        final HashMap<String, String> infos = new HashMap<>();
        infos.put("nick_name", "Ann");
        infos.put("user_password", PASSWORD_MD5);
        final byte[] pin = String.valueOf(mServer.lastPin(phone)).getBytes();
        assertEquals(0, await(l -> mNet.linkd().connectWithPinCodeRegister(true, phone, pin, false, infos, null, l)));
        return phone;
    }

    @Test
    public void registeredUserLogsInWithPassword() throws InterruptedException {
        final long phone = register();
        assertTrue(mNet.linkd().isConnected());
        assertEquals(mServer.account(String.valueOf(phone)).uid, mNet.sdkUserData().uid);

        waitFor(mOnline::get);
        assertTrue(mOnline.get());
        mNet.linkd().disconnect();
        assertEquals(0, await(l -> mNet.linkd().connectWithPassword(true, String.valueOf(phone), PASSWORD_MD5, l)));
        assertTrue(mNet.linkd().isConnected());
        assertEquals(mServer.account(String.valueOf(phone)).uid, mNet.sdkUserData().uid);
    }

    @Test
    public void wrongPasswordIsRefused() throws InterruptedException {
        final long phone = register();
        waitFor(mOnline::get);
        assertTrue(mOnline.get());
        mNet.linkd().disconnect();
        assertEquals(23, await(l -> mNet.linkd().connectWithPassword(true, String.valueOf(phone),
                "00000000000000000000000000000000", l)));
    }
}
