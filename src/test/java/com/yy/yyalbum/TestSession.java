package com.yy.yyalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.space.BonusActivity;
import com.yy.yyalbum.square.SquareUsers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared by the job tests: the stand-in server, waiting on the app's threads, and a fresh account
 * registered by PIN and logged in through NetModel, as the sign-up screens do.
 */
public final class TestSession {
    public static final String PASSWORD_MD5 = "5eb65d433a752f20d1da4eb86c784c8a";
    /**
     * The counter keeps each phone number distinct within one JVM.
     */
    private static final AtomicInteger sPhones = new AtomicInteger();

    private TestSession() {
    }

    public static StubServer server() {
        return StubServer.start();
    }

    public static NetModel net() {
        return YYAlbumApplication.instance().getModel(NetModel.class);
    }

    /** Idles the main looper (where the app's answers land) until done, for at most 60 s. */
    public static boolean waitFor(BooleanSupplier done) {
        // Wall-clock deadline of 60 s. The final check is returned so the caller can assert on it.
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // Idling runs the answers posted to the main looper. The sleep gives the app's
            // background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Waits until no request the session sent is unanswered, as a user logs out of a settled
     * session: one still in flight when linkd drops fails only by its timeout, on the app's clock.
     */
    public static boolean waitSettled() {
        // Reads NetModel's mReqs by reflection. The app's threads change the list, so it is read
        // under its lock.
        final List<?> reqs = SquareUsers.field(net(), NetModel.class, "mReqs");
        final int[] quiet = {0};
        return waitFor(() -> {
            synchronized (reqs) {
                // Counts consecutive empty polls, and any pending request resets the count. Ten
                // quiet polls means at least 200 ms with nothing outstanding.
                quiet[0] = reqs.isEmpty() ? quiet[0] + 1 : 0;
            }
            return quiet[0] >= 10;
        });
    }

    /** The view as it draws itself, at its laid-out size. */
    public static Bitmap drawn(View v) {
        // The view must be laid out first, because createBitmap rejects a zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * The activity started last, passing over the bonus notices that SpaceModel starts whenever a
     * bonus is granted (after a login, a first upload, share or message), which may come at any time.
     * Robolectric keeps one queue for the whole app.
     */
    public static Intent nextStarted() {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && i.getComponent() != null && BonusActivity.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** The activity started last for a result (the queue also holds plain starts, the bonus notices among them, with code -1). */
    public static ShadowActivity.IntentForResult nextStartedForResult() {
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        } while (r != null && r.requestCode == -1);
        return r;
    }

    /** Runs call and waits for its answer: 0 is success, else the failure reason. */
    public static int await(Consumer<ResultListener> call) {
        // -1 means no answer yet. A failure reason of -1 would therefore look unanswered until the
        // 60 s timeout.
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

    /**
     * Registers a new phone account with the given nickname (password PASSWORD_MD5) and waits
     * until the app is online with it. Returns the phone number.
     */
    public static long registerAndLogin(String nickName) {
        final StubServer server = server();
        final NetModel net = net();
        final AtomicBoolean online = new AtomicBoolean();
        // Registered before the login starts, so the online message cannot arrive unseen.
        YYAlbumApplication.instance().getMessageManager().registerMessageHandler((id, param) -> online.set(true),
                YYAlbumConstants.MSG_LOGIN_ST_ONLINED);
        // For example, counter 1 with nanoTime % 1000 = 237 gives 8613900237001.
        final long phone = 8613900000000L + sPhones.incrementAndGet() + 1000L * (System.nanoTime() % 1000);
        assertEquals(0, await(l -> net.lbs().getPin(phone, false, new ResResultListener<Integer>() {
            public void onOpSuccess(Integer pin) {
                l.onOpSuccess();
            }

            public void onOpFailed(int seq, int reason) {
                l.onOpFailed(reason);
            }
        })));
        final HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("nick_name", nickName);
        infos.put("user_password", PASSWORD_MD5);
        // The PIN is the one the server last issued for this phone, sent as the bytes of its
        // decimal text.
        final byte[] pin = String.valueOf(server.lastPin(phone)).getBytes();
        assertEquals(0, await(l -> net.linkd().connectWithPinCodeRegister(true, phone, pin, false, infos, null, l)));
        // The wait's result is ignored, so this returns even if the app never comes online.
        waitFor(online::get);
        return phone;
    }
}
