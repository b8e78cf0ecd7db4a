package com.yy.sdk.udata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredPasswordTest {
    @Test
    public void storedPasswordComesBackAsTheSameLoginToken() {
        // A first login sends md5() as the token; a later one sends the stored passwordMd5().
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PwdUtils.md5("abc"));
        String token = PwdUtils.md5("pa55word");
        SDKUserData ud = new SDKUserData(RuntimeEnvironment.getApplication());
        ud.setPasswordMd5(token);
        ud.save();
        assertEquals(token, new SDKUserData(RuntimeEnvironment.getApplication()).passwordMd5());
    }
}
