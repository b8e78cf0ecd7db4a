package com.yy.sdk.linkd.req;

import static org.junit.Assert.assertEquals;

import com.yy.sdk.proto.IProtoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkdLogoutTest {
    @Test
    public void logoutGoesOutWithTheRequestUri() {
        assertEquals(4887, IProtoHelper.peekUri(new LinkdLogout(null, null, 1001).getReqData()));
    }
}
