package com.yy.yyalbum.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetRelationResp;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** Two users for the square and profile tests: register, switch login, post as the one logged in. */
public final class SquareUsers {
    private SquareUsers() {
    }

    /** A nickname no other test uses, as the stand-in keeps accounts process-wide. */
    public static String nick(String base) {
        // A suffix from 0 to 999999 taken from the clock. For example, "Ann" with 123456 gives
        // "Ann123456".
        return base + (System.nanoTime() % 1000000);
    }

    public static int uid(long phone) {
        // Accounts are keyed by phone number as a string.
        return TestSession.server().account(String.valueOf(phone)).uid;
    }

    /**
     * Drops the connection, then stops the automatic reconnect it schedules, as the app's logout
     * does with linkd (a late reconnect would restart the LBS round under the next request).
     */
    public static void leave() {
        TestSession.net().linkd().disconnect();
        TestSession.net().linkd().logout();
    }

    /** Leaves the current account (if any) and registers a new one; returns its phone. */
    public static long register(String nick) {
        // Leaves only when connected, so the first registration in a process skips it.
        if (TestSession.net().linkd().isConnected()) leave();
        return TestSession.registerAndLogin(nick);
    }

    /** Logs in again as phone with the password, and waits until online. */
    public static void login(long phone) {
        final AtomicBoolean online = new AtomicBoolean();
        // The handler is registered before connecting so the online message cannot arrive unseen.
        YYAlbumApplication.instance().getMessageManager().registerMessageHandler((id, p) -> online.set(true),
                YYAlbumConstants.MSG_LOGIN_ST_ONLINED);
        leave();
        // 0 is the success code.
        assertEquals(0, TestSession.await(l -> TestSession.net().linkd().connectWithPassword(true,
                String.valueOf(phone), TestSession.PASSWORD_MD5, l)));
        assertTrue(TestSession.waitFor(online::get));
        // the app asks for the messages kept while away one second after login (main looper)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Posts one photo with desc through GramModel as the user logged in; returns the post id. */
    public static long post(String desc) {
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        assertEquals(0, TestSession.await(l -> gram.addPost(Arrays.asList("0123456789abcdef0123456789abcdef"), desc, l)));
        // Assumes the newest post of the logged-in user is first.
        return TestSession.server().posts(TestSession.net().sdkUserData().uid).get(0).f0post_id;
    }

    /** The list's row (laid out) whose view id shows text, or null. */
    public static View row(ListView list, int id, String text) {
        // Only laid-out children are searched, so a row not laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits until the list shows a row whose view id shows text, and returns it. */
    public static View waitRow(ListView list, int id, String text) {
        TestSession.waitFor(() -> {
            // Each poll forces a layout at 480 by 4000 px, so rows added since the last pass
            // become children and can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return row(list, id, text) != null;
        });
        // waitFor's result is ignored; null is returned if the row never showed.
        return row(list, id, text);
    }

    /** Hands a typed answer on to a plain ResultListener (for TestSession.await). */
    public static <T> ResResultListener<T> res(final ResultListener l) {
        return new ResResultListener<T>() {
            public void onOpSuccess(T res) {
                l.onOpSuccess();
            }

            public void onOpFailed(int seq, int reason) {
                l.onOpFailed(reason);
            }
        };
    }

    /** A private field's value (state a screen keeps to itself). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, Class<?> owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // Turned into an AssertionError so a wrong field name fails the test.
            throw new AssertionError(e);
        }
    }

    /** Whether the user logged in follows uid, as the stand-in's relations tell. */
    public static boolean isFollowing(int uid) {
        UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        // -1 marks that no answer has arrived yet. A failed request leaves it at -1, so the wait
        // below times out and the assertion fails.
        final byte[] r = {-1};
        info.getRelations(Collections.singletonList(uid), new ResResultListener<PGetRelationResp>() {
            public void onOpSuccess(PGetRelationResp res) {
                r[0] = res.f1uid_relation_map.get(uid);
            }

            public void onOpFailed(int seq, int reason) {
            }
        });
        assertTrue(TestSession.waitFor(() -> r[0] != -1));
        // Only bit 0 is read. For example, relation values 1 and 3 both mean following, and 2 does
        // not.
        return (r[0] & 1) != 0;
    }

    /**
     * Counts only items of the given type and skips rows of other kinds.
     */
    public static int count(ListAdapter a, Class<?> type) {
        int n = 0;
        for (int i = 0; i < a.getCount(); i++) {
            if (type.isInstance(a.getItem(i))) n++;
        }
        return n;
    }
}
