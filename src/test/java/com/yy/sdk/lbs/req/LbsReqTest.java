/*
 * Drives LbsLogin against FakeLbs, which keeps every buffer sent and every handler registered in
 * place of a link, to check that a login retried with the password after an INVALID_COOKIE reply
 * still gets its answer. A second test checks that LangUtils.fromSys tells Taiwan Chinese from
 * mainland Chinese.
 */
package com.yy.sdk.lbs.req;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.PCS_LoginLbsRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.PwdUtils;
import com.yy.sdk.udata.SDKUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LbsReqTest {
    /** Records what a request registers and sends instead of dialling an LBS. */
    static class FakeLbs extends LbsManager {
        final List<ByteBuffer> sent = new ArrayList<ByteBuffer>();
        /**
         * A set, so contains shows whether op is still registered, however often it registered.
         */
        final Set<UriDataHandler> handlers = new HashSet<UriDataHandler>();

        FakeLbs(Context context, SDKUserData userData) {
            super(context, userData);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean ensureSend(ByteBuffer data, int resUri) {
            // Keeps the buffer and reports success, so the op counts the send as done.
            sent.add(data);
            return true;
        }

        @Override
        public void regUriHandler(int uri, UriDataHandler h) {
            handlers.add(h);
        }

        @Override
        public void unregUriHandler(int uri, UriDataHandler h) {
            handlers.remove(h);
        }
    }

    /**
     * Frames a login reply under uri 512513 for uid 1001 and the same name as the test's user
     * data; its cookie {2} differs from the stored {1}.
     */
    private static ByteBuffer reply(LoginResCode code) {
        PCS_LoginLbsRes res = new PCS_LoginLbsRes();
        res.resCode = code;
        res.uid = 1001;
        res.userId = "8613800000000";
        res.cookie = new byte[] {2};
        return IProtoHelper.protoToByteBuffer(512513, res);
    }

    @Test
    public void loginRetriedAfterAnInvalidCookieStillGetsItsReply() {
        Context ctx = RuntimeEnvironment.getApplication();
        SDKUserData ud = new SDKUserData(ctx);
        ud.uid = 1001;
        ud.name = "8613800000000";
        ud.cookie = new byte[] {1};
        ud.setPasswordMd5(PwdUtils.md5("pw"));
        FakeLbs lbs = new FakeLbs(ctx, ud);
        // An array so the anonymous listener can write it: 0 means no callback yet, 200 success,
        // anything else a failure reason.
        final int[] result = {0};
        LbsLogin op = new LbsLogin(ctx, lbs, ud, new ResultListener() {
            public void onOpSuccess() {
                result[0] = 200;
            }

            public void onOpFailed(int reason) {
                result[0] = reason;
            }
        }, LbsAuthType.UNKNOWN, null, null);

        op.run(); // cookie login
        // The rejected cookie makes the op post a password login to ReqThread instead of sending
        // it at once.
        op.onData(512513, reply(LoginResCode.INVALID_COOKIE), true);
        shadowOf(ReqThread.handler().getLooper()).idle(); // the password login retry
        // One buffer for the cookie login and one for the password retry.
        assertEquals(2, lbs.sent.size());
        // Without this registration the retry's reply would have no handler to reach.
        assertTrue(lbs.handlers.contains(op));
        op.onData(512513, reply(LoginResCode.SUCCESS), true);
        assertEquals(200, result[0]);
    }

    @Test
    public void taiwanChineseIsChosenUnderTheTaiwanLocale() {
        // The default locale is global to the JVM, so it is put back in finally.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            // Locale.TAIWAN and Locale.CHINA both give the language "zh", so the argument alone
            // cannot pick ZH_TW; only the default locale differs between the two calls.
            assertEquals(LangUtils.ZH_TW, LangUtils.fromSys(Locale.getDefault().getLanguage()));
            Locale.setDefault(Locale.CHINA);
            assertEquals(LangUtils.ZH_CN, LangUtils.fromSys(Locale.getDefault().getLanguage()));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
